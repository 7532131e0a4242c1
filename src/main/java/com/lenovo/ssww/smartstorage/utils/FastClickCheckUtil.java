package com.lenovo.ssww.smartstorage.utils;

import android.view.View;

public class FastClickCheckUtil {

    private static final long CLICK_INTERVAL = 1000;

    /**
     * Makes the view unclickable for a second, so a quick second tap is ignored.
     */
    public static void check(final View view) {
        view.setClickable(false);
        view.postDelayed(() -> view.setClickable(true), CLICK_INTERVAL);
    }
}
