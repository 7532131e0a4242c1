package com.lenovo.lps.reaper.sdk.api;

/**
 * Stand-in for the analytics SDK's device info type (com.lenovo.lps.reaper.sdk.api), whose
 * library is not in the checkout: the SDK collects no device data here, so it has no fields.
 */
public class DeviceInfo {
}
