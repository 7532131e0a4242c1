package com.lenovo.lps.reaper.sdk;

import android.content.Context;

import com.lenovo.lps.reaper.sdk.api.DeviceInfo;
import com.lenovo.lps.reaper.sdk.api.ParamMap;
import com.lenovo.lps.reaper.sdk.settings.SettingsStore;
import com.lenovo.lps.reaper.sdk.config.OnlineConfig;
import com.lenovo.lps.reaper.sdk.state.TrackerState;
import com.lenovo.lps.reaper.sdk.task.TaskExecutor;
import com.lenovo.lps.reaper.sdk.util.DetectType;
import com.lenovo.lps.reaper.sdk.util.InterOsConfig;
import com.lenovo.lps.reaper.sdk.util.Logger;
import com.lenovo.lps.reaper.sdk.util.TrackLevel;

import java.util.Map;

/**
 * The public class of Reaper SDK.
 * <p/>
 * This class provides most of the methods.
 */
public final class AnalyticsTracker {

    // singleton
    private static AnalyticsTracker s_analyticsTracker = new AnalyticsTracker();

    /**
     * 返回全局唯一实例
     */
    public static AnalyticsTracker getInstance() {
        // The instance is created eagerly when the class loads, so this never returns null and
        // needs no locking. The tracker holds no state of its own; every call goes on to the
        // SdkCore, SettingsStore, OnlineConfig or TrackerState instances.
        return s_analyticsTracker;
    }

    /**
     * Set the application token.
     * <p/>
     * 设置App Token
     *
     * @param appToken the application token.
     * @see #getApplicationToken
     */
    public void setAppToken(String appToken) {
        // The returned core is not used, but the call runs before SettingsStore is touched. It
        // sits outside any try, so a failure here or in the store reaches the caller.
        Logger.log("setAppToken: appToken=" + printVal(appToken));

        SdkCore.getInstance();
        SettingsStore.getInstance().setAppToken(appToken);
    }

    /**
     * Set the user identification.
     * <p/>
     * The method uses LenovoID as id class.
     *
     * @param userId the user id.
     */
    public void setUserId(String userId) {
        setUserId(userId, "LenovoID");
    }

    /**
     * Set the user identification together with its id class.
     * <p/>
     * If it is a LenovoID user, {@link #setUserId(String)} can be used instead.
     *
     * @param userId      the user id.
     * @param userIdClass the identification of user id class. Usually it indicates the user system the user id belongs to.
     */
    public void setUserId(String userId, String userIdClass) {
        Logger.log("setUserId: userId=" + printVal(userId) + " userIdClass=" + printVal(userIdClass));

        try {
            SdkCore.getInstance();
            // Same ordering as setAppToken, but failures here are caught and logged.
            SettingsStore.getInstance().setUserId(userId, userIdClass);
        } catch (Exception e) {
            Logger.log("AnalyticsTracker", "Exception when setUserId.", e);
        }
    }

    /**
     * 用户Id
     *
     * @param lenovoUserId -1 if not log on
     */
    public void setUserId(long lenovoUserId) {
        Logger.log("setUserId: lenovoUserId=" + lenovoUserId);

        // Only -1 becomes a null user id. Every other value, including 0 and other negatives, is
        // sent as decimal text under "LenovoID", e.g. 12345 becomes "12345".
        setUserId(lenovoUserId == -1 ? null : String.valueOf(lenovoUserId), "LenovoID");
    }

    /**
     * Set the application channel.
     *
     * @param appChannel The application channel.
     * @see #getChannel()
     */
    public void setAppChannel(String appChannel) {
        Logger.log("setAppChannel: appChannel=" + printVal(appChannel));

        SdkCore.getInstance();
        // No try, so exceptions from either call reach the caller.
        SettingsStore.getInstance().setAppChannel(appChannel);
    }

    /**
     * Make initialization for this SDK.
     *
     * @param context the context the application is running in.
     */
    public void initialize(Context context) {
        try {
            Logger.log("sdk initialize");

            SdkCore.getInstance().initialize(context, null, null);
        } catch (Exception e) {
            Logger.log("AnalyticsTracker", "Exception when initialize.", e);
        }
    }

