/*
 * Selects how a dialog's text field takes input: normal text, PIN or password.
 */
package com.lenovo.ssww.smartstorage.widget.tools.dialog.baseDialog;

public enum DialogInputType {
    /**正常状态*/
    NORMAL,
    /**PIN状态*/
    PIN,
    /**普通密码状态*/
    PASSWORD,
}
