package com.lenovo.ssww.smartstorage.widget.freshmanguide;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import com.lenovo.ssww.smartstorage.utils.DisplayUtil;

/**
 * The tip text of a guide step: a white rounded bubble, centred xOffsetDp right of the screen
 * centre (negative goes left).
 */
public class FreshmanGuideComponent {

    private final Activity mActivity;
    private final String mText;
    private final boolean mLandscape;
    private final int mXOffset;

    public FreshmanGuideComponent(Activity activity, String text, boolean landscape, int xOffsetDp) {
        mActivity = activity;
        mText = text;
        mLandscape = landscape;
        mXOffset = xOffsetDp;
    }

    View getView() {
        TextView tip = new TextView(mActivity);
        tip.setText(mText);
        tip.setTextColor(Color.BLACK);
        tip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        tip.setGravity(Gravity.CENTER);
        int padding = DisplayUtil.dip2px(mActivity, 12);
        tip.setPadding(padding, padding, padding, padding);
        // At most half the screen width in landscape, four fifths in portrait.
        int screenWidth = mActivity.getResources().getDisplayMetrics().widthPixels;
        tip.setMaxWidth(mLandscape ? screenWidth / 2 : screenWidth * 4 / 5);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setCornerRadius(DisplayUtil.dip2px(mActivity, 8));
        tip.setBackground(background);
        return tip;
    }

    int getXOffset() {
        return mXOffset;
    }
}
