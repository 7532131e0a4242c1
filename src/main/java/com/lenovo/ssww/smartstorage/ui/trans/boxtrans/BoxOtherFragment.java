/*
 * Shows the safe-box tasks of the move tab, polled from the device. A background UiThread sends
 * MSG_REFRESH_UI to the main-thread handler every SLEEPTIME ms. Each message runs getTaskList,
 * which fetches the device task list, keeps only tasks whose paths contain the safebox\ marker,
 * splits them into running and finished groups each led by a header row, and redraws the
 * RecyclerView without losing keyboard focus. onPause, onResume and onDestroy pause, resume and
 * stop the thread, and BoxTransActivity also calls the first two directly when tabs switch. A long
 * press on a task row offers to cancel or delete it on the device, after which the list is fetched
 * again.
 */
package com.lenovo.ssww.smartstorage.ui.trans.boxtrans;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lenovo.ssww.smartstorage.MyApplication;
import com.lenovo.ssww.smartstorage.R;
import com.lenovo.ssww.smartstorage.constant.HttpErrorNo;
import com.lenovo.ssww.smartstorage.model.LoginEliSt;
import com.lenovo.ssww.smartstorage.model.LoginManage;
import com.lenovo.ssww.smartstorage.model.adapter.OtherTransferAdapter;
import com.lenovo.ssww.smartstorage.model.deviceapi.api.transfer.GetTaskListOneDeviceApi;
import com.lenovo.ssww.smartstorage.model.deviceapi.api.transfer.TaskManageOneDeviceApi;
import com.lenovo.ssww.smartstorage.model.deviceapi.bean.backup.OtherTransferSection;
import com.lenovo.ssww.smartstorage.model.transfer.OtherTransferElement;
import com.lenovo.ssww.smartstorage.ui.trans.othertrans.BaseNavFragment;
import com.lenovo.ssww.smartstorage.utils.EmptyUtils;
import com.lenovo.ssww.smartstorage.widget.EmptyLayout;
import com.lenovo.ssww.smartstorage.widget.toast.ToastHelper;
import com.lenovo.ssww.smartstorage.widget.tools.dialog.lenovoDialog.LenovoDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * 保险箱传输界面的“移动”标签页，定时刷新设备上的保险箱任务列表
 */
public class BoxOtherFragment extends BaseNavFragment {

    private static final String TAG = BoxOtherFragment.class.getSimpleName();

    private UiThread mThread = null;
    /**
     * Starts at 1500 ms and is rewritten on every onResume depending on whether touch exploration
     * is on.
     */
    private int SLEEPTIME = 1500; //刷新间隔
    /**
     * Session read once in onCreateView; getTaskList sends nothing while it is null, and
     * deleteRecord hands it to the task API.
     */
    private LoginEliSt loginEliSt;
    BoxTransActivity transActivity;

    /**
     * Rows bound to the adapter: an optional running header plus running tasks, then an optional
     * completed header plus finished tasks. getTaskList clears and refills this same list object
     * on each successful fetch.
     */
    final List<OtherTransferSection> mTransferList = new ArrayList<>();
    /**
     * Finished safe-box tasks only (every state other than 0 and 1), handed to the adapter through
     * setFinishedTaskList after each rebuild.
     */
    final List<OtherTransferSection> mTransferFailedList = new ArrayList<>();

