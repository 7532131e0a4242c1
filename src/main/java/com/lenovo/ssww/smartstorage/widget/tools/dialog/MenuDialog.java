/*
 * Builds and shows a menu dialog in one call: the Builder collects the title, rows, styles and
 * listener, and show() creates the views in code inside a BaseDialog. The root holds a white
 * rounded block with the title and rows split by thin dividers, then a separate rounded cancel row
 * below it, with 10 dp of padding and gap. A row tap dismisses the dialog and reports its index
 * and string to onSelected, while the cancel row, like any other cancel of the dialog, reaches
 * onCancel. Colour ids of 0 fall back to gray for the title and black for the rows.
 */
package com.lenovo.ssww.smartstorage.widget.tools.dialog;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.lenovo.ssww.smartstorage.R;
import com.lenovo.ssww.smartstorage.widget.tools.base.BaseDialog;

import java.util.ArrayList;
import java.util.List;
import com.lenovo.ssww.smartstorage.utils.DisplayUtil;

/**
 * Menu sheet: an optional title, one row per string and a cancel row. Choosing a row or cancel
 * closes the dialog and reports to the listener.
 */
public final class MenuDialog {

    private MenuDialog() {
    }

    public interface OnListener<T> {
        void onSelected(BaseDialog dialog, int position, T item);

        void onCancel(BaseDialog dialog);
    }

    public static final class Builder {

        private final Activity mActivity;
        private CharSequence mTitle;
        /**
         * Title style defaults to 14 sp and not bold, and a colour id of 0 means gray.
         */
        private int mTitleSizeSp = 14;
        private int mTitleColorRes;
        private boolean mTitleBold;
        /**
         * Defaults to the bottom, where BaseDialog stretches the window to the full width.
         */
        private int mGravity = Gravity.BOTTOM;
        private int mTxtListGravity = Gravity.CENTER;
        private int mTxtListColorRes;
        private final List<String> mList = new ArrayList<>();
        private OnListener<String> mListener;
        /**
         * 0 keeps the window's default animation, because BaseDialog only applies a nonzero style.
         */
        private int mAnimStyle;

        public Builder(Activity activity) {
            mActivity = activity;
        }

        /**
         * The text is resolved right away from the activity's resources.
         */
        public Builder setTitle(int titleRes) {
            mTitle = mActivity.getText(titleRes);
            return this;
        }

        public Builder setTitle(String title) {
            mTitle = title;
            return this;
        }

        /**
         * Where the dialog sits on the screen.
         */
        public Builder setGravity(int gravity) {
            mGravity = gravity;
            return this;
        }

        /**
         * Alignment of the row texts.
         */
        public Builder setTxtListGravity(int gravity) {
            mTxtListGravity = gravity;
            return this;
        }

        public Builder setTxtListColor(int colorRes) {
            mTxtListColorRes = colorRes;
            return this;
        }

        public Builder setTitleTxtStyle(int sizeSp, int colorRes, boolean bold) {
            mTitleSizeSp = sizeSp;
            mTitleColorRes = colorRes;
            mTitleBold = bold;
            return this;
        }

        /**
         * The strings are copied, so later changes to the caller's list do not alter the menu.
         */
        public Builder setList(List<String> list) {
            mList.clear();
            mList.addAll(list);
            return this;
        }

        public Builder setListener(OnListener<String> listener) {
            mListener = listener;
            return this;
        }

        public Builder setAnimStyle(int styleRes) {
            mAnimStyle = styleRes;
            return this;
        }

        public BaseDialog show() {
            LinearLayout root = new LinearLayout(mActivity);
            root.setOrientation(LinearLayout.VERTICAL);
            // 10 dp, used both as the root padding and as the gap above the cancel row.
            int margin = DisplayUtil.dip2px(mActivity, 10);
            root.setPadding(margin, margin, margin, margin);
            // The dialog is made before its views are filled in; root is its content view, so
            // children added below still appear in it.
            BaseDialog dialog = new BaseDialog(mActivity, root, mGravity, mAnimStyle);

            LinearLayout menu = new LinearLayout(mActivity);
            menu.setOrientation(LinearLayout.VERTICAL);
            menu.setBackground(roundRect());
            root.addView(menu);

            // A null or empty title adds no title row.
            if (mTitle != null && mTitle.length() > 0) {
                TextView title = row(mTitle, Gravity.CENTER);
                title.setTextSize(TypedValue.COMPLEX_UNIT_SP, mTitleSizeSp);
                title.setTextColor(mTitleColorRes != 0
                        ? ContextCompat.getColor(mActivity, mTitleColorRes) : Color.GRAY);
                title.setTypeface(mTitleBold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
                menu.addView(title);
            }
            int textColor = mTxtListColorRes != 0
                    ? ContextCompat.getColor(mActivity, mTxtListColorRes) : Color.BLACK;
            for (int i = 0; i < mList.size(); i++) {
                // A divider goes before a row only when the menu already holds a view, so with a
                // title the first divider sits under it, and without one the first row has none.
                if (menu.getChildCount() > 0) {
                    menu.addView(divider());
                }
                TextView item = row(mList.get(i), mTxtListGravity);
                item.setTextColor(textColor);
                final int position = i;
                // Selection uses dismiss rather than cancel, so the cancel listener is not
                // triggered and only onSelected runs.
                item.setOnClickListener(v -> {
                    dialog.dismiss();
                    if (mListener != null) {
                        mListener.onSelected(dialog, position, mList.get(position));
                    }
                });
                menu.addView(item);
            }

            TextView cancel = row(mActivity.getText(R.string.cancel), Gravity.CENTER);
            cancel.setTextColor(Color.BLACK);
            cancel.setBackground(roundRect());
            LinearLayout.LayoutParams cancelParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            cancelParams.topMargin = margin;
            root.addView(cancel, cancelParams);

            // cancel() triggers the OnCancelListener set below, so a tap here and a back press
            // both end in onCancel.
            cancel.setOnClickListener(v -> dialog.cancel());
            dialog.setOnCancelListener(d -> {
                if (mListener != null) {
                    mListener.onCancel(dialog);
                }
            });
            dialog.show();
            return dialog;
        }

        private TextView row(CharSequence text, int gravity) {
            TextView view = new TextView(mActivity);
            view.setText(text);
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            // The caller's horizontal gravity is combined with vertical centring.
            view.setGravity(gravity | Gravity.CENTER_VERTICAL);
            // Each row is at least 50 dp tall, with 16 dp side padding and 8 dp top and bottom
            // padding.
            view.setMinHeight(DisplayUtil.dip2px(mActivity, 50));
            view.setPadding(DisplayUtil.dip2px(mActivity, 16), DisplayUtil.dip2px(mActivity, 8), DisplayUtil.dip2px(mActivity, 16), DisplayUtil.dip2px(mActivity, 8));
            return view;
        }

        private View divider() {
            View line = new View(mActivity);
            // A translucent black line, one pixel high and as wide as the menu.
            line.setBackgroundColor(0x1A000000);
            line.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
            return line;
        }

        /**
         * Each call builds a new drawable, so the menu block and the cancel row do not share one.
         */
        private GradientDrawable roundRect() {
            GradientDrawable drawable = new GradientDrawable();
            drawable.setColor(Color.WHITE);
            drawable.setCornerRadius(DisplayUtil.dip2px(mActivity, 12));
            return drawable;
        }
    }
}
