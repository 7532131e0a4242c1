/*
 * Runs file operations chosen in the UI against one storage device. It sorts a selection into
 * groups by owner and by path, asks for confirmation or a new name in dialogs, and then hands the
 * action to FileManageOneDeviceApi. One API instance, built in the constructor, serves attributes,
 * mkdir, rename and delete, and its listener shows loading text, result toasts and an attribute
 * sheet; move and cope each build their own API instance with a smaller listener. A list-based
 * manage call must come first, because it fills fileList and the group lists that later dialogs,
 * getBoxPin and downloadFiles read. Results go back through OnManageCallback.onComplete.
 */
package com.lenovo.ssww.smartstorage.model;

import android.Manifest;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.view.Gravity;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.hjq.permissions.XXPermissions;
import com.lenovo.ssww.smartstorage.MyApplication;
import com.lenovo.ssww.smartstorage.R;
import com.lenovo.ssww.smartstorage.constant.Constants;
import com.lenovo.ssww.smartstorage.constant.HttpErrorNo;
import com.lenovo.ssww.smartstorage.db.bean.SafeBoxTrans;
import com.lenovo.ssww.smartstorage.db.bean.TransferHistory;
import com.lenovo.ssww.smartstorage.db.dao.SafeBoxTransferDao;
import com.lenovo.ssww.smartstorage.db.dao.TransferHistoryDao;
import com.lenovo.ssww.smartstorage.model.deviceapi.api.file.FileManageOneDeviceApi;
import com.lenovo.ssww.smartstorage.model.deviceapi.bean.file.FileManageAction;
import com.lenovo.ssww.smartstorage.model.deviceapi.bean.file.OneFile;
import com.lenovo.ssww.smartstorage.model.serverapi.api.OneServerGetSafePinApi;
import com.lenovo.ssww.smartstorage.model.transfer.DownloadElement;
import com.lenovo.ssww.smartstorage.model.transfer.TransferState;
import com.lenovo.ssww.smartstorage.service.OneSpaceService;
import com.lenovo.ssww.smartstorage.ui.base.MyBaseActivity;
import com.lenovo.ssww.smartstorage.ui.main.cloud.safebox.SafeBoxPwdActivity;
import com.lenovo.ssww.smartstorage.utils.EmptyUtils;
import com.lenovo.ssww.smartstorage.utils.FileUtils;
import com.lenovo.ssww.smartstorage.utils.MultiUrlUtils;
import com.lenovo.ssww.smartstorage.utils.NetCheckUtil;
import com.lenovo.ssww.smartstorage.widget.toast.ToastHelper;
import com.lenovo.ssww.smartstorage.widget.tools.base.BaseDialog;
import com.lenovo.ssww.smartstorage.widget.tools.dialog.MenuDialog;
import com.lenovo.ssww.smartstorage.widget.tools.dialog.baseDialog.DialogGravity;
import com.lenovo.ssww.smartstorage.widget.tools.dialog.lenovoDialog.LenovoDialog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class OneFileManage {
    private static final String TAG = "OneFileManage";

    private final MyBaseActivity mActivity;
    private final FileManageOneDeviceApi fileManageApi;
    private final LoginEliSt loginEliSt;
    private final OnManageCallback callback;
    /**
     * Last folder or file name accepted from an input dialog. It starts as null and is what most
     * success callbacks hand back, so a caller can pick up the new name.
     */
    private String msg = null;
    /**
     * Selection from the latest list-based manage call. The ATTR reply reads its first entry and
     * downloadFiles iterates over it and removes entries, so it stays null until such a call.
     */
    private List<OneFile> fileList;
    /**
     * Filled by the list manage call: public files the user may act on (admin, or uid equal to the
     * logged-in uid) go to myPublicList, and every other file goes to otherPcShareList.
     */
    ArrayList<OneFile> myPublicList = new ArrayList<>();
    ArrayList<OneFile> otherPcShareList = new ArrayList<>();
    /**
     * Split by path: files whose path contains the backup path id go to mySelectedList, and the
     * rest go to otherSelectedList. This pair governs delete and move-in outside share-space mode,
     * and MOVE_OUT always.
     */
    private final ArrayList<OneFile> mySelectedList = new ArrayList<>();
    private final ArrayList<OneFile> otherSelectedList = new ArrayList<>();
    /**
     * True when the first selected file has area 1 or 8. It picks which pair of lists the delete
     * and move-in flows count and act on.
     */
    private boolean isFromShareSpaceFile = false;
    /**
     * Passed in, and set to true when an attribute reply reports client "win". Nothing sets it
     * back to false, so one such reply changes how paths are shown for every later attribute
     * sheet.
     */
    private boolean isWinClient;

    /**
     * Builds the shared API and its listener once. The listener reads fileList and msg at reply
     * time, so it sees whatever the most recent manage call stored.
     */
    public OneFileManage(MyBaseActivity activity, LoginEliSt loginEliSt, boolean isWinClient, OnManageCallback callback) {
        mActivity = activity;
        this.loginEliSt = loginEliSt;
        this.callback = callback;
        this.isWinClient = isWinClient;
        fileManageApi = new FileManageOneDeviceApi(loginEliSt);
        fileManageApi.setOnFileManageListener(new FileManageOneDeviceApi.OnFileManageListener() {

            @Override
            public void onStart(String url, FileManageAction fileManageAction) {
                // Shows a loading message matched to the action; actions with no case here, such
                // as MKDIR, start with no loading indicator.
                switch (fileManageAction){
                    case ATTR:
                        //获取文件属性
                        mActivity.showLoading(R.string.device_getting_list);
                        break;
                    case DELETE:
                        //delete loading
                        mActivity.showLoading(R.string.txt_deleting);
                        break;
                    case RENAME:
                        //重命名 loading
                        mActivity.showLoading(R.string.renaming_file);
                        break;
                    case MOVE:
                    case MOVE_OUT:
                    case MOVE_IN:
                        //安全箱搬家
                        mActivity.showLoading(R.string.tip_start_move_safe);
                        break;
                    case COPE_TO_PUBLIC:
                        //拷贝到公共
                        mActivity.showLoading(R.string.copying_file);
                        break;
                }
            }

            @Override
            public void onSuccess(String url, FileManageAction fileManageAction, String result) {
                // A reply may arrive after the screen has closed. Returning here skips the dialogs
                // and the callback for a destroyed activity.
                if (mActivity.isDestroyed()) {
                    return;
                }
                switch (fileManageAction){
                    case ATTR:
                        //获取文件属性
                        mActivity.dismissLoading();
                        try {
                            // Attributes are requested for files.get(0) only, so the first stored
                            // file supplies the shown name, while size, time and path come from
                            // the reply's data object.
                            OneFile file = fileList.get(0);
                            Resources resources = mActivity.getResources();
                            JSONObject data = new JSONObject(result).getJSONObject("data");
                            long size = data.getLong("size");
                            long modTime = data.getLong("modtime");
                            String path = data.getString("path");
                            // A reply carrying client "win" switches the path display mode for
                            // this sheet and for later ones.
                            if(data.has("client")){
                                String client =  data.getString("client");
                                if("win".equals(client)){
                                    OneFileManage.this.isWinClient=true;
                                }
                            }
                            path = MultiUrlUtils.getFileAttrPath(OneFileManage.this.isWinClient,path);
                            String strName = resources.getString(R.string.file_attr_name) + " " + file.getName();
                            // modtime arrives in seconds and is scaled to milliseconds for
                            // formatTime, so a value of 60 becomes 60000.
                            String strTime = resources.getString(R.string.file_attr_time) + " " + FileUtils.formatTime(modTime*1000);
                            // The size line shows the formatted size followed by the raw count in
                            // parentheses; a size of 2048 gives the formatted value, then "
                            // (2048", then the bytes suffix string.
                            String strSize = resources.getString(R.string.file_attr_size) + " " + FileUtils.fmtFileSize(size) + " (" + size + resources.getString(R.string.tail_file_attr_size_bytes) + ")";
                            String strPath = resources.getString(R.string.file_attr_path) + " " + path;

                            List<String> responseTxt = new ArrayList<>();
                            responseTxt.add(strName);
                            responseTxt.add(strTime);
                            responseTxt.add(strSize);
                            responseTxt.add(strPath);
                            // The four lines appear as a bottom sheet whose listeners do nothing,
                            // so tapping a line only shows the text.
                            new MenuDialog.Builder(mActivity)
                                    .setTitle(R.string.txt_file_attr1)
                                    .setGravity(Gravity.BOTTOM)
                                    .setTxtListGravity(Gravity.LEFT)//文本的位置
                                    .setList(responseTxt)
                                    .setListener(new MenuDialog.OnListener<String>() {
                                        @Override
                                        public void onSelected(BaseDialog dialog, int position, String string) {
                                        }

                                        @Override
                                        public void onCancel(BaseDialog dialog) {
                                        }
                                    })
                                    .setAnimStyle(R.style.BottomAnimStyle)
                                    .show();

                        } catch (Exception e) {
                            // A missing key or malformed JSON ends here. No sheet is shown, but
                            // the success callback below still runs.
                            ToastHelper.showToast(R.string.request_error_json_exception);
                        }
                        break;
                    case DELETE:
                        //delete success
                        ToastHelper.showToast(R.string.tip_delete_success);
                        break;
                    case RENAME:
                        //重命名
                        ToastHelper.showToast(R.string.rename_file_success);
                        break;
                }
                // Reached for every action that got past the destroyed check, including MKDIR,
                // which has no case above. The msg field carries the last name entered.
                if (callback != null) {
                    callback.onComplete(true, msg);
                }
            }

            @Override
            public void onFailure(String url, FileManageAction fileManageAction, int errorNo, String message) {
                // The error number and message become display text for the toast. Delete failures
                // always show the file-in-use text instead, whatever the error number.
                String msg = HttpErrorNo.getDeviceMsg(errorNo, message);
                mActivity.dismissLoading();
                if(fileManageAction==FileManageAction.DELETE){
                    ToastHelper.showToast(R.string.error_file_using);
                }else{
                    ToastHelper.showToast(msg);
                }
                if (callback != null) {
                    // The callback receives the stored msg field rather than the error text built
                    // above.
                    callback.onComplete(false, OneFileManage.this.msg);
                }
            }
        });
    }

    /**
     * Path-based entry point that handles only MKDIR; other actions fall through with no callback.
     * An empty path or a null action reports success at once with the current msg.
     */
    public void manage(final FileManageAction fileManageAction, String filePath) {
        if(EmptyUtils.isEmpty(filePath)||fileManageAction == null){
            if (callback != null) {
                callback.onComplete(true, msg);
            }
            return;
        }
        switch (fileManageAction){
            case MKDIR:
                //创建目录
                new LenovoDialog.Builder(mActivity).title(R.string.file_manage_new_folder)
                        .positive(R.string.confirm)
                        .negative(R.string.cancel)
                        .onNegative((dialog, which) -> dialog.dismiss())
                        .content(FileUtils.formatPath(filePath))
                        .contentGravity(DialogGravity.LEFT)
                        .contentColor(R.color.color_50_010101)
                        .input(mActivity.getResources().getString(R.string.hint_new_folder), "", false, new LenovoDialog.InputCallback() {
                            @Override
                            public void onInput(@NonNull LenovoDialog dialog, CharSequence input) {
                                // Input is trimmed and then rejected in this order: empty, leading
                                // dot, longer than 25 characters, or a forbidden character. Each
                                // rejection shows a toast and returns before dismiss is called.
                                String newName = input.toString().trim();
                                if(EmptyUtils.isEmpty(newName)){
                                    ToastHelper.showToast(R.string.tip_filename_not_empty);
                                    return;
                                }
                                if (newName.startsWith(".")) {
                                    //以“.”打头
                                    ToastHelper.showToast(R.string.tip_filename_not_start_point);
                                    return;
                                }
                                if(newName.length()>25){
                                    ToastHelper.showToast(R.string.tip_filename_too_long);
                                    return;
                                }
                                if (checkFileName(newName)) {
                                    ToastHelper.showToast(R.string.tip_filename_not_format);
                                    return;
                                }
                                // The name is stored before the request so the shared success
                                // callback can report it back.
                                OneFileManage.this.msg = newName;
                                fileManageApi.mkdir(filePath, newName);
                                dialog.dismiss();
                            }
                        }).show();
                break;
        }
    }

    /**
     * List-based entry point: stores the selection, splits it into permission and path groups, and
     * then dispatches on the action.
     */
    public void manage(final FileManageAction fileManageAction, ArrayList<OneFile> files) {
        // Permission checks use the login from LoginManage, not the one given to the constructor.
        // With no login, the user counts as non-admin with an empty uid.
        LoginEliSt loginEliSt = LoginManage.getInstance().getLoginEliSt();
        String myUid = "";
        boolean isAdmin = false;
        if(loginEliSt != null){
            isAdmin = loginEliSt.isAdmin();
            myUid = loginEliSt.getUserInfo().getUid().toString();
        }
        // An empty list or a null action reports success at once. The group lists from the
        // previous call are then left as they were, because clearing happens only below.
        if(EmptyUtils.isEmpty(files) || fileManageAction == null){
            if (callback != null) {
                callback.onComplete(true, msg);
            }
            return;
        }

        fileList = files;
        OneFile file = files.get(0);
        // The first file's area alone decides share-space mode for the whole selection.
        isFromShareSpaceFile = file.getFileArea() == 1 || file.getFileArea() == 8;
        // The group lists are cleared before they are refilled, because they are reused across
        // calls and are read later by the confirmation dialog and getBoxPin.
        myPublicList.clear();
        otherPcShareList.clear();
        mySelectedList.clear();
        otherSelectedList.clear();

        // Each file lands in exactly one list of each pair. For example, a public file owned by
        // another user, with the backup id in its path, goes to otherPcShareList and to
        // mySelectedList.
        for (OneFile oneFile : fileList) {
            if(oneFile.isPublicFile()){
                if(isAdmin || oneFile.getUid().equals(myUid)) {
                    myPublicList.add(oneFile);
                }else{
                    otherPcShareList.add(oneFile);
                }
            }else{
                otherPcShareList.add(oneFile);
            }

            // Containment, not prefix, decides: a path holding the backup path id anywhere counts.
            if(oneFile.getPath().contains(Constants.getBackupPathId())){
                mySelectedList.add(oneFile);
            }else{
                otherSelectedList.add(oneFile);
            }
        }
        switch (fileManageAction){
            // Only the first file is queried, and the hidden-files setting from the constructor's
            // login is sent with the request.
            case ATTR:
                //获取文件属性
                fileManageApi.attr(files.get(0),this.loginEliSt.getUserSettings().getShowHiddenFiles());
                break;
            case RENAME:
                //重命名
                String oldName = file.getName();
                // The old extension keeps its dot and is taken only for files. A directory, or a
                // name with no dot, gets an empty type, and "a.b.txt" gives ".txt".
                String oldFileType = "";
                if (!file.isDirectory() && oldName.lastIndexOf(".") >= 0) {
                    oldFileType = oldName.substring(oldName.lastIndexOf("."));
                }
                // Copied into an effectively final local so the dialog lambda can read it.
                String finalOldFileType = oldFileType;
                new LenovoDialog.Builder(mActivity).title(R.string.tip_rename_file)
                        .positive(R.string.confirm)
                        .negative(R.string.cancel)
                        .onNegative((dialog, which) -> dialog.dismiss())
                        .input(mActivity.getResources().getString(R.string.hint_rename_file), oldName, false, file.isDirectory(), (dialog, input) -> {
                            String newName = input.toString();
                            String newFileType = "";
                            // "notes.txt" gives the title "notes" and the type ".txt"; a name
                            // with no dot is all title.
                            if (newName.lastIndexOf(".") >= 0) {
                                newFileType = newName.substring(newName.lastIndexOf("."));
                            }
                            String newFileTitle = newName;
                            if (newName.lastIndexOf(".") >= 0) {
                                newFileTitle = newName.substring(0, newName.lastIndexOf("."));
                            }
                            // Checks run on the title in order: longer than 256 characters, empty,
                            // then leading dot; forbidden characters are checked afterwards in the
                            // full name. A name like ".txt" has an empty title and is rejected as
                            // empty.
                            if(newFileTitle.length()>256){
                                ToastHelper.showToast(R.string.tip_filename_too_long);
                                return;
                            }
                            if(EmptyUtils.isEmpty(newFileTitle)){
                                ToastHelper.showToast(R.string.tip_filename_not_empty);
                                return;
                            }

                            if (newFileTitle.startsWith(".")) {
                                //以“.”打头
                                ToastHelper.showToast(R.string.tip_filename_not_start_point);
                                return;
                            }
                            // Forbidden characters are searched in the whole new name, extension
                            // included.
                            if (checkFileName(newName)) {
                                ToastHelper.showToast(R.string.tip_filename_not_format);
                                return;
                            }

                            // The dialog closes before any request. An unchanged name sends
                            // nothing and fires no callback.
                            dialog.dismiss();
                            // Directories are renamed directly. For files, an extension change
                            // (compared ignoring case) first goes through a warning dialog, so
                            // renaming "a.TXT" to "a.txt" skips the warning and renames at once.
                            if(file.isDirectory()){
                                if(!oldName.equals(newName)){
                                    OneFileManage.this.msg = newName;
                                    fileManageApi.rename(file, newName);
                                }
                            }else {
                                //文件
                                if(!finalOldFileType.equalsIgnoreCase(newFileType)){
                                    //后缀被修改
                                    showRenameTypeDialog(file, newName);
                                    return;
                                }else {
                                    if(!oldName.equals(newName)){
                                        OneFileManage.this.msg = newName;
                                        fileManageApi.rename(file, newName);
                                    }
                                }
                            }
                        }).show();
                break;
            // MOVE sends the whole selection to the safe box folders without a confirmation or pin
            // check.
            case MOVE:
                //移动
                move(files,true);
                break;
            // MOVE_OUT confirms using the backup-path split: files inside the backup path are
            // moved, and the rest are counted as omitted in the title.
            case MOVE_OUT:
                //移出
                showFileManageDialog(fileManageAction,mySelectedList.size(),otherSelectedList.size());
                break;

            // MOVE_IN needs at least one eligible file in the group chosen by share-space mode and
            // then a safe box pin check. getBoxPin repeats the same eligibility test before its
            // confirmation opens.
            case MOVE_IN:
                //移入
                if(isFromShareSpaceFile){
                    if(EmptyUtils.isEmpty(myPublicList)){
                        showNoPermissionDialog(fileManageAction);
                        return;
                    }
                    getBoxPin(FileManageAction.MOVE_IN);
                }else {
                    if(EmptyUtils.isEmpty(mySelectedList)){
                        showNoPermissionDialog(fileManageAction);
                        return;
                    }
                    getBoxPin(FileManageAction.MOVE_IN);
                }
                break;
            // DELETE confirms against owned public files in share-space mode, and otherwise
            // against files inside the backup path. The remaining files are counted as omitted in
            // the title.
            case DELETE:
                //删除
                if(isFromShareSpaceFile){
                    if(EmptyUtils.isEmpty(myPublicList)){
                        showNoPermissionDialog(fileManageAction);
                        return;
                    }
                    showFileManageDialog(fileManageAction,myPublicList.size(),otherPcShareList.size());
                }else {
                    if(EmptyUtils.isEmpty(mySelectedList)){
                        showNoPermissionDialog(fileManageAction);
                        return;
                    }
                    showFileManageDialog(fileManageAction,mySelectedList.size(),otherSelectedList.size());
                }
                break;
            // cope sends the full selection, without filtering by group, to a copy request aimed
            // at the public folder.
            case COPE_TO_PUBLIC:
                //拷贝到公共
                cope(files);
                break;
            case DOWNLOAD:
                // Without all-files access, the activity asks for it and this call ends without a
                // callback, so the download has to be started again after access is granted.
                if (!XXPermissions.isGranted(mActivity, Manifest.permission.MANAGE_EXTERNAL_STORAGE)) {
                    //request
                    mActivity.requestStoragePermission();
                    return;
                }
                // Off Wi-Fi, and only when the user setting asks for a warning, a confirm dialog
                // stands before downloadFiles. Cancel ends the flow with no callback.
                if (!NetCheckUtil.isWifiAvailable(mActivity)) {
                    if (this.loginEliSt.getUserSettings().getIsTipTransferNotWifi()) {
                        new LenovoDialog.Builder(mActivity)
                                .title(R.string.tips)
                                .content(R.string.confirm_download_not_wifi)
                                .positive(R.string.confirm)
                                .onPositive((dialog, which) -> {
                                    dialog.dismiss();
                                    // Confirming runs the same download as the Wi-Fi path.
                                    downloadFiles();
                                })
                                .negative(R.string.cancel)
                                .onNegative((dialog, which) -> dialog.dismiss()).show();
                        return;
                    }
                }
                downloadFiles();
                break;
        }
    }

    /**
     * 获取安全箱pin码
     */
    private void getBoxPin(final FileManageAction fileManageAction ) {
      // When mActivity.isInvalidRefresh() is true, the pin check is dropped with no message or
      // callback.
      if( mActivity.isInvalidRefresh()){
          return;
      }
      // While a token refresh is needed, the check is retried after Constants.POST_DELAY_TIME_20
      // on a Handler bound to the calling thread's looper. MOVE_IN is the only action ever passed
      // in, so retrying with it keeps the same flow.
      if(mActivity.isNeedRefreshToken()){
           // token is being refreshed, try again later
            new Handler().postDelayed(() -> {
                OneFileManage.this.getBoxPin(FileManageAction.MOVE_IN);
            }, Constants.POST_DELAY_TIME_20);
            return;
        }
        // With no current login, nothing is requested and no callback fires.
        LoginEliSt loginEliSt = LoginManage.getInstance().getLoginEliSt();
        if(loginEliSt != null){
            OneServerGetSafePinApi getSafePinApi = new OneServerGetSafePinApi();
            getSafePinApi.setListener(new OneServerGetSafePinApi.OnSafePinListener() {
                @Override
                public void onStart(String url) {
                }

                @Override
                @RequiresApi(api = Build.VERSION_CODES.M)
                public void onSuccess(String url,String salt, String creatorToken) {
                    // An empty salt opens pin setup marked "noPin". The move is not resumed
                    // afterwards.
                    if(EmptyUtils.isEmpty(salt)){
                        Intent intentInit = new Intent(mActivity, SafeBoxPwdActivity.class);
                        intentInit.putExtra("isInitialized", false);
                        intentInit.putExtra("salt", "noPin");
                        intentInit.putExtra("fromWhere", "safeBox");
                        mActivity.startActivity(intentInit);
                        return;
                    }else{
                        // With a pin in place, eligibility is checked again against the current
                        // lists, which are the ones filled by the latest manage call even if
                        // another call ran while the request was pending.
                        if (isFromShareSpaceFile) {
                            if (EmptyUtils.isEmpty(myPublicList)) {
                                showNoPermissionDialog(fileManageAction);
                                return;
                            }
                            showFileManageDialog(fileManageAction, myPublicList.size(), otherPcShareList.size());
                        } else {
                            if (EmptyUtils.isEmpty(mySelectedList)) {
                                showNoPermissionDialog(fileManageAction);
                                return;
                            }
                            showFileManageDialog(fileManageAction, mySelectedList.size(), otherSelectedList.size());
                        }
                    }
                }

                @Override
                public void onFailure(String url, int errorCode, String errorMsg) {
                    // A not-found error opens pin setup marked "needBuild". Other errors only show
                    // a toast, which ends the move.
                    if(errorCode == HttpErrorNo.ERR_ONE_NO_FOUND){
                        Intent intentInit = new Intent(mActivity, SafeBoxPwdActivity.class);
                        intentInit.putExtra("isInitialized", false);
                        intentInit.putExtra("salt", "needBuild");
                        intentInit.putExtra("fromWhere", "safeBox");
                        mActivity.startActivity(intentInit);
                        return;
                    }
                    ToastHelper.showToast(HttpErrorNo.getServerMsg(errorCode, errorMsg));
                }
            });
            // The pin is looked up by the serial number of the current login's device.
            getSafePinApi.getPin(loginEliSt.getDevice().getSn());
        }
    }

    /**
     * Uses its own API instance, so the shared listener's loading text and toasts are not
     * involved. Success reuses the copying text as its toast.
     */
    private void cope(ArrayList<OneFile> files) {
        LoginEliSt loginEliSt = LoginManage.getInstance().getLoginEliSt();
        // With no login or an empty list, it returns without calling back.
        if(loginEliSt == null || files.isEmpty()){
            return;
        }
        ArrayList<OneFile> oneFiles = new ArrayList<>(files);
        FileManageOneDeviceApi fileManageOneDeviceApi = new FileManageOneDeviceApi(loginEliSt);
        fileManageOneDeviceApi.setOnFileManageListener(new FileManageOneDeviceApi.OnFileManageListener() {
            @Override
            public void onStart(String url, FileManageAction fileManageAction) {
            }

            @Override
            public void onSuccess(String url, FileManageAction fileManageAction, String path) {
                ToastHelper.showToast(R.string.copying_file);
                if (callback != null) {
                    callback.onComplete(true, OneFileManage.this.msg);
                }
            }

            @Override
            public void onFailure(String url, FileManageAction fileManageAction, int errorNo, String message) {
                // Failure text goes to a toast and is also passed to the callback in place of msg.
                String msgStr = HttpErrorNo.getDeviceMsg(errorNo, message);
                ToastHelper.showToast(msgStr);
                if (callback != null) {
                    callback.onComplete(false, msgStr);
                }
            }


        });
        // The target is the "public\\" folder on the device.
        fileManageOneDeviceApi.copy(oneFiles,"public\\");

    }

    /**
     * Returns true when the name holds any of the listed ASCII or full-width characters; true
     * means the name is refused.
     */
    private boolean checkFileName(String fileName) {
        return fileName.contains("\\") || fileName.contains("/") || fileName.contains(":") || fileName.contains("*")
                || fileName.contains("?") || fileName.contains("\"") || fileName.contains("<") || fileName.contains(">")
                || fileName.contains("|") || fileName.contains("｜") || fileName.contains("〈") || fileName.contains("〉")
                || fileName.contains("＼") || fileName.contains("／") || fileName.contains("*") || fileName.contains("？")
                || fileName.contains("?") || fileName.contains("”") || fileName.contains("“") || fileName.contains("：")
                || fileName.contains("/") || fileName.contains("、") || fileName.contains("〃") || fileName.contains("＂")
                || fileName.contains("＜") || fileName.contains("∶") || fileName.contains("＊") || fileName.contains("＊");
    }

    /**
     * Queues each selected file with the running service, skipping files that are already pending,
     * and then writes a history row for each queued file on a background thread.
     */
    private void downloadFiles() {
        String downloadPath = LoginManage.getInstance().getLoginEliSt().getDownloadPath();

        OneSpaceService service = MyApplication.getService();
        List<DownloadElement> downloadList = null;
        if (service != null) {
            downloadList = service.getDownloadList();
        }
        // The start toast shows before any task is queued, even when no service is running and
        // nothing gets queued.
        ToastHelper.showToast(R.string.tip_start_download);

        ArrayList<OneFile> selectedList = new ArrayList<>();
        // Iteration holds the lock on fileList, and files that are already pending are removed
        // from it through the iterator, so the stored selection shrinks.
        synchronized (fileList) {
            Iterator<OneFile> iterator = fileList.iterator();
            while (iterator.hasNext()) {
                OneFile oneFile = iterator.next();
                //安全箱
                if (oneFile.getPath().startsWith("safebox\\")) {
                    if (service != null) {
                        service.addBoxDownloadTask(oneFile,downloadPath);
                        selectedList.add(oneFile);
                    }
                    continue;
                }
                if (service != null) {
                    if (downloadList != null) {
                        for (DownloadElement downloadElement : downloadList) {
                            // A file counts as a duplicate when a transfer with the same source
                            // path exists in any state other than COMPLETE; a finished transfer of
                            // the same path does not block a new one.
                            if (downloadElement.getState() != TransferState.COMPLETE && downloadElement.getSrcPath().equals(oneFile.getPath())) {
                                iterator.remove();
                                oneFile = null;
                                break;
                            }
                        }
                    }
                    // Null marks a duplicate found in the loop above.
                    if (oneFile == null) {
                        continue;
                    }
                    // Only files that pass the check while a service is running are queued and
                    // recorded.
                    service.addDownloadTask(oneFile,downloadPath);
                    selectedList.add(oneFile);
                }
            }
        }

        // History rows are written off the main thread. Each row records uid, serial, name,
        // source, target and size, with two zeroed fields and the current time.
        new Thread(() -> {
            for (OneFile file : selectedList) {
                DownloadElement downloadElement = new DownloadElement(file,downloadPath);
                // uid and serial are read again from LoginManage for each file.
                long uid = LoginManage.getInstance().getLoginEliSt().getUserInfo().getUid();
                String sn = LoginManage.getInstance().getLoginEliSt().getDevice().getSn();
                //安全箱
                if (file.getPath().startsWith("safebox\\")) {
                    SafeBoxTrans safeBoxTrans = new SafeBoxTrans(null, uid, sn,
                            SafeBoxTransferDao.getTransferType(true), downloadElement.getSrcName(),
                            downloadElement.getSrcPath(), downloadElement.getToPath(), downloadElement.getSize(), 0L, 0L, System.currentTimeMillis(), false);
                    SafeBoxTransferDao.insert(safeBoxTrans);
                    continue;
                }
                TransferHistory transferHistory = new TransferHistory(
                        null, uid, sn,
                        TransferHistoryDao.getTransferType(true), downloadElement.getSrcName(),
                        downloadElement.getSrcPath(), downloadElement.getToPath(), downloadElement.getSize(), 0L, 0L, System.currentTimeMillis(), false,false);
                TransferHistoryDao.insert(transferHistory);

            }
        }).start();

        // Success is reported once tasks are queued, while the history writes may still be
        // running.
        if (callback != null) {
            callback.onComplete(true, msg);
        }
    }

    /**
     * Picks the destination folder from the first file's type alone, so a mixed selection all goes
     * to that one folder; a picture followed by a video goes to the picture folder.
     */
    private void move(ArrayList<OneFile> files, boolean toSafeBox) {
        LoginEliSt loginEliSt = LoginManage.getInstance().getLoginEliSt();
        if(loginEliSt == null || files.isEmpty()){
            return;
        }
        // A copy of the list is sent, so later clears of mySelectedList or myPublicList by a new
        // manage call do not change this list.
        ArrayList<OneFile> oneFiles = new ArrayList<>(files);
        OneFile fileForType = oneFiles.get(0);
        String path = fileForType.getPath();
        String toPath;
        // Types are tested in order: audio, video, document, picture. Anything else goes to the
        // other folder.
        if (FileUtils.isAudioFile(path)) {
            // toSafeBox true targets the safe folders, and false targets the backup folders used by
            // MOVE_OUT.
            if(toSafeBox){
                toPath = Constants.getSafeAudioPath();
            }else{
                toPath = Constants.getAudioBackupPath();
            }
        } else if (FileUtils.isVideoFile(path)) {
            if(toSafeBox){
                toPath = Constants.getSafeVideoPath();
            }else{
                toPath = Constants.getVideoBackupPath();
            }
        } else if (FileUtils.isDoc(path)) {
            if(toSafeBox){
                toPath = Constants.getSafeDocPath();
            }else{
                toPath = Constants.getDocBackupPath();
            }
        } else if (FileUtils.isPictureFile(path)) {
            if(toSafeBox){
                toPath = Constants.getSafePicPath();
            }else{
                toPath = Constants.getPicBackupPath();
            }
        } else {
            if(toSafeBox){
                toPath = Constants.getSafeOtherPath();
            }else{
                toPath = Constants.getOtherBackupPath();
            }
        }

        FileManageOneDeviceApi fileManageOneDeviceApi = new FileManageOneDeviceApi(loginEliSt);
        fileManageOneDeviceApi.setOnFileManageListener(new FileManageOneDeviceApi.OnFileManageListener() {
            @Override
            public void onStart(String url, FileManageAction fileManageAction) {
            }

            @Override
            public void onSuccess(String url, FileManageAction fileManageAction, String path) {
                // Success shows the move-started text and passes the stored msg to the callback.
                ToastHelper.showToast(R.string.tip_start_move_safe);
                if (callback != null) {
                    callback.onComplete(true, OneFileManage.this.msg);
                }
            }

            @Override
            public void onFailure(String url, FileManageAction fileManageAction, int errorNo, String message) {
                String msgStr = HttpErrorNo.getDeviceMsg(errorNo, message);
                ToastHelper.showToast(msgStr);
                if (callback != null) {
                    callback.onComplete(false, msgStr);
                }
            }


        });
        fileManageOneDeviceApi.move(oneFiles, toPath);
    }

    /**
     * Shown when a file's extension changes. Confirming renames unless the new name equals the
     * file's current name, and cancel drops the rename with no callback.
     */
    private void showRenameTypeDialog(OneFile file,String newName){
        new LenovoDialog.Builder(mActivity).title(R.string.title_1)
                .content(R.string.tips_file_cannot_use)
                .positive(R.string.confirm)
                .onPositive((dialog, which) -> {
                    dialog.dismiss();
                    if (!file.getName().equals(newName)) {
                        OneFileManage.this.msg = newName;
                        fileManageApi.rename(file, newName);
                    }
                })
                .negative(R.string.cancel)
                .onNegative((dialog, which) -> dialog.dismiss()).show();
    }

    /**
     * filesLength counts files acted on and omitLength counts those skipped. With none skipped,
     * tip2 shows only filesLength; otherwise tip1 gets the total and the skipped count, so 3 and 2
     * give 5 and 2.
     */
    private void showFileManageDialog(final FileManageAction fileManageAction,int filesLength,int omitLength){
        String title;
        if(omitLength <= 0){
            title = String.format(mActivity.getResources().getString(R.string.title_file_manage_tip2), Integer.toString(filesLength));
        }else {
            int count = filesLength+omitLength;
            title = String.format(mActivity.getResources().getString(R.string.title_file_manage_tip1), Integer.toString(count), Integer.toString(omitLength));
        }
        // The single red line states the action and the acted-on count. Actions other than delete
        // and the moves leave it empty.
        String tipFormat ="";
        switch (fileManageAction){
            case  DELETE:
                tipFormat = this.mActivity.getResources().getString(R.string.tips_file_manage_delete);
                tipFormat = String.format(tipFormat,  Integer.toString(filesLength));
                break;
            case MOVE_OUT:
            case MOVE_IN:
                tipFormat = this.mActivity.getResources().getString(R.string.tips_file_manage_move);
                tipFormat = String.format(tipFormat,  Integer.toString(filesLength));
                break;
        }

        List<String> fileManageTxt = new ArrayList<>();
        fileManageTxt.add(tipFormat);
        new MenuDialog.Builder(mActivity)
                .setTitle(title)
                .setGravity(Gravity.BOTTOM)
                .setTxtListGravity(Gravity.CENTER)//文本的位置
                .setTxtListColor(R.color.red)
                .setTitleTxtStyle(12,R.color.color_271C0C,false)
                .setList(fileManageTxt)
                .setListener(new MenuDialog.OnListener<String>() {
                    @Override
                    public void onSelected(BaseDialog dialog, int position, String string) {
                        // Only the first and single line triggers the action, using the same lists
                        // whose sizes built the title.
                        if(position==0){
                            switch (fileManageAction){
                                case DELETE:
                                    //delete
                                    if(isFromShareSpaceFile){
                                        fileManageApi.delete(myPublicList);
                                    }else {
                                        fileManageApi.delete(mySelectedList);
                                    }
                                    break;
                                // MOVE_OUT moves the backup-path files to the backup folders,
                                // whatever the share-space mode.
                                case MOVE_OUT:
                                    //移出
                                    move(mySelectedList,false);
                                    break;
                                case MOVE_IN:
                                    //移入 to Safe
                                    if(isFromShareSpaceFile){
                                        move(myPublicList,true);
                                    }else {
                                        move(mySelectedList,true);
                                    }
                                    break;
                            }
                        }
                    }

                    @Override
                    public void onCancel(BaseDialog dialog) {
                    }
                })
                .setAnimStyle(R.style.BottomAnimStyle)
                .show();
    }

    /**
     * The delete text is the default; MOVE_IN switches to the move text, and any other action
     * keeps the delete text.
     */
    private void showNoPermissionDialog(FileManageAction fileManageAction){
        int noPermissionTip = R.string.tips_file_manage_refuse_delete;

        switch (fileManageAction){
            case MOVE_IN:
                noPermissionTip = R.string.tips_file_manage_refuse_move;
                break;
        }

        new LenovoDialog.Builder(mActivity)
                .content(noPermissionTip)
                .neutral(R.string.know)
                .onNeutral((dialog, which) -> dialog.dismiss()).show();
    }

    /**
     * Implemented by the caller. success is true for work done or skipped; msg is the stored name,
     * or the error text after a cope or move failure.
     */
    public interface OnManageCallback {

        void onComplete(boolean success, String msg);
    }
}
