/*
 * Holds one access and refresh token pair with their lifetimes, filled once from the token
 * endpoint's reply and never changed.
 */
package com.lenovo.ssww.smartstorage.model.serverapi.uds;

/**
 * Tokens from the sign-in server with their lifetimes in seconds.
 */
public class UdsVt {

    private final String accessVt;
    private final String refreshVt;
    /**
     * Taken from expires_in: a length of time counted from the reply, not a point in time.
     */
    private final long accessVtTime;
    /**
     * Taken from refresh_expires_in, in the same unit.
     */
    private final long refreshVtTime;

    public UdsVt(String accessVt, String refreshVt, long accessVtTime, long refreshVtTime) {
        this.accessVt = accessVt;
        this.refreshVt = refreshVt;
        this.accessVtTime = accessVtTime;
        this.refreshVtTime = refreshVtTime;
    }

    public String getAccessVt() {
        return accessVt;
    }

    public String getRefreshVt() {
        return refreshVt;
    }

    public long getAccessVtTime() {
        return accessVtTime;
    }

    public long getRefreshVtTime() {
        return refreshVtTime;
    }
}
