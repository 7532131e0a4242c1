/*
 * Describes one file-type entry: a title and two icons held as ints, an untyped flag, and an
 * ActionMenu. The icons are final and set only by the constructor, while the title, flag and
 * action can be replaced later.
 */
package com.lenovo.ssww.smartstorage.model.deviceapi.bean.file;

import com.lenovo.ssww.smartstorage.model.deviceapi.ActionMenu;

public class FileTypeItem {
    private final int normalIcon;
    private final int pressedIcon;
    private int title;
    private ActionMenu action;
    private Object flag;

    /**
     * The title comes before the two icons in the parameter list, unlike the field order. Swapping
     * two int arguments by mistake still compiles.
     */
    public FileTypeItem(int title, int normalIcon, int pressedIcon, Object flag, ActionMenu action) {
        this.normalIcon = normalIcon;
        this.title = title;
        this.pressedIcon = pressedIcon;
        this.flag = flag;
        this.action = action;
    }

    public ActionMenu getAction() {
        return action;
    }

    /**
     * The flag is returned as Object, so callers must cast it back to whatever type was stored.
     */
    public Object getFlag() {
        return flag;
    }

    public int getNormalIcon() {
        return normalIcon;
    }

    public int getPressedIcon() {
        return pressedIcon;
    }

    public int getTitle() {
        return title;
    }

    public void setAction(ActionMenu action) {
        this.action = action;
    }

    public void setFlag(Object flag) {
        this.flag = flag;
    }

    public void setTitle(int title) {
        this.title = title;
    }
}
