/*
 * Applies the result of one directory listing to SafeBoxFileActivity. It replaces the shared file
 * and selection lists, updates curPath and the transfer button, and reports errors. Each instance
 * keeps the path that was asked for, so a retry lists the same folder. Every success and failure
 * ends with notifyRefreshComplete.
 */
package com.lenovo.ssww.smartstorage.ui.main.cloud.safebox;

import android.os.Build;
import android.os.Handler;
import android.view.View;

import androidx.annotation.RequiresApi;

import com.lenovo.ssww.smartstorage.R;
import com.lenovo.ssww.smartstorage.constant.Constants;
import com.lenovo.ssww.smartstorage.constant.HttpErrorNo;
import com.lenovo.ssww.smartstorage.model.EliVtManage;
import com.lenovo.ssww.smartstorage.model.deviceapi.api.file.ListDirOneDeviceApi;
import com.lenovo.ssww.smartstorage.model.deviceapi.bean.file.OneFile;
import com.lenovo.ssww.smartstorage.utils.EmptyUtils;
import com.lenovo.ssww.smartstorage.widget.toast.ToastHelper;
import com.lenovo.ssww.smartstorage.widget.tools.dialog.lenovoDialog.LenovoDialog;

import java.util.ArrayList;

class SafeBoxFileListListener implements ListDirOneDeviceApi.OnFileListListener {
	final SafeBoxFileActivity activity;

	final String path;

    SafeBoxFileListListener(SafeBoxFileActivity activity, String path) {
        this.activity = activity;
        this.path = path;
    }

    @Override
	@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
	public void onFailure(String requestId, int errorNo, String msg) {
		activity.dismissLoading();

		// When the login has lapsed, the token is refreshed and the same path is listed again
		// after 2 s. A refused connection or unknown host shows a dialog, but only while the
		// activity is alive. Any other error becomes a toast.
		switch (errorNo) {
			case HttpErrorNo.ERR_ONE_NO_LOGIN:
				EliVtManage.getInstance().refreshEliVt();
				new Handler().postDelayed(() -> activity.getOneFileList(path), 2000);
				break;
			case HttpErrorNo.ERR_CONNECT_REFUSED:
			case HttpErrorNo.ERR_UNABLE_HOST:
				if (!activity.isDestroyed()) {
					new LenovoDialog.Builder(activity).title(R.string.tips).content(R.string.request_connection_refused).
							neutral(R.string.know).setCancelable(false).setTouchCancelable(false).
							onNeutral((dialog, which) -> dialog.dismiss()).show();
				}
				break;
			default:
				ToastHelper.showToast(HttpErrorNo.getDeviceMsg(errorNo, msg));
				break;
		}
		// 刷新列表
		activity.notifyRefreshComplete();
	}

	@Override
	public void onStart(String requestId) {
		activity.showLoading(R.string.loading, true);
	}

	@Override
	public void onSuccess(String requestId, String dir, int curNum, int limitNum, int total,
						  ArrayList<OneFile> mFileList) {
		activity.dismissLoading();

		// The folder reported by the server replaces curPath, unless the path asked for was empty.
		if (!"".equals(path)) {
			activity.curPath = dir;
		}

		// Both lists are cleared, so each listing drops any selection.
		activity.mFileList.clear();
		activity.mSelectedList.clear();

		// 列表不为空，添加数据到适配器
		if (!EmptyUtils.isEmpty(mFileList)) {
			activity.mFileList.addAll(mFileList);
			// The first entry's path decides the transfer button. It shows when that path contains
			// the backup path id, or when the entry is a directory whose path has no trailing
			// backslash.
			String thirdLevelPath = activity.mFileList.get(0).getPath();
			if (thirdLevelPath.contains(Constants.getBackupPathId()) || (!thirdLevelPath.endsWith("\\") && activity.mFileList.get(0).isDirectory())) {
				activity.mTitleBackLayout.setTransBtnVisible(View.VISIBLE);
			} else {
				activity.mTitleBackLayout.setTransBtnVisible(View.GONE);
			}
		}else {
			// Empty result: the empty message is chosen again for the curPath just set.
			activity.initEmptyLayout();
		}
		
		activity.notifyRefreshComplete();
	}
}
