package com.lenovo.ssww.smartstorage.widget.pullrefreshview.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.lenovo.ssww.smartstorage.widget.pullrefreshview.support.type.LayoutType;

/**
 * The state shared by the header and the footer of a {@link PullRefreshLayout}. States passed to
 * onStateChange: 1 pulling, 2 past the span (release to start), 3 running (refreshing or
 * loading), 4 completed.
 */
abstract class BasePullView extends FrameLayout {

    public static final int NONE = 0;
    public static final int PULL = 1;
    public static final int RELEASE = 2;
    static final int RUNNING = 3;
    public static final int COMPLETE = 4;

    private int mState = NONE;

    BasePullView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    protected abstract void onStateChange(int state);

    /**
     * Distance the content must be pulled before a release starts the refresh or the load.
     */
    public abstract float getSpanHeight();

    public int getLayoutType() {
        return LayoutType.LAYOUT_NORMAL;
    }

    /**
     * Ends a running refresh or load: shows the completed state, then the layout closes the view.
     * Does nothing when none runs.
     */
    void complete() {
        if (mState != RUNNING) {
            return;
        }
        setState(COMPLETE);
        if (getParent() instanceof PullRefreshLayout) {
            ((PullRefreshLayout) getParent()).close();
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
}