    OtherTransferAdapter mAdapter;
    RecyclerView mRecyclerView;
    EmptyLayout mEmptyLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_trans_other, null);
        // The cast requires the host to be BoxTransActivity; its mCurTabPosition gates the polling
        // thread and its resources supply the header titles.
        transActivity = (BoxTransActivity) getActivity();
        loginEliSt = LoginManage.getInstance().getLoginEliSt();
        initViews(view);
        // Polling starts here only when the application service exists; otherwise the first
        // onResume starts it.
        initTransferService();
        return view;
    }

    private void initViews(View view) {
        mEmptyLayout = $(view, R.id.layout_empty);
        mEmptyLayout.setEmptyImage(R.drawable.empty_custom);
        mEmptyLayout.setEmptyContent(R.string.txt_empty_trans_list);
        initAdapter(view);
    }

    private void initTransferService() {
        if (MyApplication.getService() != null) {
            startRefreshUiThread();
        }
    }

    private void initAdapter(View view) {
        mRecyclerView = $(view, R.id.recycler_view);
        // Hidden until a fetch produces at least one row.
        mRecyclerView.setVisibility(View.GONE);
        LinearLayoutManager layoutManager = new LinearLayoutManager(transActivity, LinearLayoutManager.VERTICAL, false);
        mRecyclerView.setLayoutManager(layoutManager);
        // Built over mTransferList, which getTaskList refills before calling notifyDataSetChanged.
        mAdapter = new OtherTransferAdapter(getContext(), mTransferList);
        mRecyclerView.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();
        // The position passed on is an index into mTransferList, header rows included;
        // showDeleteDialog sorts out rows that have no task.
        mAdapter.setOnItemLongClickListener((baseQuickAdapter, view1, position) -> {
            showDeleteDialog(position);
            return false;
        });
    }

    private void showDeleteDialog(final int position) {
        // Any row whose section has no transfer element returns here without showing a dialog.
        OtherTransferSection section = mTransferList.get(position);
        OtherTransferElement transferElement = section.getTransferElement();
        if (transferElement == null) {
            return;
        }
        new LenovoDialog.Builder(transActivity)
                .title(R.string.confirm_delete)
                .positive(R.string.confirm)
                .onPositive((dialog, which) -> {
                    dialog.dismiss();
                    List<String> list = new ArrayList<>();
                    // States 0 and 1 are the running states, matching the split in getTaskList, so
                    // such a task is cancelled; any other state is a finished record and is
                    // deleted. Either way a list holding just this task's pid is sent.
                    if (transferElement.getState() == 0 || transferElement.getState() == 1) {    // 删除取消任务
                        if (!EmptyUtils.isEmpty(list)) {
                            list.clear();
                        }
                        list.add(transferElement.getPid());
                        deleteRecord(list, "cancel");
                    } else {    // 删除完成任务
                        if (!EmptyUtils.isEmpty(list)) {
                            list.clear();
                        }
                        list.add(transferElement.getPid());
                        deleteRecord(list, "delete");
                    }
                    // Refreshes as soon as the request is sent, without waiting for the reply;
                    // deleteRecord's success callback refreshes again after the device confirms.
                    getTaskList();
                })
                .negative(R.string.cancel)
                .show();
    }

    /**
     * Sends one cancel or delete request for the given pids through a new TaskManageOneDeviceApi.
     * Success shows a toast and reloads the list; failure shows the text HttpErrorNo maps from the
     * error number and leaves the rows as they are.
     */
    private void deleteRecord(List<String> listPid, String type) {
        TaskManageOneDeviceApi taskManageOneDeviceApi = new TaskManageOneDeviceApi(loginEliSt);
        taskManageOneDeviceApi.setOnDeleteTaskLisListener(new TaskManageOneDeviceApi.OnDeleteTaskLisListener() {
            @Override
            public void onStart(String name) {

            }

            @Override
            public void onSuccess(String taskKey) {
                ToastHelper.showToast(R.string.tip_delete_success);
                getTaskList();
            }

            @Override
            public void onFailure(String taskKey, int errorNo, String strMsg) {
                ToastHelper.showToast(HttpErrorNo.getDeviceMsg(errorNo, strMsg));
            }
        });
        taskManageOneDeviceApi.delete(listPid, type);
    }

    /**
     * Target of the handler's refresh message; it locks on the fragment and delegates to
     * getTaskList.
     */
    private synchronized void refreshTransferList() {
        getTaskList();
    }

    /**
     * A task counts as safe-box when its first source path or its destination path contains
     * safebox followed by a backslash. src needs at least one entry, because get(0) throws on an
     * empty list.
     */
    final boolean isSafeBoxTask(List<String> src, String toPath) {
        return (src.get(0).contains("safebox\\") || toPath.contains("safebox\\"));
    }
    /**
     * Requests the task list and rebuilds the rows on success. Example: two running safe-box tasks
     * and one in another state give five rows: running header, two tasks, completed header with
     * its clear-record label, one task. A null or empty result, or a failed request, shows the
     * empty layout.
     */
    private void getTaskList() {
        List<OtherTransferSection> runningTaskList = new ArrayList<>();
        List<OtherTransferSection> finishedTaskList = new ArrayList<>();
        // With no session no request is made and the current rows stay on screen.
        if (loginEliSt == null) {
            return;
        }
        GetTaskListOneDeviceApi getTaskListOneDeviceApi = new GetTaskListOneDeviceApi(loginEliSt);
        getTaskListOneDeviceApi.setOnTaskLisListener(new GetTaskListOneDeviceApi.OnTaskLisListener() {
            @Override
            public void onStart(String name) {
            }

            @Override
            public void onSuccess(String taskKey, int num, List<OtherTransferElement> transferList) {
                // Both lists are emptied at the start of every successful poll, so repeated polls
                // never duplicate rows.
                mTransferList.clear();
                mTransferFailedList.clear();
                if (!EmptyUtils.isEmpty(transferList)) {
                    for (OtherTransferElement element : transferList) {
                        if (element == null) {
                            continue;
                        }
                        int mState = element.getState();
                        List<String> srcPathList = element.getSrcPath();
                        String dstPath = element.getToPath();

                        // The section is built before the filter, but non-safe-box tasks are
                        // skipped right after and never reach either group.
                        boolean isSafeBox = isSafeBoxTask(srcPathList, dstPath);
                        OtherTransferSection section = new OtherTransferSection(element, isSafeBox);
                        if (!isSafeBox) {
                            continue;
                        }

                        // 0 and 1 count as running; every other state goes to both the finished
                        // group and mTransferFailedList.
                        if (mState == 0 || mState == 1) {
                            runningTaskList.add(section);
                        } else {
                            finishedTaskList.add(section);
                            mTransferFailedList.add(section);
                        }
                    }
                    // A header is added only when its group is non-empty, so a list with only
                    // running tasks has no completed header, and the reverse.
                    OtherTransferSection sectionRunning = new OtherTransferSection(false, false,
                            transActivity.getResources().getString(R.string.transforming), "");
                    if (!runningTaskList.isEmpty()) {
                        mTransferList.add(sectionRunning);
                        mTransferList.addAll(runningTaskList);
                    }
                    OtherTransferSection sectionFinished = new OtherTransferSection( true,
                            true, transActivity.getResources().getString(R.string.completed),
                            transActivity.getResources().getString(R.string.clear_record));
                    if (!finishedTaskList.isEmpty()) {
                        mTransferList.add(sectionFinished);
                        mTransferList.addAll(finishedTaskList);
                    }
                    mAdapter.setFinishedTaskList(mTransferFailedList);
                    if (mTransferList.isEmpty()) {
                        mRecyclerView.setVisibility(View.GONE);
                        mEmptyLayout.setVisibility(View.VISIBLE);
                    } else {
                        mRecyclerView.setVisibility(View.VISIBLE);
                        mEmptyLayout.setVisibility(View.GONE);
                    }
                    // When a row holds focus, its adapter position and the id of the focused view
                    // inside it are saved first, because notifyDataSetChanged rebinds every row
                    // and would drop that focus.
                    View currentView;
                    int position = -1;
                    currentView = mRecyclerView.getFocusedChild();
                    if (currentView == null) {
                        mAdapter.notifyDataSetChanged();
                    } else {
                        // 刷新后恢复原来的焦点
                        position = mRecyclerView.getChildAdapterPosition(currentView);
                        int viewTmpId = -1;
                        if (currentView.findFocus() != null) {
                            viewTmpId = currentView.findFocus().getId();
                        }
                        mAdapter.notifyDataSetChanged();
                        final int finalPosition = position;
                        int finalViewTmpId = viewTmpId;
                        // Posted so the lookup runs after this callback returns and the rebound
                        // rows can be found. The same position is refocused, preferring the inner
                        // view with the saved id and falling back to the whole row; if no holder
                        // exists at that position, focus is not restored.
                        mRecyclerView.post(() -> {
                            RecyclerView.ViewHolder viewHolder = mRecyclerView.findViewHolderForAdapterPosition(finalPosition);
                            View itemView = null;
                            if (viewHolder != null) {
                                itemView = viewHolder.itemView;
                                if (finalViewTmpId != -1) {
                                    View v = itemView.findViewById(finalViewTmpId);
                                    if (v != null) {
                                        v.requestFocus();
                                    } else {
                                        itemView.requestFocus();
                                    }
                                } else {
                                    itemView.requestFocus();
                                }
                            }
                        });
                    }
                } else {
                    // A null or empty result hides the list; mTransferList was already cleared
                    // above.
                    mRecyclerView.setVisibility(View.GONE);
                    mEmptyLayout.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onFailure(String taskKey, int errorNo, String strMsg) {
                // A failed request also hides the list, while mTransferList keeps the rows of the
                // last successful poll.
                mRecyclerView.setVisibility(View.GONE);
                mEmptyLayout.setVisibility(View.VISIBLE);
            }
        });
        getTaskListOneDeviceApi.list(1);
    }

    @SuppressLint("HandlerLeak")
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_REFRESH_UI) {
                try {
                    refreshTransferList();
                } catch (Exception e) {
                }
            }
            super.handleMessage(msg);
        }
    };

    private static final int MSG_REFRESH_UI = 0x0a;

    /**
     * Background ticker: each pass waits while paused, then sends one refresh message and sleeps
     * SLEEPTIME ms, until stopThread ends the loop.
     */
    public class UiThread extends Thread {
        private boolean stop = false;
        private boolean pause = false;

        //暂停线程
        public void pauseThread() {
            // Only raises the flag; the thread sees it at the top of its next pass, so one more
            // refresh can still be sent after a pause.
            pause = true;
        }

        //恢复线程
        public void resumeThread() {
            synchronized (this) { //使用synchronized (this)获得对象锁来保证线程的安全性
                pause = false;
                notify(); //用notify()方法来唤醒线程
            }
        }

        @Override
        public void run() {
            while (!stop) {
                // 判断线程是否是暂停状态，若是，线程等待
                if (pause) {
                    // stopThread's interrupt breaks this wait with an InterruptedException that is
                    // ignored; the code below then sends one more message and sleeps a full
                    // interval before the loop sees stop.
                    try {
                        synchronized (this) { //使用synchronized (this)获得对象锁
                            // Waiting in a loop on the flag keeps the thread paused through
                            // spurious wake-ups; only resumeThread's notify under the same lock,
                            // with pause cleared, lets it go.
                            while (pause) {
                                wait(); //用wait()方法线程进行自动的等待
                            }
                        }
                    } catch (InterruptedException e) {
                    }
                }

                // 通过handle通知主线程
                try {
                    Message msg = new Message();
                    msg.what = MSG_REFRESH_UI;
                    handler.sendMessage(msg);
                    // The sleep follows the send, so a refresh happens right away when the thread
                    // starts or resumes.
                    sleep(SLEEPTIME);
                } catch (Exception e) {
                }

            }
        }

        public void stopThread() {
            stop = true;
            // The interrupt cuts short a sleep in progress, so the thread can leave without
            // waiting out the full interval.
            interrupt();
        }
    }

    private void startRefreshUiThread() {
        // Polling runs only while the activity's current tab is index 2, this fragment's tab; on
        // any other tab nothing is started.
        if (transActivity.mCurTabPosition != 2) {
            return;
        }
        // A finished Thread cannot be started again, so a dead one is replaced with a new
        // instance.
        if (mThread == null || !mThread.isAlive()) {
            mThread = new UiThread();
            mThread.start();
        }
    }

    /**
     * An existing thread is woken from its pause; with none, a new one is started, subject to the
     * same tab check.
     */
    private void resumeRefreshUiThread() {
        if (mThread != null) {
            mThread.resumeThread();
        } else {
            startRefreshUiThread();
        }
    }

    private void stopRefreshUiThread() {
        if (mThread != null) {
            mThread.stopThread();
            // Dropping the reference lets a later resume create a new thread.
            mThread = null;
        }
    }

    private void pauseRefreshUiThread() {
        if (mThread != null) {
            mThread.pauseThread();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopRefreshUiThread();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses instead of stopping, so onResume wakes the same thread.
        pauseRefreshUiThread();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Under touch exploration the interval becomes 10000 ms, otherwise it is set back to 1500.
        // The thread reads the field before each sleep, so the change applies from the next cycle.
        AccessibilityManager systemService = (AccessibilityManager) transActivity.getSystemService(Context.ACCESSIBILITY_SERVICE);
        systemService.isEnabled();
        // 开启触摸浏览（读屏）时降低刷新频率
        boolean touchExplorationEnabled = systemService.isTouchExplorationEnabled();
        if (touchExplorationEnabled) {
            SLEEPTIME = 10000;
        } else {
            SLEEPTIME = 1500;
        }
        // Runs after SLEEPTIME is set, so a newly started thread sleeps for the new interval from
        // its first pass.
        resumeRefreshUiThread();
    }
}
