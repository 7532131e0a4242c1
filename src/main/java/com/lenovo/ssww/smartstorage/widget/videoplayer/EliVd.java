package com.lenovo.ssww.smartstorage.widget.videoplayer;

import android.content.Context;

import cn.jzvd.Jzvd;

/**
 * The video player base: JiaoZi video player 7.7.0 ({@link Jzvd}) under the name the code uses.
 * Callers use its statics backPress() and releaseAllVideos().
 */
public abstract class EliVd extends Jzvd {

    public EliVd(Context context) {
        super(context);
    }
}
