package com.lenovo.ssww.smartstorage.widget.tools.dialog.taskManageDialog;

import android.content.Context;
import android.view.Gravity;

import androidx.annotation.NonNull;

import com.lenovo.ssww.smartstorage.widget.tools.dialog.baseDialog.ListItemGenerator;
import com.lenovo.ssww.smartstorage.widget.tools.dialog.lenovoDialog.LenovoDialog;

import java.util.ArrayList;
import java.util.List;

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

        /**
         * Same as LenovoDialog's, for any List.
         */
        public Builder itemsCuston(@NonNull List<ListItemGenerator> items) {
            super.itemsCuston(new ArrayList<>(items));
            return this;
        }

        @Override
        public LenovoDialog build() {
            return new TaskManageDialog(this);
        }
    }
}
