/*
 * Process-wide singleton that shows a transient, full-screen tip popup with an optional message
 * and a positive or negative icon, and closes it after DEFAULT_TIME milliseconds. The shorter
 * overloads resolve a string resource and default the dismiss listener to null before calling the
 * five-argument show. That method closes any tip still on screen before creating a new
 * PopupWindow, so mTipPop tracks at most one tip at a time.
 */
package com.lenovo.ssww.smartstorage.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lenovo.ssww.smartstorage.R;
import com.lenovo.ssww.smartstorage.utils.EmptyUtils;

public class TipView {

    private static final int DEFAULT_TIME = 1200;
    /**
     * Created eagerly at class load; mTipPop is shared by every caller.
     */
    private static final TipView INSTANCE = new TipView();
    private PopupWindow mTipPop;

    private TipView() {
    }

    public static TipView getInstance() {
        return INSTANCE;
    }

    private void dismiss() {
        if (mTipPop != null && mTipPop.isShowing()) {
            mTipPop.dismiss();
        }
    }

    public boolean isShown() {
        return mTipPop != null && mTipPop.isShowing();
    }

    public void show(Context context, View parent, int resId, boolean isPositive) {
        show(context, parent, context.getResources().getString(resId), isPositive, null);
    }

    public void show(Context context, View parent, String tip, boolean isPositive) {
        show(context, parent, tip, isPositive, null);
    }

    public void show(Context context, View parent, int resId, boolean isPositive, PopupWindow.OnDismissListener listener) {
        show(context, parent, context.getResources().getString(resId), isPositive, listener);
    }

    @SuppressLint("InflateParams")
    public void show(Context context, View parent, String tip, boolean isPositive, PopupWindow.OnDismissListener listener) {
        // A null context is ignored and no popup is shown.
        if (null == context) {
            return;
        }
        dismiss();

        View contentView = LayoutInflater.from(context).inflate(R.layout.layout_pop_tip, null);
        mTipPop = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // A BitmapDrawable with a null bitmap gives the popup an empty but non-null background.
        mTipPop.setBackgroundDrawable(new BitmapDrawable(context.getResources(), (Bitmap) null));

        // The message view is made visible only for a non-empty tip, so an empty string shows just
        // the icon.
        if (!EmptyUtils.isEmpty(tip)) {
            TextView txtTip = contentView.findViewById(R.id.txt_tip);
            txtTip.setText(tip);
            txtTip.setVisibility(View.VISIBLE);
        }
        ImageView ivIcon = contentView.findViewById(R.id.iv_tip);
        ivIcon.setImageResource(isPositive ? R.drawable.ic_tip_positive : R.drawable.ic_tip_negtive);
        mTipPop.setAnimationStyle(R.style.AnimAlphaEnterAndExit);
        mTipPop.setOnDismissListener(listener);
        mTipPop.showAtLocation(parent, Gravity.CENTER, 0, 0);

        // The Handler uses the calling thread's Looper, so show must be called from a looper
        // thread. When it fires, the delayed dismiss closes only the popup created by this call.
        final PopupWindow pop = mTipPop;
        new Handler().postDelayed(() -> {
            if (pop.isShowing()) {
                pop.dismiss();
            }
            // Clears the field only if no later show has replaced it, so a newer tip stays
            // reachable by dismiss and isShown.
            if (pop == mTipPop) {
                mTipPop = null;
            }
        }, DEFAULT_TIME);
    }

}
