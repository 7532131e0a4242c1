/*
 * Grid item decoration that leaves equal gaps around and between cells of a GridLayoutManager in
 * either orientation. In vertical grids it pads the top of the first row and the bottom of every
 * row, and splits leftRight across the columns. Horizontal grids mirror this, with leftRight along
 * the scroll axis and topBottom split across rows.
 */
package com.lenovo.ssww.smartstorage.widget;

import android.annotation.SuppressLint;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class SpacesItemDecoration extends RecyclerView.ItemDecoration {

    private final int leftRight;
    private final int topBottom;

    public SpacesItemDecoration(int leftRight, int topBottom) {
        this.leftRight = leftRight;
        this.topBottom = topBottom;
    }

    @SuppressLint("WrongConstant")
    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Requires the RecyclerView to use a GridLayoutManager with grid layout params; the casts
        // throw otherwise.
        GridLayoutManager gridLayoutManager = (GridLayoutManager) parent.getLayoutManager();
        GridLayoutManager.LayoutParams params = (GridLayoutManager.LayoutParams) view.getLayoutParams();

        int pos = parent.getChildAdapterPosition(view);
        int spanCount = gridLayoutManager.getSpanCount();

        if (gridLayoutManager.getOrientation() == RecyclerView.VERTICAL) {
            if (gridLayoutManager.getSpanSizeLookup().getSpanGroupIndex(pos, spanCount) == 0) {
                outRect.top = topBottom;
            }
            outRect.bottom = topBottom;
            // Full-span cells take the whole spacing on both sides.
            if (params.getSpanSize() == spanCount) {
                outRect.right = outRect.left = leftRight;
                return;
            }
            // Each cell's two side insets sum to leftRight*(spanCount+1)/spanCount, so outer edges
            // and inner gaps all equal leftRight. With spanCount 3 and leftRight 30: index 0 gets
            // left 30 and right 10, index 1 gets 20 and 20, and index 2 gets 10 and 30, giving
            // 10+20 = 30 between columns.
            outRect.left = (int) ((float) (spanCount - params.getSpanIndex()) / (float) spanCount * leftRight);
            outRect.right = (int) (leftRight * (spanCount + 1) / (float) spanCount - outRect.left);
        } else {
            if (gridLayoutManager.getSpanSizeLookup().getSpanGroupIndex(pos, spanCount) == 0) {
                outRect.left = leftRight;
            }
            outRect.right = leftRight;
            if (params.getSpanSize() == spanCount) {
                outRect.bottom = outRect.top = topBottom;
                return;
            }
            outRect.top = (int) ((float) (spanCount - params.getSpanIndex()) / (float) spanCount * topBottom);
            outRect.bottom = (int) (topBottom * (spanCount + 1) / (float) spanCount - outRect.top);
        }
    }
}
