package com.lenovo.ssww.smartstorage.widget.popmenu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * ListView whose height is capped at mMaxItemCount rows; with no cap or no items, layout params
 * stay unchanged.
 */
public class FixItemListView extends ListView {

    private int mMaxItemCount;

    public FixItemListView(Context context) {
        super(context);
    }

    public FixItemListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FixItemListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        resetListViewHeight();
    }

    /**
     * limit the height of list view to the max item count, using the first item's height
     */
    private void resetListViewHeight() {
        Adapter adapter = getAdapter();
        // A cap of 0 means no cap; without this check a non-empty list would get zero height.
        if (null == adapter || 0 == mMaxItemCount || 0 == adapter.getCount()) {
            return;
        }
        View listItem = adapter.getView(0, null, this);
        // Zero specs are UNSPECIFIED, so the row reports its natural height whatever this list's
        // size.
        listItem.measure(0, 0);
        int singleHeight = listItem.getMeasuredHeight();
        int count = adapter.getCount();
        ViewGroup.LayoutParams layoutParams;
        if (count <= mMaxItemCount) {
            layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        } else {
            // For example, 48px rows with a cap of 5 give a 240px list.
            layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, singleHeight * mMaxItemCount);
        }
        setLayoutParams(layoutParams);
    }

    /**
     * set max item count that be fixed in list view
     * @param count the max item count that fix in list view
     */
    public void setFixItemCount(int count) {
        mMaxItemCount = count;
        resetListViewHeight();
    }

}
