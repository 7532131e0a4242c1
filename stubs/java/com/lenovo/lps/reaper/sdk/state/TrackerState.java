package com.lenovo.lps.reaper.sdk.state;

/**
 * Stand-in for the analytics SDK's tracker state (com.lenovo.lps.reaper.sdk.state), whose library
 * is not in the checkout: whether SdkCore was initialised.
 */
public final class TrackerState {

    private static final TrackerState INSTANCE = new TrackerState();

    private volatile boolean initialized;

    public static TrackerState getInstance() {
        return INSTANCE;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }
}
