/*
 * Shows the download side of the transfer screen: unfinished downloads from OneSpaceService and
 * finished ones from TransferHistoryDao, grouped under section headers in one RecyclerView. A
 * background UiThread sends MSG_REFRESH_UI to the handler every SLEEPTIME ms, and the handler
 * rebuilds the list through refreshTransferList unless a touch is in progress. Item taps open
 * finished files, status icon taps pause or resume a transfer, and long presses delete it after a
 * confirmation dialog. The lifecycle callbacks start, pause, resume and stop the ticking thread,
 * and getCmdList turns the flags set by the last rebuild into menu entries.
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
     * Message code that UiThread sends and the handler matches; any other code is ignored.
     */
    private static final int MSG_REFRESH_UI = 10;
    /**
     * Set from MyApplication in initTransferService; all download listing and pause, continue and
     * cancel calls go through it.
     */
    private OneSpaceService mTransferService = null;

    private EmptyLayout mEmptyLayout;
    private RecyclerView mRecyclerView;
    private UiThread mThread = null;

    private TransferAdapter mAdapter;
    /**
     * The same list instance is handed to the adapter, so refreshTransferList clears and refills
     * it in place rather than replacing it.
     */
    private final List<TransferSection> mTransferList = new ArrayList<>();
    /**
     * Filled with the FAILED downloads of each rebuild; getCmdList only checks whether it is
     * empty.
     */
    private final List<TransferSection> mTransferFailedList = new ArrayList<>();
    /**
     * True after a rebuild that found at least one non-null download whose state is not COMPLETE.
     */
    private boolean isActive = false;
    /**
     * Stays true when there are no unfinished downloads, so with nothing active the header offers
     * "continue".
     */
    private boolean isAllPause = true;//有一个不是就不是全部
    /**
     * Set while a finger is down so the periodic rebuild does not swap rows under it.
     */
    private boolean isTouchEvent = false;//滑动覆盖
    private TransActivity.MyTouchListener myTouchListener;

    // refresh ui thread
    private int SLEEPTIME = 1500;
    /**
     * Device serial and user id used to query download history; they keep their old values until a
     * login with a non-null device is read.
     */
    private String sn;
    private long uid;
    private LoginEliSt loginEliSt;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // uid and sn are only taken when both the login and its device are present; the user info
        // itself is not checked for null.
        View v = inflater.inflate(R.layout.fragment_trans_upload, null);
        transActivity = (TransActivity) getActivity();
        loginEliSt = LoginManage.getInstance().getLoginEliSt();
        if (loginEliSt != null && loginEliSt.getDevice() != null) {
            uid = loginEliSt.getUserInfo().getUid();
            sn = loginEliSt.getDevice().getSn();
        }
        initViews(v);
        initTransferService();
        // ACTION_DOWN sets the touch flag and ACTION_UP or ACTION_CANCEL clears it; moves and
        // other actions leave it as it is.
        myTouchListener = ev -> {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    isTouchEvent = true;
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    isTouchEvent = false;
            }
            return false;
        };
        //注册触摸事件
        ((TransActivity) requireActivity()).registerMyTouchListener(myTouchListener);
        return v;
    }

    private void initViews(View root) {
        mEmptyLayout = $(root, R.id.layout_empty);
        // The empty layout is shown by refreshTransferList whenever neither section has rows.
        mEmptyLayout.setEmptyImage(R.drawable.empty_custom);
        mEmptyLayout.setEmptyContent(R.string.txt_empty_trans_list);
        initAdapter(root);
    }

    private void initAdapter(View root) {
        mRecyclerView = $(root, R.id.recycler_view);
        RecyclerLinearLayoutManager layoutManager = new RecyclerLinearLayoutManager(transActivity);
        mRecyclerView.setLayoutManager(layoutManager);

        // The adapter is bound to mTransferList, and false is passed to setUpload for this
        // download list.
        mAdapter = new TransferAdapter(getContext(), mTransferService, mTransferList);
        mAdapter.setUpload(false);
        mRecyclerView.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();

        // Headers and rows without an element are ignored, and only history records are opened.
        mAdapter.setOnItemClickListener((adapter, view, position) -> {
            TransferSection member = (TransferSection) adapter.getItem(position);
            if (member == null || member.isHeader()) {
                return;
            }
            BaseTransferElement element = member.getTransferElement();
            if (element == null) {
                return;
            }
            // open file
            String path = element.getSrcPath();
            // A download's local file is its target folder plus its source name; for example,
            // target "/sdcard/Download" and name "a.jpg" give "/sdcard/Download/a.jpg".
            if (element.isDownload()) {
                path = element.getToPath() + File.separator + element.getSrcName();
            }

            File file = new File(path);
            if (element.isRecord()) {
                // Pictures are opened in the picture viewer as a one-item list starting at index
                // 0, and other files are opened with openLocalFile.
                if (FileUtils.isPictureFile(element.getSrcName())) {
                    ArrayList<File> picArrayList = new ArrayList<>();
                    picArrayList.add(file);
                    FileUtils.openLocalPicture(transActivity, 0, picArrayList);
                } else {
                    FileUtils.openLocalFile(file);
                }
            }
        });

        mAdapter.setOnItemLongClickListener((adapter, view, position) -> {
            // Returns whether doDelete handled the press, so headers and empty rows leave the long
            // press unconsumed.
            return doDelete(position);
        });

        // Only icon_status is registered for child clicks, although the listener also accepts
        // tv_status_action.
        mAdapter.addChildClickViewIds(R.id.icon_status);
        mAdapter.setOnItemChildClickListener((adapter, view, position) -> {
            if (view.getId() == R.id.tv_status_action || view.getId() == R.id.icon_status) {
                // click start/pause
                TransferSection member = (TransferSection) adapter.getItem(position);
                BaseTransferElement element = null;
                if (member != null) {
                    element = member.getTransferElement();
                }
                if (element == null) {
                    return;
                }
                // PAUSE resumes and FAILED restarts with a pause followed by a continue; every
                // other state pauses. Uploads follow the same rules but are addressed by pid when
                // they have one, and by source path otherwise.
                if (element.isDownload()) {
                    TransferState state = element.getState();
                    switch (state) {
                        case PAUSE:
                            mTransferService.continueDownload(element.getSrcPath());
                            break;
                        case FAILED:
                            mTransferService.pauseDownload(element.getSrcPath());
                            mTransferService.continueDownload(element.getSrcPath());
                            break;
                        default:
                            mTransferService.pauseDownload(element.getSrcPath());
                            break;
                    }
                } else {
                    String pid = element.getPid();
                    TransferState state = element.getState();
                    switch (state) {
                        case PAUSE:
                            if (EmptyUtils.isEmpty(pid)) {
                                mTransferService.continueUpload(element.getSrcPath());
                            } else {
                                mTransferService.continueUploadByPid(pid);
                            }
                            break;
                        case FAILED:
                            if (EmptyUtils.isEmpty(pid)) {
                                mTransferService.pauseUpload(element.getSrcPath());
                                mTransferService.continueUpload(element.getSrcPath());
                            } else {
                                mTransferService.pauseUploadByPid(pid);
                                mTransferService.continueUploadByPid(pid);
                            }
                            break;
                        default:
                            if (EmptyUtils.isEmpty(pid)) {
                                mTransferService.pauseUpload(element.getSrcPath());
                            } else {
                                mTransferService.pauseUploadByPid(pid);
                            }
                            break;
                    }
                }
                // Rebuilds at once so the new state appears without waiting up to SLEEPTIME for
                // the next tick.
                refreshTransferList();
            }
        });

    }

    /**
     * Returns false for headers and missing elements. Otherwise it shows the dialog and returns
     * true before the user answers, and all removal happens in the positive callback.
     */
    private boolean doDelete(int position) {
        TransferSection member = (TransferSection) mAdapter.getItem(position);
        if (member != null && member.isHeader()) {
            return false;
        }
        BaseTransferElement element = member != null ? member.getTransferElement() : null;
        if (element == null) {
            return false;
        }
        new LenovoDialog.Builder(transActivity)
                .title(R.string.confirm_delete)
                .positive(R.string.confirm).onPositive((dialog, which) -> {
            dialog.dismiss();
            // History records are removed by row id only. Live transfers are cancelled in the
            // service and their history row is removed as well.
            if (element.isRecord()) {
                TransferHistoryDao.remove(element.getId());
            } else {
                // These are read again from LoginManage at confirm time rather than taken from the
                // fields, and both the login and its device must be non-null by then.
                int guid = LoginManage.getInstance().getLoginEliSt().getUserInfo().getUid();
                String sn = LoginManage.getInstance().getLoginEliSt().getDevice().getSn();
                if (element.isDownload()) {
                    mTransferService.cancelDownload(element.getSrcPath());
                    TransferHistoryDao.remove(guid, sn, element.getSrcPath(), element.getToPath());
                } else {
                    String pid = element.getPid();
                    if (EmptyUtils.isEmpty(pid)) {
                        TransferHistoryDao.remove(guid, sn, element.getSrcPath(), element.getToPath());
                        mTransferService.cancelUpload(element.getSrcPath());
                    } else {
                        TransferHistoryDao.remove(element.getId());
                        mTransferService.cancelUploadByPid(pid);
                    }
                }
            }
            ToastHelper.showToast(R.string.tip_delete_success);
            refreshTransferList();
        }).negative(R.string.cancel).show();
        return true;
    }

    private void initTransferService() {
        mTransferService = MyApplication.getService();
        // Without a service no thread is started here, but a later resumeRefreshUiThread with no
        // thread will try to start one.
        if (mTransferService != null) {
            startRefreshUiThread();
        }
    }

    private void startRefreshUiThread() {
        // Ticks only run while the activity's mTransIndex is 1.
        if (transActivity.mTransIndex != 1) {
            return;
        }
        // A new thread is created only when there is none or the old one has ended, so repeated
        // calls never run two tickers.
        if (mThread == null || !mThread.isAlive()) {
            mThread = new UiThread();
            mThread.start();
        }
    }

    private void pauseRefreshUiThread() {
        // Only sets the flag; the thread blocks at the top of its next loop, after its current
        // sleep finishes.
        if (mThread != null) mThread.pauseThread();
    }

    private void resumeRefreshUiThread() {
        if (transActivity.mTransIndex != 1) {
            return;
        }
        // Wakes an existing thread, or creates one when the field is null, for example after
        // stopRefreshUiThread.
        if (mThread != null) {
            mThread.resumeThread();
        } else {
            startRefreshUiThread();
        }
    }

    private void stopRefreshUiThread() {
        if (mThread != null) {
            mThread.stopThread();
            // Clearing the field lets a later start create a fresh thread, since a finished Thread
            // cannot be restarted.
            mThread = null;
        }
    }

    ArrayList<ListItemGenerator> getCmdList() {
        ArrayList<ListItemGenerator> res = new ArrayList<>();
        // With no unfinished downloads, even if history rows exist, every TRANS_CONTROL_TITLE
        // entry is grey and disabled.
        if (!isActive || mTransferList.isEmpty()) {
            for (int titleRes : TRANS_CONTROL_TITLE) {
                res.add(new ListItemGenerator(getString(titleRes), R.color.color_707070, false));
            }
        } else {
            // The first entry reads "continue" when every unfinished download is paused, and uses
            // TRANS_CONTROL_TITLE[0] otherwise.
            if (isAllPause) {
                res.add(new ListItemGenerator(getString(R.string.continue_transfer_tasks), R.color.black80, true));
            } else {
                res.add(new ListItemGenerator(getString(TRANS_CONTROL_TITLE[0]), R.color.black80, true));
            }
            for (int i = 1; i < TRANS_CONTROL_TITLE.length; i++) {
                // Entry 1 is always enabled, and entries from index 2 on are enabled only if some
                // download failed. For example, with three titles, one running download and none
                // failed, the result is title0 and title1 enabled and title2 grey.
                if (i > 1 && mTransferFailedList.isEmpty()) {
                    res.add(new ListItemGenerator(getString(TRANS_CONTROL_TITLE[i]), R.color.color_707070, false));
                } else {
                    res.add(new ListItemGenerator(getString(TRANS_CONTROL_TITLE[i]), R.color.black80, true));
                }
            }
        }
        return res;
    }

    /**
     * The token retry of the list rebuild. It is removed before each post, so ticks during a
     * token refresh keep one retry pending instead of one more for every tick.
     */
    private final Runnable mRefreshRetry = () -> {
        // Only loginEliSt is reread here, while uid and sn keep their earlier values.
        loginEliSt = LoginManage.getInstance().getLoginEliSt();
        refreshTransferList();
    };

    @SuppressLint("HandlerLeak")
    private final Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            if (msg.what == MSG_REFRESH_UI) {
                //refreshUI
                try {
                    // A tick that arrives during a touch is dropped rather than queued, and the
                    // next tick rebuilds instead.
                    if (!isTouchEvent) {
                        refreshTransferList();
                    }
                } catch (Exception ignored) {
                }
            }
            super.handleMessage(msg);
        }

    };

    /**
     * Loops until stop is set, sending one refresh message and then sleeping SLEEPTIME ms each
     * round. While paused it waits on its own monitor.
     */
    public class UiThread extends Thread {

        private boolean stop = false;
        private boolean pause = false;

        void pauseThread() {
            pause = true;
        }

        void resumeThread() {
            // The lock is the same monitor run() waits on, so clearing the flag and calling notify
            // cannot slip between its check and its wait.
            synchronized (this) {
                pause = false;
                notify();
            }
        }

        @Override
        public void run() {
            // refresh UI
            while (!stop) {
                // if thread is pause, wait
                if (pause) {
                    try {
                        synchronized (this) {
                            // The flag is checked again under the lock so a resume made between
                            // the outer check and wait() is not missed, which would block forever.
                            if (pause) {
                                wait();
                            }
                        }
                    } catch (InterruptedException ignored) {
                    }
                }
                try {
                    Message message = new Message();
                    message.what = MSG_REFRESH_UI;
                    handler.sendMessage(message);
                    // SLEEPTIME is 1500 ms by default. onResume sets it to 10000 ms while touch
                    // exploration is on and back to 1500 ms when it is off.
                    Thread.sleep(SLEEPTIME);
                } catch (Exception ignored) {

                }
            }
        }

        public void stopThread() {
            stop = true;
            // The interrupt cuts short a current sleep or wait, and the loop ends at its next
            // check of stop.
            interrupt();
        }
    }

    /**
     * 刷新下载文件列表
     */
    private synchronized void refreshTransferList() {
        List<TransferSection> activeList = new ArrayList<>();
        boolean hasElement;
        // While the activity reports an invalid refresh, nothing is cleared and the last shown
        // list stays.
        if (transActivity.isInvalidRefresh()) {
            return;
        }
        if (transActivity.isInvalidRefresh() || transActivity.isNeedRefreshToken()) {
            // During a token refresh one retry is kept pending for 2000 ms; removing first means
            // repeated ticks do not stack retries.
            if (transActivity.isNeedRefreshToken()) {
                handler.removeCallbacks(mRefreshRetry);
                handler.postDelayed(mRefreshRetry, 2000);
            }
            return;
        }
        // Both lists are cleared only after the guards pass, so a skipped rebuild keeps the old
        // rows.
        mTransferList.clear();
        mTransferFailedList.clear();
        // 是否还在下载
        List<DownloadElement> downloadList = mTransferService.getDownloadList();
        // hasElement is passed as-is to the section header constructor.
        hasElement = !EmptyUtils.isEmpty(downloadList);
        // Both flags are reset before the scan so they describe only this rebuild.
        isActive = false;
        isAllPause = true;
        if (hasElement) {
            // 获取传统下载列表
            for (DownloadElement element : downloadList) {
                if (element != null && element.getState() == TransferState.PAUSE) {
                    isAllPause = true;
                    break;
                }
            }
            // COMPLETE downloads are left out, and each other download becomes a row. For example,
            // states PAUSE, FAILED and COMPLETE give two rows, one failed entry and isAllPause
            // false, so the header shows the stop label.
            for (DownloadElement element : downloadList) {
                if (element == null) {
                    continue;
                }
                TransferState transferState = element.getState();
                if (transferState != TransferState.COMPLETE) {
                    isActive = true;
                    TransferSection item = new TransferSection(element, false);
                    activeList.add(item);
                    if (transferState != TransferState.PAUSE) {
                        isAllPause = false;
                    }
                    if (transferState == TransferState.FAILED) {
                        mTransferFailedList.add(item);
                    }
                }
            }
        }
        // The header is always built but is added only when there are unfinished rows, so a list
        // where every download is complete shows no download section.
        TransferSection headerDownload = new TransferSection(false, hasElement, getString(R.string.downloading), isAllPause ? getString(R.string.txt_continue) : getString(R.string.txt_stop));
        if (!activeList.isEmpty()) {
            mTransferList.add(headerDownload);
            mTransferList.addAll(activeList);
        }
        List<TransferSection> historyList = new ArrayList<>();
        // 获取传统下载历史
        List<TransferHistory> history = TransferHistoryDao.all(uid, sn, 1, true);//Download
        hasElement = !EmptyUtils.isEmpty(history);
        if (hasElement) {
            for (TransferHistory element : history) {
                // Each history row is wrapped in a TransferRecord, which is how the click and
                // delete handlers can tell history apart from live transfers.
                TransferRecord record = new TransferRecord(element);
                TransferSection item = new TransferSection(record, false);
                historyList.add(item);
            }
        }
        // The finished section's header offers the clear-record action and, like the other header,
        // appears only when it has rows.
        TransferSection headerDownloaded = new TransferSection(true, hasElement, getString(R.string.download_completed), getString(R.string.clear_record));
        if (!historyList.isEmpty()) {
            mTransferList.add(headerDownloaded);
            mTransferList.addAll(historyList);
        }
        if (mTransferList.isEmpty()) {
            mRecyclerView.setVisibility(View.GONE);
            mEmptyLayout.setVisibility(View.VISIBLE);
        } else {
            mRecyclerView.setVisibility(View.VISIBLE);
            mEmptyLayout.setVisibility(View.GONE);
        }
        // notifyDataSetChanged rebinds every row, so the adapter position and the id of the
        // focused subview are noted first and used to focus the same place afterwards.
        View focusChild = mRecyclerView.getFocusedChild();
        if (focusChild == null) {
            mAdapter.notifyDataSetChanged();
        } else {
            int pos = mRecyclerView.getChildAdapterPosition(focusChild);
            int focusId = -1;
            if (focusChild.findFocus() != null) {
                focusId = focusChild.findFocus().getId();
            }
            mAdapter.notifyDataSetChanged();

            int finalFocusId = focusId;
            // Posting waits until after the layout pass, when view holders for the new data exist.
            // If the position has no holder, focus is left alone, and if the id is not found, the
            // whole row takes focus.
            mRecyclerView.post(() -> {
                RecyclerView.ViewHolder vh = mRecyclerView.findViewHolderForAdapterPosition(pos);
                if (vh != null) {
                    View itemView = vh.itemView;
                    if (finalFocusId != -1) {
                        View focusView = itemView.findViewById(finalFocusId);
                        if (focusView != null) {
                            focusView.requestFocus();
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

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The thread is stopped before pending ticks and token retries are dropped from the
        // handler, and the touch listener is then unregistered from the activity.
        stopRefreshUiThread();
        handler.removeCallbacksAndMessages(null);
        ((TransActivity) requireActivity()).unRegisterMyTouchListener(myTouchListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The thread is only paused, not ended, so onResume can wake it.
        pauseRefreshUiThread();
    }

    @Override
    public void onResume() {
        super.onResume();
        // 询问系统屏幕阅读的状态
        AccessibilityManager am = (AccessibilityManager) transActivity.getSystemService(Context.ACCESSIBILITY_SERVICE);
        // 判断是否打开屏幕阅读
        am.isEnabled();
        // With touch exploration on, ticks slow to every 10000 ms; otherwise they run every 1500
        // ms. A new value takes effect after the current sleep.
        if (am.isTouchExplorationEnabled()) {
            SLEEPTIME = 10000;
        } else {
            SLEEPTIME = 1500;
        }
        // Only an existing thread is resumed here, and a missing thread is left to onStart or
        // onCreateView to start.
        if (mThread != null) resumeRefreshUiThread();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (transActivity.isInvalidRefresh() || transActivity.isInvalidRefresh()) {
            return;
        }
        // While a token refresh is pending, the login state is reread after 2000 ms, and this
        // resumes ticks then. onResume also resumes an existing thread at once.
        if (transActivity.isNeedRefreshToken()) {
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
        // Login is read again so that uid and sn follow an account or device change before the
        // next history query.
        loginEliSt = LoginManage.getInstance().getLoginEliSt();
        if (loginEliSt != null && loginEliSt.getDevice() != null) {
            uid = loginEliSt.getUserInfo().getUid();
            sn = loginEliSt.getDevice().getSn();
        }
        resumeRefreshUiThread();
    }
}
