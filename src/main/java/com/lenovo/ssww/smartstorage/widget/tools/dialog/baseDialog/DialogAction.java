/*
 * Identifies which part of a dialog an event came from: a button, or the content.
 */
package com.lenovo.ssww.smartstorage.widget.tools.dialog.baseDialog;

public enum DialogAction {

    POSITIVE,

    NEUTRAL,

    NEGATIVE,

    CONTENT
}
