package com.lenovo.ssww.smartstorage;

import static org.junit.Assert.fail;

import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.lenovo.ssww.smartstorage.db.SharedPreferencesHelper;
import com.lenovo.ssww.smartstorage.ui.start.LauncherActivity;

import org.robolectric.Robolectric;

import java.lang.reflect.Method;
import java.security.Permission;

/** Test support for the start, device and event jobs: where the app goes, its links and its end. */
public final class Screens {
    private Screens() {
    }

    /** The class name of the next screen the app starts. */
    public static String next() {
        return Host.started(20000).getComponent().getClassName();
    }

    /** As the privacy guide's agree button leaves it. */
    public static void agreePrivacy() {
        SharedPreferencesHelper.put("isNeedPrivateGuide", false);
    }

    /** The app started again behind the launcher's check: a launcher whose signature check held,
     * with its routing started (its private init()). */
    public static LauncherActivity relaunch() throws Exception {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        Host.clearStarted();
        Method init = LauncherActivity.class.getDeclaredMethod("init");
        init.setAccessible(true);
        init.invoke(launcher);
        return launcher;
    }

    /** Taps the link of a text view that covers the given character. */
    public static void tapLink(TextView view, int at) {
        ClickableSpan[] links = ((Spanned) view.getText()).getSpans(at, at + 1, ClickableSpan.class);
        links[0].onClick(view);
    }

    /** Runs an action that must end the app, and keeps this test process alive. */
    public static void expectExit(Runnable action) {
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            action.run();
            fail("the app did not exit");
        } catch (SecurityException expected) {
            // System.exit was called
        } finally {
            System.setSecurityManager(null);
        }
    }
}
