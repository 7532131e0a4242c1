/*
 * Base screen that reads the current session from LoginManage once in onCreate and offers $
 * helpers that find a view and, in one call, set its visibility or click listener. Loading and tip
 * popups go through shared singleton widgets shown against this activity.
 */
package com.lenovo.ssww.smartstorage.ui.base;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.lenovo.ssww.smartstorage.model.LoginEliSt;
import com.lenovo.ssww.smartstorage.model.LoginManage;
import com.lenovo.ssww.smartstorage.widget.TipView;
import com.lenovo.ssww.smartstorage.widget.WakeUpLoadingView;

/**
 * Common base of the screens: typed view lookups, the loading dialog, the tip popup and the
 * current device session.
 */
public class BaseActivity extends AppCompatActivity {
    public LoginEliSt mLoginEliSt;
    /**
     * Anchor of the tip popup; screens set it to their title bar.
     */
    protected View mRootView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read once here; a screen that needs a later session must read it again, as MediaActivity
        // does for its badge.
        mLoginEliSt = LoginManage.getInstance().getLoginEliSt();
    }

    /**
     * The return type is inferred from the assignment, so callers write no cast; a wrong target
     * type fails with ClassCastException at the call site.
     */
    public <T extends View> T $(int id) {
        return findViewById(id);
    }

    public <T extends View> T $(int id, int visibility) {
        // No null check: an id missing from the layout throws NullPointerException here; the same
        // holds for the other setter overloads.
        T view = findViewById(id);
        view.setVisibility(visibility);
        return view;
    }

    public <T extends View> T $(int id, View.OnClickListener listener) {
        T view = findViewById(id);
        view.setOnClickListener(listener);
        return view;
    }

    public <T extends View> T $(View parent, int id) {
        return parent.findViewById(id);
    }

    public <T extends View> T $(View parent, int id, int visibility) {
        T view = parent.findViewById(id);
        view.setVisibility(visibility);
        return view;
    }

    public void showLoading(int strRes) {
        showLoading(strRes, true);
    }

    public void showLoading(int strRes, boolean cancelable) {
        WakeUpLoadingView loading = WakeUpLoadingView.getInstance();
        loading.show(this, cancelable);
        loading.updateTvRes(strRes);
    }

    public void dismissLoading() {
        WakeUpLoadingView.getInstance().dismiss();
    }

    public void showTipView(int strRes, boolean positive) {
        // Falls back to the window's decor view when the screen has set no anchor.
        View anchor = mRootView != null ? mRootView : getWindow().getDecorView();
        TipView.getInstance().show(this, anchor, strRes, positive);
    }
}
