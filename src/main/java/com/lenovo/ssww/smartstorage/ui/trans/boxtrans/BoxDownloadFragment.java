/*
 * Shows box download tasks and completed download records in one sectioned RecyclerView. Active
 * tasks come from the transfer service and history comes from the database DAO. A background
 * UiThread posts a refresh message every SLEEPTIME ms to the handler. The handler rebuilds the
 * list unless a finger is down, which the touch listener registered with the activity tracks.
 * onResume starts or wakes that thread, onPause parks it, and onDestroy stops it, clears pending
 * handler work and unregisters the listener. Row clicks open completed files, status clicks pause,
 * continue or retry tasks, and long clicks delete after confirmation. getCmdList builds the
 * control menu from the flags left by the last rebuild.
 */
package com.lenovo.ssww.smartstorage.ui.trans.boxtrans;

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
import com.lenovo.ssww.smartstorage.db.bean.SafeBoxTrans;
import com.lenovo.ssww.smartstorage.db.dao.SafeBoxTransferDao;
import com.lenovo.ssww.smartstorage.model.LoginEliSt;
import com.lenovo.ssww.smartstorage.model.LoginManage;
import com.lenovo.ssww.smartstorage.model.adapter.BoxTransferAdapter;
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

public class BoxDownloadFragment extends BaseBoxFragment {
    private static final String TAG = "BoxDownloadFragment";

    private LoginEliSt loginEliSt;
    private OneSpaceService mTransferService = null;

    private RecyclerView mRecyclerView;
    private BoxTransferAdapter mAdapter;
    private EmptyLayout mEmptyLayout;

    /**
     * Rebuilt in place on every refresh rather than replaced, because the adapter was handed this
     * same list instance in initAdapter.
     */
    private final List<TransferSection> mTransferList = new ArrayList<>();
    /**
     * Failed rows from the last rebuild; the same TransferSection objects also sit in
     * mTransferList. getCmdList greys the retry and clear-failed entries when this is empty.
     */
    private final List<TransferSection> mTransferFailedList = new ArrayList<>();

    /**
     * True after a rebuild that found at least one download not in COMPLETE state.
     */
    private boolean isActive = false;
    /**
     * Stays true unless some non-complete download is in a state other than PAUSE, so it is also
     * true when nothing is active.
     */
    private boolean isAllPause = true;

    private static final int MSG_REFRESH_UI = 0x0A;
    private UiThread mThread = null;
    private BoxTransActivity.MyTouchListener myTouchListener;
    /**
     * Set on ACTION_DOWN and cleared on ACTION_UP or ACTION_CANCEL; while set, periodic ticks skip
     * the rebuild so rows do not shift under the finger.
     */
    private boolean isTouchEvent =false;
    /**
     * Milliseconds the UiThread sleeps between ticks, read on each loop; onResume sets it to 10000
     * under touch exploration and 1500 otherwise.
     */
    private int SLEEPTIME = 1500;

