package com.lenovo.ssww.smartstorage.widget.pullrefreshview.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.lenovo.ssww.smartstorage.widget.pullrefreshview.support.type.LayoutType;

/**
 * Footer of a {@link PullRefreshLayout}. States passed to onStateChange: 1 pulling up, 2 past the
 * span (release to load), 3 loading, 4 load completed.
 */
public abstract class BaseFooterView extends FrameLayout {

    public static final int NONE = 0;
    public static final int PULL = 1;
    public static final int RELEASE = 2;
    public static final int LOADING = 3;
    public static final int COMPLETE = 4;

    private int mState = NONE;
    private OnLoadListener mOnLoadListener;

    public BaseFooterView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    protected abstract void onStateChange(int state);

    /**
     * Distance the content must be pulled up before a release starts loading.
     */
    public abstract float getSpanHeight();

    public int getLayoutType() {
        return LayoutType.LAYOUT_NORMAL;
    }

    public void setOnLoadListener(OnLoadListener listener) {
        mOnLoadListener = listener;
    }

    /**
     * Ends a running load: shows the completed state, then the layout closes the footer. Does
     * nothing when no load runs.
     */
    public void stopLoad() {
        if (mState != LOADING) {
            return;
        }
        setState(COMPLETE);
        if (getParent() instanceof PullRefreshLayout) {
            ((PullRefreshLayout) getParent()).closeFooter();
        } else {
            mState = NONE;
        }
    }

    void startLoad() {
        setState(LOADING);
        if (mOnLoadListener != null) {
            mOnLoadListener.onLoad(this);
        }
    }

    int getState() {
        return mState;
    }

    void setState(int state) {
        if (mState == state) {
            return;
        }
        mState = state;
        if (state != NONE) {
            onStateChange(state);
        }
    }

    public interface OnLoadListener {
        void onLoad(BaseFooterView view);
    }
}
