package com.lenovo.ssww.smartstorage;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.Set;

import standin.server.StandIns;

/**
 * The start (not a test: run it with the README's command). Starts the stand-in hosts on a folder,
 * launches the app's LauncherActivity in Robolectric, brings up every screen the app starts, prints
 * each screen's (and dialog's) class and saves a PNG of it under target/screens/.
 * -Dstart.folder=DIR: the device stand-in's folder (default: a new temporary folder).
 * -Dstart.at=CLASS: the first screen (default ui.start.LauncherActivity); give the screen the
 * launcher would open next (ui.start.PrivacyActivity on a first run) to start behind its check.
 * -Dstart.seconds=N: how long the main looper runs (default 20).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    /**
     * Names already drawn. A dialog's name carries its hashCode, so each dialog object gets its
     * own file, while an activity class is drawn only once.
     */
    private final Set<String> saved = new HashSet<>();
    private Activity current;

    @Test
    public void start() throws Exception {
        String folder = System.getProperty("start.folder");
        StandIns hosts = folder == null ? Host.start() : StandIns.start(new File(folder));
        String uid = hosts.addAccount("13800000000");
        hosts.addDevice("SN0001", "Home storage", "sid-0001", uid);
        System.out.println("sign-in code for 13800000000: " + hosts.signInCode("13800000000"));

        Application app = RuntimeEnvironment.getApplication();
        // Registered before the first build, so the first screen's resume already sets current.
        app.registerActivityLifecycleCallbacks(new Tracker());
        String first = System.getProperty("start.at", "ui.start.LauncherActivity");
        // start.at is relative to the app's package: ui.start.PrivacyActivity becomes
        // APPLICATION_ID plus ".ui.start.PrivacyActivity". A class that is not an Activity fails
        // at asSubclass.
        Class<? extends Activity> type = Class.forName(BuildConfig.APPLICATION_ID + "." + first).asSubclass(Activity.class);
        Robolectric.buildActivity(type).setup();

        // With the default of 20, the loop stops 20 × 1000 = 20000 ms of wall-clock time after
        // this line.
        long end = System.currentTimeMillis() + Long.getLong("start.seconds", 20) * 1000;
        while (System.currentTimeMillis() < end) {
            Host.run(200);
            // getNextStartedActivity takes the intent off Robolectric's queue, so each start
            // request is built once. An intent with no component is dropped, and at most one start
            // is built per pass.
            Intent next = Shadows.shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                Class<? extends Activity> started = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                Robolectric.buildActivity(started, next).setup();
            }
            if (current != null) {
                save(current.getClass().getName(), current.getWindow().getDecorView());
            }
            // Only the newest dialog is seen, so a dialog that is shown and replaced within one
            // pass is never saved.
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                save(dialog.getClass().getName() + "@" + dialog.hashCode(), dialog.getWindow().getDecorView());
            }
        }
        hosts.stop();
    }

    private void save(String name, View root) throws Exception {
        if (!saved.add(name)) {
            return;
        }
        // The root is measured and laid out at exactly 1080 × 1920 before drawing, matching the
        // bitmap it is drawn into.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        File png = new File(dir, name.substring(name.lastIndexOf('.') + 1) + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + name + " -> " + png.getPath());
    }

    private class Tracker implements Application.ActivityLifecycleCallbacks {
        public void onActivityResumed(Activity activity) {
            current = activity;
        }

        public void onActivityCreated(Activity activity, Bundle state) {
        }

        public void onActivityStarted(Activity activity) {
        }

        public void onActivityPaused(Activity activity) {
        }

        public void onActivityStopped(Activity activity) {
        }

        public void onActivitySaveInstanceState(Activity activity, Bundle state) {
        }

        /**
         * Cleared only if the destroyed activity is still the current one, so a screen destroyed
         * after the next one resumed leaves the field alone.
         */
        public void onActivityDestroyed(Activity activity) {
            if (current == activity) {
                current = null;
            }
        }
    }
}
