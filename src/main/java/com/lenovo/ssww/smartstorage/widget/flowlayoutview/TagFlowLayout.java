/*
 * Builds one child view per adapter item and lays them out as a FlowLayout. setAdapter stores the
 * adapter, hands it this layout and builds the children. onDataChanged rebuilds them by removing
 * every child and asking the adapter again for each position, in order.
 */
package com.lenovo.ssww.smartstorage.widget.flowlayoutview;

import android.content.Context;
import android.util.AttributeSet;

/**
 * FlowLayout whose children come from a {@link TagAdapter}.
 */
public class TagFlowLayout extends FlowLayout {

    private TagAdapter<?> mAdapter;

    public TagFlowLayout(Context context) {
        this(context, null);
    }

    public TagFlowLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TagFlowLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setAdapter(TagAdapter<?> adapter) {
        mAdapter = adapter;
        adapter.setLayout(this);
        onDataChanged();
    }

    /**
     * Package-private, so code in this package can force a full rebuild; the adapter must already
     * be set.
     */
    void onDataChanged() {
        removeAllViews();
        addViews(mAdapter);
    }

    /**
     * The type variable ties the item returned by getItem to the item passed to getView, which the
     * wildcard field alone cannot do.
     */
    private <T> void addViews(TagAdapter<T> adapter) {
        for (int i = 0; i < adapter.getCount(); i++) {
            addView(adapter.getView(this, i, adapter.getItem(i)));
        }
    }
}
