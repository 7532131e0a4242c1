/*
 * Shows a modal dialog with a circular progress view while one remote file is downloaded to the
 * phone, then opens the local copy. A constructor chooses the file, either directly or as the
 * entry at an index of a list, and shows the dialog right away. The caller then invokes
 * doDownload. It builds a local name from the file's name, modification time and size, and opens
 * an existing copy if one is found. Otherwise it posts a message to a background HandlerThread
 * that runs downloadFile, whose callbacks push progress to the UI thread and, on completion,
 * rename and open the file. dismiss closes the dialog, stops the transfer and deletes the
 * temporary file.
 */
package com.lenovo.ssww.smartstorage.widget.popupview;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.lenovo.ssww.smartstorage.R;
import com.lenovo.ssww.smartstorage.model.LoginEliSt;
import com.lenovo.ssww.smartstorage.model.LoginManage;
import com.lenovo.ssww.smartstorage.model.deviceapi.api.file.DownloadFileOneDeviceApi;
import com.lenovo.ssww.smartstorage.model.deviceapi.bean.file.OneFile;
import com.lenovo.ssww.smartstorage.model.glide.CircleProgressView;
import com.lenovo.ssww.smartstorage.model.phone.LocalFile;
import com.lenovo.ssww.smartstorage.model.phone.api.DeleteFileApi;
import com.lenovo.ssww.smartstorage.model.transfer.DownloadElement;
import com.lenovo.ssww.smartstorage.model.transfer.OnTransferFileListener;
import com.lenovo.ssww.smartstorage.model.transfer.TransferState;
import com.lenovo.ssww.smartstorage.ui.base.MyBaseActivity;
import com.lenovo.ssww.smartstorage.utils.DisplayUtil;
import com.lenovo.ssww.smartstorage.utils.EmptyUtils;
import com.lenovo.ssww.smartstorage.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * Function: 下载弹窗View
 */
public class DownloadView {

    private static final String TAG = "DownloadView";

    /**
     * Set only when the constructor's arguments pass its checks; every later method dereferences
     * it without a null check.
     */
    private MyBaseActivity mContext;

    private Dialog dialog;
    private TextView mMiddleBtn;
    private CircleProgressView progressView;

    /**
     * Either given by the second constructor, or taken lazily from mFileList at downPosition the
     * first time doDownload or downloadFile runs.
     */
    private OneFile mDownloadFile = null;
    /**
     * Ends with "/Files/" and is set by doDownload, so doDownload must run before downloadFile
     * builds any paths from it.
     */
    private String savePath;
    private String localFilename;
    private final ArrayList<OneFile> mFileList = new ArrayList<>();
    private int downPosition;

    /**
     * Both are created once and then reused; dismiss nulls downloadFileApi, so a later
     * downloadFile would build a new api around the same element.
     */
    private DownloadElement downloadElement = null;
    private DownloadFileOneDeviceApi downloadFileApi = null;

    private OnItemClickListener mListener;//回调

    /**
     * Copies the list into mFileList; position is not range-checked here, so a bad index only
     * fails later at mFileList.get. With a null context or empty list, no dialog is built.
     */
    public DownloadView(MyBaseActivity context, ArrayList<OneFile> finds, int position) {
        if (context == null || EmptyUtils.isEmpty(finds)) {
            return;
        }
        mContext = context;
        downPosition = position;
        mFileList.addAll(finds);
        inView(mContext);
    }

    public DownloadView(MyBaseActivity context, OneFile oneFile) {
        if (context == null || oneFile == null) {
            return;
        }
        mContext = context;
        mDownloadFile = oneFile;
        inView(mContext);
    }

    /**
     * Runs on the background HandlerThread through ChildCallback, never on the UI thread, which is
     * why progress is pushed through updateUi.
     */
    private void downloadFile() {
        LoginEliSt login = LoginManage.getInstance().getLoginEliSt();
        if (mDownloadFile == null) {
            mDownloadFile = mFileList.get(downPosition);
        }
        if (downloadElement == null) {
            downloadElement = new DownloadElement(mDownloadFile, savePath);
        }
        downloadElement.setCheck(false);
        if (downloadFileApi == null) {
            downloadFileApi = new DownloadFileOneDeviceApi(login, downloadElement);
        }

        downloadFileApi.setOnDownloadFileListener(new OnTransferFileListener<DownloadElement>() {

            @Override
            public void onStart(String cmd, DownloadElement element) {}

            @Override
            public void onTransmission(String cmd, DownloadElement element) {
                // Percentage of bytes received, e.g. length 512 of size 2048 gives 51200 / 2048 =
                // 25; a size of 0 is reported as 100 instead of dividing by zero.
                int progress = element.getSize() == 0 ? 100
                        : (int) (element.getLength() * 100 / element.getSize());
                updateUi(progress);
            }

            @Override
            public void onComplete(String cmd, DownloadElement element) {
                int progress = element.getSize() == 0 ? 100
                        : (int) (element.getLength() * 100 / element.getSize());
                // Either a full percentage or a COMPLETE state counts as success; any other
                // completion just dismisses without opening anything.
                if (progress == 100 || element.getState().equals(TransferState.COMPLETE)) {
                    updateUi(100);
                    // The transfer writes under the remote name inside savePath; it is then
                    // renamed to the dated local name, and if the rename fails the file is opened
                    // under its original name.
                    File fromFile = new File(savePath + mDownloadFile.getName());
                    File toFile = new File(savePath + localFilename);

                    File openFile = (fromFile.renameTo(toFile)) ? toFile : fromFile;

                    ArrayList<LocalFile> list = new ArrayList<>();
                    list.add(new LocalFile(openFile));
                    FileUtils.openLocalFile(mContext, 0, list);
                }
                // downloadFileApi is still set here, so dismiss also stops the api and deletes the
                // temporary file.
                dismiss();
            }

        });
        downloadFileApi.download(false);
    }

