/*
 * Keeps a static list of activities that register and unregister themselves, so finishAll can
 * close every listed one at once; foreground state comes from ForegroundObserver.
 */
package com.lenovo.ssww.smartstorage.utils;

import android.app.Activity;

import com.lenovo.ssww.smartstorage.receiver.ForegroundObserver;

import java.util.ArrayList;
import java.util.List;

/**
 * Live activities, added in onCreate and removed in onDestroy.
 */
public class ActivityCollector {

    private static final List<Activity> ACTIVITIES = new ArrayList<>();

    public static void addActivity(Activity activity) {
        ACTIVITIES.add(activity);
    }

    public static void removeActivity(Activity activity) {
        ACTIVITIES.remove(activity);
    }

    public static void finishAll() {
        // Iterating a copy keeps a removeActivity call during the loop from breaking the
        // iteration.
        for (Activity activity : new ArrayList<>(ACTIVITIES)) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
        // Later removeActivity calls for these activities then find nothing, which is harmless.
        ACTIVITIES.clear();
    }

    public static boolean isForeground(Activity activity) {
        return ForegroundObserver.isResumed(activity);
    }
}
