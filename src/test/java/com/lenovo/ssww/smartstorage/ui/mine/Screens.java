package com.lenovo.ssww.smartstorage.ui.mine;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.lenovo.ssww.smartstorage.Host;
import com.lenovo.ssww.smartstorage.R;
import com.lenovo.ssww.smartstorage.ui.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import standin.server.StandIns;

/**
 * Test support for the mine, recent and phone-file screens: tabs, dialogs and texts, as a user
 * reaches them.
 */
public final class Screens {

    private Screens() {
    }

    /** Taps the tab at index in the main screen's tab bar and returns its fragment. */
    public static Fragment tab(MainActivity main, int index) {
        // The bottom bar's; the transfer tab has a tab bar of its own under the same id.
        ViewGroup tabs = main.findViewById(R.id.layout_shadow_in).findViewById(R.id.tab_layout);
        Host.until("tabs", () -> tabs.getChildCount() > index, 10000);
        tabs.getChildAt(index).performClick();
        Host.run(100);
        return main.getSupportFragmentManager().getFragments().get(index);
    }

    /** Taps view as a finger does: nothing happens unless it is clickable and enabled. */
    public static void tap(View view) {
        if (view.isClickable() && view.isEnabled()) {
            view.performClick();
        }
    }

    /** Lays the list out and taps the item at position. */
    public static void clickItem(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    /** A finger's tap on the middle of a view laid out 200 by 100, as a switch wants it. */
    public static void touch(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 200, 100);
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 50, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 100, 50, 0));
        Host.run(500);
    }

    /**
     * A finger's pull up at the end of the list in a pull-to-refresh layout (the list scrolled
     * to its last item first), which asks for more.
     */
    public static void pullUp(View layout, RecyclerView list) {
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        Host.run(100);
        float x = layout.getWidth() / 2f;
        float h = layout.getHeight();
        long now = SystemClock.uptimeMillis();
        float[] ys = {0.9f, 0.85f, 0.7f, 0.5f, 0.3f, 0.1f};
        layout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, ys[0] * h, 0));
        for (int i = 1; i < ys.length; i++) {
            layout.dispatchTouchEvent(MotionEvent.obtain(now, now + i * 20, MotionEvent.ACTION_MOVE, x, ys[i] * h, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(now, now + 200, MotionEvent.ACTION_UP, x, 0.1f * h, 0));
        Host.run(500);
    }

    /** The text of a TextView, found by id under root. */
    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Clicks the first view under root whose text is the string resource res. */
    public static void click(View root, int res) {
        View view = find(root, root.getContext().getString(res));
        if (view == null) {
            throw new AssertionError("no view reads " + root.getContext().getString(res));
        }
        view.performClick();
    }

    /** The button of a file-manage panel that reads the string res (its label's parent). */
    public static View panelButton(View panel, int res) {
        View label = find(panel, panel.getContext().getString(res));
        if (label == null) {
            throw new AssertionError("panel has no " + panel.getContext().getString(res));
        }
        return (View) label.getParent();
    }

    /** The view under root whose text equals text, or null. */
    public static View find(View root, CharSequence text) {
        if (root instanceof TextView && text.toString().contentEquals(((TextView) root).getText())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The content of the dialog shown last. */
    public static View dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            throw new AssertionError("no dialog showing");
        }
        return dialog.getWindow().getDecorView();
    }

    /** The next activity the app started, or null; its intent is left in the started list's place. */
    public static Intent started() {
        return Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * A cloud call (path after the API base, e.g. "/v1/user/devices") with the token, as JSON
     * text: a GET, or a form POST of the names and values given.
     */
    public static String cloud(String path, String token, String... form) throws IOException {
        Request.Builder builder = new Request.Builder().url(System.getProperty(StandIns.API_PROPERTY) + path)
                .header("Authorization", "Bearer " + token);
        if (form.length > 0) {
            FormBody.Builder body = new FormBody.Builder();
            for (int i = 0; i < form.length; i += 2) {
                body.add(form[i], form[i + 1]);
            }
            builder.post(body.build());
        }
        Request request = builder.build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            return response.body().string();
        }
    }

    /** An access token of the account with this phone, from the sign-in stand-in. */
    public static String token(String phone) throws IOException {
        Request request = new Request.Builder().url(System.getProperty(StandIns.AUTH_PROPERTY)
                + "/realms/r/protocol/openid-connect/token").post(new FormBody.Builder()
                .add("grant_type", "authorization_code").add("code", Host.hosts.signInCode(phone)).build()).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            return new JSONObject(response.body().string()).getString("access_token");
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** Brings up an activity of type from its intent. */
    public static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
