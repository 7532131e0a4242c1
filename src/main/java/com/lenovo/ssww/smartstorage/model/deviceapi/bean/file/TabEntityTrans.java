/*
 * Gives the tab layout a fixed title and icon pair through the CustomTabEntity getters; the values
 * are set once and never change.
 */
package com.lenovo.ssww.smartstorage.model.deviceapi.bean.file;

import com.lenovo.ssww.smartstorage.widget.tablayout.listener.CustomTabEntity;

/**
 * A tab: its title and, for icon tabs, the selected and unselected icons (0 = none).
 */
public class TabEntityTrans implements CustomTabEntity {

    private final String title;
    private final int selectedIcon;
    private final int unselectedIcon;

    /**
     * Text-only tab: passes 0 for both icons.
     */
    public TabEntityTrans(String title) {
        this(title, 0, 0);
    }

    /**
     * The icon values are stored as given, with no check.
     */
    public TabEntityTrans(String title, int selectedIcon, int unselectedIcon) {
        this.title = title;
        this.selectedIcon = selectedIcon;
        this.unselectedIcon = unselectedIcon;
    }

    @Override
    public String getTabTitle() {
        return title;
    }

    @Override
    public int getTabSelectedIcon() {
        return selectedIcon;
    }

    @Override
    public int getTabUnselectedIcon() {
        return unselectedIcon;
    }
}
