/*
 * Adds a clear icon to an edit text, kept in the end compound-drawable slot. updateClearIcon runs
 * on every text change, on every focus change and once at construction, and shows the icon only
 * while the field has focus and holds text. onTouchEvent treats an ACTION_UP inside the icon's
 * strip at the end edge as a tap that empties the field. Emptying the field then hides the icon
 * through the text watcher.
 */
package com.lenovo.ssww.smartstorage.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;

import com.lenovo.ssww.smartstorage.utils.DisplayUtil;
/**
 * Search box with a clear icon at its end, shown while it has focus and text; tapping the icon
 * empties the box.
 */
public class ClearEditText extends AppCompatEditText {

    private final Drawable mClearDrawable;

    public ClearEditText(Context context) {
        this(context, null);
    }

    public ClearEditText(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public ClearEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mClearDrawable = ContextCompat.getDrawable(context, android.R.drawable.ic_menu_close_clear_cancel);
        int size = DisplayUtil.dip2px(context, 20);
        // setCompoundDrawablesRelative uses the drawable's existing bounds, so the 20 dp square is
        // fixed once here.
        mClearDrawable.setBounds(0, 0, size, size);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateClearIcon();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        updateClearIcon();
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        updateClearIcon();
    }

    private void updateClearIcon() {
        // The super constructor can get here before the icon exists.
        if (mClearDrawable == null) {
            return;
        }
        boolean show = hasFocus() && length() > 0;
        // Slots 0 to 3 are start, top, end and bottom; only the end slot changes, so drawables set
        // in the other slots are kept.
        Drawable[] drawables = getCompoundDrawablesRelative();
        setCompoundDrawablesRelative(drawables[0], drawables[1], show ? mClearDrawable : null, drawables[3]);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Checking slot 2 limits the hit test to times when the icon is showing.
        if (event.getActionMasked() == MotionEvent.ACTION_UP
                && getCompoundDrawablesRelative()[2] != null) {
            boolean rtl = getLayoutDirection() == LAYOUT_DIRECTION_RTL;
            // In RTL the icon is at the left, so a touch counts when x ≤ paddingLeft + icon width;
            // otherwise it is at the right. E.g. width 300, right padding 10, icon 60 px: touches
            // at x ≥ 230 clear the text.
            int iconStart = rtl ? getPaddingLeft() + mClearDrawable.getBounds().width()
                    : getWidth() - getPaddingRight() - mClearDrawable.getBounds().width();
            if (rtl ? event.getX() <= iconStart : event.getX() >= iconStart) {
                setText("");
                // Returning true consumes this UP, so super.onTouchEvent never sees it.
                return true;
            }
        }
        return super.onTouchEvent(event);
    }
}
