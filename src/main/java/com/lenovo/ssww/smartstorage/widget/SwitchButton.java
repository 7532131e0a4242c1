package com.lenovo.ssww.smartstorage.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The app's toggle: kyleduo SwitchButton 2.1.0 under the name the code uses.
 */
public class SwitchButton extends com.kyleduo.switchbutton.SwitchButton {

    public SwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
