/*
 * Draws separator lines between RecyclerView items. Built through Builder, it keeps two line
 * thicknesses, a colour and whether the last item gets a line. getItemOffsets reserves space below
 * each row of a vertical list, or to the right of each item of a horizontal one. onDraw paints a
 * rectangle of the line colour into that space. Both use isVertical and hasLine, so the reserved
 * gaps and the painted lines match.
 */
package com.lenovo.ssww.smartstorage.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Divider lines between the items of a linear list: horizontal lines of horizontalSpan px under
 * the rows of a vertical list, vertical lines of verticalSpan px after the items of a horizontal
 * one.
 */
public class MyItemDecoration extends RecyclerView.ItemDecoration {

    private final float mHorizontalSpan;
    private final float mVerticalSpan;
    private final boolean mShowLastLine;
    private final Paint mPaint = new Paint();

    private MyItemDecoration(Builder builder) {
        mHorizontalSpan = builder.horizontalSpan;
        mVerticalSpan = builder.verticalSpan;
        mShowLastLine = builder.showLastLine;
        mPaint.setColor(builder.color);
    }

    private boolean isVertical(RecyclerView parent) {
        RecyclerView.LayoutManager manager = parent.getLayoutManager();
        // A missing layout manager, or any that is not a LinearLayoutManager, counts as vertical.
        return !(manager instanceof LinearLayoutManager)
                || ((LinearLayoutManager) manager).getOrientation() == RecyclerView.VERTICAL;
    }

    private boolean hasLine(View child, RecyclerView parent) {
        int position = parent.getChildAdapterPosition(child);
        int count = parent.getAdapter() == null ? 0 : parent.getAdapter().getItemCount();
        // Every item but the last gets a line unless showLastLine is set; with 5 items, positions
        // 0 to 3 qualify. With no adapter the count is 0, so only showLastLine yields a line.
        return mShowLastLine || position < count - 1;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent,
                               @NonNull RecyclerView.State state) {
        if (!hasLine(view, parent)) {
            outRect.setEmpty();
        } else if (isVertical(parent)) {
            // The span is truncated to whole pixels, so 1.5 gives a 1 px gap.
            outRect.set(0, 0, 0, (int) mHorizontalSpan);
        } else {
            outRect.set(0, 0, (int) mVerticalSpan, 0);
        }
    }

    @Override
    public void onDraw(@NonNull Canvas canvas, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        boolean vertical = isVertical(parent);
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (!hasLine(child, parent)) {
                continue;
            }
            if (vertical) {
                // Adding the translation makes the line follow its item during item animations.
                float top = child.getBottom() + child.getTranslationY();
                // Uses the same truncated span as getItemOffsets, so the line fills exactly the
                // reserved gap.
                canvas.drawRect(child.getLeft(), top, child.getRight(), top + (int) mHorizontalSpan, mPaint);
            } else {
                float left = child.getRight() + child.getTranslationX();
                canvas.drawRect(left, child.getTop(), left + (int) mVerticalSpan, child.getBottom(), mPaint);
            }
        }
    }

    public static class Builder {
        private float horizontalSpan;
        private float verticalSpan;
        private int color;
        private boolean showLastLine;

        public Builder(Context context) {
        }

        public Builder setHorizontalSpan(float span) {
            horizontalSpan = span;
            return this;
        }

        public Builder setVerticalSpan(float span) {
            verticalSpan = span;
            return this;
        }

        /**
         * The line colour as an ARGB value (the only caller passes a resolved colour).
         */
        public Builder setColor(int color) {
            this.color = color;
            return this;
        }

        public Builder setShowLastLine(boolean show) {
            showLastLine = show;
            return this;
        }

        public MyItemDecoration build() {
            return new MyItemDecoration(this);
        }
    }
}
