/*
 * Handles taps on the bottom file-management panel of MediaDbYearDetailActivity. MORE and BACK
 * only switch which panel items are shown. Every other action hands the selected files to
 * OneFileManage, whose completion callback decides how the activity refreshes. After DELETE or
 * RENAME page 0 is listed again at once, after MOVE_IN three seconds later, and after ATTR nothing
 * is done. Any other action redraws the grid and leaves multi-select mode.
 */
package com.lenovo.ssww.smartstorage.ui.main.cloud.media;

import android.os.Build;
import android.os.Handler;
import android.view.View;

import androidx.annotation.RequiresApi;

import com.lenovo.ssww.smartstorage.R;
import com.lenovo.ssww.smartstorage.model.OneFileManage;
import com.lenovo.ssww.smartstorage.model.deviceapi.bean.file.FileManageAction;
import com.lenovo.ssww.smartstorage.model.deviceapi.bean.file.OneFile;
import com.lenovo.ssww.smartstorage.utils.EmptyUtils;
import com.lenovo.ssww.smartstorage.widget.FileManagePanel;
import com.lenovo.ssww.smartstorage.widget.toast.ToastHelper;

import java.util.ArrayList;

class FileManageListener implements FileManagePanel.OnFileManageListener {

    final MediaDbYearDetailActivity activity;
    FileManageListener(final MediaDbYearDetailActivity activity) {
        super();
        this.activity = activity;
    }

    
    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    public void onClick(View view, ArrayList<?> data, FileManageAction action) {
        // A null or empty selection stops here with a hint, so no OneFileManage is built and no
        // action runs.
        if (EmptyUtils.isEmpty(data)){
            ToastHelper.showToast(R.string.tip_select_file);
            return;
        }

        // The callback runs when OneFileManage reports completion. For MORE and BACK the object is
        // built but manage is not called, so this callback does not run for them.
        OneFileManage oneFileManage = new OneFileManage(activity, activity.mLoginEliSt, false, (status, outMsg) -> {
            switch (action) {
                case ATTR: {
                    break;
                }
                case MOVE_IN:{
                    // Unlike DELETE and RENAME, the page-0 reload is posted 3000 ms later on a new
                    // Handler.
                    new Handler().postDelayed(() -> activity.getOneFileList(0), 3000);
                    return;
                }
                case DELETE:
                case RENAME:{
                    activity.getOneFileList(0);
                    break;
                }
                default: {
                    activity.notifyRefreshComplete();
                    activity.setMultiModel(false, 0);
                    break;
                }
            }
        });
        switch (action) {
            case MORE: {
                activity.updateSelectAndManagePanel(true);
                break;
            }
            case BACK: {
                activity.updateSelectAndManagePanel(false);
                break;
            }
            default:{
                // Every action except MORE and BACK, including ATTR, DELETE, RENAME and MOVE_IN,
                // goes here with the selected list cast to OneFile items.
                oneFileManage.manage(action, (ArrayList<OneFile>) data);
                break;
            }
        }
    }


    @Override
    public void onDismiss() {
    }
}
