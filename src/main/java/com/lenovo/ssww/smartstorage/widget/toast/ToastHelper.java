/*
 * Shows short toasts from any thread by running the work on the main thread, keeping the last
 * Toast in a static field so each new one cancels it first.
 */
package com.lenovo.ssww.smartstorage.widget.toast;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.lenovo.ssww.smartstorage.MyApplication;

/**
 * Short toasts from any thread; a new toast replaces the one still showing.
 */
public final class ToastHelper {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static Toast sToast;

    private ToastHelper() {
    }

    public static void showToast(int resId) {
        showToast(MyApplication.getAppContext().getString(resId));
    }

    public static void showToast(String text) {
        // Calls from other threads are posted to the main thread, since show touches the shared
        // field.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            show(text);
        } else {
            MAIN.post(() -> show(text));
        }
    }

    private static void show(String text) {
        if (sToast != null) {
            sToast.cancel();
        }
        sToast = Toast.makeText(MyApplication.getAppContext(), text, Toast.LENGTH_SHORT);
        sToast.show();
    }
}
