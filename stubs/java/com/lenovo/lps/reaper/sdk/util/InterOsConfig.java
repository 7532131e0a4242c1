package com.lenovo.lps.reaper.sdk.util;

/**
 * Stand-in for the analytics SDK's inter-OS switch (com.lenovo.lps.reaper.sdk.util), whose library
 * is not in the checkout: keeps the flag.
 */
public final class InterOsConfig {

    private static volatile boolean enabled;

    private InterOsConfig() {
    }

    public static void setEnabled(boolean enabled) {
        InterOsConfig.enabled = enabled;
    }
}
