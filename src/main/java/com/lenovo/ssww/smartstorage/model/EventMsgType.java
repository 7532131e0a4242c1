/*
 * Integer codes passed to OnEventMsgListener.onEventAction to name which server event arrived.
 */
package com.lenovo.ssww.smartstorage.model;

public class EventMsgType {
    public static final int UNBIND = 0;
    public static final int USER_DELETE = 1;
    public static final int CLIENT_DELETE = 2;
    public static final int LOW_POWER = 3;
    public static final int REMOVE_BACKUP_ROOT = 4;
    public static final int SERVER_CLIENT_LOGOUT = 5;
    public static final int SERVER_ADMIN_CHANGE = 6;
    public static final int DISK_NOT_PREPARED = 7;
}
