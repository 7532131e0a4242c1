package com.lenovo.ssww.smartstorage.widget.tablayout.listener;

/**
 * One tab of a CommonTabLayout. Icon ids of 0 give a tab with the title only.
 */
public interface CustomTabEntity {

    String getTabTitle();

    int getTabSelectedIcon();

    int getTabUnselectedIcon();
}
