package com.lenovo.ssww.smartstorage.ui.mine;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lenovo.ssww.smartstorage.Host;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import standin.server.StandIns;

/**
 * Test support for the mine, recent and phone-file screens: touches, pulls and texts as a user
 * reaches them, and the cloud's answers.
 */
public final class Screens {

    private Screens() {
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
}
