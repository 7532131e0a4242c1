package com.lenovo.ssww.smartstorage.widget.flowlayoutview;

import android.view.View;

import java.util.List;

/**
 * Makes one view per item of a list that it keeps by reference; call notifyDataChanged after the
 * list changes.
 */
public abstract class TagAdapter<T> {

    private final List<T> mData;
    private TagFlowLayout mLayout;

    public TagAdapter(List<T> data) {
        mData = data;
    }

    public abstract View getView(FlowLayout parent, int position, T t);

    public void notifyDataChanged() {
        if (mLayout != null) {
            mLayout.onDataChanged();
        }
    }

    int getCount() {
        return mData == null ? 0 : mData.size();
    }

    T getItem(int position) {
        return mData.get(position);
    }

    void setLayout(TagFlowLayout layout) {
        mLayout = layout;
    }
}
