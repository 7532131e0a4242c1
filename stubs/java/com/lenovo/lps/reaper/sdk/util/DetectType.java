package com.lenovo.lps.reaper.sdk.util;

/**
 * Stand-in for the analytics SDK's detect type (com.lenovo.lps.reaper.sdk.util), whose library is
 * not in the checkout.
 */
public enum DetectType {
    Domain, Http
}
