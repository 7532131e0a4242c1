/*
 * Shows the upload side of the transfer screen as one RecyclerView list with two sections:
 * unfinished uploads read from the transfer service, and finished upload records read from the
 * history database, each shown under its own header only when it has rows. A background UiThread
 * sends MSG_REFRESH_UI to the main-thread handler every SLEEPTIME ms, and the handler rebuilds the
 * whole list unless a touch is in progress. Lifecycle callbacks drive that thread: onCreateView
 * may start it, onPause pauses it, onStart and onResume resume it, and onDestroy stops it. Row
 * clicks open local files, the status icon pauses or continues a task, a long press deletes, and a
 * file-check exception asks whether to keep or delete through a device API. getCmdList builds menu
 * entries from the flags and failed list left by the last rebuild.
 */
package com.lenovo.ssww.smartstorage.ui.trans.othertrans;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lenovo.ssww.smartstorage.MyApplication;
import com.lenovo.ssww.smartstorage.R;
import com.lenovo.ssww.smartstorage.constant.HttpErrorNo;
import com.lenovo.ssww.smartstorage.db.bean.TransferHistory;
import com.lenovo.ssww.smartstorage.db.dao.TransferHistoryDao;
import com.lenovo.ssww.smartstorage.model.LoginEliSt;
import com.lenovo.ssww.smartstorage.model.LoginManage;
import com.lenovo.ssww.smartstorage.model.adapter.TransferAdapter;
import com.lenovo.ssww.smartstorage.model.deviceapi.api.file.FileManageOneDeviceApi;
import com.lenovo.ssww.smartstorage.model.deviceapi.api.file.TaskManageOneDeviceApi;
import com.lenovo.ssww.smartstorage.model.deviceapi.bean.file.TransferSection;
import com.lenovo.ssww.smartstorage.model.transfer.BaseTransferElement;
import com.lenovo.ssww.smartstorage.model.transfer.TransferException;
import com.lenovo.ssww.smartstorage.model.transfer.TransferRecord;
import com.lenovo.ssww.smartstorage.model.transfer.TransferState;
import com.lenovo.ssww.smartstorage.model.transfer.UploadElement;
import com.lenovo.ssww.smartstorage.service.OneSpaceService;
import com.lenovo.ssww.smartstorage.utils.EmptyUtils;
import com.lenovo.ssww.smartstorage.utils.FileUtils;
import com.lenovo.ssww.smartstorage.widget.EmptyLayout;
import com.lenovo.ssww.smartstorage.widget.toast.ToastHelper;
import com.lenovo.ssww.smartstorage.widget.tools.dialog.baseDialog.ListItemGenerator;
import com.lenovo.ssww.smartstorage.widget.tools.dialog.lenovoDialog.LenovoDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class UploadFragment extends BaseNavFragment {

    private static final String TAG = "UploadFragment";
    /**
     * Set from the application in initTransferService; while it is null, no refresh thread is
     * started there.
     */
    private OneSpaceService mTransferService = null;
    /**
     * Message code that UiThread sends and the handler checks before rebuilding.
     */
    private static final int MSG_REFRESH_UI = 10;

    private TransferAdapter mAdapter;
    private EmptyLayout mEmptyLayout;
    private RecyclerView mRecyclerView;

    private UiThread mThread = null;

    /**
     * Rows handed to the adapter, header rows included; refreshTransferList clears and refills
     * this same list in place, and showManageTaskDialog indexes it with adapter positions.
     */
    private final List<TransferSection> mTransferList = new ArrayList<>();
    /**
     * Failed unfinished uploads from the last rebuild; only getCmdList reads it, to enable menu
     * entries from index 2 on.
     */
    private final List<TransferSection> mTransferFailedList = new ArrayList<>();
    /**
     * True when the last rebuild found at least one upload that was not COMPLETE.
     */
    private boolean isActive = false;
    /**
     * Starts true on each rebuild and turns false as soon as one unfinished upload is not PAUSE;
     * for example, PAUSE plus FAILED gives false, because FAILED is not PAUSE. It picks the header
     * label and the first menu entry.
     */
    private boolean isAllPause = true;
    /**
     * Raised on ACTION_DOWN and lowered on ACTION_UP or ACTION_CANCEL, so timed rebuilds skip
     * while a finger is down and rows are not replaced under it.
     */
    private boolean isTouchEvent = false;
    /**
     * Captured by showManageTaskDialog and read later by the dialog buttons, because the list may
     * be rebuilt while the dialog is open.
     */
    private TransferSection mFileCheckSection;

    private LoginEliSt loginEliSt;
    /**
     * uid and sn scope the history queries; they keep their defaults of 0 and null until a login
     * with a device is found.
     */
    private String sn;
    private long uid;
    /**
     * Read by UiThread on every loop to set its sleep, so a change made in onResume applies from
     * the next tick.
     */
    private int SLEEPTIME = 1500;

    /**
     * Kept as a field so that onDestroy unregisters the same instance that onCreateView
     * registered.
     */
    private TransActivity.MyTouchListener myTouchListener;

    /**
     * The token retry of the list rebuild. It is removed before each post, so ticks during a
     * token refresh keep one retry pending instead of one more for every tick.
     */
    private final Runnable mRefreshRetry = () -> {
        loginEliSt = LoginManage.getInstance().getLoginEliSt();
        refreshTransferList();
    };

    @SuppressLint("HandlerLeak")
    private final Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_REFRESH_UI) {
                try {
                    // Exceptions from a rebuild are swallowed, so one failing tick is dropped and
                    // the next tick tries again.
                    if (!isTouchEvent) {
                        refreshTransferList();
                    }
                } catch (Exception ignored) {
                }
            }
            super.handleMessage(msg);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_trans_upload, null);
        transActivity = (TransActivity) getActivity();
        loginEliSt = LoginManage.getInstance().getLoginEliSt();
        // Only a login with a device sets uid and sn; otherwise the earlier values stay.
        if (loginEliSt != null && loginEliSt.getDevice() != null) {
            this.uid = loginEliSt.getUserInfo().getUid();
            this.sn = loginEliSt.getDevice().getSn();
        }
        // initViews must run first, because initTransferService calls
        // mAdapter.notifyDataSetChanged and that needs the adapter built by initAdapter.
        initViews(view);
        initTransferService();

        // Only ACTION_DOWN returns true; UP and CANCEL clear the flag and fall through to return
        // false like any other action.
        myTouchListener = ev -> {
            int actionMasked = ev.getActionMasked();
            switch (actionMasked) {
                case MotionEvent.ACTION_DOWN:
                    isTouchEvent = true;
                    return true;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    isTouchEvent = false;
                    break;
            }
            return false;
        };

        ((TransActivity) requireActivity()).registerMyTouchListener(myTouchListener);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The thread is stopped first and then queued messages and callbacks, including
        // mRefreshRetry and the delayed onStart task, are removed, so no rebuild is left queued
        // for after destroy.
        stopRefreshUiThread();
        handler.removeCallbacksAndMessages(null);
        ((TransActivity) requireActivity()).unRegisterMyTouchListener(myTouchListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only sets the pause flag; the thread blocks at the top of its next loop, so one more
        // message may still be sent.
        pauseRefreshUiThread();
    }

    @Override
    public void onResume() {
        super.onResume();
        // With touch exploration on, the refresh interval goes from 1500 to 10000 ms, so the list
        // is rebuilt less often while a screen reader moves through it. With it off, the interval
        // is set back to 1500 ms.
        AccessibilityManager accessibilityManager = (AccessibilityManager) transActivity.getSystemService(Context.ACCESSIBILITY_SERVICE);
        boolean isAccessibility = accessibilityManager.isTouchExplorationEnabled();
        if (isAccessibility) {
            SLEEPTIME = 10000;
        } else {
            SLEEPTIME = 1500;
        }
        // Resumes only a thread that already exists; creating one is left to onStart and
        // initTransferService.
        if (mThread != null) resumeRefreshUiThread();
    }

    @Override
    public void onStart() {
        super.onStart();
        // When the activity reports an invalid refresh, this does not resume the refresh thread.
        // onResume still resumes an existing thread at once.
        if (transActivity.isInvalidRefresh()) {
            return;
        }

        // While the token is being refreshed, login is read again and the thread is resumed 2000
        // ms later, not at once.
        if (transActivity.isNeedRefreshToken()) {
            handler.postDelayed(() -> {
                loginEliSt = LoginManage.getInstance().getLoginEliSt();
                if (loginEliSt != null && loginEliSt.getDevice() != null) {
                    this.uid = loginEliSt.getUserInfo().getUid();
                    this.sn = loginEliSt.getDevice().getSn();
                }
                resumeRefreshUiThread();
            }, 2000);
        } else {
            loginEliSt = LoginManage.getInstance().getLoginEliSt();
            if (loginEliSt != null && loginEliSt.getDevice() != null) {
                this.uid = loginEliSt.getUserInfo().getUid();
                this.sn = loginEliSt.getDevice().getSn();
            }
            resumeRefreshUiThread();
        }
    }

    private void initViews(View rootView) {
        mEmptyLayout = $(rootView, R.id.layout_empty);
        mEmptyLayout.setEmptyImage(R.drawable.empty_custom);
        mEmptyLayout.setEmptyContent(R.string.txt_empty_trans_list);
        initAdapter(rootView);
    }

    private void initTransferService() {
        // When the service is null, no thread is started here; resumeRefreshUiThread from onStart
        // can still create one later.
        mTransferService = MyApplication.getService();
        if (mTransferService != null) {
            startRefreshUiThread();
            mAdapter.notifyDataSetChanged();
        }
    }

    private void initAdapter(View rootView) {
        mRecyclerView = $(rootView, R.id.recycler_view);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(transActivity,
                LinearLayoutManager.VERTICAL, false);
        mRecyclerView.setLayoutManager(mLayoutManager);

        mAdapter = new TransferAdapter(this.getContext(), mTransferService, mTransferList);
        // The item ids come from TransferAdapter's own getItemId.
        mAdapter.setHasStableIds(true);
        mAdapter.setUpload(true);
        mRecyclerView.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();

        // Header rows and rows without an element are ignored; only record rows open a file.
        mAdapter.setOnItemClickListener((adapter, view, position) -> {
            TransferSection section = (TransferSection) adapter.getItem(position);
            if (section != null && section.isHeader()) {
                return;
            }

            BaseTransferElement transferElement = section != null ? section.getTransferElement() : null;
            if (transferElement == null) {
                return;
            }

            String srcPath = "";
            // A download's local file is toPath, a separator and srcName, for example
            // "/sdcard/Download" and "a.jpg" give "/sdcard/Download/a.jpg"; an upload uses its
            // source path directly.
            if (transferElement.isDownload()) { //已完成的下载任务
                File file = new File(transferElement.getToPath() + File.separator + transferElement.getSrcName());
                srcPath = file.getPath();
            } else {
                srcPath = transferElement.getSrcPath();
            }

            File file = new File(srcPath);
            if (transferElement.isRecord()) {
                // Pictures open in the picture viewer as a one-file list at index 0; other record
                // files open through FileUtils.openLocalFile.
                if (FileUtils.isPictureFile(transferElement.getSrcName())) {
                    ArrayList<File> files = new ArrayList<>();
                    files.add(file);
                    FileUtils.openLocalPicture(transActivity, 0, files);
                    return;
                }
                FileUtils.openLocalFile(file);
            }
        });

        // Returns what doDelete returns: false for headers or rows with no element, true once the
        // confirm dialog is shown.
        mAdapter.setOnItemLongClickListener((adapter, view, position) -> doDelete(position));

        mAdapter.addChildClickViewIds(R.id.icon_status);
        mAdapter.setOnItemChildClickListener((adapter, view, position) -> {
            if (view.getId() == R.id.icon_status) {
                TransferSection section = (TransferSection) adapter.getItem(position);
                BaseTransferElement transferElement = section != null ? section.getTransferElement() : null;
                if (transferElement == null) {
                    return;
                }

                // The same rule applies to both directions: PAUSE continues, FAILED is paused and
                // then continued to start it again, and any other state pauses.
                if (transferElement.isDownload()) {
                    switch (transferElement.getState()) {
                        case PAUSE:
                            mTransferService.continueDownload(transferElement.getSrcPath());
                            break;
                        case FAILED:
                            mTransferService.pauseDownload(transferElement.getSrcPath());
                            mTransferService.continueDownload(transferElement.getSrcPath());
                            break;
                        default:
                            mTransferService.pauseDownload(transferElement.getSrcPath());
                            break;
                    }
                } else {
                    // An upload that failed its file check gets the keep-or-delete dialog in place
                    // of the pause and continue toggle.
                    if (transferElement.getException().equals(TransferException.FILE_CHECK_EXCEPTION)) {
                        showManageTaskDialog(position);
                    } else {
                        if (transferElement.getState() == TransferState.PAUSE) {
                            mTransferService.continueUpload(transferElement.getSrcPath());
                        } else if (transferElement.getState() == TransferState.FAILED) {
                            mTransferService.pauseUpload(transferElement.getSrcPath());
                            mTransferService.continueUpload(transferElement.getSrcPath());
                        } else {
                            mTransferService.pauseUpload(transferElement.getSrcPath());
                        }
                    }
                }
                // Rebuilds at once so the icon shows the new state without waiting for the next
                // tick.
                refreshTransferList();
            }
        });
    }

    private void showManageTaskDialog(int position) {
        // The position comes from the adapter, which shows this list, so it points at the same
        // row, header rows included.
        mFileCheckSection = mTransferList.get(position);
        new LenovoDialog.Builder(transActivity)
                .title(R.string.tips_warn)
                .content(R.string.txt_file_check_exception)
                .positive(R.string.txt_shi)
                .onPositive((dialog, which) -> {
                    // The positive button keeps the file and the negative button deletes it; both
                    // ask the device through doFileCheckExceptionManage.
                    doFileCheckExceptionManage(true);
                    dialog.dismiss();
                })
                .negative(R.string.file_manage_delete)
                .onNegative((dialog, which) -> {
                    doFileCheckExceptionManage(false);
                    dialog.dismiss();
                }).show();
    }

    private void doFileCheckExceptionManage(boolean isKeep) {
        // The section was taken from mTransferList when the dialog was shown.
        TransferSection section = mFileCheckSection;
        // A header or missing section reports failure by toast and sends nothing to the device.
        if (section != null && section.isHeader()) {
            ToastHelper.showToast(R.string.operate_failed);
            return;
        }

        BaseTransferElement transferElement = section != null ? section.getTransferElement() : null;
        if (transferElement == null) {
            ToastHelper.showToast(R.string.operate_failed);
            return;
        }

        // The device task is named by pid, and isKeep tells the device whether to keep or drop it.
        String pid = transferElement.getPid();
        TaskManageOneDeviceApi manageOneDeviceApi = new TaskManageOneDeviceApi(loginEliSt);
        manageOneDeviceApi.setListener(new TaskManageOneDeviceApi.OnTaskManageListener() {
            @Override
            public void onStart(String apiTag) {

            }

            @Override
            public void onSuccess(String parseObject) {
                // On keep, each history row with the same id and pid gets its exception reset to
                // NONE; a rebuild lists file-check rows first and NONE rows after them, so the row
                // moves into the later group.
                if (isKeep) {
                    List<TransferHistory> historyList = TransferHistoryDao.query(transferElement.getId());
                    if (!EmptyUtils.isEmpty(historyList)) {
                        for (TransferHistory history : historyList) {
                            if (history.getPid().equals(transferElement.getPid()))  {
                                history.setException(String.valueOf(TransferException.NONE));
                                TransferHistoryDao.update(history);
                            }
                        }
                    }
                    ToastHelper.showToast(R.string.copying_file);
                } else {
                    // On delete, every history row with this element id is removed.
                    TransferHistoryDao.remove(transferElement.getId());
                    ToastHelper.showToast(R.string.tip_delete_success);
                }
                refreshTransferList();
            }

            @Override
            public void onFailure(String apiTag, int errorNo, String errorMsg) {
                String string = HttpErrorNo.getDeviceMsg(errorNo, errorMsg);
                // A not-found error is shown as a prompt to log in again instead of the device
                // message.
                if (errorNo == HttpErrorNo.ERR_ONE_NO_FOUND) {
                    string = getString(R.string.tip_login_again);
                }
                ToastHelper.showToast(string);
            }
        });
        manageOneDeviceApi.manage(pid, isKeep);
    }

    /**
     * 删除
     */
    private boolean doDelete(int position) {
        TransferSection section = mAdapter.getItem(position);
        if (section != null && section.isHeader()) {
            return false;
        }

        BaseTransferElement transferElement = section != null ? section.getTransferElement() : null;
        if (transferElement == null) {
            return false;
        }

        new LenovoDialog.Builder(transActivity)
                .title(R.string.confirm_delete)
                .positive(R.string.confirm)
                .onPositive((dialog, which) -> {
                    dialog.dismiss();

                    // A record only loses its history rows; an unfinished task is cancelled in the
                    // service first.
                    if (transferElement.isRecord()) {
                        TransferHistoryDao.remove(transferElement.getId());
                    } else {
                        // Login is read fresh here, not taken from the fields, to get the uid and
                        // sn used for the history removal.
                        LoginEliSt loginEliSt = LoginManage.getInstance().getLoginEliSt();
                        long uid = loginEliSt.getUserInfo().getUid();
                        String sn = loginEliSt.getDevice().getSn();
                        if (transferElement.isDownload()) {
                            mTransferService.cancelDownload(transferElement.getSrcPath());
                        } else {
                            // Without a pid the upload is cancelled by source path and its history
                            // found by uid, sn, source and target; with a pid both are done by pid
                            // and id.
                            if (EmptyUtils.isEmpty(transferElement.getPid())) {
                                mTransferService.cancelUpload(transferElement.getSrcPath());
                                TransferHistoryDao.remove(uid, sn, transferElement.getSrcPath(), transferElement.getToPath());
                            } else {
                                mTransferService.cancelUploadByPid(transferElement.getPid());
                                TransferHistoryDao.remove(transferElement.getId());
                            }
                        }

                        // For unfinished downloads and uploads alike, the path made of toPath and
                        // tmpName is sent to the device for deletion.
                        ArrayList<String> pathList = new ArrayList<>();
                        pathList.add(transferElement.getToPath() + transferElement.getTmpName());
                        FileManageOneDeviceApi oneDeviceApi = new FileManageOneDeviceApi(loginEliSt);
                        oneDeviceApi.deleteByPath(pathList);
                    }
                    ToastHelper.showToast(R.string.tip_delete_success);
                    refreshTransferList();
                }).negative(R.string.cancel).show();

        return true;
    }

    /**
     * Synchronized because the handler, click listeners, the retry runnable and the device
     * callback all call it; the method holds the fragment's lock for the whole rebuild.
     */
    private synchronized void refreshTransferList() {

        // 正在上传
        List<TransferSection> uploadList = new ArrayList<>();
        // While the activity reports an invalid refresh, nothing changes and no retry is queued.
        if (transActivity.isInvalidRefresh()) {
            return;
        }

        // While the token is being refreshed, the lists stay as they are, and the whole rebuild runs
        // again 2000 ms later with login state read again.
        if (transActivity.isNeedRefreshToken()) {
            handler.removeCallbacks(mRefreshRetry);
            handler.postDelayed(mRefreshRetry, 2000);
        } else {
            // The lists and both flags are reset before each rebuild, so no rows or state carry
            // over from the previous tick.
            mTransferList.clear();
            mTransferFailedList.clear();
            isActive = false;
            isAllPause = true;
            List<UploadElement> uploadingList = mTransferService.getUploadList();
            boolean hasUploading = false;
            if (!EmptyUtils.isEmpty(uploadingList)) {
                for (UploadElement element : uploadingList) {
                    if (element != null && element.getState() == TransferState.PAUSE) {
                        break;
                    }
                }
                // Null entries are skipped and COMPLETE ones left out; for example, [COMPLETE,
                // PAUSE, FAILED] gives two rows, one failed entry and isAllPause false.
                for (UploadElement element : uploadingList) {
                    if (element == null) {
                        continue;
                    }
                    TransferState transferState = element.getState();
                    if (transferState != TransferState.COMPLETE) {
                        isActive = true;
                        TransferSection section = new TransferSection(element, false);
                        uploadList.add(section);
                        if (transferState != TransferState.PAUSE) {
                            isAllPause = false;
                        }

                        if (transferState == TransferState.FAILED) {
                            mTransferFailedList.add(section);
                        }
                    }
                }
                // Set whenever the service list is non-empty, even if every entry is COMPLETE; the
                // header is still added only when uploadList has rows.
                hasUploading = true;
            }

            // With every unfinished upload paused, the header offers continue; otherwise it offers
            // stop.
            TransferSection headerUpload = new TransferSection(false, hasUploading,
                    getString(R.string.uploading), isAllPause ? getString(R.string.txt_continue) : getString(R.string.txt_stop));
            if (!uploadList.isEmpty()) {
                mTransferList.add(headerUpload);
                mTransferList.addAll(uploadList);
            }

            //已上传
            List<TransferSection> uploadedList = new ArrayList<>();
            // Rows with the file-check exception are queried first and rows with no exception
            // second, which fixes their order in the finished section.
            List<TransferHistory> exceptionHistoryList = TransferHistoryDao.all(uid, sn, 2, true, String.valueOf(TransferException.FILE_CHECK_EXCEPTION));
            List<TransferHistory> historyList = TransferHistoryDao.all(uid, sn, 2, true, String.valueOf(TransferException.NONE));
            List<TransferHistory> totalHistoryList = new ArrayList<>();
            totalHistoryList.addAll(exceptionHistoryList);
            totalHistoryList.addAll(historyList);
            boolean hasUploaded = false;
            if (!EmptyUtils.isEmpty(totalHistoryList)) {
                hasUploaded = true;
                for (TransferHistory history : totalHistoryList) {
                    TransferRecord record = new TransferRecord(history);
                    TransferSection section = new TransferSection(record, false);
                    uploadedList.add(section);
                }
            }
            TransferSection headerUploaded = new TransferSection(true, hasUploaded,
                    getString(R.string.upload_completed), getString(R.string.clear_record));
            if (!uploadedList.isEmpty()) {
                mTransferList.add(headerUploaded);
                mTransferList.addAll(uploadedList);
            }

            // With no header added in either section, the list is hidden and the empty layout
            // shown instead.
            if (mTransferList.isEmpty()) {
                mRecyclerView.setVisibility(View.GONE);
                mEmptyLayout.setVisibility(View.VISIBLE);
            } else {
                mRecyclerView.setVisibility(View.VISIBLE);
                mEmptyLayout.setVisibility(View.GONE);
            }

            // A full rebuild runs every tick, so the focused row's adapter position and the id of
            // the focused view inside it are saved before the notify and focus is put back
            // afterwards.
            View focusView = mRecyclerView.getFocusedChild();
            if (focusView == null) {
                mAdapter.notifyDataSetChanged();
            } else {
                final int localPos = mRecyclerView.getChildAdapterPosition(focusView);
                View actionView;
                // -1 marks that no view inside the row had focus or that it had no id, so the
                // whole row is focused again.
                final int actionId = (actionView = focusView.findFocus()) == null ? -1 : actionView.getId();
                mAdapter.notifyDataSetChanged();
                // Posted so it runs after the RecyclerView has laid out the new data; before that,
                // the holder for localPos may not exist.
                mRecyclerView.post(() -> {
                    RecyclerView.ViewHolder viewHolder = mRecyclerView.findViewHolderForAdapterPosition(localPos);
                    if (viewHolder != null) {
                        View itemView = viewHolder.itemView;
                        if (actionId != -1) {
                            View childItem = itemView.findViewById(actionId);
                            if (childItem != null) {
                                childItem.requestFocus();
                            } else {
                                itemView.requestFocus();
                            }
                        } else {
                            itemView.requestFocus();
                        }
                    }
                });
            }
        }
    }

    private void startRefreshUiThread() {
        // Starts only when the activity's mTransIndex is 0, and makes a new thread only when none
        // is alive.
        if (transActivity.mTransIndex == 0) {
            if (mThread == null || !mThread.isAlive()) {
                mThread = new UiThread();
                mThread.start();
            }
        }
    }

    /**
     * Resumes an existing thread, or starts one if none exists, again only when mTransIndex is 0.
     */
    private void resumeRefreshUiThread() {
        if (transActivity.mTransIndex == 0) {
            if (mThread != null) {
                mThread.resumeThread();
            } else {
                startRefreshUiThread();
            }
        }
    }

    private void pauseRefreshUiThread() {
        if (mThread != null) {
            mThread.pauseThread();
        }
    }

    private void stopRefreshUiThread() {
        if (mThread != null) {
            mThread.stopThread();
            // Cleared so a later start builds a new thread instead of using the stopped one.
            mThread = null;
        }
    }

    ArrayList<ListItemGenerator> getCmdList() {
        ArrayList<ListItemGenerator> generatorList = new ArrayList<>();
        // With no unfinished upload or an empty list, every TRANS_CONTROL_TITLE entry is added in
        // grey and disabled.
        if (!isActive || mTransferList.isEmpty()) {
            for (int title : TRANS_CONTROL_TITLE) {
                ListItemGenerator generator = new ListItemGenerator(getString(title), R.color.color_707070, false);
                generatorList.add(generator);
            }
        } else {
            // The first entry continues all tasks when all are paused, otherwise it uses
            // TRANS_CONTROL_TITLE[0].
            ListItemGenerator generator = isAllPause ? new ListItemGenerator(getString(R.string.continue_transfer_tasks), R.color.black80, true)
                    : new ListItemGenerator(getString(TRANS_CONTROL_TITLE[0]), R.color.black80, true);
            generatorList.add(generator);
            // Index 1 is always enabled; from index 2 on, entries are enabled only when a failed
            // upload exists. With three titles and no failures the result is enabled, enabled,
            // disabled.
            for (int i = 1; i < TRANS_CONTROL_TITLE.length; i++) {
                if (i > 1 && mTransferFailedList.isEmpty()) {
                    generator = new ListItemGenerator(getString(TRANS_CONTROL_TITLE[i]), R.color.color_707070, false);
                } else {
                    generator = new ListItemGenerator(getString(TRANS_CONTROL_TITLE[i]), R.color.black80, true);
                }
                generatorList.add(generator);
            }
        }

        return generatorList;
    }

    /**
     * Both flags are volatile so that writes from the main thread are seen by the loop without
     * locking.
     */
    public class UiThread extends Thread {

        private volatile boolean stop = false;

        private volatile boolean pause = false;

        /**
         * Needs no lock: the loop reads the flag at the top of each pass and then waits on the
         * monitor.
         */
        void pauseThread() {
            this.pause = true;
        }

        void resumeThread() {
            // Changed under the monitor so notify reaches a thread blocked in wait and the flag
            // cannot be missed between its check and the wait.
            synchronized(this) {
                this.pause = false;
                this.notify();
            }
        }

        @Override
        public void run() {
            while (!stop) {
                if (pause) {
                    try {
                        synchronized (this) {
                            // Waits in a loop so a wake-up while pause is still true goes back to
                            // waiting.
                            while (pause) {
                                this.wait();
                            }
                        }
                    } catch (InterruptedException ignored) {
                    }
                }
                try {
                    // The message is sent before sleeping, so the first rebuild after a start or
                    // resume comes at once and later ones come SLEEPTIME ms apart.
                    Message msg = new Message();
                    msg.what = MSG_REFRESH_UI;
                    handler.sendMessage(msg);
                    Thread.sleep(SLEEPTIME);
                } catch (Exception ignored) {
                }
            }
        }

        public void stopThread() {
            // The interrupt wakes the thread from sleep or wait, and the loop then ends when it
            // next checks stop.
            this.stop = true;
            this.interrupt();
        }
    }
}
