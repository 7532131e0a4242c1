/*
 * Implements the third-party login callback with an empty chooseThridPlatform, so picking a
 * platform runs no code here.
 */
package com.lenovo.ssww.smartstorage.ui.start;

import com.lenovo.lsf.lenovoid.OnThirdLoginListener;

public class ThirdLoginListener implements OnThirdLoginListener {

    @Override
    public void chooseThridPlatform(String thridPlatform) {
        /**
         * 第三方登录回调，如果需要自定义三方的登录界面，把当前选择三方的信息会带到这个接口里面
         * 如果不需要用到自定义三方的登录界面，可以将这个接口置空
         */
    }
}
