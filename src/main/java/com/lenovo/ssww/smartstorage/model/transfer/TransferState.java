package com.lenovo.ssww.smartstorage.model.transfer;

/**
 * State of a queued transfer.
 */
public enum TransferState {
    WAIT,
    START,
    PAUSE,
    FAILED,
    COMPLETE,
    CHECKING,
    NOT_WIFI,
    NOT_NETWORK
}
