/*
 * Shows the automatic backup progress for photos, videos, audio and documents as a sectioned list
 * that is polled from the transfer service. A background UiThread posts MSG_REFRESH_UI to the
 * main-thread handler every SLEEPTIME ms. The handler then calls getBackupTrans, which reads each
 * type's pending count, total, speed and running state from the service and groups the items under
 * an in-progress or completed header. Lifecycle callbacks start, pause, resume and stop that
 * thread, and they act only while the activity's tab index is 2. Tapping a status icon pauses or
 * continues one type and rebuilds the list at once.
 */
package com.lenovo.ssww.smartstorage.ui.trans.othertrans;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;

import androidx.recyclerview.widget.RecyclerView;

import com.lenovo.ssww.smartstorage.MyApplication;
import com.lenovo.ssww.smartstorage.R;
import com.lenovo.ssww.smartstorage.db.bean.BackupSettings;
import com.lenovo.ssww.smartstorage.db.dao.BackupSettingDao;
import com.lenovo.ssww.smartstorage.model.LoginEliSt;
import com.lenovo.ssww.smartstorage.model.LoginManage;
import com.lenovo.ssww.smartstorage.model.adapter.BackupTransAdapter;
import com.lenovo.ssww.smartstorage.model.deviceapi.bean.backup.BackupTrans;
import com.lenovo.ssww.smartstorage.model.deviceapi.bean.file.TransBackupSection;
import com.lenovo.ssww.smartstorage.model.transfer.TransferState;
import com.lenovo.ssww.smartstorage.service.OneSpaceService;
import com.lenovo.ssww.smartstorage.utils.EmptyUtils;
import com.lenovo.ssww.smartstorage.utils.FileUtils;
import com.lenovo.ssww.smartstorage.utils.NetCheckUtil;
import com.lenovo.ssww.smartstorage.widget.EmptyLayout;
import com.lenovo.ssww.smartstorage.widget.RecyclerLinearLayoutManager;

import java.util.ArrayList;
import java.util.List;

public class BackupFragment extends BaseNavFragment {
    private static final String TAG = "BackupFragment";

    private OneSpaceService mTransferService = null;//文件传输服务

    private LoginEliSt mLoginEliSt;//用户数据

    /**
     * Created by startRefreshUiThread and discarded by stopRefreshUiThread in onStop. onPause only
     * parks it, so onResume or onStart can wake the same thread.
     */
    private UiThread mThread = null;//刷新线程

    private static final int MSG_REFRESH_UI = 10;

    /**
     * The token retry of the list rebuild. It is removed before each post, so ticks during a
     * token refresh keep one retry pending instead of one more for every tick.
     */
    private final Runnable mRefreshRetry = () -> {
        mLoginEliSt = LoginManage.getInstance().getLoginEliSt();
        getBackupTrans();
    };

    /**
     * Runs the delayed token-refresh work on the main thread. onStop removes every callback on it,
     * so none of that work fires after the fragment stops.
     */
    private final Handler mStartHandler = new Handler();

    /**
     * This is the backing list handed to the adapter. It is cleared and refilled in place and
     * never reassigned, so the adapter keeps seeing the current contents.
     */
    private final List<TransBackupSection> mBackupList = new ArrayList<>();
    private BackupTransAdapter mAdapter;
    private RecyclerView mRecyclerView;
    private EmptyLayout mEmptyLayout;
    /**
     * Poll interval in ms. onResume raises it to 10000 when touch exploration is on, and sets it
     * back to 1500 when it is off.
     */
    private int SLEEPTIME = 1500;

