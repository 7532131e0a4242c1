package com.lenovo.lps.reaper.sdk;

import android.content.Context;

import com.lenovo.lps.reaper.sdk.api.ParamMap;
import com.lenovo.lps.reaper.sdk.state.TrackerState;
import com.lenovo.lps.reaper.sdk.util.DetectType;
import com.lenovo.lps.reaper.sdk.util.TrackLevel;

import java.util.Map;

/**
 * Stand-in for the analytics SDK's core (com.lenovo.lps.reaper.sdk.SdkCore), whose library is not
 * in the checkout: it keeps the report switches AnalyticsTracker sets and reads, records whether
 * it is initialised, and collects and sends nothing.
 */
public final class SdkCore {

    private static final SdkCore INSTANCE = new SdkCore();

    private boolean permitReport;
    private boolean stopReport;
    private boolean transferOnly;

    public static SdkCore getInstance() {
        return INSTANCE;
    }

    public void initialize(Context context, String deviceId, String idType) {
        TrackerState.getInstance().setInitialized(true);
    }

    public void smartInitialize(Context context) {
        TrackerState.getInstance().setInitialized(true);
    }

    public void unInitialize(boolean isReUse) {
        TrackerState.getInstance().setInitialized(false);
    }

    public synchronized void enableReport() {
        permitReport = true;
    }

    public synchronized void disableReport() {
        permitReport = false;
    }

    public synchronized boolean isPermitReportData() {
        return permitReport;
    }

    public synchronized void stopEventReport() {
        stopReport = true;
    }

    public synchronized boolean isStopReportData() {
        return stopReport;
    }

    public synchronized void enableTransferOnly() {
        transferOnly = true;
    }

    public synchronized void disableTransferOnly() {
        transferOnly = false;
    }

    public synchronized boolean isPremitTransferOnly() {
        return transferOnly;
    }

    public void trackThrowable(Throwable throwable) {
    }

    public void setParam(int key, String name, String value) {
    }

    public void trackEventBegin(String action) {
    }

    public void trackEventEnd(String action) {
    }

    public void trackEventEnd(String action, double dataLength) {
    }

    public void sendType(int type) {
    }

    public void trackEvent(String category, String action, String label, double value, TrackLevel level,
                           ParamMap params, boolean sync) {
    }

    public void dispatch(boolean now) {
    }

    public void dispatchDBData(boolean standAlone) {
    }

    public void detectEvent(String target, String scenarioId, DetectType type) {
    }

    public void updateOnlineConfiguration(boolean force) {
    }

    public void forceFlush(boolean stoppedOnExit) {
    }

    public void trackPageResume(String pageName, String referrer, Map<String, Object> extra) {
    }

    public void trackPagePause(String pageName, String referrer, Map<String, Object> extra) {
    }

    public void trackUserAction(String action, String pageName, Map<String, Object> extra) {
    }

    public void trackAppUsageData() {
    }

    /** Nothing is collected, so there is never an event waiting. */
    public int countEvent() {
        return 0;
    }
}
