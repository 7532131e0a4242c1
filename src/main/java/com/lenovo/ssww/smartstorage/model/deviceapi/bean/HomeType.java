/*
 * Holds two int values for one home item, an icon and a text, which are set and read through plain
 * accessors with no checks.
 */
package com.lenovo.ssww.smartstorage.model.deviceapi.bean;

public class HomeType {

    private int itemIcon;
    private int itemText;

    public int getItemIcon() {
        return itemIcon;
    }

    public int getItemText() {
        return itemText;
    }

    public void setItemIcon(int itemIcon) {
        this.itemIcon = itemIcon;
    }

    public void setItemText(int itemText) {
        this.itemText = itemText;
    }
}
