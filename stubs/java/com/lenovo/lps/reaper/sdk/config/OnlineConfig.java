package com.lenovo.lps.reaper.sdk.config;

/**
 * Stand-in for the analytics SDK's online configuration (com.lenovo.lps.reaper.sdk.config), whose
 * library is not in the checkout: no configuration is ever fetched, so nothing is asked for.
 */
public final class OnlineConfig {

    private static final OnlineConfig INSTANCE = new OnlineConfig();

    public static OnlineConfig getInstance() {
        return INSTANCE;
    }

    public boolean needReport(String category, String label, double value) {
        return false;
    }

    public boolean isInstalledAppsTrackAllowed() {
        return false;
    }

    public void updateInstalledAppsTrackTime() {
    }

    public Object getConfiguration(String key) {
        return null;
    }

    /** 0: never updated. */
    public long getUpdateTime() {
        return 0;
    }
}
