package com.lenovo.ssww.smartstorage.widget.videoplayer;

import android.content.Context;
import android.util.AttributeSet;

import cn.jzvd.JzvdStd;

/**
 * The standard player view: JiaoZi video player 7.7.0 ({@link JzvdStd}) under the name the code uses.
 */
public class EliVdStd extends JzvdStd {

    public EliVdStd(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