    /**
     * Make initialization for this SDK and set the application token.
     *
     * @param context  the context the application is running in.
     * @param appToken the application token.
     * @param unused   not used.
     */
    public synchronized void initialize(Context context, String appToken, int unused) {
        // The int argument is ignored. Only the overloads taking a token are synchronized.
        // initialize(Context) and the setters are not, so other threads can still interleave with
        // this pair.
        initialize(context);
        setAppToken(appToken);
    }

    /**
     * Make initialization for this SDK and set the application token and channel.
     *
     * @param context    the context the application is running in.
     * @param appToken   the application token.
     * @param appChannel the application channel.
     */
    public synchronized void initialize(Context context, String appToken, String appChannel) {
        // initialize catches and logs its own failures, so the token and channel are still stored
        // after a failed init. setAppToken has no try, so an exception there skips setAppChannel
        // and reaches the caller.
        initialize(context);
        setAppToken(appToken);
        setAppChannel(appChannel);
    }

    /**
     * Set the application code.
     *
     * @param appVersionCode The application code.
     * @see #getApplicationToken
     */
    public void setAppVersionCode(int appVersionCode) {
        Logger.log("appVersionCode: appVersionCode=" + appVersionCode);

        SdkCore.getInstance();
        // No try, so exceptions reach the caller.
        SettingsStore.getInstance().setAppVersionCode(appVersionCode);
    }

    /**
     * Set the application name.
     *
     * @param appVersionName The application name.
     * @see #getApplicationToken
     */
    public void setAppVersionName(String appVersionName) {
        Logger.log("appVersionName: appVersionName=" + printVal(appVersionName));

        SdkCore.getInstance();
        SettingsStore.getInstance().setAppVersionName(appVersionName);
    }

    /**
     * Set the application name and application code.
     *
     * @param appVersionName The application name.
     * @param appVersionCode The application code.
     */
    public void setAppVersion(String appVersionName, int appVersionCode) {
        Logger.log("appVersionName: appVersionName=" + printVal(appVersionName) + " appVersionCode=" + appVersionCode);

        // The name is stored before the code. If the name fails, the code is not stored.
        setAppVersionName(appVersionName);
        setAppVersionCode(appVersionCode);
    }

    /**
     * Track the exception/crash/error.
     *
     * @param throwable The exception
     */
    public void trackThrowable(Throwable throwable) {
        // throwable.getClass() runs outside the try, so a null throwable throws
        // NullPointerException to the caller instead of being logged.
        Logger.log("trackThrowable: message=" + printVal(throwable.getClass().getSimpleName()) + ":" + printVal(throwable.getMessage()));
        try {
            SdkCore.getInstance().trackThrowable(throwable);
        } catch (Exception e) {
            Logger.log("AnalyticsTracker", "Exception when trackThrowable.", e);
        }
    }

    public void setParam(int key, String name, String value) {
        // No try, so exceptions from SdkCore reach the caller.
        SdkCore.getInstance().setParam(key, name, value);
    }

    /**
     * Track the begin of an event.
     * <p/>
     * This method together with {@link #trackEventEnd(String)} are used to track the duration time of an event.
     *
     * @param eventAction the action of the event.
     * @see #trackEventEnd(String)
     */
    public void trackEventBegin(String eventAction) {
        Logger.log("trackEventBegin: eventAction=" + printVal(eventAction));

        try {
            SdkCore.getInstance().trackEventBegin(eventAction);
        } catch (Exception e) {
            Logger.log("AnalyticsTracker", "Exception when trackEventBegin.", e);
        }
    }

    /**
     * Track the end of an event.
     * <p/>
     * This method together with {@link #trackEventBegin(String)} are used to track the duration time of an event.
     *
     * @param eventAction the action of the event.
     * @see #trackEventBegin(String)
     */
    public void trackEventEnd(String eventAction) {
        Logger.log("trackEventEnd: eventAction=" + printVal(eventAction));

        try {
            SdkCore.getInstance().trackEventEnd(eventAction);
        } catch (Exception e) {
            Logger.log("AnalyticsTracker", "Exception when trackEventEnd.", e);
        }
    }

