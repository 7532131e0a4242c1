package com.lenovo.ssww.smartstorage.model.transfer;

/**
 * Progress callbacks of one upload or download.
 */
public interface OnTransferFileListener<T> {

    void onStart(String url, T element);

    void onTransmission(String url, T element);

    void onComplete(String url, T element);
}
