package com.lenovo.lps.reaper.sdk;

/**
 * Stand-in for the analytics SDK's installed-apps task (com.lenovo.lps.reaper.sdk), whose library
 * is not in the checkout: it collects nothing.
 */
public class InstalledAppsTask implements Runnable {

    public InstalledAppsTask(SdkCore core, boolean trackSystemApps) {
    }

    @Override
    public void run() {
    }
}
