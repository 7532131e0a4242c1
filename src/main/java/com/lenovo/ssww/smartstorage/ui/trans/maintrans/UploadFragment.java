/*
 * Shows the upload transfer list and keeps it current. A background UiThread posts MSG_REFRESH_UI
 * to the handler every SLEEPTIME ms, and the handler calls refreshTransferList, which rebuilds
 * mTransferList from the service's unfinished uploads and from upload history rows in
 * TransferHistoryDao, then notifies the adapter. onCreateView, onStart, onResume, onPause and
 * onDestroy create, wake, park and end that thread, and a touch listener registered with
 * MainActivity skips ticks while a finger is down. Row clicks open finished files, long presses
 * delete after confirmation, and the status icon pauses, continues or opens a keep/delete dialog.
 * Each rebuild also sets isActive, isAllPause and mTransferFailedList, which getCmdList reads.
 */
package com.lenovo.ssww.smartstorage.ui.trans.maintrans;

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
import com.lenovo.ssww.smartstorage.ui.MainActivity;
import com.lenovo.ssww.smartstorage.utils.EmptyUtils;
import com.lenovo.ssww.smartstorage.utils.FastClickCheckUtil;
import com.lenovo.ssww.smartstorage.utils.FileUtils;
import com.lenovo.ssww.smartstorage.widget.EmptyLayout;
import com.lenovo.ssww.smartstorage.widget.toast.ToastHelper;
import com.lenovo.ssww.smartstorage.widget.tools.dialog.baseDialog.ListItemGenerator;
import com.lenovo.ssww.smartstorage.widget.tools.dialog.lenovoDialog.LenovoDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 上传fragment
 */
public class UploadFragment extends BaseNavFragment {
    private static final String TAG = "UploadFragment";
    /**
     * uid and sn are read from the login info in onCreateView and onStart and key the history
     * queries in refreshTransferList; they keep their previous values (or the field defaults) when
     * the login info or its device is null.
     */
    private long uid;
    private String sn;

    private EmptyLayout mEmptyLayout;
    private RecyclerView mRecyclerView;

    private OneSpaceService mTransferService = null;
    private TransferAdapter mAdapter;

    private UiThread mThread = null;
    /**
     * The rows shown by the adapter; this instance is passed to the TransferAdapter constructor
     * and is cleared and refilled in place by each rebuild rather than replaced.
     */
    private final List<TransferSection> mTransferList = new ArrayList<>();
    /**
     * Failed upload rows from the last rebuild; getCmdList enables its entries after index 1 only
     * when this list is not empty.
     */
    private final List<TransferSection> mTransferFailedList = new ArrayList<>();

    /**
     * Set by refreshTransferList: true once any upload is not COMPLETE. isAllPause stays true only
     * when every such upload is PAUSE, and also stays true when there are none.
     */
    private boolean isActive = false;
    private boolean isAllPause = true;

    private LoginEliSt loginEliSt;

    private MainActivity.MyTouchListener myTouchListener;
    /**
     * Set on ACTION_DOWN and cleared on ACTION_UP or ACTION_CANCEL; while it is true the handler
     * skips the periodic rebuild so the list does not change under the user's finger.
     */
    private boolean isTouchEvent = false;

    /**
     * Rewritten in onResume: 10000 when touch exploration is on, otherwise 1500. The thread reads
     * it before each sleep, so a change takes effect from the next tick.
     */
    private int SLEEPTIME = 1500;//UI刷新时间间隔

    /**
     * 线程刷新
     */
    public class UiThread extends Thread {
        /**
         * Only raises the flag; a thread already sleeping finishes its sleep, sees the flag at the
         * top of the loop and then blocks in wait.
         */
        void pauseThread() {
            pause = true;
        }

        /**
         * Clears the flag and notifies under the thread's own monitor, the same monitor run waits
         * on, so a parked loop wakes and posts again.
         */
        void resumeThread() {
            synchronized (this) {
                pause = false;
                notify();
            }
        }

