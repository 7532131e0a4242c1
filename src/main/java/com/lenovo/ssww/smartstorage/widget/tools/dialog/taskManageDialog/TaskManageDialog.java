package com.lenovo.ssww.smartstorage.widget.tools.dialog.taskManageDialog;

import android.content.Context;
import android.view.Gravity;

import androidx.annotation.NonNull;

import com.lenovo.ssww.smartstorage.widget.tools.dialog.lenovoDialog.LenovoDialog;

/**
 * LenovoDialog list shown at the bottom of the screen: the transfer task menu.
 */
public class TaskManageDialog extends LenovoDialog {

    protected TaskManageDialog(Builder builder) {
        super(builder);
        if (dialog != null && dialog.getWindow() != null) {
            dialog.getWindow().setGravity(Gravity.BOTTOM);
        }
    }

    public static class Builder extends LenovoDialog.Builder {

        public Builder(@NonNull Context context) {
            super(context);
        }

        @Override
        public LenovoDialog build() {
            return new TaskManageDialog(this);
        }
    }
}