    /**
     * Called from both constructors, so the dialog is visible before doDownload starts any work.
     */
    private void inView(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.layout_download_view, null);
        TextView txtTitle = v.findViewById(R.id.txt_dialog_title);
        txtTitle.setText(R.string.txt_download_open);
        mMiddleBtn = v.findViewById(R.id.btn_dialog_mid);
        // Cancel button: stops the transfer, closes the dialog, then reports the button to the
        // listener.
        mMiddleBtn.setOnClickListener(v1 -> {
            if (downloadFileApi != null) {
                downloadFileApi.stopDownload();
            }
            dismiss();
            if (mListener != null) {
                mListener.onItemClick(mMiddleBtn);
            }
        });
        progressView = v.findViewById(R.id.progress_download);

        dialog = new Dialog(context, R.style.LenovoDialogTheme);
        Window window = dialog.getWindow();
        if (window != null) {
            // Leaves 38dp of horizontal margin on each side of the full-width dialog.
            window.getDecorView().setPadding(DisplayUtil.dip2px(context, 38),
                    0, DisplayUtil.dip2px(context, 38), 0);
        }

        WindowManager.LayoutParams lp = null;
        if (window != null) {
            lp = window.getAttributes();
        }
        if (lp != null) {
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        if (lp != null) {
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        if (window != null) {
            window.setAttributes(lp);
        }

        dialog.setContentView(v);
        dialog.setCancelable(true);
        // The back key cancels the dialog, but touches outside it do not.
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setGravity(Gravity.CENTER_VERTICAL);

        //Activity 已销毁时不显示
        if (!mContext.isDestroyed()) {
            dialog.show();
        }
    }

    private void updateUi(int progress) {
        // Transfer callbacks arrive on a background thread, so the view update is posted to the UI
        // thread.
        mContext.runOnUiThread(() -> progressView.setProgress(progress));
    }

    /**
     * Can be called more than once: the isShowing and null checks turn repeated calls into no-ops
     * for the dialog and the api.
     */
    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        if (downloadFileApi != null) {
            //结束下载线程
            downloadFileApi.stopDownload();
            downloadFileApi = null;
            //删除临时文件
            if (downloadElement != null) {
                try {
                    // The temporary file sits in the element's target directory under its
                    // temporary name, not under savePath plus the final name.
                    String tmpPath = downloadElement.getToPath() + File.separator + downloadElement.getTmpName();
                    File tmpFile = new File(tmpPath);
                    DeleteFileApi deleteFileApi = new DeleteFileApi();
                    deleteFileApi.delete(tmpFile);
                }catch (Exception e){

                }
            }
        }
    }

    /**
     * Only message code 1 starts the download; returning false lets the Handler's own
     * handleMessage run as well.
     */
    private class ChildCallback implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 1)
                downloadFile();
            return false;
        }
    }

    /**
     * Must run after construction with a valid file. It chooses between opening a cached copy and
     * starting a new download.
     */
    public void doDownload() {
        LoginEliSt login = LoginManage.getInstance().getLoginEliSt();
        if (mDownloadFile == null) {
            mDownloadFile = mFileList.get(downPosition);
        }
        savePath = login.getDownloadPath() + "/Files/";

        // 获取扩展名称的起始位置
        String trueFilename = mDownloadFile.getName();
        String nameNoExp = trueFilename;
        String exp = "";
        // The last dot splits the name, e.g. "report.v2.pdf" gives "report.v2" and ".pdf", while
        // ".bashrc" gives "" and ".bashrc". A name without a dot keeps an empty extension.
        if (trueFilename.lastIndexOf(".") >= 0) {
            // 获取Exp前Name全称
            nameNoExp = trueFilename.substring(0, trueFilename.lastIndexOf("."));
            // 获取Exp全称
            exp = trueFilename.substring(trueFilename.lastIndexOf("."));
        }

        // The pattern is name-time_size.ext. The same remote file with unchanged time and size
        // therefore maps to the same local name, which lets the exists check below reuse an
        // earlier download.
        localFilename = nameNoExp + "-"
                + FileUtils.fmtDownloadTime(mDownloadFile.getModTime()) + "_"
                + FileUtils.fmtFileSize(mDownloadFile.getSize()) + exp;
        File file = new File(savePath + localFilename);
        if (file.exists()) {
            updateUi(100);
            ArrayList<LocalFile> list = new ArrayList<>();
            list.add(new LocalFile(file));
            FileUtils.openLocalFile(mContext, 0, list);
            dismiss();
        } else {
            // A new thread is started for each call. quitSafely still delivers messages already
            // due, so the queued download runs before the looper stops.
            HandlerThread thread = new HandlerThread("downloadFile");
            thread.start();
            Handler handler = new Handler(thread.getLooper(), new ChildCallback());
            Message msg = new Message();
            msg.what = 1;
            handler.sendMessage(msg);
            thread.quitSafely();
        }
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.mListener = listener;
    }

    /**
     * Receives the middle button after the user has cancelled the download.
     */
    public interface OnItemClickListener {
        void onItemClick(TextView text);
    }
}