    /**
     * Track the end of an event.
     * <p/>
     * This method together with {@link #trackEventBegin(String)} are used to track the duration time of an event.
     *
     * @param eventAction the action of the event.
     * @param dataLength  the data length processed in the period.
     * @see #trackEventBegin(String)
     */
    public void trackEventEnd(String eventAction, double dataLength) {
        Logger.log("trackEventEnd: eventAction=" + printVal(eventAction));

        try {
            SdkCore.getInstance().trackEventEnd(eventAction, dataLength);
        } catch (Exception e) {
            Logger.log("AnalyticsTracker", "Exception when trackEventEnd.", e);
        }
    }

    /**
     * Based on the online configuration, judge whether need to track the event specified by the parameters.
     *
     * @param eventCategory the category of the event.
     * @param eventLabel    the level of the event.
     * @return true if need to report, else false
     */
    public boolean needReport(String eventCategory, String eventLabel) {
        // This goes straight to OnlineConfig with 0.0 as the third argument and never touches
        // SdkCore. Exceptions are not caught.
        return OnlineConfig.getInstance().needReport(eventCategory, eventLabel, 0.0);
    }

    public void sendType(int type) {
        try {
            SdkCore.getInstance().sendType(type);
        } catch (Exception e) {
            Logger.log("AnalyticsTracker", "sendType.", e);
        }
    }

    /**
     * Enables the reporting of information.
     *
     * @see #disableReport()
     */
    public void enableReport() {
        Logger.log("enableReport");
        // No try, so exceptions reach the caller. This is the counterpart of disableReport.
        SdkCore.getInstance().enableReport();
    }

    public boolean isPermitReportData() {
        return SdkCore.getInstance().isPermitReportData();
    }

    public void disableReport() {
        Logger.log("disableReport");
        // No try, so exceptions reach the caller.
        SdkCore.getInstance().disableReport();
    }

    public boolean isStopReportData() {
        return SdkCore.getInstance().isStopReportData();
    }

    public void disableTransferOnly() {
        SdkCore.getInstance().disableTransferOnly();
    }

    public void enableTransferOnly() {
        SdkCore.getInstance().enableTransferOnly();

    }

    public boolean isPremitTransferOnly() {
        return SdkCore.getInstance().isPremitTransferOnly();
    }

    public void shutdown() {

    }


//////////////////////////////////////////////////////////////

    /**
     * 是否显示log
     */
    public void showLog(boolean enable) {
        // SdkCore is obtained before logging is switched. A failure there leaves the logging
        // setting unchanged.
        SdkCore.getInstance();
        Logger.setEnabled(enable);
    }

    /**
     * The method is used to track a pageview.
     *
     * @param title the page title.
     */
    public void trackActivity(String title) {
        // Page views are events in the "__PAGEVIEW__" category with the title as action and a
        // value of 1.0. There is no try here, so failures reach the caller.
        SdkCore.getInstance().trackEvent("__PAGEVIEW__", title, null, 1.0, null, null, false);
    }

    /**
     * The method is used to track the duration time of the event defined by dura.
     *
     * @param eventAction the action of the event.
     * @param dura        The duration time of the event. The value must not be negative.
     */
    public void trackEventDuration(final String eventAction, final long dura) {
        Logger.log("trackEventDuration: eventAction=" + printVal(eventAction));

        try {
            SdkCore sdkCore = SdkCore.getInstance();
            // A null or empty action is dropped with a warning and nothing is recorded. SdkCore is
            // still obtained first, so its failures go to the catch below.
            if (eventAction == null || eventAction.length() == 0) {
                Logger.warn("eventAction is empty");
                return;
            }
            if (dura < 0L) {
                Logger.warn("duration < 0");
                return;
            }
            // The duration travels as label text, e.g. 1500 becomes "1500". The value slot is -1.0
            // because this overload has no data length. A zero duration is accepted.
            sdkCore.trackEvent("__DURA__", eventAction, String.valueOf(dura), -1.0, null, null, false);
        } catch (Exception e) {
            Logger.log("AnalyticsTracker", "Exception when trackEventDuration.", e);
        }
    }

