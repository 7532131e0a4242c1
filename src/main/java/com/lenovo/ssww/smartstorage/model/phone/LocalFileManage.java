/*
 * Runs file operations on the phone chosen from the UI. manage() stores the file type, the action
 * and the selection, then asks for confirmation in dialogs before a delete, a rename or an upload
 * off Wi-Fi. Delete and rename run in a LocalFileManageTask whose listener shows loading, toasts
 * the outcome and forwards the result to the caller's OnManageCallback. The attribute action calls
 * that listener directly to show a dialog. Upload writes transfer records to the database and
 * queues elements on the background service, routing each file by the base path and the file's
 * category.
 */
package com.lenovo.ssww.smartstorage.model.phone;

import android.content.res.Resources;

import com.lenovo.ssww.smartstorage.MyApplication;
import com.lenovo.ssww.smartstorage.R;
import com.lenovo.ssww.smartstorage.constant.Constants;
import com.lenovo.ssww.smartstorage.db.bean.SafeBoxTrans;
import com.lenovo.ssww.smartstorage.db.bean.TransferHistory;
import com.lenovo.ssww.smartstorage.db.dao.SafeBoxTransferDao;
import com.lenovo.ssww.smartstorage.db.dao.TransferHistoryDao;
import com.lenovo.ssww.smartstorage.model.LoginEliSt;
import com.lenovo.ssww.smartstorage.model.LoginManage;
import com.lenovo.ssww.smartstorage.model.deviceapi.bean.file.FileManageAction;
import com.lenovo.ssww.smartstorage.model.phone.api.ShareFileApi;
import com.lenovo.ssww.smartstorage.model.transfer.UploadElement;
import com.lenovo.ssww.smartstorage.service.OneSpaceService;
import com.lenovo.ssww.smartstorage.ui.base.MyBaseActivity;
import com.lenovo.ssww.smartstorage.utils.EmptyUtils;
import com.lenovo.ssww.smartstorage.utils.FileUtils;
import com.lenovo.ssww.smartstorage.utils.NetCheckUtil;
import com.lenovo.ssww.smartstorage.widget.toast.ToastHelper;
import com.lenovo.ssww.smartstorage.widget.tools.dialog.baseDialog.ListItemGenerator;
import com.lenovo.ssww.smartstorage.widget.tools.dialog.lenovoDialog.LenovoDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class LocalFileManage {

    private static final String TAG = "LocalFileManage";

    /**
     * msg carries the last name entered in a rename, since nothing ever clears it.
     */
    public interface OnManageCallback {
        void onComplete(boolean result, String msg);
    }

    /**
     * Selection from the latest manage() call; the attribute dialog reads only its first entry.
     */
    private List<LocalFile> fileList;
    private LocalFileManageTask fileManageTask;
    private FileManageAction mAction;
    private LocalFileType mLocalFileType;
    /**
     * Set only by a rename that changes the name, and passed back through every later callback.
     */
    private String msg = null;

    private final MyBaseActivity mActivity;
    private final OnManageCallback callback;

    /**
     * Used by every task this object starts and by the ATTR branch, so it must run on the UI
     * thread: it touches dialogs, toasts and the activity's loading view.
     */
    private final LocalFileManageTask.OnLocalFileManageListener listener = new LocalFileManageTask.OnLocalFileManageListener() {

        @Override
        public void onComplete(boolean result, FileManageAction action, String param) {
            // Dismissed for every action, although only delete and rename show loading in onStart.
            mActivity.dismissLoading();
            if (result) {
                switch (action) {
                    case DELETE:
                        ToastHelper.showToast(R.string.tip_delete_success);
                        break;
                    case RENAME:
                        ToastHelper.showToast(R.string.rename_file_success);
                        break;
                    case ATTR:
                        // Builds three lines from the first selected file: absolute path, size as
                        // formatted text followed by the raw byte count in parentheses, and
                        // last-modified time. For example, a 2048-byte file shows its formatted
                        // size, then "(2048" and the bytes suffix.
                        try {
                            String[] items = new String[3];
                            File file = fileList.get(0).getFile();
                            Resources resources = mActivity.getResources();
                            List<String> title = new ArrayList<>();
                            List<String> content = new ArrayList<>();
                            title.add(resources.getString(R.string.file_attr_path));
                            content.add(file.getAbsolutePath());
                            title.add(resources.getString(R.string.file_attr_size));
                            content.add(FileUtils.fmtFileSize(file.length()) + " (" +
                                    file.length() + resources.getString(R.string.tail_file_attr_size_bytes) + ")");
                            title.add(resources.getString(R.string.file_attr_time));
                            content.add(FileUtils.formatTime(file.lastModified()));

                            items[0] = resources.getString(R.string.file_attr_path) + " " + file.getAbsolutePath();
                            items[1] = resources.getString(R.string.file_attr_size) + " " +
                                    FileUtils.fmtFileSize(file.length()) + " (" +
                                    file.length() + resources.getString(R.string.tail_file_attr_size_bytes) + ")";
                            items[2] = resources.getString(R.string.file_attr_time) + " " +
                                    FileUtils.formatTime(file.lastModified());

                            ArrayList<ListItemGenerator> itemGenerators = new ArrayList<>();
                            for (String item : items) {
                                itemGenerators.add(new ListItemGenerator(item, R.color.black80, false));
                            }
                            new LenovoDialog.Builder(mActivity)
                                    .title(R.string.txt_file_attr1)
                                    .itemsCuston(itemGenerators)
                                    .hideButton()
                                    .show();
                        } catch (Exception e) {
                            // Any failure while reading the file or building the dialog becomes a
                            // generic error toast instead of propagating.
                            ToastHelper.showToast(R.string.request_error_json_exception);
                        }
                        break;
                }
            } else {
                ToastHelper.showToast(R.string.operate_failed);
            }
            // Runs after the toast whatever the result, so the owner is notified after both
            // success and failure.
            if (callback != null) {
                callback.onComplete(result, msg);
            }
        }

        @Override
        public void onStart(FileManageAction action) {
            // ATTR never goes through a task and other actions show no loading, so only these two
            // cases need a message.
            switch (action) {
                case DELETE:
                    mActivity.showLoading(R.string.txt_deleting);
                    break;
                case RENAME:
                    mActivity.showLoading(R.string.renaming_file);
                    break;
            }
        }
    };

    /**
     * Base path that selects the routing scheme in updateUploadPath; it defaults to the backup
     * path for other files and is overwritten for each uploaded file.
     */
    private String mUploadPath = Constants.getOtherBackupPath();

    public LocalFileManage(MyBaseActivity activity, OnManageCallback callback) {
        this.mActivity = activity;
        this.callback = callback;
    }

    /**
     * Turns the selection into database records and service upload tasks, splitting safebox
     * uploads from ordinary ones by mLocalFileType.
     */
    private void doUpload() {
        final OneSpaceService service = MyApplication.getService();

        ArrayList<TransferHistory> transferHistories = new ArrayList<>();
        ArrayList<SafeBoxTrans> safeBoxTranses = new ArrayList<>();
        ArrayList<UploadElement> uploadElements = new ArrayList<>();
        ArrayList<UploadElement> safeBoxUploadElements = new ArrayList<>();

        // Assumes a logged-in user with device info; manage() checks isLogin before calling this.
        int uid = LoginManage.getInstance().getLoginEliSt().getUserInfo().getUid().intValue();
        String deviceSn = LoginManage.getInstance().getLoginEliSt().getDevice().getSn();
        for (LocalFile objFile : fileList) {
            // The path is recomputed for each file, and the result feeds into the routing of the
            // next file.
            mUploadPath = updateUploadPath(objFile.getName());
            final UploadElement uploadElement = new UploadElement(objFile.getFile(), mUploadPath);
            // Each element is queued with overwrite disabled.
            uploadElement.setOverwrite(false);
            final long currentTimeMillis = System.currentTimeMillis();
            // Safebox selections go to the box record table and the box upload queue; every other
            // type uses the ordinary history table and queue.
            if (mLocalFileType.equals(LocalFileType.SAFEBOX)) {
                safeBoxTranses.add(new SafeBoxTrans(currentTimeMillis,
                        (long) uid,
                        deviceSn,
                        SafeBoxTransferDao.getTransferType(false),
                        uploadElement.getSrcName(),
                        uploadElement.getSrcPath(),
                        uploadElement.getToPath(),
                        uploadElement.getSize(),
                        0L, 0L,
                        System.currentTimeMillis(), false));
                safeBoxUploadElements.add(uploadElement);
            } else {
                transferHistories.add(new TransferHistory(currentTimeMillis,
                        (long) uid,
                        deviceSn,
                        TransferHistoryDao.getTransferType(false),
                        uploadElement.getSrcName(),
                        uploadElement.getSrcPath(),
                        uploadElement.getToPath(),
                        uploadElement.getSize(),
                        0L, 0L,
                        System.currentTimeMillis(), false, false));
                uploadElements.add(uploadElement);
            }
        }
        // Ids are copied by index. This holds because each TransferHistory and its UploadElement
        // are added in the same branch and order: with three ordinary files, record 0 pairs with
        // element 0, up to record 2 with element 2. The ids are read after the insert.
        if (!EmptyUtils.isEmpty(transferHistories)) {
            TransferHistoryDao.insert(transferHistories);
            for (int i = 0; i < transferHistories.size(); i++) {
                uploadElements.get(i).setId(transferHistories.get(i).getId());
            }
        }
        // Safebox records are stored without copying ids back to their elements.
        if (!EmptyUtils.isEmpty(safeBoxTranses)) {
            SafeBoxTransferDao.insert(safeBoxTranses);
        }
        if (!EmptyUtils.isEmpty(uploadElements)) {
            service.addUploadTask(uploadElements);
        }
        if (!EmptyUtils.isEmpty(safeBoxUploadElements)) {
            service.addBoxUploadTask(safeBoxUploadElements);
        }
        // Success is reported as soon as the records and tasks are handed over.
        if (callback != null) {
            callback.onComplete(true, msg);
        }
    }

    /**
     * Picks a category folder by file type, but only when the current path contains the literal
     * backup\ or safebox\ marker; any other path is returned unchanged. The chosen path replaces
     * mUploadPath, so a later file is still categorized only if the new path keeps the same
     * marker.
     */
    private String updateUploadPath(String fileName) {
        if (mUploadPath.contains("backup\\")) {  //备份的逻辑
            // Order matters: a name matching several checks takes the first branch, testing audio
            // before picture, video and document.
            if (FileUtils.isAudioFile(fileName)) {
                mUploadPath = Constants.getAudioBackupPath();
            } else if (FileUtils.isPictureFile(fileName)) {
                mUploadPath = Constants.getPicBackupPath();
            } else if (FileUtils.isVideoFile(fileName)) {
                mUploadPath = Constants.getVideoBackupPath();
            } else if (FileUtils.isDoc(fileName)) {
                mUploadPath = Constants.getDocBackupPath();
            } else {
                mUploadPath = Constants.getOtherBackupPath();
            }
        } else if (mUploadPath.contains("safebox\\")) { //保险箱的逻辑
            if (FileUtils.isAudioFile(fileName)) {
                mUploadPath = Constants.getSafeAudioPath();
            } else if (FileUtils.isPictureFile(fileName)) {
                mUploadPath = Constants.getSafePicPath();
            } else if (FileUtils.isVideoFile(fileName)) {
                mUploadPath = Constants.getSafeVideoPath();
            } else if (FileUtils.isDoc(fileName)) {
                mUploadPath = Constants.getSafeDocPath();
            } else {
                mUploadPath = Constants.getSafeOtherPath();
            }
        }
        return mUploadPath;
    }

    /**
     * Stores its arguments for the listener and doUpload, then dispatches on the action. An empty
     * selection or a null action skips all work and reports success at once.
     */
    public void manage(LocalFileType localFileType, FileManageAction action, final ArrayList<LocalFile> fileList) {
        this.mLocalFileType = localFileType;
        this.mAction = action;
        this.fileList = fileList;

        if (!EmptyUtils.isEmpty(fileList) && action != null) {
            switch (action) {

                case DELETE:
                    new LenovoDialog.Builder(mActivity)
                            .title(R.string.title_delete_file)
                            .content(R.string.tip_delete_file)
                            .positive(R.string.confirm).onPositive((dialog, which) -> {
                        dialog.dismiss();
                        // The task copies the list and reports through listener, which shows the
                        // toast and notifies the callback.
                        fileManageTask = new LocalFileManageTask(fileList, mAction, null, listener);
                        fileManageTask.execute(0);
                    })
                            .negative(R.string.cancel).onNegative((dialog, which) -> dialog.dismiss())
                            .show();
                    break;

                case UPLOAD:

                    LoginManage loginManage = LoginManage.getInstance();
                    // Without login only a tip is shown and the callback is not called.
                    if (!loginManage.isLogin()) {
                        mActivity.showTipView(R.string.please_login_first, false);
                    } else {
                        LoginEliSt loginEliSt = loginManage.getLoginEliSt();

                        // The confirmation appears only off Wi-Fi and when the user's setting asks
                        // for the warning; otherwise the upload starts at once. Cancelling skips
                        // the callback.
                        if (!NetCheckUtil.isWifiAvailable(mActivity)
                                && loginEliSt.getUserSettings().getIsTipTransferNotWifi()) {
                            new LenovoDialog.Builder(mActivity)
                                    .title(R.string.tips)
                                    .content(R.string.confirm_upload_not_wifi)
                                    .positive(R.string.confirm).onPositive((dialog, which) -> {
                                dialog.dismiss();
                                doUpload();
                            })
                                    .negative(R.string.cancel).onNegative((dialog, which) -> dialog.dismiss())
                                    .show();
                        } else {
                            doUpload();
                        }
                    }
                    break;

                case RENAME:
                    // Only the first selected file is renamed.
                    final LocalFile file = fileList.get(0);
                    new LenovoDialog.Builder(mActivity)
                            .title(R.string.tip_rename_file)
                            .positive(R.string.confirm)
                            .negative(R.string.cancel).onNegative((dialog, which) -> dialog.dismiss())
                            .input(mActivity.getResources().getString(R.string.hint_rename_file),
                                    file.getName(), false, file.isDirectory(), (dialog, input) -> {
                                String content = input.toString();
                                // Drops a leading dot. replaceFirst takes a regex, and "." matches
                                // the first character, which here is the dot; for example ".notes"
                                // becomes "notes".
                                if (content.startsWith(".")) {
                                    content = content.replaceFirst(".", "");
                                }
                                // An unchanged name starts no task and fires no callback.
                                if (!file.getName().equals(content)) {
                                    fileManageTask = new LocalFileManageTask(fileList, mAction, content, listener);
                                    fileManageTask.execute(0);
                                    // Set after execute yet before the callback: onPostExecute is
                                    // posted to the UI thread, which is still running this lambda.
                                    msg = content;
                                }
                                dialog.dismiss();
                            })
                            .show();
                    break;

                case ATTR:
                    // No background work is needed, so the listener is called directly with
                    // success to show the attribute dialog.
                    listener.onComplete(true, action, null);
                    break;

                case SHARE:
                    // Sharing is handed off; the callback is not invoked for this action.
                    new ShareFileApi().share(fileList, mActivity);
                    break;
            }
        } else {
            //空集合，直接回调
            if (callback != null) {
                callback.onComplete(true, msg);
            }
        }
    }

    /**
     * Sets the base path before manage(UPLOAD); a path containing the backup\ or safebox\ marker
     * enables routing by category.
     */
    public void setUploadPath(String uploadPath) {
        this.mUploadPath = uploadPath;
    }
}
