/*
 * Applies the result of one folder listing to AllBackupFileActivity. The requested path is kept
 * from construction. On success, the reply path replaces curPath and the three file lists are
 * rebuilt. On failure, the error code chooses between a delayed retry, a dialog or a toast. Both
 * outcomes end in notifyRefreshComplete, which updates the empty page, counts and loading views.
 */
package com.lenovo.ssww.smartstorage.ui.main.cloud.allbackup;

import android.os.Handler;
import android.view.View;

import com.lenovo.ssww.smartstorage.R;
import com.lenovo.ssww.smartstorage.constant.HttpErrorNo;
import com.lenovo.ssww.smartstorage.model.EliVtManage;
import com.lenovo.ssww.smartstorage.model.deviceapi.api.file.ListDirOneDeviceApi;
import com.lenovo.ssww.smartstorage.model.deviceapi.bean.file.OneFile;
import com.lenovo.ssww.smartstorage.utils.EmptyUtils;
import com.lenovo.ssww.smartstorage.widget.toast.ToastHelper;
import com.lenovo.ssww.smartstorage.widget.tools.dialog.lenovoDialog.LenovoDialog;

import java.util.ArrayList;

class AllBackupFileListListener implements ListDirOneDeviceApi.OnFileListListener {

    final AllBackupFileActivity activity;
    final String path;

    AllBackupFileListListener(AllBackupFileActivity activity, String path) {
        this.activity = activity;
        this.path = path;
    }

    @Override
    public void onFailure(String taskId, int errorNo, String strMsg) {
        activity.dismissLoading();
        switch (errorNo) {
            // Not logged in: credentials are refreshed and the same path is fetched again after 2
            // s; this repeats on each such failure.
            case HttpErrorNo.ERR_ONE_NO_LOGIN:
                //刷新凭证后重新获取列表
                EliVtManage.getInstance().refreshEliVt();
                new Handler().postDelayed(() -> this.activity.getOneFileList(this.path), 2000);
                break;
            case HttpErrorNo.ERR_CONNECT_REFUSED:
            case HttpErrorNo.ERR_UNABLE_HOST:
                // The dialog is skipped once the activity is destroyed.
                if (!activity.isDestroyed()) {
                    new LenovoDialog.Builder(this.activity)
                            .title(R.string.tips)
                            .content(R.string.request_connection_refused)
                            .neutral(R.string.know)
                            .setCancelable(false)
                            .setTouchCancelable(false)
                            .onNeutral((dialog, action) -> dialog.dismiss())
                            .show();
                }
                break;
            default:
                ToastHelper.showToast(HttpErrorNo.getDeviceMsg(errorNo, strMsg));
                break;
        }
        activity.notifyRefreshComplete();
    }

    @Override
    public void onStart(String taskId) {
        activity.showLoading(R.string.loading, true);
    }

    @Override
    public void onSuccess(String taskId, String rspPath, int pageno, int pageSize,
                          int totalpage, ArrayList<OneFile> fileList) {
        activity.dismissLoading();
        // Example: a reply path "backup\pc\docs" becomes "backup\pc\docs\", which splits on
        // backslashes into 3 parts, so dirLevel is 2; a root request keeps curPath and sets level
        // 0.
        if (!"".equals(path)) {
            activity.curPath = rspPath;
            if (!activity.curPath.endsWith("\\")) {
                activity.curPath += "\\";
            }
            activity.dirLevel = activity.curPath.split("\\\\").length - 1;
        } else {
            activity.dirLevel = 0;
        }

        // All three lists are cleared before refilling, so no selection survives a reload.
        activity.mFileList.clear();
        activity.mSelectedList.clear();
        activity.mNoDirFileList.clear();
        if (!EmptyUtils.isEmpty(fileList)) {
            activity.mFileList.addAll(fileList);
            for (OneFile file : activity.mFileList) {
                if (!file.isDirectory()) {
                    activity.mNoDirFileList.add(file);
                }
            }
        } else {
            // An empty reply reapplies the empty-page text for the current curPath.
            activity.initEmptyLayout();
        }
        activity.notifyRefreshComplete();
        // Runs after notifyRefreshComplete and overrides the state set by updateTitle: the sort
        // button shows only from level 2 down.
        if (activity.dirLevel >= 2) {
            activity.mSortBtn.setVisibility(View.VISIBLE);
        } else {
            activity.mSortBtn.setVisibility(View.GONE);
        }
    }
}