    /**
     * The method is used to track the duration time of the event defined by dura.
     *
     * @param eventAction the action of the event.
     * @param datalen     The data length the event processed. The value must not be negative.
     * @param dura        The duration time of the event. The value must not be negative.
     */
    public void trackEventDuration(final String eventAction, final double datalen, final long dura) {
        Logger.log("trackEventDuration: eventAction=" + printVal(eventAction));

        try {
            SdkCore sdkCore = SdkCore.getInstance();
            if (eventAction == null || eventAction.length() == 0) {
                Logger.warn("eventAction is empty");
                return;
            }
            if (datalen < 0.0) {
                Logger.warn("dataLength < 0");
                return;
            }
            if (dura < 0L) {
                Logger.warn("duration < 0");
                return;
            }
            // Here the data length fills the value slot and the duration stays in the label, e.g.
            // datalen 2048.0 and dura 300 give value 2048.0 and label "300". Zero is accepted for
            // both.
            sdkCore.trackEvent("__DURA__", eventAction, String.valueOf(dura), datalen, null, null, false);
        } catch (Exception e) {
            Logger.log("AnalyticsTracker", "Exception when track event duration.", e);
        }
    }

    /**
     * The method is used to advise the SDK to report the data.
     */
    public void dispatch() {
        Logger.log("dispatch");

        try {
            // false asks for a normal dispatch; dispatchNow passes true.
            SdkCore.getInstance().dispatch(false);
        } catch (Exception e) {
            Logger.log("AnalyticsTracker", "Exception when dispatch.", e);
        }
    }

    /**
     * The method is used to advise the SDK to report the data immediately.
     */
    public void dispatchNow() {
        Logger.log("dispatchNow");

        try {
            // true asks for an immediate dispatch.
            SdkCore.getInstance().dispatch(true);
        } catch (Exception e) {
            Logger.log("AnalyticsTracker", "Exception when dispatch.", e);
        }
    }

    /**
     * Dispatch the data of other apps.
     */
    public void dispatchOtherAppData() {
        Logger.log("dispatchOtherAppData");

        try {
            // false selects other apps' data; dispatchStandAloneAppData passes true.
            SdkCore.getInstance().dispatchDBData(false);
        } catch (Exception e) {
            Logger.log("AnalyticsTracker", "Exception when dispatch other app data.", e);
        }
    }

    /**
     * Dispatch the data of the stand alone app.
     */
    public void dispatchStandAloneAppData() {
        Logger.log("dispatchStandAloneAppData");

        try {
            // true selects the stand-alone app's data.
            SdkCore.getInstance().dispatchDBData(true);
        } catch (Exception e) {
            Logger.log("AnalyticsTracker", "Exception when dispatch stand alone app data.", e);
        }
    }

    /**
     * The method is used to detect the specified domain.
     *
     * @param object      the domain to detect.
     * @param scenario_id the scenario id.
     */
    public void trackDomainDetectEvent(String object, String scenario_id) {
        try {
            Logger.log("trackDomainDetectEvent: testDomain=" + printVal(object));

            // A null or empty domain is dropped with a warning before SdkCore is reached.
            if (null == object || 0 == object.length()) {
                Logger.warn("testDomain is empty");
                return;
            }
            SdkCore.getInstance().detectEvent(object, scenario_id, DetectType.Domain);
        } catch (Exception e) {
            Logger.log("AnalyticsTracker", "Exception when trackDomainDetectEvent.", e);
        }
    }