        /**
         * The interrupt cuts short a sleep or wait; run swallows the resulting exception and the
         * loop ends when it next checks stop.
         */
        public void stopThread() {
            stop = true;
            this.interrupt();
        }

        private boolean stop = false;
        private boolean pause = false;

        @Override
        public void run() {
            // Each pass: block while paused, post one refresh message, then sleep SLEEPTIME ms.
            while (!this.stop) {
                if (pause) {
                    try {
                        synchronized (this) {
                            // The flag is checked again inside the monitor so a resumeThread that
                            // ran between the outer check and this point is not missed, which
                            // would leave the thread waiting with pause already false.
                            if (pause) {
                                this.wait();
                            }
                        }
                    } catch (InterruptedException ignored) {
                    }
                }
                try {
                    // The rebuild touches views, so the thread only sends a message; the
                    // no-argument Handler delivers it on the looper of the thread that created the
                    // fragment.
                    Message msg = new Message();
                    msg.what = MSG_REFRESH_UI;
                    handler.sendMessage(msg);
                    Thread.sleep(SLEEPTIME);//刷新UI的时间间隔
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * 分发处理
     */
    private static final int MSG_REFRESH_UI = 0x0a;

    /**
     * The token retry of the list rebuild. It is removed before each post, so ticks during a
     * token refresh keep one retry pending instead of one more for every tick.
     */
    private final Runnable mRefreshRetry = () -> {
        // Only loginEliSt is read again here; uid and sn keep the values they had, so the history
        // queries use the earlier keys.
        loginEliSt = LoginManage.getInstance().getLoginEliSt();
        refreshTransferList();
    };

    @SuppressLint("HandlerLeak")
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_REFRESH_UI) {
                try {
                    // Exceptions from a tick are swallowed, so one failed rebuild does not end the
                    // periodic refresh.
                    if (!isTouchEvent) {
                        refreshTransferList();
                    }
                } catch (Exception ignore) {
                }
            }
            super.handleMessage(msg);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_trans_upload, null);
        // transActivity must be set before initViews and initTransferService, since initAdapter
        // and startRefreshUiThread read it.
        transActivity = (MainActivity) getActivity();
        loginEliSt = LoginManage.getInstance().getLoginEliSt();
        if (loginEliSt != null && loginEliSt.getDevice() != null) {
            uid = loginEliSt.getUserInfo().getUid();
            sn = loginEliSt.getDevice().getSn();
        }
        // initViews creates mAdapter, which initTransferService then notifies, so this order is
        // required.
        initViews(view);
        initTransferService();

        // The listener's return value goes back to MainActivity; only ACTION_DOWN returns true,
        // every other action returns false.
        myTouchListener = event -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN://按下
                    isTouchEvent = true;
                    return true;
                case MotionEvent.ACTION_UP://抬起
                case MotionEvent.ACTION_CANCEL://取消
                    isTouchEvent = false;
                    break;
            }
            return false;
        };
        ((MainActivity) requireActivity()).registerMyTouchListener(myTouchListener);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops pending refresh messages and any queued retry or delayed onStart runnable before
        // the thread is stopped, so none of them rebuilds the list after destruction.
        handler.removeCallbacksAndMessages(null);
        stopRefreshUiThread();
        ((MainActivity) requireActivity()).unRegisterMyTouchListener(myTouchListener);
    }

    @Override
    public void onStart() {
        super.onStart();
        // When the activity reports an invalid refresh, neither the login info is reloaded nor the
        // thread resumed.
        if (transActivity.isInvalidRefresh()) {
            return;
        }
        // When the token needs refreshing, the login info is read again after a 2000 ms delay and
        // this resumes the refresh thread then. onResume also resumes an existing thread at once.
        if (transActivity.isNeedRefreshToken()) {
            // The same reload as the normal path below, run 2000 ms later; if the fragment is
            // destroyed first, onDestroy removes this runnable.
            handler.postDelayed(() -> {
                loginEliSt = LoginManage.getInstance().getLoginEliSt();
                if (loginEliSt != null && loginEliSt.getDevice() != null) {
                    uid = loginEliSt.getUserInfo().getUid();
                    sn = loginEliSt.getDevice().getSn();
                }
                resumeRefreshUiThread();
            }, 2000);
            return;
        }
        loginEliSt = LoginManage.getInstance().getLoginEliSt();
        if (loginEliSt != null && loginEliSt.getDevice() != null) {
            uid = loginEliSt.getUserInfo().getUid();
            sn = loginEliSt.getDevice().getSn();
        }
        resumeRefreshUiThread();
    }

    @Override
    public void onPause() {
        super.onPause();
        pauseRefreshUiThread();
    }

    /**
     * 解决读屏和界面刷新的冲突
     */
    @Override
    public void onResume() {
        super.onResume();
        // The isEnabled result is not used; only touch exploration decides the interval.
        AccessibilityManager am = (AccessibilityManager) transActivity.getSystemService(Context.ACCESSIBILITY_SERVICE);
        am.isEnabled();
        boolean isTouchExpEnabled = am.isTouchExplorationEnabled();
        if (isTouchExpEnabled) {//开启talkback
            SLEEPTIME = 10000;//防止talkback交互被打断
        } else {
            SLEEPTIME = 1500;
        }
        // Only an existing thread is woken here; when there is none, onStart or
        // initTransferService is where one gets created.
        if (mThread != null) resumeRefreshUiThread();
    }

    /**
     * 初始化界面控件
     */
    private void initViews(View view) {
        mEmptyLayout = $(view, R.id.layout_empty);
        mEmptyLayout.setEmptyImage(R.drawable.empty_custom);
        mEmptyLayout.setEmptyContent(R.string.txt_empty_trans_list);

        initAdapter(view);
    }

    private void initTransferService() {
        // The refresh thread starts only when the application already holds a service; with a null
        // service no thread is started here.
        mTransferService = MyApplication.getService();
        if (mTransferService != null) {
            startRefreshUiThread();
            mAdapter.notifyDataSetChanged();
        }
    }

    private void initAdapter(View view) {
        mRecyclerView = $(view, R.id.recycler_view);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(transActivity, RecyclerView.VERTICAL, false);
        mRecyclerView.setLayoutManager(mLayoutManager);

        mAdapter = new TransferAdapter(getContext(), mTransferService, mTransferList);
        mAdapter.setUpload(true);

        mRecyclerView.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();
        // Header rows are ignored. The path for a download is toPath plus separator plus srcName,
        // for an upload it is srcPath; e.g. toPath "/sdcard/Download" and srcName "a.jpg" give
        // "/sdcard/Download/a.jpg". Only record rows (finished transfers) are opened.
        mAdapter.setOnItemClickListener((adapter, view1, position) -> {
            TransferSection item = mAdapter.getItem(position);
            if (item != null && item.isHeader()) {
                return;
            }
            BaseTransferElement transferElement = item != null ? item.getTransferElement() : null;
            if (transferElement != null) {
                String filePath = transferElement.isDownload() ?
                        transferElement.getToPath() + File.separator + transferElement.getSrcName() :
                        transferElement.getSrcPath();
                File file = new File(filePath);
                if (transferElement.isRecord()) {
                    //传输完成才允许打开文件
                    if (FileUtils.isPictureFile(transferElement.getSrcName())) {
                        // Pictures go to the picture viewer as a one-file list starting at index
                        // 0; other files go to openLocalFile.
                        ArrayList<File> fileList = new ArrayList<>();
                        fileList.add(file);
                        FileUtils.openLocalPicture(transActivity, 0, fileList);
                    } else {
                        FileUtils.openLocalFile(file);
                    }
                }
            }
        });

        // Returns doDelete's result, so the long press counts as handled only when a confirmation
        // dialog was actually shown.
        mAdapter.setOnItemLongClickListener((adapter, view12, position) -> {
            //删除
            return doDelete(position);
        });
        mAdapter.addChildClickViewIds(R.id.icon_status);
        mAdapter.setOnItemChildClickListener((adapter, view13, position) -> {
            FastClickCheckUtil.check(view13);
            int id = view13.getId();
            if (id == R.id.icon_status) {
                TransferSection item = mAdapter.getItem(position);
                BaseTransferElement transferElement = item != null ? item.getTransferElement() : null;
                if (transferElement != null) {
                    //暂停/继续传输
                    if (transferElement.isDownload()) {
                        if (transferElement.getState() == TransferState.PAUSE) {
                            // A paused download continues; a failed one is paused and then
                            // continued to restart it; any other state is paused.
                            mTransferService.continueDownload(transferElement.getSrcPath());
                        } else if (transferElement.getState() == TransferState.FAILED) {
                            mTransferService.pauseDownload(transferElement.getSrcPath());
                            mTransferService.continueDownload(transferElement.getSrcPath());
                        } else {
                            mTransferService.pauseDownload(transferElement.getSrcPath());
                        }
                    } else {
                        // For uploads a file-check exception is tested before the state, so such
                        // rows always open the keep/delete dialog whatever their state.
                        if (transferElement.getException().equals(TransferException.FILE_CHECK_EXCEPTION)) {
                            //文件核对异常
                            showManageTaskDialog(position);
                        } else if (transferElement.getState() == TransferState.PAUSE) {
                            mTransferService.continueUpload(transferElement.getSrcPath());
                        } else if (transferElement.getState() == TransferState.FAILED) {
                            // Failed uploads are restarted the same way as downloads: pause, then
                            // continue.
                            mTransferService.pauseUpload(transferElement.getSrcPath());
                            mTransferService.continueUpload(transferElement.getSrcPath());
                        } else {
                            mTransferService.pauseUpload(transferElement.getSrcPath());
                        }
                    }
                    // Rebuilds at once so the new state shows without waiting for the next tick.
                    refreshTransferList();
                }
            }
        });
    }

    /**
     * 删除条目
     */
    private boolean doDelete(int position) {
        // Header rows and rows without an element return false and show no dialog; otherwise the
        // dialog is shown and true is returned.
        TransferSection item = mAdapter.getItem(position);
        if (item != null && item.isHeader()) {
            return false;
        }
        BaseTransferElement transferElement = item != null ? item.getTransferElement() : null;

        if (transferElement != null) {
            new LenovoDialog.Builder(transActivity)
                    .title(R.string.confirm_delete)
                    .positive(R.string.confirm)
                    .onPositive((dialog, action) -> {
                            dialog.dismiss();
                            // Finished records are only removed from history by id; the server
                            // file is left alone.
                            if (transferElement.isRecord()) {
                                TransferHistoryDao.remove(transferElement.getId());
                            } else {
                                // A local copy read fresh from LoginManage shadows the field, and
                                // uid and sn are read from it without null checks.
                                LoginEliSt loginEliSt = LoginManage.getInstance().getLoginEliSt();
                                long uid = loginEliSt.getUserInfo().getUid();
                                String sn = loginEliSt.getDevice().getSn();
                                if (transferElement.isDownload()) {
                                    //1、取消下载
                                    mTransferService.cancelDownload(transferElement.getSrcPath());
                                } else {
                                    //2、取消上传
                                    mTransferService.cancelUpload(transferElement.getSrcPath());
                                    //3、删除上传记录
                                    TransferHistoryDao.remove(uid, sn, transferElement.getSrcPath(), transferElement.getToPath());
                                }
                                //4、删除服务端文件
                                List<String> pathListAdded = new ArrayList<>();
                                // Server path is toPath and tmpName joined with no separator, e.g.
                                // "/docs/" and "x.tmp" give "/docs/x.tmp"; the call is made for
                                // both canceled downloads and canceled uploads.
                                pathListAdded.add(transferElement.getToPath() + transferElement.getTmpName());
                                FileManageOneDeviceApi fileManageOneDeviceApi = new FileManageOneDeviceApi(loginEliSt);
                                fileManageOneDeviceApi.deleteByPath(pathListAdded);
                            }
                            ToastHelper.showToast(R.string.tip_delete_success);
                            refreshTransferList();
                    })
                    .negative(R.string.cancel)
                    .show();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Synchronized on the fragment because it is reached from handler ticks, the retry runnable,
     * click listeners and the dialog callback, and it clears and refills shared lists.
     */
    private synchronized void refreshTransferList() {
        List<TransferSection> uploadList = new ArrayList<>();
        if (transActivity.isInvalidRefresh()) {
            return;
        }
        // While a token refresh is pending the lists are left untouched and one rebuild is retried
        // after 2000 ms.
        if (transActivity.isNeedRefreshToken()) {
            handler.removeCallbacks(mRefreshRetry);
            handler.postDelayed(mRefreshRetry, 2000);
            return;
        }
        // Shared state is reset before the scan so flags and failed rows reflect only the current
        // service list.
        mTransferList.clear();
        mTransferFailedList.clear();
        isActive = false;
        isAllPause = true;

        List<UploadElement> transuploadList = mTransferService.getUploadList();
        boolean isUploadHeaderEnable = false;
        if (!EmptyUtils.isEmpty(transuploadList)) {
            for (BaseTransferElement transferElement : transuploadList) {
                if (transferElement != null && transferElement.getState() == TransferState.PAUSE) {
                    break;
                }
            }
            for (BaseTransferElement transferElement : transuploadList) {
                //上传列表
                if (transferElement == null) {
                    continue;
                }
                // Example: states [PAUSE, FAILED, COMPLETE] give two rows, isActive true,
                // isAllPause false (FAILED is not PAUSE) and one failed row; the COMPLETE element
                // is not shown in this section.
                TransferState state = transferElement.getState();
                if (state != TransferState.COMPLETE) {
                    isActive = true;
                    TransferSection section = new TransferSection(transferElement, false);
                    uploadList.add(section);
                    if (state != TransferState.PAUSE) {
                        isAllPause = false;
                    }
                    if (state == TransferState.FAILED) {
                        mTransferFailedList.add(section);
                    }
                }
            }
            // Marked enabled whenever the service list is non-empty, but the header itself is
            // added only when at least one unfinished row exists.
            isUploadHeaderEnable = true;
        }

        // Header action reads continue when every unfinished upload is paused (or none exist),
        // otherwise stop.
        TransferSection uploadHeader =
                new TransferSection(false, isUploadHeaderEnable, getString(R.string.uploading),
                        isAllPause ? getString(R.string.txt_continue) : getString(R.string.txt_stop));
        if (!uploadList.isEmpty()) {
            mTransferList.add(uploadHeader);
            mTransferList.addAll(uploadList);
        }

        //上传记录列表
        List<TransferSection> uploadRecord = new ArrayList<>();
        // File-check-exception records are queried first and added first, so they appear above the
        // normal finished records.
        List<TransferHistory> uploadExceptionHisList = TransferHistoryDao.all(uid, sn, 2, true, String.valueOf(TransferException.FILE_CHECK_EXCEPTION));
        List<TransferHistory> uploadHisList = TransferHistoryDao.all(uid, sn, 2, true, String.valueOf(TransferException.NONE));
        List<TransferHistory> uploadRecordList = new ArrayList<>();
        uploadRecordList.addAll(uploadExceptionHisList);
        uploadRecordList.addAll(uploadHisList);
        boolean isUploadRecordHeaderEnable = false;
        if (!EmptyUtils.isEmpty(uploadRecordList)) {
            isUploadRecordHeaderEnable = true;
            TransferRecord uploadRecordElement;
            TransferSection uploadRecordSection;
            for (TransferHistory transferHistory : uploadRecordList) {//上传记录
                uploadRecordElement = new TransferRecord(transferHistory);
                uploadRecordSection = new TransferSection(uploadRecordElement, false);
                uploadRecord.add(uploadRecordSection);
            }
        }
        TransferSection uploadRecordHeader = new TransferSection(true, isUploadRecordHeaderEnable,
                getString(R.string.upload_completed), getString(R.string.clear_record));

        if (!uploadRecord.isEmpty()) {
            mTransferList.add(uploadRecordHeader);
            mTransferList.addAll(uploadRecord);
        }
        // Swaps the list for the empty layout when neither section has rows.
        if (mTransferList.isEmpty()) {
            mRecyclerView.setVisibility(View.GONE);
            mEmptyLayout.setVisibility(View.VISIBLE);
        } else {
            mRecyclerView.setVisibility(View.VISIBLE);
            mEmptyLayout.setVisibility(View.GONE);
        }

        // Before the full notify, the adapter position of the focused row and the id of its
        // focused child are saved; after layout the post gives focus back to that child, or to the
        // row when the child or its id is missing, so TalkBack keeps its place.
        View focusedItemView = mRecyclerView.getFocusedChild();
        if (focusedItemView == null) {
            mAdapter.notifyDataSetChanged();
        } else {
            final int itemPos = mRecyclerView.getChildAdapterPosition(focusedItemView);
            final View focusedItemChild = focusedItemView.findFocus();
            final int focusId = focusedItemChild != null ? focusedItemChild.getId() : -1;
            mAdapter.notifyDataSetChanged();
            //保持TalkBack的焦点
            mRecyclerView.post(() -> {
                RecyclerView.ViewHolder viewHolder = mRecyclerView.findViewHolderForAdapterPosition(itemPos);
                if (viewHolder != null) {
                    View itemView = viewHolder.itemView;
                    if (focusId != -1) {
                        View itemChild = itemView.findViewById(focusId);
                        if (itemChild != null) {
                            itemChild.requestFocus();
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

    /**
     * 启动刷新线程
     */
    private void startRefreshUiThread() {
        // A thread is created only when the activity's mCurPageIndex is 3 and mTransIndex is 0,
        // and only if no live thread exists, so at most one runs at a time.
        if (transActivity.mCurPageIndex == 3 && transActivity.mTransIndex == 0) {
            if ((mThread == null) || (!mThread.isAlive())) {
                mThread = new UiThread();
                mThread.start();
            }
        }
    }

    /**
     * 重新显示界面时进行处理，显示新的数据
     */
    private void resumeRefreshUiThread() {
        // Under the same index condition, an existing thread is woken, otherwise a new one is
        // started.
        if (transActivity.mCurPageIndex == 3 && transActivity.mTransIndex == 0) {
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
            // Cleared so a later start builds a new thread instead of touching the stopped one.
            mThread = null;
        }
    }

    /**
     * When nothing is active or the list is empty, every TRANS_CONTROL_TITLE entry is grey and
     * disabled. Otherwise entry 0 is continue when all are paused, else TRANS_CONTROL_TITLE[0];
     * entry 1 is always enabled; entries from 2 on are enabled only with failed rows. With four
     * titles and no failures, entries 0 and 1 are enabled and 2 and 3 disabled.
     */
    ArrayList<ListItemGenerator> getCmdList() {
        ArrayList<ListItemGenerator> cmdGenList = new ArrayList<>();
        if (!isActive || mTransferList.isEmpty()) {
            for (int cmd : TRANS_CONTROL_TITLE) {
                cmdGenList.add(new ListItemGenerator(getString(cmd), R.color.color_707070, false));
            }
            return cmdGenList;
        }
        if (isAllPause) {
            cmdGenList.add(new ListItemGenerator(getString(R.string.continue_transfer_tasks), R.color.black80, true));
        } else {
            cmdGenList.add(new ListItemGenerator(getString(TRANS_CONTROL_TITLE[0]), R.color.black80, true));
        }
        for (int i = 1; i < TRANS_CONTROL_TITLE.length; i++) {
            boolean isEnable = !(i > 1 && mTransferFailedList.isEmpty());
            cmdGenList.add(isEnable
                    ? new ListItemGenerator(getString(TRANS_CONTROL_TITLE[i]), R.color.black80, true)
                    : new ListItemGenerator(getString(TRANS_CONTROL_TITLE[i]), R.color.color_707070, false));
        }
        return cmdGenList;
    }

    /**
     * 判断文件核对异常，保留，删除
     */
    private void showManageTaskDialog(int position) {
        // The row is read from mTransferList by adapter position, since the adapter shows that
        // list, and captured now so both dialog buttons act on the same row even after later
        // rebuilds.
        TransferSection section = mTransferList.get(position);
        new LenovoDialog.Builder(transActivity)
                .title(R.string.tips_warn)
                .content(R.string.txt_file_check_exception)
                .positive(R.string.txt_shi)
                .onPositive((dialog, action) -> {
                    // Positive keeps the file, negative deletes it; both dismiss the dialog after
                    // starting the request.
                    doFileCheckExceptionManage(section, true);
                    dialog.dismiss();
                })
                .negative(R.string.file_manage_delete)
                .onNegative((dialog, action) -> {
                    doFileCheckExceptionManage(section, false);
                    dialog.dismiss();
                })
                .show();
    }

    /**
     * 进行文件核对异常时做保留或删除处理
     */
    private void doFileCheckExceptionManage(TransferSection item, boolean isKeep) {
        // item is the row of mTransferList captured when the dialog was shown.
        if (item != null && item.isHeader()) {
            ToastHelper.showToast(R.string.operate_failed);
            return;
        }
        BaseTransferElement transferElement = item != null ? item.getTransferElement() : null;
        if (transferElement == null) {
            ToastHelper.showToast(R.string.operate_failed);
            return;
        }
        // The element's pid is sent to the device with the keep flag; history is changed only in
        // onSuccess, so a failed request leaves the record as it was.
        String pid = transferElement.getPid();
        TaskManageOneDeviceApi taskManageOneDeviceApi = new TaskManageOneDeviceApi(loginEliSt);
        taskManageOneDeviceApi.setListener(new TaskManageOneDeviceApi.OnTaskManageListener() {
            @Override
            public void onStart(String action) {
            }

            @Override
            public void onSuccess(String action) {
                if (isKeep) {
                    //文件状态设为TransferException.NONE
                    List<TransferHistory> transferHistoryList = TransferHistoryDao.query(transferElement.getId());
                    if (!EmptyUtils.isEmpty(transferHistoryList)) {
                        for (TransferHistory loopHis : transferHistoryList) {
                            if (loopHis.getPid().equals(transferElement.getPid())) {
                                loopHis.setException(String.valueOf(TransferException.NONE));
                                TransferHistoryDao.update(loopHis);
                            }
                        }
                    }
                    ToastHelper.showToast(R.string.copying_file);
                } else {
                    //删除文件
                    TransferHistoryDao.remove(transferElement.getId());
                    ToastHelper.showToast(R.string.tip_delete_success);
                }
                refreshTransferList();
            }

            @Override
            public void onFailure(String action, int errNo, String errStr) {
                String errorMsg = HttpErrorNo.getDeviceMsg(errNo, errStr);
                // ERR_ONE_NO_FOUND replaces the device message with the ask-to-log-in-again text.
                if (errNo == HttpErrorNo.ERR_ONE_NO_FOUND) {
                    errorMsg = getString(R.string.tip_login_again);
                }
                ToastHelper.showToast(errorMsg);
            }
        });
        // The listener is attached before manage is called so its callbacks are in place for the
        // result.
        taskManageOneDeviceApi.manage(pid, isKeep);
    }

}
