package com.lenovo.ssww.smartstorage.widget.pullrefreshview.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.lenovo.ssww.smartstorage.widget.pullrefreshview.support.type.LayoutType;

/**
 * Header of a {@link PullRefreshLayout}. States passed to onStateChange: 1 pulling, 2 past the
 * span (release to refresh), 3 refreshing, 4 refresh completed.
 */
public abstract class BaseHeaderView extends FrameLayout {

    public static final int NONE = 0;
    public static final int PULL = 1;
    public static final int RELEASE = 2;
    public static final int REFRESHING = 3;
    public static final int COMPLETE = 4;

    private int mState = NONE;
    private OnRefreshListener mOnRefreshListener;

    public BaseHeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    protected abstract void onStateChange(int state);

    /**
     * Distance the content must be pulled before a release starts the refresh.
     */
    public abstract float getSpanHeight();

    public int getLayoutType() {
        return LayoutType.LAYOUT_NORMAL;
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        mOnRefreshListener = listener;
    }

    /**
     * Shows the header in its refreshing state and calls the listener, as a release past the span
     * does.
     */
    public void startRefresh() {
        if (mState == REFRESHING) {
            return;
        }
        setState(REFRESHING);
        if (getParent() instanceof PullRefreshLayout) {
            ((PullRefreshLayout) getParent()).openHeader();
        }
        if (mOnRefreshListener != null) {
            mOnRefreshListener.onRefresh(this);
        }
    }

    /**
     * Ends a running refresh: shows the completed state, then the layout closes the header. Does
     * nothing when no refresh runs.
     */
    public void stopRefresh() {
        if (mState != REFRESHING) {
            return;
        }
        setState(COMPLETE);
        if (getParent() instanceof PullRefreshLayout) {
            ((PullRefreshLayout) getParent()).closeHeader();
        } else {
            mState = NONE;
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

    public interface OnRefreshListener {
        void onRefresh(BaseHeaderView view);
    }
}
