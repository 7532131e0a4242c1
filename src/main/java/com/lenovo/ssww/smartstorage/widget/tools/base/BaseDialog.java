package com.lenovo.ssww.smartstorage.widget.tools.base;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

/**
 * Untitled dialog on a transparent window: content at the given gravity, full width when at the
 * top or bottom, with an optional window animation style.
 */
public class BaseDialog extends Dialog {

    public BaseDialog(Context context, View content, int gravity, int animStyle) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(content);
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            boolean edge = (gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.TOP
                    || (gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM;
            window.setLayout(edge ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setGravity(gravity);
            if (animStyle != 0) {
                window.setWindowAnimations(animStyle);
            }
        }
    }
}
