/*
 * Shows the soft keyboard for a view after a delay, and hides it for whichever view has focus.
 */
package com.lenovo.ssww.smartstorage.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class InputMethodUtils {

    public static void showKeyboard(final Activity activity, final View view, int delayMs) {
        // Posting on the view runs the request later on the UI thread; the finishing check skips
        // an activity that has started closing by then.
        view.postDelayed(() -> {
            if (activity.isFinishing()) {
                return;
            }
            // Focus is requested first because showSoftInput acts on the focused view.
            view.requestFocus();
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
            }
        }, delayMs);
    }

    public static void hideKeyboard(Activity activity) {
        View focus = activity.getCurrentFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Without a focused view there is no window token to hide from, so nothing happens.
        if (focus != null && imm != null) {
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }
}