    /**
     * The method is used to detect the specified Http resource.
     *
     * @param URL         It is an Http resource request.
     * @param scenario_id the scenario id.
     */
    public void trackHttpDetectEvent(String URL, String scenario_id) {
        try {
            Logger.log("trackHttpDetectEvent: testHttpUri=" + printVal(URL));

            // Unlike the domain variant, a null or empty URL is passed on to detectEvent without a
            // check.
            SdkCore.getInstance().detectEvent(URL, scenario_id, DetectType.Http);
        } catch (Exception e) {
            Logger.log("AnalyticsTracker", "Exception when trackHttpDetectEvent.", e);
        }
    }

    /**
     * The method is used to record installed apps. It runs at most once per day.
     *
     * @param trackSystemApps true if need record system apps, else false
     */
    public void trackInstalledApps(boolean trackSystemApps) {
        Logger.log("trackInstalledApps");

        try {
            SdkCore sdkCore = SdkCore.getInstance();
            // The gate and the timestamp both live in OnlineConfig. Per the message below, the
            // allowance is once per day.
            if (!OnlineConfig.getInstance().isInstalledAppsTrackAllowed()) {
                Logger.info("trackInstalledApps only can be invoked once per day.");
                return;
            }
            // The task is queued before the time is recorded. If execute throws, no time is stored
            // and the next call may try again. If the update throws, the queued task still runs.
            TaskExecutor.getInstance().execute(0, new InstalledAppsTask(sdkCore, trackSystemApps));
            OnlineConfig.getInstance().updateInstalledAppsTrackTime();
        } catch (Exception e) {
            Logger.log("AnalyticsTracker", "Exception when trackInstalledApps.", e);
        }
    }

    /**
     * The method is used to track the user behaviour.
     *
     * @param eventCategory - optional categorization of this event into clusters.
     * @param eventAction   - action type or descriptor (click-through, play-video)
     */
    public void trackEvent(String eventCategory, String eventAction) {
        try {
            Logger.log("trackEvent: category=" + printVal(eventCategory));

            SdkCore.getInstance().trackEvent(eventCategory, eventAction, null, 0.0, null, null, false);
        } catch (Exception e) {
            Logger.log("AnalyticsTracker", "Exception when trackEvent.", e);
        }
    }

    /**
     * The method is used to track the user behaviour.
     *
     * @param eventCategory - optional categorization of this event into clusters.
     * @param eventAction   - action type or descriptor (click-through, play-video)
     * @param paramMap      - the parameters you want to transmit.
     */
    public void trackEvent(String eventCategory, String eventAction, ParamMap paramMap) {
        try {
            Logger.log("trackEvent: category=" + printVal(eventCategory));

            SdkCore.getInstance().trackEvent(eventCategory, eventAction, null, 0.0, null, paramMap, false);
        } catch (Exception e) {
            Logger.log("AnalyticsTracker", "Exception when trackEvent.", e);
        }
    }

    /**
     * The method is used to track the user behaviour.
     *
     * @param eventCategory - optional categorization of this event into clusters.
     * @param eventAction   - action type or descriptor (click-through, play-video)
     * @param eventLabel    - optional label providing context for this event type.
     * @param value         - optional integer associated with this event.
     */
    public void trackEvent(String eventCategory, String eventAction, String eventLabel, int value) {
        try {
            Logger.log("trackEvent: category=" + printVal(eventCategory));

            // The int value widens to double on the way in, e.g. 3 becomes 3.0. The null level
            // leaves the level choice to SdkCore.
            SdkCore.getInstance().trackEvent(eventCategory, eventAction, eventLabel, value, null, null, false);
        } catch (Exception e) {
            Logger.log("AnalyticsTracker", "Exception when trackEvent.", e);
        }
    }

    /**
     * The method is used to track the user behaviour.
     *
     * @param eventCategory - optional categorization of this event into clusters.
     * @param eventAction   - action type or descriptor (click-through, play-video)
     * @param eventLabel    - optional label providing context for this event type.
     * @param value         - optional integer associated with this event.
     * @param paramMap      - the parameters you want to transmit.
     */
    public void trackEvent(String eventCategory, String eventAction, String eventLabel, int value, ParamMap paramMap) {
        try {
            Logger.log("trackEvent: category=" + printVal(eventCategory));

            // Same as the four-argument overload, with paramMap forwarded.
            SdkCore.getInstance().trackEvent(eventCategory, eventAction, eventLabel, value, null, paramMap, false);
        } catch (Exception e) {
            Logger.log("AnalyticsTracker", "Exception when trackEvent.", e);
        }
    }

