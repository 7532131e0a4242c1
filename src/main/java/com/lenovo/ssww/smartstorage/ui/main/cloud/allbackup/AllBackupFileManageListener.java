/*
 * Runs the bottom panel's file actions for AllBackupFileActivity and then refreshes the listing.
 * MORE and BACK only switch the panel's item set. Every other action goes to OneFileManage with
 * the selected files, and its callback decides how the list is reloaded.
 */
package com.lenovo.ssww.smartstorage.ui.main.cloud.allbackup;

import android.os.Handler;
import android.view.View;

import com.lenovo.ssww.smartstorage.R;
import com.lenovo.ssww.smartstorage.model.OneFileManage;
import com.lenovo.ssww.smartstorage.model.deviceapi.bean.file.FileManageAction;
import com.lenovo.ssww.smartstorage.model.deviceapi.bean.file.OneFile;
import com.lenovo.ssww.smartstorage.utils.EmptyUtils;
import com.lenovo.ssww.smartstorage.widget.FileManagePanel;
import com.lenovo.ssww.smartstorage.widget.toast.ToastHelper;

import java.util.ArrayList;

class AllBackupFileManageListener implements FileManagePanel.OnFileManageListener {

    final AllBackupFileActivity activity;

    AllBackupFileManageListener(AllBackupFileActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view, ArrayList<?> selectedList, FileManageAction manageAction) {
        // With nothing selected a toast asks for a selection and no action starts.
        if (EmptyUtils.isEmpty(selectedList)) {
            ToastHelper.showToast(R.string.tip_select_file);
            return;
        }
        OneFileManage fileManage = new OneFileManage(this.activity,
                activity.mLoginEliSt, activity.isPcClient, (result, message) -> {
            // Delete and rename reload at once, move-in reloads after 3 s, attribute views change
            // nothing, and any other action ends select mode.
            switch (manageAction) {
                case DELETE:
                case RENAME:
                    activity.getOneFileList(activity.curPath);
                    break;
                case MOVE_IN:
                    new Handler().postDelayed(
                            () -> activity.getOneFileList(activity.curPath), 3000);
                    return;
                case ATTR:
                    break;
                default:
                    activity.notifyRefreshComplete();
                    this.activity.setMultiModel(false, 0);
                    break;
            }
        });
        switch (manageAction) {
            case MORE:
                this.activity.updateSelectAndManagePanel(true);
                break;
            case BACK:
                this.activity.updateSelectAndManagePanel(false);
                break;
            default:
                //底部操作
                fileManage.manage(manageAction, (ArrayList<OneFile>) selectedList);
                break;
        }
    }

    @Override
    public void onDismiss() {
        //donothing
    }
}
