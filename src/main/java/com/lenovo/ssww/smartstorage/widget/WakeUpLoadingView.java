/*
 * A process-wide singleton that keeps at most one loading dialog on screen. Each show first
 * dismisses and drops the previous dialog, then builds a new one for the given context. The
 * dialog's image and text views exist only after its onCreate runs during show. For that reason
 * the update methods act only while the dialog is showing. Exceptions from showing, dismissing and
 * image loading are swallowed.
 */
package com.lenovo.ssww.smartstorage.widget;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.lenovo.ssww.smartstorage.R;
import com.lenovo.ssww.smartstorage.widget.tools.widget.SmartTextView;

public class WakeUpLoadingView {

    private static final String TAG = "WakeUpLoadingView";

    /**
     * Created eagerly. All callers share mProgressDialog through this one instance.
     */
    private static final WakeUpLoadingView INSTANCE = new WakeUpLoadingView();

    private LoadingProgressDialog mProgressDialog;

    public void show(Context context, boolean isCancelable) {
        show(context, isCancelable, null);
    }

    public void show(Context context,
                     boolean isCancelable,
                     DialogInterface.OnDismissListener listener) {
        // A null context makes the call a no-op and leaves any current dialog untouched.
        if (context == null) {
            return;
        }

        // Clears any previous dialog so that two never stack.
        dismiss();

        mProgressDialog = new LoadingProgressDialog(context, isCancelable);
        if (mProgressDialog.getWindow() != null) {
            mProgressDialog.getWindow()
                    .setBackgroundDrawableResource(R.color.transparent);
        }

        // The listener may be null. When set, it also fires when dismiss() on this class closes
        // the dialog.
        mProgressDialog.setOnDismissListener(listener);

        try {
            mProgressDialog.show();
        } catch (Exception ignored) {
        }

    }

    private WakeUpLoadingView() {

    }

    public static WakeUpLoadingView getInstance() {
        return INSTANCE;
    }

    /**
     * Dismisses the dialog only if it is showing. The reference is dropped afterwards.
     */
    public void dismiss() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            try {
                mProgressDialog.dismiss();
            } catch (Exception ignored) {

            }
        }
        mProgressDialog = null;
    }

    public boolean isShown() {
        return mProgressDialog != null && mProgressDialog.isShowing();
    }

    public void updateImgRes(int res) {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.updateImgRes(res);
        }
    }

    public void updateTvRes(int res) {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.updateTvRes(res);
        }
    }

    private static class LoadingProgressDialog extends ProgressDialog {

        private final Context context;
        private final boolean isCancelable;
        /**
         * Both view fields stay null until onCreate runs.
         */
        private RoundImageView mWakeupIv;
        private SmartTextView mWakeupTv;

        LoadingProgressDialog(Context context, boolean isCancelable) {
            super(context);
            this.context = context;
            this.isCancelable = isCancelable;
        }

        /**
         * Sets the window's dim amount to zero so the screen behind the dialog is not darkened.
         */
        private void clearDim() {
            Window localWindow = getWindow();
            if (localWindow != null) {
                WindowManager.LayoutParams localLayoutParams = localWindow.getAttributes();
                localLayoutParams.dimAmount = 0.0F;
                localWindow.setAttributes(localLayoutParams);
            }
        }

        private void updateImgRes(int res) {
            try {
                Glide.with(context)
                        .load(res)
                        .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL)
                                .placeholder(res).fitCenter()).into(mWakeupIv);
            } catch (Exception ignored) {
            }
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.layout_wakeup_loading);
            mWakeupIv = findViewById(R.id.iv_wakeup_loading);
            mWakeupTv = findViewById(R.id.tv_wakeup_loading);
            Glide.with(context)
                    .load(R.drawable.icon_wakeup_loading)
                    .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL)
                            .placeholder(R.drawable.icon_wakeup_loading).fitCenter()).into(mWakeupIv);
            // The window is undimmed and the cancelable flag applied only once the dialog is being
            // created, after the constructor has stored the flag.
            clearDim();
            setCancelable(isCancelable);
        }

        void updateTvRes(int res) {
            mWakeupTv.setText(res);
        }
    }
}
