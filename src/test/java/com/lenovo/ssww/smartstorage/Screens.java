package com.lenovo.ssww.smartstorage;

import static org.junit.Assert.fail;

import android.app.Dialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.lenovo.ssww.smartstorage.db.SharedPreferencesHelper;
import com.lenovo.ssww.smartstorage.db.dao.OneServerUserInfoDao;
import com.lenovo.ssww.smartstorage.ui.start.LauncherActivity;
import com.lenovo.ssww.smartstorage.ui.start.LoginActivity;
import com.lenovo.ssww.smartstorage.ui.start.WebLoginActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.security.Permission;

/** Test support for the start, device and event jobs: what the user sees of dialogs and screens. */
public final class Screens {
    private Screens() {
    }

    /** Waits for the app to start a screen and returns its intent (not brought up). */
    public static Intent started(long timeoutMs) {
        Intent[] next = new Intent[1];
        Host.until("a started screen", () -> (next[0] = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, timeoutMs);
        return next[0];
    }

    /** The class name of the next screen the app starts. */
    public static String next() {
        return started(20000).getComponent().getClassName();
    }

    /** Forgets the screens started so far. */
    public static void drain() {
        while (Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            continue;
        }
    }

    /** As the privacy guide's agree button leaves it. */
    public static void agreePrivacy() {
        SharedPreferencesHelper.put("isNeedPrivateGuide", false);
    }

    /** The app started again behind the launcher's check: a launcher whose signature check held,
     * with its routing started (its private init()). */
    public static LauncherActivity relaunch() throws Exception {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        drain();
        Method init = LauncherActivity.class.getDeclaredMethod("init");
        init.setAccessible(true);
        init.invoke(launcher);
        return launcher;
    }

    /** Signs in on the sign-in page (the stand-in's first account): the app saves the account and
     * starts the device list. */
    public static void webSignIn() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.layout_box).performClick();
        login.findViewById(R.id.btn_start_use).performClick();
        Host.followSignInRedirect(Host.next(WebLoginActivity.class).findViewById(R.id.web_view));
        Host.until("saved account", () -> OneServerUserInfoDao.lastUser() != null, 10000);
    }

    /** Waits until a dialog with this content text shows and returns it. */
    public static Dialog dialog(int contentRes) {
        return dialog(RuntimeEnvironment.getApplication().getString(contentRes));
    }

    /** Waits until a dialog with this content text shows and returns it. */
    public static Dialog dialog(String content) {
        Host.until("dialog " + content, () -> content.equals(content(ShadowDialog.getLatestDialog())), 15000);
        return ShadowDialog.getLatestDialog();
    }

    /** The content text of a showing dialog, else null. */
    public static String content(Dialog dialog) {
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        TextView text = dialog.findViewById(R.id.txt_dialog_content);
        return text == null ? null : text.getText().toString();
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