    /**
     * The method is used to track the user behaviour.
     *
     * @param eventCategory - optional categorization of this event into clusters.
     * @param eventAction   - action type or descriptor (click-through, play-video)
     * @param eventLabel    - optional label providing context for this event type.
     * @param value         - optional integer associated with this event.
     * @param level         - 0 for level 0, any other value for level 1.
     * @param paramMap      - the parameters you want to transmit.
     */
    public void trackEvent(String eventCategory, String eventAction, String eventLabel, int value, int level, ParamMap paramMap) {
        try {
            Logger.log("trackEvent: category=" + printVal(eventCategory));

            // Only 0 maps to LV0. Any other value, negatives included, maps to LV1.
            TrackLevel trackLevel = level == 0 ? TrackLevel.LV0 : TrackLevel.LV1;
            SdkCore.getInstance().trackEvent(eventCategory, eventAction, eventLabel, value, trackLevel, paramMap, false);
        } catch (Exception e) {
            Logger.log("AnalyticsTracker", "Exception when trackEvent.", e);
        }
    }

    /**
     * Track the user behaviour synchronously.
     */
    public void trackEventBySync(String eventCategory, String eventAction, String eventLabel, int value, ParamMap paramMap) {
        try {
            Logger.log("trackEventBySync: category=" + printVal(eventCategory));

            // The final true selects synchronous tracking. Every other trackEvent overload passes
            // false.
            SdkCore.getInstance().trackEvent(eventCategory, eventAction, eventLabel, value, null, paramMap, true);
        } catch (Exception e) {
            Logger.log("AnalyticsTracker", "Exception when trackEvent.", e);
        }
    }

    public void trackFeedback(String feedback) {
        Logger.log("trackFeedback: " + printVal(feedback));

        // Feedback text becomes the action of a "__FEEDBACK__" event with value 1. Exceptions are
        // caught inside trackEvent.
        trackEvent("__FEEDBACK__", feedback, null, 1);
    }

    /**
     * 强制更新OnlineConfig
     */
    public void forceUpdateOnlineConfiguration() {
        Logger.log("forceUpdateOnlineConfiguration");

        try {
            // true forces the update; updateOnlineConfiguration passes false.
            SdkCore.getInstance().updateOnlineConfiguration(true);
        } catch (Exception e) {
            Logger.log("AnalyticsTracker", "Exception when update online configuration.", e);
        }
    }

    /**
     * 更新OnlineConfig
     */
    public void updateOnlineConfiguration() {
        Logger.log("updateOnlineConfiguration");

        try {
            SdkCore.getInstance().updateOnlineConfiguration(false);
        } catch (Exception e) {
            Logger.log("AnalyticsTracker", "Exception when update online configuration.", e);
        }
    }

    /**
     * initialize with an markable device_id.
     *
     * @param context  the application content
     * @param deviceId a virtual device id. The argument can be null.
     * @param idType   a virtual device id type, usually this can be null.
     */
    public void initializeWithDeviceID(Context context, String deviceId, String idType) {
        try {
            Logger.log("sdk initialize");

            // Both deviceId and idType may be null. The plain initialize passes null for both.
            SdkCore.getInstance().initialize(context, deviceId, idType);
        } catch (Exception e) {
            Logger.log("AnalyticsTracker", "Exception when initialize.", e);
        }
    }

    /**
     * Get the application token.
     *
     * @return The application token.
     * @see #setAppToken(String)
     */
    public String getApplicationToken() {
        // This reads SettingsStore directly without SdkCore and without a try, so exceptions reach
        // the caller.
        return SettingsStore.getInstance().getApplicationToken();
    }