    @SuppressLint("HandlerLeak")
    private final Handler handler = new Handler() {
        // Receives the poll ticks on the main thread. Any exception from a rebuild is swallowed,
        // so one failed tick does not crash the screen and the next tick simply tries again.
        public void handleMessage(Message msg) {
            if (msg.what == MSG_REFRESH_UI) {
                try {
                    getBackupTrans();
                } catch (Exception ignored) {
                }
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Rebuilds the list on the main thread. If a token refresh is needed, it schedules a single
     * retry after 2000 ms that reloads login data first. Each enabled type becomes a BackupTrans
     * with a type code of 1 to 4 (photo, video, audio, document), and the click handler maps that
     * code back to service calls. With no login data, the list and the views keep their previous
     * state.
     */
    private void getBackupTrans() {
        ArrayList<TransBackupSection> tmpBackup = new ArrayList<>();//正在进行中的备份传输
        ArrayList<TransBackupSection> tmpFinish = new ArrayList<>();//已完成列表的备份传输
        if (transActivity.isInvalidRefresh()) return;
        if (transActivity.isNeedRefreshToken()) {
            mStartHandler.removeCallbacks(mRefreshRetry);
            mStartHandler.postDelayed(mRefreshRetry, 2000);
            return;
        }
        if (mLoginEliSt != null) {
            String SN = mLoginEliSt.getDevice().getSn();//获取当前网盘SN号，用于查询备份设置信息
            // Settings are looked up by user name and device SN, so each user-device pair has its
            // own set of backup switches.
            BackupSettings settings = BackupSettingDao.getSettings(mLoginEliSt.getUserInfo().getName(), SN);
            if (settings.getAutoBackupAlbum()) {
                //相册
                String backupType = getString(R.string.file_type_pic);
                int listSize = mTransferService.getAlbumBackupListSize();
                int total = mTransferService.getAblumBackupTotal();
                String speed = FileUtils.fmtFileSize(mTransferService.getAlbumBackupSpeed()) + "/s";
                // The state is decided in order. START or PAUSE comes from the service. NOT_WIFI
                // replaces it when Wi-Fi is missing and the Wi-Fi-only setting is on. NOT_NETWORK
                // overrides both when there is no network at all. For example, an active backup
                // with no network shows NOT_NETWORK.
                TransferState state = mTransferService.isAlbumBackingUp() ? TransferState.START : TransferState.PAUSE;
                if (!NetCheckUtil.isWifiAvailable(transActivity) && mLoginEliSt.getUserSettings().getIsBackupAlbumOnlyWifi()) {
                    state = TransferState.NOT_WIFI;
                }
                if (!NetCheckUtil.isNetworkAvailable(transActivity)) {
                    state = TransferState.NOT_NETWORK;
                }
                BackupTrans backupTrans = new BackupTrans(backupType, 1, state, speed, total, listSize);
                // A type whose pending list is empty goes to the completed group. For example,
                // listSize 0 with total 120 is shown as finished, while listSize 5 is shown under
                // in-progress.
                if (listSize == 0) {
                    tmpFinish.add(new TransBackupSection(backupTrans));
                } else {
                    tmpBackup.add(new TransBackupSection(backupTrans));
                }
            }
            // Same steps as the photo block, with type code 2.
            if (settings.getAutoBackupVideo()) {
                //视频
                String backupType = getString(R.string.file_type_video);
                int listSize = mTransferService.getBackupVideoList();
                int total = mTransferService.getBackupVideoTotal();
                String speed = FileUtils.fmtFileSize(mTransferService.getBackupVideoSpeed()) + "/s";
                TransferState state = mTransferService.isBackingUpVideo() ? TransferState.START : TransferState.PAUSE;
                if (!NetCheckUtil.isWifiAvailable(transActivity) && mLoginEliSt.getUserSettings().getIsBackupAlbumOnlyWifi()) {
                    state = TransferState.NOT_WIFI;
                }
                if (!NetCheckUtil.isNetworkAvailable(transActivity)) {
                    state = TransferState.NOT_NETWORK;
                }
                BackupTrans backupTrans = new BackupTrans(backupType, 2, state, speed, total, listSize);
                if (listSize == 0) {
                    tmpFinish.add(new TransBackupSection(backupTrans));
                } else {
                    tmpBackup.add(new TransBackupSection(backupTrans));
                }
            }
            // Same steps as the photo block, with type code 3.
            if (settings.getAutoBackupAudio()) {
                //语音
                String backupType = getString(R.string.file_type_audio);
                int listSize = mTransferService.getBackupAudioList();
                int total = mTransferService.getBackupAudioTotal();
                String speed = FileUtils.fmtFileSize(mTransferService.getBackupAudioSpeed()) + "/s";
                TransferState state = mTransferService.isBackingUpAudio() ? TransferState.START : TransferState.PAUSE;
                if (!NetCheckUtil.isWifiAvailable(transActivity) && mLoginEliSt.getUserSettings().getIsBackupAlbumOnlyWifi()) {
                    state = TransferState.NOT_WIFI;
                }
                if (!NetCheckUtil.isNetworkAvailable(transActivity)) {
                    state = TransferState.NOT_NETWORK;
                }
                BackupTrans backupTrans = new BackupTrans(backupType, 3, state, speed, total, listSize);
                if (listSize == 0) {
                    tmpFinish.add(new TransBackupSection(backupTrans));
                } else {
                    tmpBackup.add(new TransBackupSection(backupTrans));
                }
            }
            // Same steps as the photo block, with type code 4.
            if (settings.getAutoBackupDoc()) {
                //文档
                String backupType = getString(R.string.item_type_doc);
                int listSize = mTransferService.getDocBackupListSize();
                int total = mTransferService.getDocBackupTotal();
                String speed = FileUtils.fmtFileSize(mTransferService.getBackupDocSpeed()) + "/s";
                TransferState state = mTransferService.isDocBackingUp() ? TransferState.START : TransferState.PAUSE;
                if (!NetCheckUtil.isWifiAvailable(transActivity) && mLoginEliSt.getUserSettings().getIsBackupAlbumOnlyWifi()) {
                    state = TransferState.NOT_WIFI;
                }
                if (!NetCheckUtil.isNetworkAvailable(transActivity)) {
                    state = TransferState.NOT_NETWORK;
                }
                BackupTrans backupTrans = new BackupTrans(backupType, 4, state, speed, total, listSize);
                if (listSize == 0) {
                    tmpFinish.add(new TransBackupSection(backupTrans));
                } else {
                    tmpBackup.add(new TransBackupSection(backupTrans));
                }
            }
            // The list is rebuilt from scratch each time: an in-progress header and its items,
            // then a completed header and its items. A group with no items gets no header.
            mBackupList.clear();
            if (!EmptyUtils.isEmpty(tmpBackup)) {
                TransBackupSection section = new TransBackupSection(false, false, getString(R.string.txt_backup_ing), "");
                mBackupList.add(section);
                mBackupList.addAll(tmpBackup);
            }
            if (!EmptyUtils.isEmpty(tmpFinish)) {
                TransBackupSection section = new TransBackupSection(false, false, getString(R.string.backup_completed), "");
                mBackupList.add(section);
                mBackupList.addAll(tmpFinish);
            }

            // When no backup type is enabled, the list is empty and the empty layout takes the
            // recycler's place.
            if (mBackupList.size() == 0) {
                mRecyclerView.setVisibility(View.GONE);
                mEmptyLayout.setVisibility(View.VISIBLE);
            } else {
                mRecyclerView.setVisibility(View.VISIBLE);
                mEmptyLayout.setVisibility(View.GONE);
            }

            // Focus is captured before notifyDataSetChanged so it can be put back after rebinding.
            // The adapter position of the focused row and the id of its focused descendant are
            // saved for that.
            View view = mRecyclerView.getFocusedChild();
            //当没有焦点View时直接刷新界面
            if (view == null) {
                mAdapter.notifyDataSetChanged();
                return;
            }

            //获取当前View的位置
            final int childAdapterPosition = mRecyclerView.getChildAdapterPosition(view);
            //当前View是否获取到焦点
            View finalTmpView = view.findFocus();
            //获取焦点的id
            final int viewId = finalTmpView != null ?
                    finalTmpView.getId() : -1;

            mAdapter.notifyDataSetChanged();

            //延时处理刷新后数据的焦点
            mRecyclerView.post(() -> {
                RecyclerView.ViewHolder viewHolder = mRecyclerView.findViewHolderForAdapterPosition(childAdapterPosition);
                if (viewHolder != null) {
                    //当前位置的View
                    final View holderItemView = viewHolder.itemView;
                    if (viewId != -1) {
                        //当获取焦点的id不为-1则寻找对应的id的View获取焦点
                        final View view1 = holderItemView.findViewById(viewId);
                        if (view1 != null) {
                            //找到了对应id的View并获取到焦点
                            view1.requestFocus();
                        } else {
                            //没找到对应id的View，则获取数据项的View焦点
                            holderItemView.requestFocus();
                        }

                    } else {
                        //当获取焦点的id为-1时，则获取数据项的View焦点
                        holderItemView.requestFocus();
                    }
                }
            });
        }
    }

    /**
     * Binds the empty layout and the recycler, then attaches the adapter to the shared
     * mBackupList. This must run before any getBackupTrans call, because that method uses
     * mRecyclerView and mAdapter.
     */
    private void initViews(View mView) {
        mEmptyLayout = $(mView, R.id.layout_empty);
        mEmptyLayout.setEmptyImage(R.drawable.empty_custom);
        mEmptyLayout.setEmptyContent(R.string.txt_empty_trans_list);
        mRecyclerView = $(mView, R.id.recycler_view);
        RecyclerLinearLayoutManager layoutManager = new RecyclerLinearLayoutManager(transActivity);
        mRecyclerView.setLayoutManager(layoutManager);

        mAdapter = new BackupTransAdapter(transActivity, mBackupList);
        mRecyclerView.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();

        mAdapter.addChildClickViewIds(R.id.icon_status);
        mAdapter.setOnItemChildClickListener((adapter, view, position) -> {
            if (view.getId() == R.id.tv_status_action ||
                    view.getId() == R.id.icon_status) {
                TransBackupSection item = (TransBackupSection) adapter.getItem(position);
                BackupTrans backupTrans = item != null ? item.getBackupTrans() : null;
                if (backupTrans != null) {
                    // A PAUSE item is continued. Any other state, including NOT_WIFI and
                    // NOT_NETWORK, gets the matching pause call. A type code outside 1 to 4
                    // matches neither switch, so nothing happens.
                    if (backupTrans.getState() == TransferState.PAUSE) {
                        switch (backupTrans.getBackupType()) {
                            case 1:
                                mTransferService.continueBackup();
                                break;
                            case 2:
                                mTransferService.continueBackupVideo();
                                break;
                            case 3:
                                mTransferService.continueBackupAudio();
                                break;
                            case 4:
                                mTransferService.continueBackupDoc();
                                break;
                        }
                    } else {
                        switch (backupTrans.getBackupType()) {
                            case 1:
                                mTransferService.pauseBackup();
                                break;
                            case 2:
                                mTransferService.pauseBackupVideo();
                                break;
                            case 3:
                                mTransferService.pauseBackupAudio();
                                break;
                            case 4:
                                mTransferService.pauseBackupDoc();
                                break;
                        }
                    }
                    // Rebuilds at once so the icon reflects the new state without waiting for the
                    // next poll tick.
                    getBackupTrans();

                }
            }
        });
    }

    /**
     * Poll loop that sends MSG_REFRESH_UI to the handler and then sleeps SLEEPTIME ms, until it is
     * stopped. Pausing makes the loop wait on this thread object's monitor. resumeThread clears
     * the flag and notifies under the same lock. stopThread interrupts any sleep or wait so the
     * loop rechecks stop.
     */
    public class UiThread extends Thread {
        private boolean stop = false;
        private boolean pause = false;

        /*外部停止线程*/
        public void stopThread() {
            this.stop = true;
            interrupt();
        }

        /*外部暂停线程*/
        void pauseThread() {
            this.pause = true;
        }

        /*外部恢复线程*/
        void resumeThread() {
            synchronized (this) {
                this.pause = false;
                notify();
            }
        }

        @Override
        public void run() {
            // An interrupt during sleep or wait is swallowed, and the loop condition is checked
            // again afterwards.
            while (!stop) {
                if (pause) {
                    // 如果暂停，则使用wait()方法
                    try {
                        synchronized (this) {
                            // The flag is checked again under the lock, so a resume that lands
                            // between the outer check and the wait is not lost.
                            if (this.pause) this.wait();
                        }
                    } catch (InterruptedException ignored) {
                    }
                }
                // 获取最新的进度
                try {
                    Message msg = new Message();
                    msg.what = MSG_REFRESH_UI;
                    // Once a pause ends, one message is sent straight away, so the list refreshes
                    // right after the resume.
                    handler.sendMessage(msg);

                    // SLEEPTIME is read on every pass, so a value changed in onResume takes effect
                    // from the next sleep.
                    Thread.sleep(SLEEPTIME);
                } catch (Exception ignored) {
                }
            }
        }
    }

    /*暂停刷新线程*/
    private void pauseRefreshUiThread() {
        if (mThread != null) {
            mThread.pauseThread();
        }
    }

    /*恢复刷新线程*/
    private void resumeRefreshUiThread() {
        // Only the tab at index 2 polls. On other tabs this method does nothing.
        if (transActivity.mTransIndex != 2) return;
        if (mThread != null) {
            mThread.resumeThread();
        } else {
            startRefreshUiThread();
        }
    }

    /*开启刷新线程*/
    private void startRefreshUiThread() {
        if (transActivity.mTransIndex != 2) return;
        // A thread that has finished is replaced with a new one. A live thread is kept rather than
        // started a second time.
        if (mThread == null || !mThread.isAlive()) {
            mThread = new UiThread();
            mThread.start();
        }
    }

    /*停止刷新线程*/
    private void stopRefreshUiThread() {
        // Clearing the field makes the next start build a fresh thread, since a finished Thread
        // cannot be started again.
        if (mThread != null) {
            mThread.stopThread();
            mThread = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_trans_backup, null);
        // transActivity and the service must be set before initViews, because its adapter and
        // layout manager take the activity.
        transActivity = (TransActivity) getActivity();
        mTransferService = MyApplication.getService();
        mLoginEliSt = LoginManage.getInstance().getLoginEliSt();
        initViews(view);
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing only parks the thread. onStop is where it ends.
        pauseRefreshUiThread();
    }

    @Override
    public void onResume() {
        super.onResume();
        AccessibilityManager accessibilityManager = (AccessibilityManager) transActivity.getSystemService(Context.ACCESSIBILITY_SERVICE);
        accessibilityManager.isEnabled();
        // The touch-exploration check picks the poll interval, and the new value is used from the
        // thread's next sleep.
        boolean isOpenTouch = accessibilityManager.isTouchExplorationEnabled();
        // 触摸浏览开启时降低刷新频率
        if (isOpenTouch) {
            SLEEPTIME = 10000;
        } else {
            SLEEPTIME = 1500;
        }
        // Resume acts only when a thread already exists. On first display, onStart, which runs
        // before onResume, creates it.
        if (mThread != null) {
            resumeRefreshUiThread();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (transActivity.isInvalidRefresh()) return;
        // While a token refresh is pending, polling starts after 2000 ms with reloaded login data.
        // If the fragment stops first, onStop cancels it.
        if (transActivity.isNeedRefreshToken()) {
            mStartHandler.postDelayed(() -> {
                mLoginEliSt = LoginManage.getInstance().getLoginEliSt();
                resumeRefreshUiThread();
            }, 2000);
            return;
        }
        resumeRefreshUiThread();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Removes both the pending token retries and the delayed starts, then ends the poll
        // thread.
        mStartHandler.removeCallbacksAndMessages(null);
        stopRefreshUiThread();
    }
}
