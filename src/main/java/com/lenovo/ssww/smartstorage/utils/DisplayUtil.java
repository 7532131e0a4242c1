/*
 * Converts between dp and pixels with the display density, rounding to the nearest integer.
 */
package com.lenovo.ssww.smartstorage.utils;

import android.content.Context;
import android.content.res.Resources;

public class DisplayUtil {

    public static int dip2px(float dpValue) {
        // Adding 0.5 before the int cast rounds positive values; for example, 10 dp at density
        // 2.75 is 27.5, which gives 28. This form uses the system resources' density.
        return (int) (dpValue * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }

    public static int dip2px(Context context, float dpValue) {
        return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int px2dip(Context context, float pxValue) {
        return (int) (pxValue / context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
