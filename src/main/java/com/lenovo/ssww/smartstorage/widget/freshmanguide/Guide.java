/*
 * Guide copies a GuideBuilder's settings and shows them as a full-window MaskView added to the
 * activity's decor view, with each component's tip view as a child. On layout the mask finds the
 * target's position relative to itself and grows it by the padding into a hole. It places the tips
 * beside the hole and builds an even-odd path that onDraw fills. mMaskView is set only between
 * show and dismiss, so a second show is ignored. A touch on the mask is always consumed, and a
 * lifted finger dismisses when autoDismiss is on.
 */
package com.lenovo.ssww.smartstorage.widget.freshmanguide;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;

/**
 * A dark mask over the activity with a clear hole around the target view, and the components'
 * tips placed next to the hole.
 */
public class Guide {

    private final View mTargetView;
    private final int mAlpha;
    private final int mCorner;
    private final int mPadding;
    private final int mGraphStyle;
    private final boolean mAutoDismiss;
    private final ArrayList<FreshmanGuideComponent> mComponents;
    private GuideBuilder.OnVisibilityChangedListener mCallback;
    private MaskView mMaskView;

    Guide(GuideBuilder builder) {
        mTargetView = builder.targetView;
        mAlpha = builder.alpha;
        mCorner = builder.corner;
        mPadding = builder.padding;
        mGraphStyle = builder.graphStyle;
        mAutoDismiss = builder.autoDismiss;
        // A copy, so components added to the builder after createGuide do not change this guide.
        mComponents = new ArrayList<>(builder.components);
        mCallback = builder.listener;
    }

    public void setCallback(GuideBuilder.OnVisibilityChangedListener callback) {
        mCallback = callback;
    }

    public void show(Activity activity) {
        // Returns without a target, because there is nothing to cut the hole around.
        if (mMaskView != null || mTargetView == null) {
            return;
        }
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        mMaskView = new MaskView(activity);
        // Tips are added in the same order as mComponents, and onLayout pairs child i with
        // component i.
        for (FreshmanGuideComponent component : mComponents) {
            mMaskView.addView(component.getView(), new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        // MATCH_PARENT on the decor view makes the mask cover the whole window, above the
        // activity's content.
        decor.addView(mMaskView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        if (mCallback != null) {
            mCallback.onShown();
        }
    }

    public void dismiss() {
        if (mMaskView == null) {
            return;
        }
        if (mMaskView.getParent() instanceof ViewGroup) {
            ((ViewGroup) mMaskView.getParent()).removeView(mMaskView);
        }
        // Cleared before the callback runs, so onDismiss may call show again.
        mMaskView = null;
        if (mCallback != null) {
            mCallback.onDismiss();
        }
    }

    @SuppressLint("ViewConstructor")
    private final class MaskView extends FrameLayout {

        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path mPath = new Path();
        private final RectF mHole = new RectF();

        MaskView(Context context) {
            super(context);
            // FrameLayout skips onDraw by default, and without this the mask would never paint.
            setWillNotDraw(false);
            mPaint.setColor(Color.argb(mAlpha, 0, 0, 0));
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            int[] target = new int[2];
            int[] self = new int[2];
            mTargetView.getLocationInWindow(target);
            getLocationInWindow(self);
            float padding = dip(mPadding);
            // Offsets come from window locations, so the hole is in the mask's own coordinates.
            // For example, a target at (100, 300) of 200x80 with the mask at (0, 0) and a padding
            // of 8 px gives a hole from (92, 292) to (308, 388).
            mHole.set(target[0] - self[0] - padding, target[1] - self[1] - padding,
                    target[0] - self[0] + mTargetView.getWidth() + padding,
                    target[1] - self[1] + mTargetView.getHeight() + padding);
            int width = right - left;
            int height = bottom - top;
            // Each tip is centred at the screen centre plus its offset, below the hole when it
            // fits there, else above it.
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                FreshmanGuideComponent component = mComponents.get(i);
                int childWidth = child.getMeasuredWidth();
                int childHeight = child.getMeasuredHeight();
                int gap = dip(12);
                // For example, a width of 1080 and a tip 400 wide with offset 0 give x = 340; an
                // extra offset of 600 px gives 940, which the clamp lowers to 680.
                int x = width / 2 + dip(component.getXOffset()) - childWidth / 2;
                x = Math.max(0, Math.min(x, width - childWidth));
                int y = (int) mHole.bottom + gap;
                // With a gap of 24 px and a hole bottom of 388, the tip starts at 412. If that
                // would overflow the mask, it goes above the hole, and never above 0.
                if (y + childHeight > height) {
                    y = Math.max(0, (int) mHole.top - gap - childHeight);
                }
                child.layout(x, y, x + childWidth, y + childHeight);
            }
            mPath.reset();
            // Inside the hole the point lies within both shapes, so even-odd leaves it unfilled,
            // while the rest of the rectangle is darkened.
            mPath.setFillType(Path.FillType.EVEN_ODD);
            mPath.addRect(0, 0, width, height, Path.Direction.CW);
            if (mGraphStyle == GuideBuilder.CIRCLE) {
                // Half the longer side, so a 216x96 hole becomes a circle of radius 108 that
                // reaches past the hole's top and bottom.
                float radius = Math.max(mHole.width(), mHole.height()) / 2;
                mPath.addCircle(mHole.centerX(), mHole.centerY(), radius, Path.Direction.CW);
            } else {
                float corner = dip(mCorner);
                mPath.addRoundRect(mHole, corner, corner, Path.Direction.CW);
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawPath(mPath, mPaint);
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // The mask takes every touch so nothing below it reacts while the guide shows.
            if (event.getActionMasked() == MotionEvent.ACTION_UP && mAutoDismiss) {
                dismiss();
            }
            // Consuming ACTION_DOWN keeps the rest of the gesture here, so the ACTION_UP that
            // dismisses arrives.
            return true;
        }

        private int dip(float value) {
            return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                    getResources().getDisplayMetrics()));
        }
    }
}
