package com.lenovo.lps.reaper.sdk.api;

/**
 * Stand-in for the analytics SDK's event parameter type (com.lenovo.lps.reaper.sdk.api), whose
 * library is not in the checkout; nothing in the app builds one.
 */
public class ParamMap {
}
