package com.lenovo.ssww.smartstorage.model.transfer;

/**
 * Called once when a transfer has ended, whatever its final state.
 */
public interface OnTransferResultListener<T> {

    void onResult(T result);
}
