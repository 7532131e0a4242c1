/*
 * Takes the result of one paged file-list request made by MediaDbYearDetailActivity.getOneFileList
 * and writes it into that activity's shared lists and paging fields. The page number given at
 * construction serves only the not-logged-in retry: the listener asks EliVtManage to refresh, then
 * requests the same page again after two seconds. Every other failure is shown as a dialog or a
 * toast. Failure and success both end in notifyRefreshComplete, which appends whatever
 * mCurrentPageList holds to the grid, so the state of that list decides what gets added.
 */
package com.lenovo.ssww.smartstorage.ui.main.cloud.media;

import android.os.Handler;

import com.lenovo.ssww.smartstorage.R;
import com.lenovo.ssww.smartstorage.constant.HttpErrorNo;
import com.lenovo.ssww.smartstorage.model.EliVtManage;
import com.lenovo.ssww.smartstorage.model.deviceapi.api.file.ListDbOneDeviceApi;
import com.lenovo.ssww.smartstorage.model.deviceapi.bean.file.OneFile;
import com.lenovo.ssww.smartstorage.model.deviceapi.bean.file.OneFileType;
import com.lenovo.ssww.smartstorage.utils.EmptyUtils;
import com.lenovo.ssww.smartstorage.widget.toast.ToastHelper;
import com.lenovo.ssww.smartstorage.widget.tools.dialog.lenovoDialog.LenovoDialog;

import java.util.ArrayList;

class FileListListener implements ListDbOneDeviceApi.OnFileDBListListener {

    /**
     * Page asked for by the call that created this listener, kept for the retry after a login
     * failure.
     */
    final int page;
    final MediaDbYearDetailActivity activity;
    FileListListener(final MediaDbYearDetailActivity activity, final int page) {
        super();
        this.activity = activity;
        this.page = page;
    }
    
    @Override
    public void onFailure(String tag, int errorCode, String errorMsg) {
        if (errorCode == HttpErrorNo.ERR_ONE_NO_LOGIN) {
            EliVtManage.getInstance().refreshEliVt();
            // This is a new Handler, not the activity's mRetryHandler, so onPause does not remove
            // this delayed retry.
            new Handler().postDelayed(() -> activity.getOneFileList(page), 2000L);
        } else if (errorCode == HttpErrorNo.ERR_CONNECT_REFUSED ||
                errorCode == HttpErrorNo.ERR_UNABLE_HOST){
            new LenovoDialog.Builder(activity)
                    .title(R.string.tips)
                    .content(R.string.request_connection_refused)
                    .neutral(R.string.know)
                    .setCancelable(false)
                    .setTouchCancelable(false)
                    .onNeutral((dialog, which) -> dialog.dismiss())
                    .show();
        } else {
            ToastHelper.showToast(HttpErrorNo.getDeviceMsg(errorCode, errorMsg));
        }

        // Emptied before notifying so a failed request appends nothing to the grid; files from
        // earlier pages stay in mFileList and the section list.
        activity.mCurrentPageList.clear();
        activity.notifyRefreshComplete();
    }

    @Override
    public void onStart(String tag) {
        activity.showLoading(R.string.loading, true);
    }

    @Override
    public void onSuccess(String tag, OneFileType fileType, int total, int pages, int currentPage, ArrayList<OneFile> fileList) {
        // Page 0 is a full reload, so the loaded files, the grouped grid entries and both
        // selections are dropped before the new page is added.
        if (currentPage == 0){
            activity.mFileList.clear();
            activity.mSelectedList.clear();
            activity.mGridPhotoSectionList.clear();
            activity.mSelectedGridPhotoSectionList.clear();
        }
        // Holds only this page, so notifyRefreshComplete appends just these files to
        // mGridPhotoSectionList.
        activity.mCurrentPageList.clear();
        // Apart from the page-0 reset and the emptied mCurrentPageList, an empty result changes no
        // list, mPage or mPages.
        if (!EmptyUtils.isEmpty(fileList)){
            activity.mCurrentPageList.addAll(fileList);
            activity.mFileList.addAll(fileList);
            // The load-more footer reads these two values and stops once mPage + 1 equals mPages.
            activity.mPage = currentPage;
            activity.mPages = pages;
        }

        activity.notifyRefreshComplete();
    }

}
