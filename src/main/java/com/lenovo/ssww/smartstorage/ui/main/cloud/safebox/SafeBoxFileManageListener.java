/*
 * Runs the actions picked in the management panel on the selected files, then refreshes
 * SafeBoxFileActivity. MORE and BACK only switch the panel's item set. Every other action goes to
 * OneFileManage with a callback chosen per action.
 */
package com.lenovo.ssww.smartstorage.ui.main.cloud.safebox;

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

class SafeBoxFileManageListener implements FileManagePanel.OnFileManageListener {
	final SafeBoxFileActivity activity;

    SafeBoxFileManageListener(SafeBoxFileActivity activity) {
        this.activity = activity;
    }

    @Override
	@RequiresApi(api = Build.VERSION_CODES.M)
	public void onClick(View view, final ArrayList<?> fileList, final FileManageAction action) {
		// With an empty selection it only shows a toast.
		if (EmptyUtils.isEmpty(fileList)) {
			ToastHelper.showToast(R.string.tip_select_file);
			return;
		}

		OneFileManage oneFileManage = new OneFileManage(
				activity, activity.mLoginEliSt, false,
				(isSuccess, result) -> {
					// ATTR changes nothing. DELETE and RENAME list the folder again at once, and
					// MOVE_OUT does so after 3 s. DOWNLOAD clears the selection and leaves select
					// mode. Any other action refreshes the view and leaves select mode.
					switch (action) {
						case ATTR:
							break;
						case DELETE:
						case RENAME:
							activity.getOneFileList(activity.curPath);
							break;
						case MOVE_OUT:
							new Handler().postDelayed(() -> activity.getOneFileList(activity.curPath), 3000);
							return;
						case DOWNLOAD:
							activity.mSelectedList.clear();
							activity.notifyRefreshComplete();
							activity.setMultiModel(false, 0);
							return;
						default:
							activity.notifyRefreshComplete();
							activity.setMultiModel(false, 0);
							return;
					}
				});

		switch (action) {
			case MORE:
				activity.updateSelectAndManagePanel(true);
				break;
			case BACK:
				activity.updateSelectAndManagePanel(false);
				break;
			default:
				// The panel passes the selected OneFile list, so the unchecked cast matches what
				// OneFileManage expects.
				oneFileManage.manage(action, (ArrayList<OneFile>) fileList);
				break;
		}
	}

	@Override
	public void onDismiss() {
	}
}
