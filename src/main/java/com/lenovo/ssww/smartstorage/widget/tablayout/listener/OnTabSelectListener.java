package com.lenovo.ssww.smartstorage.widget.tablayout.listener;

public interface OnTabSelectListener {

    /**
     * A tap on a tab that was not selected.
     */
    void onTabSelect(int position);

    /**
     * A tap on the tab that is already selected.
     */
    void onTabReselect(int position);
}