    /**
     * get the device info.
     *
     * @param context the application content
     * @return the device info, or null on error
     */
    public DeviceInfo getDeviceInfo(Context context) {
        Logger.log("getDeviceInfo");
        try {
            // On any exception this logs and returns null, so callers must handle null.
            return SettingsStore.getInstance().getDeviceInfo(context);
        } catch (Exception e) {
            Logger.log("AnalyticsTracker", "Exception when get device info.", e);
            return null;
        }
    }

    public Object getOnlineConfiguration(String category) {
        Logger.log("getOnlineConfiguration key=" + printVal(category));

        try {
            SdkCore.getInstance();
            // On any exception this logs and returns null.
            return OnlineConfig.getInstance().getConfiguration(category);
        } catch (Exception e) {
            Logger.log("AnalyticsTracker", "Exception when get online configuration.", e);
            return null;
        }
    }

    public long getOnlineConfigurationUpdateTimeInMills() {
        Logger.log("getOnlineConfigurationUpdateTimeInMills");

        try {
            SdkCore.getInstance();
            return OnlineConfig.getInstance().getUpdateTime();
        } catch (Exception e) {
            Logger.log("AnalyticsTracker", "Exception when get online configuration update time.", e);
            // -1 marks a failure. Any real update time comes from OnlineConfig.
            return -1;
        }
    }

    public boolean isTrackerInitialized() {
        // This reads TrackerState directly and does not go through SdkCore.
        return TrackerState.getInstance().isInitialized();
    }

    /**
     * Returns the channel name.
     *
     * @return The channel name.
     * @see #setAppChannel(String)
     */
    public String getChannel() {
        // Like getApplicationToken, there is no SdkCore call and no try.
        String channel = SettingsStore.getInstance().getChannel();
        Logger.log("getChannel: channel=" + channel);
        return channel;
    }

    public void forceFlush(final boolean stoppedOnExit) {
        try {
            SdkCore.getInstance().forceFlush(stoppedOnExit);
        } catch (Exception e) {
            Logger.log("AnalyticsTracker", "force flush.", e);
        }
    }

    /**
     * Track the resume of the page named by the simple class name of the context.
     */
    public void trackResume(Context context) {
        Logger.log("trackResume");
        // context must not be null; getClass() runs outside any try. The page name is the simple
        // class name, e.g. "MainActivity", which is empty for an anonymous class.
        trackPageResume(context.getClass().getSimpleName(), null);
    }

    /**
     * Track the pause of the page named by the simple class name of the context.
     */
    public void trackPause(Context context) {
        Logger.log("trackPause");
        // The same naming and null rule as trackResume apply.
        trackPagePause(context.getClass().getSimpleName(), null);
    }

    /**
     * The method is used to track the page-based user behaviour. Use it together with {@link #trackPagePause(String)}.
     *
     * @param pageName The name of the page.
     */
    public void trackPageResume(final String pageName) {
        Logger.log("trackPageResume: pageName=" + printVal(pageName));

        // The referrer is always null on this path.
        trackPageResume(pageName, null);
    }

    /**
     * The method is used to track the page-based user behaviour. Use it together with {@link #trackPagePause(String, String)}.
     *
     * @param pageName     - the page the user is viewing
     * @param pageReferrer - the frame page name
     */
    public void trackPageResume(final String pageName, final String pageReferrer) {
        Logger.log("trackPageResume: pageName=" + printVal(pageName) + " framePageName=" + printVal(pageReferrer));

        try {
            SdkCore.getInstance().trackPageResume(pageName, pageReferrer, null);
        } catch (Exception e) {
            Logger.log("AnalyticsTracker", "Exception when trackPageResume.", e);
        }
    }

    /**
     * The method is used to track the page-based user behaviour. Use it together with {@link #trackPageResume(String)}.
     *
     * @param pageName The name of the page.
     */
    public void trackPagePause(final String pageName) {
        Logger.log("trackPagePause: pageName=" + printVal(pageName));

        trackPagePause(pageName, null);
    }

