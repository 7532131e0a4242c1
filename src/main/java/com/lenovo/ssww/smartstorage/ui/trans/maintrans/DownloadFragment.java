/*
 * Shows the download side of the transfer screen as one list that merges the service's live
 * download tasks with stored completed-download history, rebuilt on a timer. A background UiThread
 * posts MSG_REFRESH_UI to the main-thread handler every SLEEPTIME ms. The handler then calls
 * refreshTransferList unless a finger is down, and that method refills mTransferList, which the
 * adapter shares by reference. Lifecycle callbacks start, pause, resume and stop the thread, but
 * only while the activity's current page index is 3 and its transfer index is 1. Item clicks open
 * finished files, long clicks confirm deletion, and status-icon clicks pause, continue or retry
 * tasks through the service. getCmdList reads the isActive, isAllPause and failure-list state left
 * by the last rebuild.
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

import androidx.recyclerview.widget.RecyclerView;

import com.lenovo.ssww.smartstorage.MyApplication;
import com.lenovo.ssww.smartstorage.R;
import com.lenovo.ssww.smartstorage.db.bean.TransferHistory;
import com.lenovo.ssww.smartstorage.db.dao.TransferHistoryDao;
import com.lenovo.ssww.smartstorage.model.LoginEliSt;
import com.lenovo.ssww.smartstorage.model.LoginManage;
import com.lenovo.ssww.smartstorage.model.adapter.TransferAdapter;
import com.lenovo.ssww.smartstorage.model.deviceapi.bean.file.TransferSection;
import com.lenovo.ssww.smartstorage.model.transfer.BaseTransferElement;
import com.lenovo.ssww.smartstorage.model.transfer.DownloadElement;
import com.lenovo.ssww.smartstorage.model.transfer.TransferRecord;
import com.lenovo.ssww.smartstorage.model.transfer.TransferState;
import com.lenovo.ssww.smartstorage.service.OneSpaceService;
import com.lenovo.ssww.smartstorage.ui.MainActivity;
import com.lenovo.ssww.smartstorage.utils.EmptyUtils;
import com.lenovo.ssww.smartstorage.utils.FileUtils;
import com.lenovo.ssww.smartstorage.widget.EmptyLayout;
import com.lenovo.ssww.smartstorage.widget.RecyclerLinearLayoutManager;
import com.lenovo.ssww.smartstorage.widget.toast.ToastHelper;
import com.lenovo.ssww.smartstorage.widget.tools.dialog.baseDialog.ListItemGenerator;
import com.lenovo.ssww.smartstorage.widget.tools.dialog.lenovoDialog.LenovoDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DownloadFragment extends BaseNavFragment {
    private static final String TAG = DownloadFragment.class.getSimpleName();

    /**
     * Set from the application in initTransferService; the refresh thread is started there only
     * when it is non-null.
     */
    private OneSpaceService mTransferService = null;
    private EmptyLayout mEmptyLayout;
    private RecyclerView mRecyclerView;
    private TransferAdapter mAdapter;
    /**
     * The single refresh thread; null until started and null again after stopRefreshUiThread.
     */
    private UiThread mThread = null;
    private MainActivity.MyTouchListener myTouchListener;
    /**
     * The adapter's backing list, shared by reference: refreshTransferList clears and refills it
     * in place, so it must not be reassigned.
     */
    private final List<TransferSection> mTransferList = new ArrayList<>();
    /**
     * Failed download sections from the last rebuild; getCmdList greys out commands past index 1
     * when it is empty.
     */
    private final List<TransferSection> mTransferFailedList = new ArrayList<>();
    private long uid;
    private String sn;
    private LoginEliSt loginEliSt;
    /**
     * True when the last rebuild found at least one download that was not COMPLETE.
     */
    private boolean isActive = false;
    /**
     * True when every non-complete download in the last rebuild was PAUSE; it stays true when
     * there are none, since it is only ever cleared by a non-PAUSE task.
     */
    private boolean isAllPause = true;
    /**
     * Set on ACTION_DOWN and cleared on ACTION_UP or ACTION_CANCEL; while set, timer ticks skip
     * the rebuild so rows do not shift under a finger.
     */
    private boolean isTouchEvent = false;
    /**
     * Refresh period in ms, read by UiThread before each sleep; onResume raises it to 10000 when
     * touch exploration is on.
     */
    private int SLEEPTIME = 1500;

    private static final int MSG_REFRESH_UI = 10;

    /**
     * The token retry of the list rebuild. It is removed before each post, so ticks during a
     * token refresh keep one retry pending instead of one more for every tick.
     */
    private final Runnable mRefreshRetry = () -> {
        this.loginEliSt = LoginManage.getInstance().getLoginEliSt();
        refreshTransferList();
    };

    @SuppressLint("HandlerLeak")
    private final Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REFRESH_UI:
                    // 刷新UI
                    try {
                        // A tick that arrives during a touch is dropped, not deferred; the next
                        // tick does the rebuild.
                        if (!isTouchEvent) {
                            refreshTransferList();
                        }
                    } catch (Exception exception) {
                    }

                    break;
            }
            super.handleMessage(msg);
        }

        ;
    };

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_trans_upload, null);
        transActivity = (MainActivity) getActivity();
        // uid and sn keep their defaults (0 and null) when there is no login or no device, and
        // they key the history query.
        loginEliSt = LoginManage.getInstance().getLoginEliSt();
        if (loginEliSt != null && loginEliSt.getDevice() != null) {
            uid = loginEliSt.getUserInfo().getUid().intValue();
            sn = loginEliSt.getDevice().getSn();
        }

        // Views and adapter are built before the service is fetched.
        initViews(view);

        initTransferService();
        // Tracks whether a finger is down anywhere the activity reports; only DOWN, UP and CANCEL
        // change isTouchEvent.
        myTouchListener = event -> {
            int action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_MOVE:// 手指移动事件
                    break;
                case MotionEvent.ACTION_DOWN: // 手手指放下事件
                    isTouchEvent = true;
                    return true;
                case MotionEvent.ACTION_UP:// 手指抬起事件
                case MotionEvent.ACTION_CANCEL:
                    isTouchEvent = false;
                    return false;
                default:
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
        // Stopping the thread and clearing the handler queue keeps ticks, the onStart runnable and
        // mRefreshRetry from rebuilding after the fragment is gone; a null token removes every
        // callback and message.
        stopRefreshUiThread();
        handler.removeCallbacksAndMessages(null);
        ((MainActivity) requireActivity()).unRegisterMyTouchListener(myTouchListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing only sets a flag, so the thread blocks at its next loop check and can post at
        // most one more tick.
        pauseRefreshUiThread();
    }

    @Override
    public void onResume() {
        super.onResume();
        AccessibilityManager accessibilityManager = (AccessibilityManager) transActivity.getSystemService(Context.ACCESSIBILITY_SERVICE);
        final boolean isTalkBackOn = accessibilityManager.isEnabled();
        final boolean isTouchExploreOn = accessibilityManager.isTouchExplorationEnabled();
        // For example, with touch exploration on, ticks come every 10 s instead of every 1.5 s;
        // the new value applies from the thread's next sleep.
        if (isTouchExploreOn) {
            SLEEPTIME = 10000;
        } else {
            SLEEPTIME = 1500;
        }
        // Only an existing thread is resumed here; creating one is left to onStart and
        // initTransferService.
        if (mThread != null) {
            resumeRefreshUiThread();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // When the activity reports an invalid refresh, login info is not re-read and the thread
        // is not resumed.
        if (this.transActivity.isInvalidRefresh()) {
            return;
        }
        // When a token refresh is pending, login info is re-read and this resumes refreshing after
        // 2000 ms instead of immediately. onResume also resumes an existing thread at once.
        if (this.transActivity.isNeedRefreshToken()) {
            handler.postDelayed(() -> {
                this.loginEliSt = LoginManage.getInstance().getLoginEliSt();
                if (this.loginEliSt != null && this.loginEliSt.getDevice() != null) {
                    this.uid = this.loginEliSt.getUserInfo().getUid().intValue();
                    this.sn = this.loginEliSt.getDevice().getSn();
                }
                resumeRefreshUiThread();
            }, 2000);

        } else {
            this.loginEliSt = LoginManage.getInstance().getLoginEliSt();
            if (this.loginEliSt != null && this.loginEliSt.getDevice() != null) {
                this.uid = this.loginEliSt.getUserInfo().getUid().intValue();
                this.sn = this.loginEliSt.getDevice().getSn();
            }
            resumeRefreshUiThread();
        }
    }

    /**
     * Returns true only when a confirmation dialog was shown for a non-header item that has an
     * element, which consumes the long click; deletion happens later in the positive callback.
     */
    private boolean doDelete(int position) {
        final TransferSection item = mAdapter.getItem(position);
        if (item != null && item.isHeader()) {
            return false;
        }
        final BaseTransferElement element = item != null ? item.getTransferElement() : null;
        if (element == null) {
            return false;
        }
        new LenovoDialog.Builder(transActivity)
                .title(R.string.confirm_delete)
                .positive(R.string.confirm)
                .onPositive(((dialog1, action) -> {
                    dialog1.dismiss();
                    // History records are removed by id. Live tasks are first cancelled in the
                    // service, then their history row is removed by uid, sn, source and target
                    // path. Uploads with a pid are cancelled by pid and removed by id instead.
                    if (element.isRecord()) {
                        //清除历史记录
                        TransferHistoryDao.remove(element.getId());
                    } else {
                        // Login info is re-read at confirm time rather than taken from the uid and
                        // sn fields.
                        long uid = LoginManage.getInstance().getLoginEliSt().getUserInfo().getUid().intValue();
                        String sn = LoginManage.getInstance().getLoginEliSt().getDevice().getSn();
                        if (element.isDownload()) {
                            mTransferService.cancelDownload(element.getSrcPath());
                            //清除传输任务数据
                            TransferHistoryDao.remove(uid, sn, element.getSrcPath(), element.getToPath());
                        } else {
                            if (EmptyUtils.isEmpty(element.getPid())) {
                                mTransferService.cancelUpload(element.getSrcPath());
                                //清除传输任务数据
                                TransferHistoryDao.remove(uid, sn, element.getSrcPath(), element.getToPath());
                            } else {
                                mTransferService.cancelUploadByPid(element.getPid());
                                //清除传输任务数据
                                TransferHistoryDao.remove(element.getId());
                            }

                        }
                    }
                    ToastHelper.showToast(R.string.tip_delete_success);
                    // Rebuilds at once instead of waiting for the next tick.
                    refreshTransferList();
                }))
                .negative(R.string.cancel)
                .show();
        return true;
    }

    private void initViews(View view) {
        mEmptyLayout = $(view, R.id.layout_empty);
        mEmptyLayout.setEmptyImage(R.drawable.empty_custom);
        mEmptyLayout.setEmptyContent(R.string.txt_empty_trans_list);
        initAdapter(view);
    }

    private void initAdapter(View view) {
        mRecyclerView = $(view, R.id.recycler_view);
        RecyclerLinearLayoutManager linearLayoutManager = new RecyclerLinearLayoutManager(transActivity);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        // The adapter holds mTransferList itself, so a rebuild needs only notifyDataSetChanged.
        mAdapter = new TransferAdapter(getContext(), mTransferService, mTransferList);
        mAdapter.setUpload(false);
        mRecyclerView.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();

        mAdapter.setOnItemClickListener((adapter, view1, position) -> {
            final TransferSection item = (TransferSection) adapter.getItem(position);
            if (item != null && item.isHeader()) {
                return;
            }
            final BaseTransferElement element = item != null ? item.getTransferElement() : null;
            if (element != null) {
                String filePath;
                if (element.isDownload()) {
                    // Downloads land at toPath joined with the source name, e.g. toPath
                    // "/sdcard/Download" and name "a.jpg" give "/sdcard/Download/a.jpg"; uploads
                    // open their local source path.
                    filePath = element.getToPath() + File.separator + element.getSrcName();
                } else {
                    filePath = element.getSrcPath();
                }
                //打开本地文件
                File file = new File(filePath);
                // Only history records open; tapping a live task does nothing. A picture goes to
                // the viewer as a one-item list starting at index 0.
                if (element.isRecord()) {
                    if (FileUtils.isPictureFile(element.getSrcName())) {
                        ArrayList<File> picList = new ArrayList<>();
                        picList.add(file);
                        FileUtils.openLocalPicture(transActivity, 0, picList);
                    } else {
                        FileUtils.openLocalFile(file);
                    }
                }
            }
        });
        mAdapter.setOnItemLongClickListener((adapter, view1, position) -> doDelete(position));
        // Registers icon_status for child clicks; the listener below matches the clicked id
        // against both it and tv_status_action.
        mAdapter.addChildClickViewIds(R.id.icon_status);
        mAdapter.setOnItemChildClickListener((adapter, view1, position) -> {
            if (view1.getId() == R.id.tv_status_action || view1.getId() == R.id.icon_status) {
                final TransferSection item = (TransferSection) adapter.getItem(position);
                final BaseTransferElement element = item != null ? item.getTransferElement() : null;
                if (element != null) {
                    // State table: PAUSE continues, FAILED is retried by pausing and then
                    // continuing, and any other state pauses.
                    if (element.isDownload()) {
                        if (element.getState() == TransferState.PAUSE) {
                            mTransferService.continueDownload(element.getSrcPath());
                        } else if (element.getState() == TransferState.FAILED) {
                            mTransferService.pauseDownload(element.getSrcPath());
                            mTransferService.continueDownload(element.getSrcPath());
                        } else {
                            mTransferService.pauseDownload(element.getSrcPath());
                        }
                    } else {
                        // Uploads follow the same table, addressed by pid when the element has one
                        // and by source path otherwise.
                        String pId = element.getPid();
                        if (element.getState() == TransferState.PAUSE) {
                            if (EmptyUtils.isEmpty(pId)) {
                                // pid不存在
                                mTransferService.continueUpload(element.getSrcPath());
                            } else {
                                mTransferService.continueUploadByPid(pId);
                            }
                        } else if (element.getState() == TransferState.FAILED) {
                            if (EmptyUtils.isEmpty(pId)) {
                                // pid不存在
                                mTransferService.pauseUpload(element.getSrcPath());
                                mTransferService.continueUpload(element.getSrcPath());
                            } else {
                                mTransferService.pauseUploadByPid(pId);
                                mTransferService.continueUploadByPid(pId);
                            }
                        } else {
                            if (EmptyUtils.isEmpty(pId)) {
                                // pid不存在
                                mTransferService.pauseUpload(element.getSrcPath());
                            } else {
                                mTransferService.pauseUploadByPid(pId);
                            }
                        }
                    }
                    // Rebuilds so the new state shows without waiting for the tick.
                    refreshTransferList();
                }
            }
        });
    }

    private void initTransferService() {
        // With no service yet, no thread starts here; a later resumeRefreshUiThread call can still
        // start one.
        mTransferService = MyApplication.getService();
        if (mTransferService != null) {
            startRefreshUiThread();
        }
    }

    /**
     * 启动UI刷新线程，定时刷新传输列表
     */
    private void startRefreshUiThread() {
        // The thread runs only when the activity is on page index 3 with transfer index 1;
        // otherwise the call does nothing and mThread keeps its value.
        if (transActivity.mCurPageIndex != 3 || transActivity.mTransIndex != 1) {
            return;
        }
        // A new thread replaces one that is null or has ended; a live one, paused or not, is kept,
        // because a finished Thread cannot be started again.
        if (mThread == null || !mThread.isAlive()) {
            mThread = new UiThread();
            mThread.start();
        }
    }

    /**
     * 暂停UI刷新线程
     */
    private void pauseRefreshUiThread() {
        if (mThread != null) {
            mThread.pauseThread();
        }
    }

    /**
     * 恢复UI刷新线程
     */
    private void resumeRefreshUiThread() {
        if (transActivity.mCurPageIndex != 3 || transActivity.mTransIndex != 1) {
            return;
        }
        // An existing thread is woken; otherwise a new one is started, subject to the same page
        // check.
        if (mThread != null) {
            mThread.resumeThread();
        } else {
            startRefreshUiThread();
        }
    }

    /**
     * UI刷新线程，停止线程调用 interrupt() 方法
     */
    public class UiThread extends Thread {
        /**
         * Sets the flag without the lock; run rechecks it inside the monitor before waiting.
         */
        void pauseThread() {
            pause = true;
        }

        void resumeThread() {
            // Clearing the flag and notifying under the same monitor that guards the wait means a
            // resume landing between run's check and wait() cannot be lost.
            synchronized (this) {
                pause = false;
                notify();
            }
        }

        @Override
        public void run() {
            // Each pass blocks while paused, posts one MSG_REFRESH_UI to the main thread, then
            // sleeps SLEEPTIME ms; going through the handler keeps refreshTransferList on the main
            // thread, where the views are touched.
            while (!stop) {
                if (pause) {
                    try {
                        synchronized (this) {
                            // Checked again under the lock, since resumeThread may have cleared it
                            // after the unlocked check.
                            if (pause) {
                                wait();
                            }
                        }
                    } catch (InterruptedException ignored) {
                    }
                }


                // Send Message
                try {
                    Message message = new Message();
                    message.what = MSG_REFRESH_UI;
                    handler.sendMessage(message);
                    // stopThread's interrupt ends this sleep early; the exception is caught and
                    // the loop then exits on the stop check.
                    sleep(SLEEPTIME);
                } catch (Exception ignored) {
                }

            }
        }

        public void stopThread() {
            stop = true;
            // The interrupt wakes the thread from wait() or sleep() so it sees stop without
            // waiting out a full period.
            interrupt();
        }

        private boolean stop = false;
        private boolean pause = false;

    }

    /**
     * 停止UI刷新线程
     */
    private void stopRefreshUiThread() {
        // 停止UI刷新线程
        if (mThread != null) {
            mThread.stopThread();
            // Nulling the field lets a later start create a fresh thread.
            mThread = null;
        }
    }

    /**
     * 根据传输列表刷新UI（下载界面）
     */
    private synchronized void refreshTransferList() {
        List<TransferSection> transferList = new ArrayList<>();

        if (this.transActivity.isInvalidRefresh()) {
            return;
        }


        // While a token refresh is pending, nothing is rebuilt; one retry is queued for 2000 ms
        // and re-reads login info first.
        if (this.transActivity.isNeedRefreshToken()) {
            handler.removeCallbacks(mRefreshRetry);
            handler.postDelayed(mRefreshRetry, 2000);
        } else {
            // Lists are cleared in place and the flags reset, so isActive, isAllPause and
            // mTransferFailedList describe only this pass.
            mTransferList.clear();
            mTransferFailedList.clear();
            //文件下载列表
            List<DownloadElement> transferDownloadList = mTransferService.getDownloadList();
            boolean transferDownloadListNotEmpty = false;
            isActive = false;
            isAllPause = true;
            if (!EmptyUtils.isEmpty(transferDownloadList)) {
                for (DownloadElement element : transferDownloadList) {
                    if (element != null && element.getState() == TransferState.PAUSE) {
                        break;
                    }
                }

                // COMPLETE tasks are skipped and show up only through history. E.g. tasks [PAUSE,
                // FAILED, COMPLETE] give two rows, isActive true, isAllPause false and one failed
                // entry.
                for (DownloadElement element : transferDownloadList) {
                    if (element == null) {
                        continue;
                    }
                    TransferState state = element.getState();
                    if (state == TransferState.COMPLETE) {
                        continue;
                    }
                    isActive = true;
                    TransferSection section = new TransferSection(element, false);
                    transferList.add(section);
                    if (state != TransferState.PAUSE) {
                        isAllPause = false;
                    }
                    //记录失败的任务
                    if (state == TransferState.FAILED) {
                        mTransferFailedList.add(section);
                    }
                }
                // Set whenever the service list is non-empty, even if every task was complete.
                transferDownloadListNotEmpty = true;
            }
            // Header for the active section, labelled continue when all tasks are paused and stop
            // otherwise; it is added only when there are active rows.
            TransferSection temp = new TransferSection(false, transferDownloadListNotEmpty, getString(R.string.downloading), isAllPause ? getString(R.string.txt_continue) : getString(R.string.txt_stop));
            if (!transferList.isEmpty()) {
                mTransferList.add(temp);
                mTransferList.addAll(transferList);
            }

            transferList = new ArrayList<>();
            boolean isNotEmpty = false;
            // History for the current uid and sn is read again on every rebuild.
            List<TransferHistory> transferHistories = TransferHistoryDao.all(uid, sn, 1, true);
            if (!EmptyUtils.isEmpty(transferHistories)) {
                isNotEmpty = true;
                for (TransferHistory history : transferHistories) {
                    TransferRecord record = new TransferRecord(history);
                    TransferSection section = new TransferSection(record, false);
                    transferList.add(section);
                }
            }
            // Header for the completed section, added above the history rows only when there are
            // any.
            temp = new TransferSection(true, isNotEmpty, getString(R.string.download_completed), getString(R.string.clear_record));
            if (!transferList.isEmpty()) {
                mTransferList.add(temp);
                mTransferList.addAll(transferList);
            }
            // With neither section present, the empty layout replaces the list.
            if (mTransferList.isEmpty()) {
                mRecyclerView.setVisibility(View.GONE);
                mEmptyLayout.setVisibility(View.VISIBLE);
            } else {
                mRecyclerView.setVisibility(View.VISIBLE);
                mEmptyLayout.setVisibility(View.GONE);
            }

            //刷新UI
            View itemView = mRecyclerView.getFocusedChild();
            if (itemView == null) {
                mAdapter.notifyDataSetChanged();
                return;
            }
            final int position = mRecyclerView.getChildAdapterPosition(itemView);
            int viewId = -1;
            if (itemView.findFocus() != null) {
                viewId = itemView.findFocus().getId();
            }

            mAdapter.notifyDataSetChanged();
            final int finalViewId = viewId;
            // Posted so the holder lookup runs after the layout pass the data change triggers. If
            // the position now holds a different item, focus lands on that row. The row itself is
            // used when no child id was saved or the child is gone.
            mRecyclerView.post(() -> {
                RecyclerView.ViewHolder holder = mRecyclerView.findViewHolderForAdapterPosition(position);
                if (holder != null) {
                    View holderView = holder.itemView;
                    if (finalViewId != -1) {
                        View view = holderView.findViewById(finalViewId);
                        if (view != null) {
                            view.requestFocus();
                        } else {
                            holderView.requestFocus();
                        }
                    } else {
                        holderView.requestFocus();
                    }
                }
            });
        }
    }

    /**
     * Builds the batch-control menu from the flags of the last rebuild; with no active task or an
     * empty list, every entry of TRANS_CONTROL_TITLE is greyed and disabled.
     */
    ArrayList<ListItemGenerator> getCmdList() {
        ArrayList<ListItemGenerator> cmds = new ArrayList<>();
        if (!isActive || mTransferList.isEmpty()) {
            for (int title : TRANS_CONTROL_TITLE) {
                cmds.add(new ListItemGenerator(getString(title), R.color.color_707070, false));
            }
            return cmds;
        }

        //全继续
        if (isAllPause) {
            cmds.add(new ListItemGenerator(getString(R.string.continue_transfer_tasks), R.color.black80, true));
        } else {
            cmds.add(new ListItemGenerator(getString(TRANS_CONTROL_TITLE[0]), R.color.black80, true));
        }

        for (int i = 1; i < TRANS_CONTROL_TITLE.length; i++) {
            //没有异常的任务时“重试”“删除”按钮的是灰色的
            if (i > 1 && mTransferFailedList.isEmpty()) {
                cmds.add(new ListItemGenerator(getString(TRANS_CONTROL_TITLE[i]), R.color.color_707070, false));
            } else {
                cmds.add(new ListItemGenerator(getString(TRANS_CONTROL_TITLE[i]), R.color.black80, true));
            }
        }
        return cmds;
    }

}
