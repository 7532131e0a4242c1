package com.lenovo.ssww.smartstorage.widget.pullrefreshview.layout;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Footer of a {@link PullRefreshLayout}; state 3 is loading.
 */
public abstract class BaseFooterView extends BasePullView {

    public static final int LOADING = RUNNING;

    private OnLoadListener mOnLoadListener;

    public BaseFooterView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnLoadListener(OnLoadListener listener) {
        mOnLoadListener = listener;
    }

    /**
     * Ends a running load: shows the completed state, then the layout closes the footer. Does
     * nothing when no load runs.
     */
    public void stopLoad() {
        complete();
    }

    void startLoad() {
        setState(LOADING);
        if (mOnLoadListener != null) {
            mOnLoadListener.onLoad(this);
        }
    }

    public interface OnLoadListener {
        void onLoad(BaseFooterView view);
    }
}
