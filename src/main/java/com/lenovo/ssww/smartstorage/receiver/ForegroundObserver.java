/*
 * Tracks the one activity that is currently resumed in a static field, fed by the application's
 * lifecycle callbacks once init has registered the shared instance. A pause or destroy clears the
 * field only when it matches the stored activity, so a callback for some other activity leaves the
 * stored one in place. isResumed compares by identity against that field.
 */
package com.lenovo.ssww.smartstorage.receiver;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Follows the activity lifecycle to know which activity is in the foreground (resumed).
 */
public class ForegroundObserver implements Application.ActivityLifecycleCallbacks {

    private static final ForegroundObserver INSTANCE = new ForegroundObserver();
    private static Activity sResumed;

    public static void init(Application application) {
        // Unregistering first means a repeated init leaves one registration; the platform keeps
        // its callbacks in a plain list, so a second add would run every callback twice.
        application.unregisterActivityLifecycleCallbacks(INSTANCE);
        application.registerActivityLifecycleCallbacks(INSTANCE);
    }

    public static boolean isResumed(Activity activity) {
        // A null argument answers false, even while no activity is resumed and the field is null
        // too.
        return activity != null && activity == sResumed;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        sResumed = activity;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (sResumed == activity) {
            sResumed = null;
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (sResumed == activity) {
            sResumed = null;
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
}
