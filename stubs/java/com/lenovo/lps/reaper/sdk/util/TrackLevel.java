package com.lenovo.lps.reaper.sdk.util;

/**
 * Stand-in for the analytics SDK's event level (com.lenovo.lps.reaper.sdk.util), whose library is
 * not in the checkout.
 */
public enum TrackLevel {
    LV0, LV1
}
