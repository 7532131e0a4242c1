/*
 * Holds the data for one popup menu entry: an icon resource, its description string resource, an
 * id, a title, a color and several display flags. Every field is public and mutable, so callers
 * may read or change them directly as well as through the two getters. Each constructor sets only
 * some fields; the rest keep the defaults given at their declarations or Java's zero, false and
 * null.
 */
package com.lenovo.ssww.smartstorage.widget.popmenu;

import com.lenovo.ssww.smartstorage.R;

public class MenuItem {

    public int iconResId;
    /**
     * Constructors without an iconDesc parameter leave this default in place, so items built
     * without a description still carry one.
     */
    public int iconDesc = R.string.text_description_image;
    public int itemId;
    public String itemTitle;

    public int itemColor;
    /**
     * Starts true; only the two constructors with an isShowIcon parameter can set it to false.
     */
    public boolean mIsShowIcon = true;
    public boolean confirmShow;
    /**
     * Starts true; only constructors taking showLine or lineShow change it, so every other item
     * keeps the line shown.
     */
    public boolean mLineShow = true;
    public boolean mSpaceList;

    public MenuItem(int icon, int itemId, String itemTitle) {
        this.iconResId = icon;
        this.itemId = itemId;
        this.itemTitle = itemTitle;
    }

    /**
     * Builds an item with no icon, leaving iconResId and itemColor at 0.
     */
    public MenuItem(int itemId, String itemTitle) {
        this.itemId = itemId;
        this.itemTitle = itemTitle;
    }

    public MenuItem(int itemId, String itemTitle, boolean showLine) {
        this.itemId = itemId;
        this.itemTitle = itemTitle;
        this.mLineShow = showLine;
    }

    public MenuItem(int itemId, String itemTitle, int itemColor, boolean confirmShow,
                    boolean showLine) {
        this.itemId = itemId;
        this.itemTitle = itemTitle;
        this.confirmShow = confirmShow;
        this.itemColor = itemColor;
        this.mLineShow = showLine;
    }

    public MenuItem(int iconResId, int iconDesc, int itemId, String itemTitle){
        this.iconResId = iconResId;
        this.iconDesc = iconDesc;
        this.itemId = itemId;
        this.itemTitle = itemTitle;
    }

    public MenuItem(int icon, int itemId, String itemTitle, int itemColor, boolean confirmShow) {
        this.iconResId = icon;
        this.itemId = itemId;
        this.itemTitle = itemTitle;
        this.itemColor = itemColor;
        this.confirmShow = confirmShow;
    }

    public MenuItem(int iconResId, int iconDesc, int itemId, String itemTitle, int itemColor,
                    boolean confirmShow, boolean spaceList) {
        this.iconResId = iconResId;
        this.iconDesc = iconDesc;
        this.itemId = itemId;
        this.itemTitle = itemTitle;
        this.itemColor = itemColor;
        this.confirmShow = confirmShow;
        this.mSpaceList = spaceList;
    }

    public MenuItem(int icon, int itemId, String itemTitle, int itemColor, boolean isShowIcon,
                    boolean confirmShow, boolean lineShow, boolean spaceList) {
        this.iconResId = icon;
        this.itemId = itemId;
        this.itemTitle = itemTitle;
        this.itemColor = itemColor;
        this.mIsShowIcon = isShowIcon;
        this.confirmShow = confirmShow;
        this.mLineShow = lineShow;
        this.mSpaceList = spaceList;
    }

    public MenuItem(int iconResId, int iconDesc, int itemId, String itemTitle, int itemColor,
                    boolean isShowIcon, boolean confirmShow, boolean lineShow, boolean spaceList) {
        this.iconResId = iconResId;
        this.iconDesc = iconDesc;
        this.itemId = itemId;
        this.itemTitle = itemTitle;
        this.itemColor = itemColor;
        this.mIsShowIcon = isShowIcon;
        this.confirmShow = confirmShow;
        this.mLineShow = lineShow;
        this.mSpaceList = spaceList;
    }

    /**
     * Returns the public itemId field, so a change made directly to that field shows up here.
     */
    public int getItemId() {
        return itemId;
    }

    public String getItemTitle() {
        return itemTitle;
    }
}
