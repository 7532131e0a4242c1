/*
 * Draws a small count badge and attaches it over the top-end corner of another view. The
 * constructor fixes the look and gives the badge FrameLayout params with END|TOP gravity.
 * setTargetView puts the badge in the target's FrameLayout parent, or first wraps the target in a
 * new FrameLayout when the parent is some other ViewGroup. The gravity and margin setters later
 * edit those same FrameLayout params.
 */
package com.lenovo.ssww.smartstorage.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatTextView;

import com.lenovo.ssww.smartstorage.utils.DisplayUtil;

/**
 * Count badge: white text on a red pill, drawn over the corner of a target view.
 */
public class BadgeView extends AppCompatTextView {

    public BadgeView(Context context) {
        super(context);
        setTextColor(Color.WHITE);
        setTypeface(Typeface.DEFAULT_BOLD);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        setGravity(Gravity.CENTER);
        int padding = DisplayUtil.dip2px(getContext(), 4);
        setPadding(padding, 0, padding, 0);
        // Min width equals the height, so a one-digit count stays a circle and longer text
        // stretches it into a pill; the 8 dp radius is half the 16 dp height.
        setMinWidth(DisplayUtil.dip2px(getContext(), 16));
        setHeight(DisplayUtil.dip2px(getContext(), 16));
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.RED);
        background.setCornerRadius(DisplayUtil.dip2px(getContext(), 8));
        setBackground(background);
        setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.END | Gravity.TOP));
    }

    /**
     * Puts the badge over target. A target whose parent is not a FrameLayout is first wrapped in
     * one that takes over its place and layout params.
     */
    public void setTargetView(View target) {
        // Detaching from any earlier target first means a second call moves the badge. Without it,
        // addView would be handed a view that already has a parent.
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
        // A null target, or one not yet attached to a ViewGroup, leaves the badge detached.
        if (target == null || !(target.getParent() instanceof ViewGroup)) {
            return;
        }
        ViewGroup parent = (ViewGroup) target.getParent();
        if (parent instanceof FrameLayout) {
            parent.addView(this);
            return;
        }
        // Index and params are read before removal so the wrapper takes the target's exact slot
        // and size in the old parent. The target then fills the wrapper, and the badge is added
        // last so it draws on top.
        int index = parent.indexOfChild(target);
        ViewGroup.LayoutParams params = target.getLayoutParams();
        parent.removeView(target);
        FrameLayout container = new FrameLayout(getContext());
        parent.addView(container, index, params);
        container.addView(target, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        container.addView(this);
    }

    public void setBadgeGravity(int gravity) {
        // The cast holds because the constructor set FrameLayout params; it stays valid as long as
        // nothing replaces them with another params type.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
        params.gravity = gravity;
        setLayoutParams(params);
    }

    /**
     * Margins in dp.
     */
    public void setBadgeMargin(int left, int top, int right, int bottom) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
        Context context = getContext();
        params.setMargins(DisplayUtil.dip2px(context, left), DisplayUtil.dip2px(context, top),
                DisplayUtil.dip2px(context, right), DisplayUtil.dip2px(context, bottom));
        setLayoutParams(params);
    }
}
