/*
 * Holds one action button's fixed id, icons, label and action, all set once in the constructor,
 * plus a disabled flag that is the only value that can change afterwards.
 */
package com.lenovo.ssww.smartstorage.model.deviceapi.bean.file;

/**
 * An action button of the file manage panel.
 */
public class FileManageItem {

    private final int id;
    /**
     * Icon shown when the button is not pressed; pressedIcon is the one shown while it is.
     */
    private final int normalIcon;
    private final int pressedIcon;
    private final int textId;
    private final FileManageAction action;
    /**
     * Not set by the constructor, so every new item starts enabled until setDisable(true) is
     * called.
     */
    private boolean disable;

    public FileManageItem(int id, int normalIcon, int pressedIcon, int textId, FileManageAction action) {
        this.id = id;
        this.normalIcon = normalIcon;
        this.pressedIcon = pressedIcon;
        this.textId = textId;
        this.action = action;
    }

    public int getId() {
        return id;
    }

    public int getNormalIcon() {
        return normalIcon;
    }

    public int getPressedIcon() {
        return pressedIcon;
    }

    public int getTextId() {
        return textId;
    }

    public FileManageAction getAction() {
        return action;
    }

    public boolean isDisable() {
        return disable;
    }

    public void setDisable(boolean disable) {
        this.disable = disable;
    }
}
