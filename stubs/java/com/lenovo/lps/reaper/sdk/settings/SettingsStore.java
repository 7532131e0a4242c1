package com.lenovo.lps.reaper.sdk.settings;

import android.content.Context;

import com.lenovo.lps.reaper.sdk.api.DeviceInfo;

/**
 * Stand-in for the analytics SDK's settings (com.lenovo.lps.reaper.sdk.settings), whose library is
 * not in the checkout: it keeps the values it is given in memory.
 */
public final class SettingsStore {

    private static final SettingsStore INSTANCE = new SettingsStore();

    private String appToken;
    private String channel;
    private String userId;
    private String userIdClass;
    private int versionCode;
    private String versionName;
    private String localServerUrl;

    public static SettingsStore getInstance() {
        return INSTANCE;
    }

    public synchronized void setAppToken(String appToken) {
        this.appToken = appToken;
    }

    public synchronized String getApplicationToken() {
        return appToken;
    }

    public synchronized void setUserId(String userId, String userIdClass) {
        this.userId = userId;
        this.userIdClass = userIdClass;
    }

    public synchronized void setAppChannel(String channel) {
        this.channel = channel;
    }

    public synchronized String getChannel() {
        return channel;
    }

    public synchronized void setAppVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public synchronized void setAppVersionName(String versionName) {
        this.versionName = versionName;
    }

    public synchronized void setLocalServerUrl(String localServerUrl) {
        this.localServerUrl = localServerUrl;
    }

    public DeviceInfo getDeviceInfo(Context context) {
        return new DeviceInfo();
    }
}
