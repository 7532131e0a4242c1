package com.lenovo.ssww.smartstorage.model.transfer;

/**
 * Reason of the last transfer failure, NONE when there is none. The name is what the history
 * tables store (String.valueOf), so toString() stays the enum's name.
 */
public enum TransferException {
    NONE,
    UNKNOWN_EXCEPTION,
    LOCAL_SPACE_INSUFFICIENT,
    SERVER_SPACE_INSUFFICIENT,
    FAILED_REQUEST_SERVER,
    ENCODING_EXCEPTION,
    IO_EXCEPTION,
    FILE_NOT_FOUND,
    SERVER_FILE_NOT_FOUND,
    SOCKET_TIMEOUT,
    WIFI_UNAVAILABLE,
    FILE_CHECK_EXCEPTION
}
