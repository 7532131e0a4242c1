/*
 * Builds an empty-state view in code: a vertical, centred LinearLayout with an image above a grey
 * 14 sp caption. setEmptyImage and setEmptyContent fill the image and caption from resources.
 */
package com.lenovo.ssww.smartstorage.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lenovo.ssww.smartstorage.utils.DisplayUtil;
/**
 * Placeholder for an empty list: an image over a line of text, centred.
 */
public class EmptyLayout extends LinearLayout {

    private final ImageView mImageView;
    private final TextView mTextView;

    public EmptyLayout(Context context) {
        this(context, null);
    }

    public EmptyLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EmptyLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);
        // Gravity on the LinearLayout centres both children within whatever size the parent gives
        // it.
        setGravity(Gravity.CENTER);
        mImageView = new ImageView(context);
        addView(mImageView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        mTextView = new TextView(context);
        mTextView.setTextColor(Color.GRAY);
        mTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        mTextView.setGravity(Gravity.CENTER);
        LayoutParams textParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The 12 dp top margin separates the caption from the image above it.
        textParams.topMargin = DisplayUtil.dip2px(getContext(), 12);
        addView(mTextView, textParams);
    }

    public void setEmptyImage(int drawableRes) {
        mImageView.setImageResource(drawableRes);
    }

    /**
     * Takes a string resource id, not text; setText(int) resolves it through the view's resources.
     */
    public void setEmptyContent(int stringRes) {
        mTextView.setText(stringRes);
    }
}
