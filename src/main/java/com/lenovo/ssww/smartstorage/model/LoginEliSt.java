/*
 * Holds one device login session: the user, the user settings, the device, the session token and a
 * time value, plus optional backup settings. Address helpers choose the device's LAN or WAN IP
 * from its isLan flag but always use its LAN port.
 */
package com.lenovo.ssww.smartstorage.model;

import com.lenovo.ssww.smartstorage.db.bean.BackupSettings;
import com.lenovo.ssww.smartstorage.db.bean.Device;
import com.lenovo.ssww.smartstorage.db.bean.UserInfo;
import com.lenovo.ssww.smartstorage.db.bean.UserSettings;

public class LoginEliSt {
    private UserInfo userInfo;
    private UserSettings userSettings;
    private Device device;
    private String eliSt;
    private long time;

    private BackupSettings backupSettings = null;

    /**
     * Backup settings are not set here; they stay null until setBackupSettings() is called.
     */
    public LoginEliSt(UserInfo userInfo, UserSettings userSettings, Device device, String eliSt, long time) {
        this.userInfo = userInfo;
        this.userSettings = userSettings;
        this.device = device;
        this.eliSt = eliSt;
        this.time = time;
    }

    public BackupSettings getBackupSettings() {
        return backupSettings;
    }

    public Device getDevice() {
        return device;
    }

    /**
     * Requires the user settings to be set.
     */
    public String getDownloadPath() {
        return userSettings.getDownloadPath();
    }

    public String getEliSt() {
        return eliSt;
    }

    /**
     * Returns null when no device is set, and EventMsgManager uses the result as the host of its
     * WebSocket address.
     */
    public String getIp() {
        if (device == null) {
            return null;
        }
        return device.isLan() ? device.getLanIp() : device.getWanIp();
    }

    /**
     * The LAN port is returned even when the WAN IP is chosen.
     */
    public String getPort() {
        if (device == null) {
            return null;
        }
        return device.getLanPort();
    }

    public long getTime() {
        return time;
    }

    /**
     * Builds an http address from the same host and port as getIp() and getPort(), or returns null
     * when there is no device.
     */
    public String getUrl() {
        if (device != null) {
            return "http://" +
                    (device.isLan() ? device.getLanIp() : device.getWanIp()) +
                    ":" +
                    device.getLanPort();
        }
        return null;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public UserSettings getUserSettings() {
        return userSettings;
    }

    /**
     * Admin means the value 1, the same value EventMsgManager stores when a "modify_admin" event
     * makes this user the destination.
     */
    public boolean isAdmin() {
        return userInfo.getAdmin() == 1;
    }

    public void setBackupSettings(BackupSettings backupSettings) {
        this.backupSettings = backupSettings;
    }

    public void setDevice(Device device) {
        this.device = device;
    }

    public void setEliSt(String eliSt) {
        this.eliSt = eliSt;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    public void setUserSettings(UserSettings userSettings) {
        this.userSettings = userSettings;
    }

}