    /**
     * uid and sn filter the history query; they are set only when a login with a bound device
     * exists, otherwise they keep their earlier values.
     */
    private long uid;
    private String sn;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_trans_upload, null);

        // Casting here means the fragment only works when hosted by BoxTransActivity; any other
        // host throws ClassCastException.
        transActivity = (BoxTransActivity) getActivity();

        loginEliSt = LoginManage.getInstance().getLoginEliSt();
        if (loginEliSt != null && loginEliSt.getDevice() != null) {
            uid = loginEliSt.getUserInfo().getUid().intValue();
            sn = loginEliSt.getDevice().getSn();
        }
        // Views are built before the service lookup can start the refresh thread, whose ticks
        // rebuild the list through mRecyclerView and mAdapter.
        initViews(view);
        initTransferService();

        // Returns true only for ACTION_DOWN; the other actions update the flag or are ignored and
        // return false.
        myTouchListener = ev -> {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    isTouchEvent = true;
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    isTouchEvent = false;
                    break;
            }
            return false;
        };
        // Paired with unRegisterMyTouchListener in onDestroy.
        transActivity.registerMyTouchListener(myTouchListener);
        return view;

    }

    /**
     * 初始化Views
     */
    private void initViews(View view) {
        mEmptyLayout = $(view, R.id.layout_empty);
        mEmptyLayout.setEmptyImage(R.drawable.empty_custom);
        mEmptyLayout.setEmptyContent(R.string.txt_empty_trans_list);
        initAdapter(view);
    }

    /**
     * 初始化adapter
     */
    private void initAdapter(View view) {
        mRecyclerView = $(view, R.id.recycler_view);
        RecyclerLinearLayoutManager layoutManager = new RecyclerLinearLayoutManager(transActivity);
        mRecyclerView.setLayoutManager(layoutManager);
        // The adapter keeps a reference to mTransferList, so every later rebuild of that list only
        // needs a notify call.
        mAdapter = new BoxTransferAdapter(getContext(), mTransferService, mTransferList);
        mAdapter.setUpload(false);
        mRecyclerView.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();

        // Headers and rows without an element are ignored. Only history records open a file; live
        // tasks do nothing on click. A download's local path is its destination folder plus the
        // source name, so toPath "/sdcard/Box" and srcName "a.jpg" give "/sdcard/Box/a.jpg".
        // Pictures go to the picture viewer as a one-item list starting at index 0, and other
        // files go to the generic opener.
        mAdapter.setOnItemClickListener((adapter, view1, position) -> {
            TransferSection transferSection = (TransferSection) adapter.getItem(position);
            if (transferSection.isHeader()) return;
            BaseTransferElement transferElement = transferSection.getTransferElement();
            if (transferElement == null) return;

            String path;
            if (transferElement.isDownload()) {
                path = transferElement.getToPath()
                        + File.separator + transferElement.getSrcName();
            } else {
                path = transferElement.getSrcPath();
            }
            File file = new File(path);
            if (transferElement.isRecord()) {
                if (FileUtils.isPictureFile(transferElement.getSrcName())) {
                    ArrayList<File> picPathList = new ArrayList<>();
                    picPathList.add(file);
                    FileUtils.openLocalPicture(transActivity, 0, picPathList);
                } else {
                    FileUtils.openLocalFile(file);
                }
            }
        });
        // The return value of doDelete tells the adapter whether the long click was consumed; it
        // is false on headers and on rows without an element.
        mAdapter.setOnItemLongClickListener((adapter, view12, position) -> doDelete(position));

        // Only the status text and status icon react. The action depends on the current state:
        // PAUSE continues, FAILED retries, and any other state pauses. Uploads are addressed by
        // pid when one is present, otherwise by source path. The list is rebuilt at once so the
        // row shows the change without waiting for the next tick.
        mAdapter.setOnItemChildClickListener((adapter, view1, position) -> {
            if (view1.getId() == R.id.tv_status_action
                    || view1.getId() == R.id.icon_status) {
                TransferSection transferSection = (TransferSection) adapter.getItem(position);
                BaseTransferElement element = transferSection.getTransferElement();
                if (element.isDownload()) {
                    if (element.getState() == TransferState.PAUSE) {
                        mTransferService.continueBoxDownload(element.getSrcPath());
                    } else if (element.getState() == TransferState.FAILED) {
                        // A failed download is retried by pausing it and then continuing it.
                        mTransferService.pauseBoxDownload(element.getSrcPath());
                        mTransferService.continueBoxDownload(element.getSrcPath());
                    } else {
                        mTransferService.pauseBoxDownload(element.getSrcPath());
                    }
                } else {
                    String pid = element.getPid();
                    if (element.getState() == TransferState.PAUSE) {
                        if (EmptyUtils.isEmpty(pid)) {
                            mTransferService.continueBoxUpload(element.getSrcPath());
                        } else {
                            mTransferService.continueBoxUploadByPid(pid);
                        }
                    } else if (element.getState() == TransferState.FAILED) {
                        if (EmptyUtils.isEmpty(pid)) {
                            mTransferService.pauseBoxUpload(element.getSrcPath());
                            mTransferService.continueBoxUpload(element.getSrcPath());
                        } else {
                            // Same retry as for downloads: pause, then continue, but addressed by
                            // pid.
                            mTransferService.pauseBoxUploadByPid(pid);
                            mTransferService.continueBoxUploadByPid(pid);
                        }
                    } else {
                        if (EmptyUtils.isEmpty(pid)) {
                            mTransferService.pauseBoxUpload(element.getSrcPath());
                        } else {
                            mTransferService.pauseBoxUploadByPid(pid);
                        }
                    }
                }
                refreshTransferList();
            }
        });
    }

    /**
     * 删除传输任务或记录
     */
    private boolean doDelete(final int position) {
        // Returns true as soon as the dialog is shown; nothing is removed unless the positive
        // button is pressed.
        TransferSection transferSection = mAdapter.getItem(position);
        if (transferSection.isHeader()) return false;
        BaseTransferElement transferElement = transferSection.getTransferElement();
        if (transferElement == null) return false;
        new LenovoDialog.Builder(transActivity)
                .title(R.string.confirm_delete)
                .positive(R.string.confirm)
                .onPositive((dialog, which) -> {
                    dialog.dismiss();
                    // History records are removed by their database id. Live tasks are removed by
                    // user, device, source path and destination path, and are then cancelled in
                    // the service. Those keys come from the current login rather than the cached
                    // uid and sn.
                    if (transferElement.isRecord()) {
                        SafeBoxTransferDao.remove(transferElement.getId());
                    } else {
                        SafeBoxTransferDao.remove(LoginManage.getInstance().getLoginEliSt().getUserInfo().getUid().intValue(),
                                LoginManage.getInstance().getLoginEliSt().getDevice().getSn(),
                                transferElement.getSrcPath(), transferElement.getToPath());
                        if (transferElement.isDownload()) {
                            mTransferService.cancelBoxDownload(transferElement.getSrcPath());
                        } else {
                            if (EmptyUtils.isEmpty(transferElement.getPid())) {
                                mTransferService.cancelBoxUpload(transferElement.getSrcPath());
                            } else {
                                mTransferService.cancelBoxUploadByPid(transferElement.getPid());
                            }
                        }
                    }
                    // The list is rebuilt right away so the deleted row disappears before the next
                    // tick.
                    ToastHelper.showToast(R.string.tip_delete_success);
                    refreshTransferList();
                })
                .negative(R.string.cancel)
                .show();
        return true;
    }

    private void initTransferService() {
        // When the service is still null, no thread starts here; onResume later starts one through
        // resumeRefreshUiThread because mThread is then null.
        mTransferService = MyApplication.getService();
        if (mTransferService != null) {
            startRefreshUiThread();
        }
    }

    private void startRefreshUiThread() {
        // Prevents a second refresh thread while one is alive.
        if (mThread != null && mThread.isAlive()) return;
        mThread = new UiThread();
        mThread.start();
    }

    /**
     * Only sets the flag; the thread parks at the top of its next loop, so one more tick can still
     * be posted after this.
     */
    private void pauseRefreshUiThread() {
        if (mThread != null) {
            mThread.pauseThread();
        }
    }

    /**
     * Wakes a parked thread, or starts a fresh one after stopRefreshUiThread or a failed start.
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
            // Cleared because a finished Thread cannot be restarted; a later resume creates a new
            // one.
            mThread = null;
        }
    }

    /**
     * Loops until stopped: when paused it waits on its own monitor, otherwise it posts one refresh
     * message and sleeps SLEEPTIME ms.
     */
    public class UiThread extends Thread {
        private volatile boolean stop = false;
        private volatile boolean pause = false;

        @Override
        public void run() {
            while (!stop) {
                if (pause) {
                    try {
                        synchronized (this) {
                            // The flags are checked again under the monitor that resumeThread also
                            // takes. This way a resume that lands between the outer check and
                            // wait() is not lost and the thread does not wait forever.
                            if (pause && !stop) wait();
                        }
                    } catch (InterruptedException ignored) {
                    }
                }

                try {
                    Message msg = new Message();
                    msg.what = MSG_REFRESH_UI;
                    // The handler runs refreshTransferList on its own looper thread, not on this
                    // background thread.
                    handler.sendMessage(msg);
                    // An interrupt from stopThread ends the sleep early. The exception is
                    // swallowed, and the loop condition then sees stop and exits.
                    Thread.sleep(SLEEPTIME);
                } catch (Exception ignored) {
                }
            }
        }

        public void stopThread() {
            stop = true;
            // The interrupt breaks a pending wait() or sleep() so the thread ends promptly instead
            // of after up to SLEEPTIME ms.
            this.interrupt();
        }

        public void pauseThread() {
            pause = true;
        }

        public void resumeThread() {
            synchronized (this) {
                pause = false;
                //唤醒当前的wait线程
                notify();
            }
        }
    }

    /**
     * The token retry of the list rebuild. It is removed before each post, so ticks during a
     * token refresh keep one retry pending instead of one more for every tick.
     */
    private final Runnable mRefreshRetry = () -> {
        // Only loginEliSt is reloaded here; uid and sn are refreshed in onResume.
        loginEliSt = LoginManage.getInstance().getLoginEliSt();
        refreshTransferList();
    };

    @SuppressLint("HandlerLeak")
    final Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REFRESH_UI:
                    // Exceptions from a rebuild are swallowed so one failing pass does not end the
                    // ticks; the next tick tries again.
                    try {
                        //刷新UI
                        if (!isTouchEvent){
                            refreshTransferList();
                        }
                    } catch (Exception ignored) {
                    }
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Rebuilds two sections: downloads not yet complete, then completed history. Each section gets
     * a header only when it has rows. The method is synchronized on the fragment instance.
     */
    private synchronized void refreshTransferList() {
        // Both lists are cleared only when the refresh proceeds, so an invalid refresh or a pending
        // token leaves the current rows in place until a later pass rebuilds them.
        List<TransferSection> tmpList = new ArrayList<>();
        // An invalid refresh returns without posting a retry; the next tick or action checks
        // again.
        if (transActivity.isInvalidRefresh()){
            return;
        }
        if (transActivity.isNeedRefreshToken()) {
            handler.removeCallbacks(mRefreshRetry);
            handler.postDelayed(mRefreshRetry, 2000);
        } else {

            boolean hasElement;
            mTransferList.clear();
            mTransferFailedList.clear();
            List<DownloadElement> downloadList = mTransferService.getBoxDownloadList();
            //所有传输任务
            isActive = false;
            isAllPause = true;

            if (!EmptyUtils.isEmpty(downloadList)) {
                hasElement = true;

                for (DownloadElement downloadElement : downloadList) {
                    if (downloadElement == null) continue;
                    if (downloadElement.getState() == TransferState.PAUSE) {
                        break;
                    }
                }
                // COMPLETE tasks are skipped because they appear in the history section. For
                // example, states PAUSE, COMPLETE and FAILED give two rows, isActive true,
                // isAllPause false because FAILED is not PAUSE, and one failed row. Two PAUSE
                // tasks leave isAllPause true.
                for (DownloadElement downloadElement : downloadList) {
                    if (downloadElement == null) continue;
                    if (downloadElement.getState() == TransferState.COMPLETE) continue;
                    isActive = true;
                    TransferSection e = new TransferSection(downloadElement, false);
                    tmpList.add(e);
                    if (downloadElement.getState() != TransferState.PAUSE) {
                        isAllPause = false;
                    }
                    if (downloadElement.getState() == TransferState.FAILED) {
                        mTransferFailedList.add(e);
                    }
                }

            } else {
                hasElement = false;
            }
            // The header action reads continue when every active task is paused and stop
            // otherwise. hasElement reflects the raw service list, so it is true even when every
            // task is complete.
            TransferSection head = new TransferSection(false,
                    hasElement, getString(R.string.downloading),
                    isAllPause ? getString(R.string.txt_continue) : getString(R.string.txt_stop));

            // With no non-complete tasks the header is dropped and the downloading section does
            // not appear at all.
            if (!tmpList.isEmpty()) {
                mTransferList.add(head);
                mTransferList.addAll(tmpList);
            }

            //清除tmpList中的数据
            tmpList.clear();

            //已完成的数据
            //history
            List<SafeBoxTrans> downloadHisList = SafeBoxTransferDao.all(uid, sn, 1, true);
            if (!EmptyUtils.isEmpty(downloadHisList)) {
                hasElement = true;
                // Each history entry becomes a TransferRecord; these are the rows that isRecord()
                // lets open on click and delete by id.
                for (SafeBoxTrans download : downloadHisList) {
                    TransferRecord transferRecord = new TransferRecord(download);
                    TransferSection e = new TransferSection(transferRecord, false);
                    tmpList.add(e);
                }
            } else {
                hasElement = false;
            }
            head = new TransferSection(true,
                    hasElement, getString(R.string.download_completed),
                    getString(R.string.clear_record));
            if (!tmpList.isEmpty()) {
                mTransferList.add(head);
                mTransferList.addAll(tmpList);
            }

            // The empty layout replaces the list only when both sections are empty.
            if (mTransferList.isEmpty()) {
                mRecyclerView.setVisibility(View.GONE);
                mEmptyLayout.setVisibility(View.VISIBLE);
            } else {
                mRecyclerView.setVisibility(View.VISIBLE);
                mEmptyLayout.setVisibility(View.GONE);
            }

            // Focus is kept across the rebind. The focused row's adapter position and focused
            // descendant id are recorded before notifyDataSetChanged, and focus is restored
            // afterwards. When nothing in the list has focus, a plain notify is enough.
            View focusChild = mRecyclerView.getFocusedChild();
            if (focusChild == null){
                mAdapter.notifyDataSetChanged();
                return;
            }
            int focusViewChildPosition = mRecyclerView.getChildAdapterPosition(focusChild);
            // -1 means no descendant inside the row had focus, so the row itself gets focus back.
            int focusViewId = -1;
            if (focusChild.findFocus() != null){
                View childFocus = focusChild.findFocus();
                focusViewId = childFocus.getId();
            }

            mAdapter.notifyDataSetChanged();
            final int finalFocusViewId = focusViewId;
            // Posted so it runs after the new items are laid out. A null holder, as when that
            // position is off screen or gone, skips restoring. If rows moved, the same position
            // may now hold a different row.
            mRecyclerView.post(() -> {
                RecyclerView.ViewHolder viewHolder = mRecyclerView.findViewHolderForAdapterPosition(focusViewChildPosition);
                if (viewHolder == null) return;
                View itemView = viewHolder.itemView;
                if (finalFocusViewId != -1){
                    View findViewById = itemView.findViewById(finalFocusViewId);
                    if (findViewById != null){
                        findViewById.requestFocus();
                    }else {
                        itemView.requestFocus();
                    }
                }else {
                    itemView.requestFocus();
                }
            });
        }
    }

    /**
     * Builds one entry per TRANS_CONTROL_TITLE slot, in the same order. With nothing active, all
     * four use color_707070 and flag false. Otherwise slot 0 reads continue when all tasks are
     * paused and stop otherwise. Slot 1 is always black80 and true. Slots 2 and 3 are grey and
     * false when there are no failed rows. For example, two paused tasks with no failures give
     * continue, clear, and then grey retry and clear-failed entries.
     */
    ArrayList<ListItemGenerator> getCmdList() {

        ArrayList<ListItemGenerator> cmdList = new ArrayList<>();
        if (!isActive || mTransferList.isEmpty()) {//点亮浅色
            for (int title : TRANS_CONTROL_TITLE) {
                cmdList.add(new ListItemGenerator(getString(title), R.color.color_707070, false));
            }
        } else {//点亮黑色
            if (isAllPause) {
                cmdList.add(new ListItemGenerator(getString(R.string.continue_transfer_tasks), R.color.black80, true));
            } else {
                cmdList.add(new ListItemGenerator(getString(TRANS_CONTROL_TITLE[0]), R.color.black80, true));
            }
            for (int ii = 1; ii < TRANS_CONTROL_TITLE.length; ii++) {
                if (ii > 1 && mTransferFailedList.isEmpty()) {
                    cmdList.add(new ListItemGenerator(getString(TRANS_CONTROL_TITLE[ii]), R.color.color_707070, false));
                } else {
                    cmdList.add(new ListItemGenerator(getString(TRANS_CONTROL_TITLE[ii]), R.color.black80, true));
                }
            }
        }
        return cmdList;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The thread stops first so it posts nothing more. removeCallbacksAndMessages(null) then
        // drops queued ticks, the pending token retry and any delayed resume from onResume.
        stopRefreshUiThread();
        handler.removeCallbacksAndMessages(null);
        transActivity.unRegisterMyTouchListener(myTouchListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only parks the thread; it stays alive so onResume can wake it without creating a new
        // one.
        pauseRefreshUiThread();
    }

    @Override
    public void onResume() {
        super.onResume();

        AccessibilityManager am = (AccessibilityManager) transActivity.getSystemService(Context.ACCESSIBILITY_SERVICE);



        boolean isAccessibilityEnabled = am.isEnabled();
        boolean isExploreByTouchEnabled = am.isTouchExplorationEnabled();

        // With touch exploration on, ticks come every 10000 ms instead of 1500. The new value
        // applies from the thread's next sleep.
        if (isExploreByTouchEnabled){
            SLEEPTIME = 10000;
        } else {
            SLEEPTIME = 1500;
        }

        // Returning here leaves a thread paused by onPause still paused until a later resume.
        if (transActivity.isInvalidRefresh()){
            return;
        }
        // While a token refresh is pending, reloading the identity and resuming the thread wait
        // 2000 ms. A pending delay is dropped by onDestroy.
        if (transActivity.isNeedRefreshToken()) {
            handler.postDelayed(() -> {
                loginEliSt = LoginManage.getInstance().getLoginEliSt();
                if (loginEliSt != null && loginEliSt.getDevice() != null) {
                    uid = loginEliSt.getUserInfo().getUid().intValue();
                    sn = loginEliSt.getDevice().getSn();
                }
                resumeRefreshUiThread();
            }, 2000);
        } else {
            // Without a pending token, the identity is reloaded and the thread resumed at once, so
            // the history query uses the current uid and sn.
            loginEliSt = LoginManage.getInstance().getLoginEliSt();
            if (loginEliSt != null && loginEliSt.getDevice() != null) {
                uid = loginEliSt.getUserInfo().getUid().intValue();
                sn = loginEliSt.getDevice().getSn();
            }
            resumeRefreshUiThread();
        }
    }
}