    /**
     * The method is used to track the page-based user behaviour. Use it together with {@link #trackPageResume(String, String)}.
     *
     * @param pageName     - the page your user is no longer viewing
     * @param pageReferrer - the frame page name
     */
    public void trackPagePause(final String pageName, final String pageReferrer) {
        Logger.log("trackPagePause: pageName=" + printVal(pageName) + " framePageName=" + printVal(pageReferrer));

        try {
            // A cast on null only serves to pick which trackPagePause overload of SdkCore receives
            // it. Keep it if the argument type changes.
            SdkCore.getInstance().trackPagePause(pageName, pageReferrer, (Map<String, Object>) null);
        } catch (Exception e) {
            Logger.log("AnalyticsTracker", "Exception when trackPagePause.", e);
        }
    }

    /**
     * Does nothing.
     *
     * @param Action A name for the action performed by the user.
     * @see #trackEvent(String, String)
     */
    public void trackUserAction(String Action) {
    }

    /**
     * The method is used to track the user behaviour.
     *
     * @param action   (required) - A name for the action performed by the user including button clicks, paging, etc.
     * @param pageName (required) - the name of the current page of the event occurs.<br/>
     * @see #trackEvent(String, String)
     */
    public void trackUserAction(String action, String pageName) {
        Logger.log("trackUserAction: userActionName=" + printVal(action) + " pageName=" + printVal(pageName));

        try {
            // The extra map is always null from this class. ExtraAnalyticsTracker passes one.
            SdkCore.getInstance().trackUserAction(action, pageName, null);
        } catch (Exception e) {
            Logger.log("AnalyticsTracker", "Exception when trackUserAction.", e);
        }
    }

    /**
     * to stop collecting events.
     */
    public void stopEventReport() {
        Logger.log("stopeventreporting");
        // No try, so exceptions reach the caller.
        SdkCore.getInstance().stopEventReport();
    }

    /**
     * Make the initialization for this SDK.
     *
     * @param context the context the application is running in.
     */
    public void smartInitialize(Context context) {
        try {
            Logger.log("sdk smartInitialize");

            SdkCore.getInstance().smartInitialize(context);
        } catch (Exception e) {
            Logger.log("AnalyticsTracker", "Exception when smartInitialize.", e);
        }
    }

    public void trackAppUsageData() {
        Logger.log("trackAppUsageData");
        try {
            SdkCore.getInstance().trackAppUsageData();
        } catch (Exception e) {
            Logger.log("AnalyticsTracker", "Exception when trackAppUsageData.", e);
        }
    }

    /**
     * Un-initialize the whole SDK.
     */
    public void unInitialize(boolean isReUse) {
        try {
            Logger.log("sdk unInitialize");

            // isReUse is passed through unchanged. Failures are logged, not thrown.
            SdkCore.getInstance().unInitialize(isReUse);
        } catch (Exception e) {
            Logger.log("AnalyticsTracker", "Exception when unInitialize.", e);
        }
    }

    /**
     * Set the local server url.
     *
     * @param file The local server url.
     */
    public void setLocalServerUrl(String file) {
        SdkCore.getInstance();
        // No try, so exceptions reach the caller.
        SettingsStore.getInstance().setLocalServerUrl(file);
    }

    /**
     * Set whether the inter-OS version is enabled.
     *
     * @param isInterOS decide whether enable InterOs or not
     */
    public void setInterOsVersion(boolean isInterOS) {
        SdkCore.getInstance();
        // The InterOS flag is a static setting on InterOsConfig, set after SdkCore is obtained.
        InterOsConfig.setEnabled(isInterOS);
    }

    /**
     * Inner use only
     *
     * @param o Inner use only
     */
    private String printVal(String o) {
        // This maps null to the text "null" for log lines only. Values sent to SdkCore are not
        // changed.
        return o == null ? "null" : o;
    }

    /**
     * get the count of events, or -1 on error
     */
    public int countEvent() {
        Logger.log("countEvent");

        try {
            return SdkCore.getInstance().countEvent();
        } catch (Exception e) {
            Logger.log("AnalyticsTracker", "Exception when countEvent.", e);
        }

        // This is reached only after a caught exception, so -1 always means failure.
        return -1;
    }
}
