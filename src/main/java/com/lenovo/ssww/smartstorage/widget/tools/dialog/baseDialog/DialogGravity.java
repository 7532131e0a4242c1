package com.lenovo.ssww.smartstorage.widget.tools.dialog.baseDialog;

import android.view.Gravity;

/**
 * Alignment choice backed by android.view.Gravity constants, read back through getGravity().
 */
public enum DialogGravity {

    //center part : by default
    CENTER(Gravity.CENTER),

    //right part
    RIGHT(Gravity.RIGHT),

    //left part
    LEFT(Gravity.LEFT);

    private int gravity;

    DialogGravity(int gravity){
        this.gravity = gravity;
    }

    public int getGravity(){
        return gravity;
    }
}
