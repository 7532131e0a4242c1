package com.lenovo.ssww.smartstorage.widget.pullrefreshview.support.type;

/**
 * 布局类型
 */
public class LayoutType {

    /**
     * 普通模式
     */
    public static final int LAYOUT_NORMAL = 0;

    /**
     * 抽屉模式
     */
    public static final int LAYOUT_DRAWER = 1;


    /**
     * 滑动模式
     */
    public static final int LAYOUT_SCROLLER = 0x10;


    /**
     * 不移动模式
     */
    public static final int LAYOUT_NOT_MOVE = 0x10 + 0x1;
}
