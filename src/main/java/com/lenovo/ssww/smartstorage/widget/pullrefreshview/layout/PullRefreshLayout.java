package com.lenovo.ssww.smartstorage.widget.pullrefreshview.layout;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Holds a {@link BaseHeaderView}, one content view and a {@link BaseFooterView} (header and footer
 * optional). Pulling the content down at its top reveals the header and a release past its span
 * starts a refresh; pulling up at the bottom does the same with the footer and a load.
 */
public class PullRefreshLayout extends FrameLayout {

    /**
     * Finger travel per pixel of offset.
     */
    private static final float DRAG_RATE = 0.5f;
    private static final int ANIM_DURATION = 200;
    /**
     * How long the completed state stays visible before the header or footer closes.
     */
    private static final int COMPLETE_DELAY = 300;

    private final int mTouchSlop;
    private BaseHeaderView mHeader;
    private BaseFooterView mFooter;
    private View mContent;

    /**
     * Positive while the header shows, negative while the footer shows.
     */
    private float mOffset;
    private float mDownY;
    private float mStartOffset;
    private boolean mDragging;
    private boolean mDragHeader;
    private ValueAnimator mAnimator;

    public PullRefreshLayout(Context context) {
        this(context, null);
    }

    public PullRefreshLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PullRefreshLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof BaseHeaderView) {
                mHeader = (BaseHeaderView) child;
            } else if (child instanceof BaseFooterView) {
                mFooter = (BaseFooterView) child;
            } else if (mContent == null) {
                mContent = child;
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        int height = bottom - top;
        if (mContent != null) {
            mContent.layout(getPaddingLeft(), getPaddingTop(), width - getPaddingRight(),
                    height - getPaddingBottom());
        }
        // The header waits above the top edge and the footer below the bottom edge; the offset
        // moves them in with translationY.
        if (mHeader != null) {
            int h = mHeader.getMeasuredHeight();
            mHeader.layout(0, -h, width, 0);
        }
        if (mFooter != null) {
            mFooter.layout(0, height, width, height + mFooter.getMeasuredHeight());
        }
        applyOffset();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!isEnabled() || mContent == null || isBusy()) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = ev.getY();
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                tryStartDrag(ev.getY());
                break;
            default:
                mDragging = false;
                break;
        }
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Reached only when no child took the touch, e.g. over an empty list.
                mDownY = ev.getY();
                return isEnabled() && mContent != null && !isBusy();
            case MotionEvent.ACTION_MOVE:
                if (!mDragging && !isBusy()) {
                    tryStartDrag(ev.getY());
                }
                if (mDragging) {
                    float offset = mStartOffset + (ev.getY() - mDownY) * DRAG_RATE;
                    // A pull stays on the side it started on.
                    setOffset(mDragHeader ? Math.max(offset, 0) : Math.min(offset, 0));
                    updateDragState();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    mDragging = false;
                    onRelease();
                }
                return true;
            default:
                return mDragging;
        }
    }

    /**
     * Starts a pull down when the content is at its top, or a pull up when it is at its bottom.
     */
    private void tryStartDrag(float y) {
        float dy = y - mDownY;
        boolean down = dy > mTouchSlop && mHeader != null && !mContent.canScrollVertically(-1);
        boolean up = dy < -mTouchSlop && mFooter != null && !mContent.canScrollVertically(1);
        if (!down && !up) {
            return;
        }
        mDragging = true;
        mDragHeader = down;
        mDownY = y;
        mStartOffset = mOffset;
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
    }

    private boolean isBusy() {
        return mHeader != null && mHeader.getState() >= BasePullView.RUNNING
                || mFooter != null && mFooter.getState() >= BasePullView.RUNNING;
    }

    private void updateDragState() {
        if (mOffset > 0 && mHeader != null) {
            mHeader.setState(mOffset >= mHeader.getSpanHeight() ? BaseHeaderView.RELEASE : BaseHeaderView.PULL);
        } else if (mOffset < 0 && mFooter != null) {
            mFooter.setState(-mOffset >= mFooter.getSpanHeight() ? BaseFooterView.RELEASE : BaseFooterView.PULL);
        }
    }

    private void onRelease() {
        if (mHeader != null && mOffset > 0 && mHeader.getState() == BaseHeaderView.RELEASE) {
            mHeader.startRefresh();
        } else if (mFooter != null && mOffset < 0 && mFooter.getState() == BaseFooterView.RELEASE) {
            animateTo(-mFooter.getSpanHeight(), 0);
            mFooter.startLoad();
        } else {
            animateTo(0, 0);
            if (mHeader != null) {
                mHeader.setState(BaseHeaderView.NONE);
            }
            if (mFooter != null) {
                mFooter.setState(BaseFooterView.NONE);
            }
        }
    }

    void openHeader() {
        animateTo(mHeader.getSpanHeight(), 0);
    }

    void close() {
        animateTo(0, COMPLETE_DELAY);
    }

    private void animateTo(float target, long delay) {
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        mAnimator = ValueAnimator.ofFloat(mOffset, target);
        mAnimator.setDuration(ANIM_DURATION);
        mAnimator.setStartDelay(delay);
        mAnimator.addUpdateListener(animation -> setOffset((float) animation.getAnimatedValue()));
        if (target == 0) {
            mAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // A completed header or footer is back at rest once it closes, or once another
                    // move cancels the close.
                    if (mHeader != null && mHeader.getState() == BaseHeaderView.COMPLETE) {
                        mHeader.setState(BaseHeaderView.NONE);
                    }
                    if (mFooter != null && mFooter.getState() == BaseFooterView.COMPLETE) {
                        mFooter.setState(BaseFooterView.NONE);
                    }
                }
            });
        }
        mAnimator.start();
    }

    private void setOffset(float offset) {
        mOffset = offset;
        applyOffset();
    }

    private void applyOffset() {
        // The content slides with the offset, the header with it only while it is positive and the
        // footer only while it is negative.
        if (mHeader != null) {
            mHeader.setTranslationY(mOffset >= 0 ? mOffset : 0);
        }
        if (mFooter != null) {
            mFooter.setTranslationY(mOffset >= 0 ? 0 : mOffset);
        }
        if (mContent != null) {
            mContent.setTranslationY(mOffset);
        }
    }
}
