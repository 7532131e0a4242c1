package com.lenovo.ssww.smartstorage.widget.pullrefreshview.layout;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Header of a {@link PullRefreshLayout}; state 3 is refreshing.
 */
public abstract class BaseHeaderView extends BasePullView {

    public static final int REFRESHING = RUNNING;

    private OnRefreshListener mOnRefreshListener;

    public BaseHeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        mOnRefreshListener = listener;
    }

    /**
     * Shows the header in its refreshing state and calls the listener, as a release past the span
     * does.
     */
    public void startRefresh() {
        if (getState() == REFRESHING) {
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
        complete();
    }

    public interface OnRefreshListener {
        void onRefresh(BaseHeaderView view);
    }
}
