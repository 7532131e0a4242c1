package com.lenovo.ssww.smartstorage.widget.tools.dialog.baseDialog;

/**
 * One row of a dialog list: its text, its text colour resource and whether it can be chosen.
 */
public class ListItemGenerator {

    private final String displayValue;
    private final int textColor;
    private final boolean clickable;

    public ListItemGenerator(String displayValue, int textColorRes, boolean clickable) {
        this.displayValue = displayValue;
        this.textColor = textColorRes;
        this.clickable = clickable;
    }

    public String getDisplayValue() {
        return displayValue;
    }

    /**
     * A colour resource id.
     */
    public int getTextColor() {
        return textColor;
    }

    public boolean isClickable() {
        return clickable;
    }
}
