package com.lenovo.lps.reaper.sdk;

import android.content.Context;

import com.lenovo.lps.reaper.sdk.util.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * This is a static-only facade that adds an extra-parameter map to page and action tracking. Every
 * call ends in the same SdkCore method as AnalyticsTracker.
 */
public final class ExtraAnalyticsTracker {

    /**
     * The method is used to track the user behaviour with extra parameters.
     */
    public static void trackUserAction(String action, String pageName, HashMap<String, Object> map) {
        try {
            // A HashMap argument picks this overload as the more specific type; a bare null map
            // does too. Both overloads do the same work.
            SdkCore.getInstance().trackUserAction(action, pageName, map);
        } catch (Exception e) {
            Logger.log("ExtraAnalyticsTracker", "Exception when trackUserAction.", e);
        }
    }

    /**
     * Track the pause of the page named by the simple class name of the context.
     */
    public static void trackPause(Context context, HashMap<String, Object> map) {
        // context.getClass() runs before the try in trackPagePause, so a null context throws to
        // the caller. The page name is the simple class name.
        trackPagePause(context.getClass().getSimpleName(), null, map);
    }

    /**
     * Track the resume of the page named by the simple class name of the context.
     */
    public static void trackResume(Context context, HashMap<String, Object> map) {
        // The same rule as trackPause applies: a null context throws before any exception
        // handling.
        trackPageResume(context.getClass().getSimpleName(), null, map);
    }

    /**
     * The method is used to track the page-based user behaviour. Use it together with
     * {@link #trackPagePause(String, String, HashMap)}.
     */
    public static void trackPageResume(final String pageName, final String framePageName, HashMap<String, Object> map) {
        try {
            SdkCore.getInstance().trackPageResume(pageName, framePageName, map);
        } catch (Exception e) {
            Logger.log("ExtraAnalyticsTracker", "Exception when trackPageResume.", e);
        }
    }

    /**
     * The method is used to track the page-based user behaviour. Use it together with
     * {@link #trackPageResume(String, String, HashMap)}.
     */
    public static void trackPagePause(final String pageName, final String framePageName, HashMap<String, Object> map) {
        try {
            SdkCore.getInstance().trackPagePause(pageName, framePageName, map);
        } catch (Exception e) {
            Logger.log("ExtraAnalyticsTracker", "Exception when trackPagePause.", e);
        }
    }

    /**
     * The method is used to track the user behaviour with extra parameters.
     */
    public static void trackUserAction(String action, String pageName, Map<String, Object> map) {
        try {
            SdkCore.getInstance().trackUserAction(action, pageName, map);
        } catch (Exception e) {
            Logger.log("ExtraAnalyticsTracker", "Exception when trackUserAction.", e);
        }
    }

    /**
     * Track the pause of the page named by the simple class name of the context.
     */
    public static void trackPause(Context context, Map<String, Object> map) {
        // This is reached only when the static type of the map is Map and not HashMap.
        trackPagePause(context.getClass().getSimpleName(), null, map);
    }

    /**
     * Track the resume of the page named by the simple class name of the context.
     */
    public static void trackResume(Context context, Map<String, Object> map) {
        trackPageResume(context.getClass().getSimpleName(), null, map);
    }

    /**
     * The method is used to track the page-based user behaviour. Use it together with
     * {@link #trackPagePause(String, String, Map)}.
     */
    public static void trackPageResume(final String pageName, final String framePageName, Map<String, Object> map) {
        try {
            SdkCore.getInstance().trackPageResume(pageName, framePageName, map);
        } catch (Exception e) {
            Logger.log("ExtraAnalyticsTracker", "Exception when trackPageResume.", e);
        }
    }

    /**
     * The method is used to track the page-based user behaviour. Use it together with
     * {@link #trackPageResume(String, String, Map)}.
     */
    public static void trackPagePause(final String pageName, final String framePageName, Map<String, Object> map) {
        try {
            SdkCore.getInstance().trackPagePause(pageName, framePageName, map);
        } catch (Exception e) {
            Logger.log("ExtraAnalyticsTracker", "Exception when trackPagePause.", e);
        }
    }

    /**
     * The method is used to track the page-based user behaviour without a frame page name.
     */
    public static void trackPagePause(final String pageName, HashMap<String, Object> map) {
        // The frame page name is always null on this path.
        trackPagePause(pageName, null, map);
    }

    /**
     * The method is used to track the page-based user behaviour without a frame page name.
     */
    public static void trackPageResume(final String pageName, HashMap<String, Object> map) {
        trackPageResume(pageName, null, map);
    }

    /**
     * The method is used to track the page-based user behaviour without a frame page name.
     */
    public static void trackPagePause(final String pageName, Map<String, Object> map) {
        trackPagePause(pageName, null, map);
    }

    /**
     * The method is used to track the page-based user behaviour without a frame page name.
     */
    public static void trackPageResume(final String pageName, Map<String, Object> map) {
        trackPageResume(pageName, null, map);
    }

    /**
     * The private constructor keeps this class from being instantiated.
     */
    private ExtraAnalyticsTracker() {
    }

}
