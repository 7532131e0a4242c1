/*
 * Shows the automatic backups as a sectioned list and keeps it current while this transfer tab is
 * visible. A background UiThread posts a refresh message every SLEEPTIME ms to the handler, and
 * the handler calls getBackupTrans. That method asks OneSpaceService for the unfinished count,
 * total, speed and running state of each enabled backup kind. It sorts the kinds into an
 * in-progress group and a completed group under headers, then rebinds the adapter while keeping
 * focus. Lifecycle callbacks start, pause, resume and stop the thread, and tapping a row's status
 * icon pauses or continues that backup kind.
 */
package com.lenovo.ssww.smartstorage.ui.trans.maintrans;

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
import com.lenovo.ssww.smartstorage.ui.MainActivity;
import com.lenovo.ssww.smartstorage.utils.EmptyUtils;
import com.lenovo.ssww.smartstorage.utils.FileUtils;
import com.lenovo.ssww.smartstorage.utils.NetCheckUtil;
import com.lenovo.ssww.smartstorage.widget.EmptyLayout;
import com.lenovo.ssww.smartstorage.widget.RecyclerLinearLayoutManager;

import java.util.ArrayList;
import java.util.List;

/**
 * @Description:备份
 */
public class BackupFragment extends BaseNavFragment {
    private static final String TAG = BackupFragment.class.getSimpleName();
    private OneSpaceService mTransferService = null;
    /**
     * The handler rebuilds the list only for messages with this value; other values just go to the
     * superclass.
     */
    private static final int MSG_REFRESH_UI = 10;   //刷新UI
    /**
     * Null before the first start on the backup tab and again after onStop; while non-null, a
     * thread exists that can be paused or resumed.
     */
    private UiThread mThread = null;

    //View
    private RecyclerView mRecyclerView;
    private EmptyLayout mEmptyLayout;
    private BackupTransAdapter mAdapter;
    /**
     * Cleared and refilled on each rebuild, after which the adapter is told the whole data set
     * changed.
     */
    private final List<TransBackupSection> mBackupList = new ArrayList<>();

    //Data
    private LoginEliSt mLoginEliSt;

    /**
     * Poll interval of UiThread in ms: 1500 normally, 10000 while touch exploration is on, chosen
     * in onResume.
     */
    private int SLEEPTIME = 1500;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_trans_backup, null);
        transActivity = (MainActivity) getActivity();

        // This service answers every backup query and every pause or continue call made by this
        // fragment.
        mTransferService = MyApplication.getService();

        //Data
        mLoginEliSt = LoginManage.getInstance().getLoginEliSt();

        //Views
        initViews(view);

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        this.pauseRefreshUiThread();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only an existing thread is resumed here; onStart runs before onResume and is where a
        // missing thread gets created.
        if (this.mThread != null) this.resumeRefreshUiThread();

        /*----------------------- 屏幕阅读（talkback）开启时，需调整 ---------------------------*/
        AccessibilityManager am = (AccessibilityManager) transActivity.getSystemService(Context.ACCESSIBILITY_SERVICE);
        am.isEnabled();
        if (am.isTouchExplorationEnabled()) {
            // The poll interval is read on every loop, so the slower 10000 ms refresh applies from
            // the next sleep.
            SLEEPTIME = 10000;
        } else {
            // Set back explicitly so that turning the screen reader off restores the fast 1500 ms
            // poll.
            SLEEPTIME = 1500;
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        // When the activity reports the refresh as invalid, no thread is started or resumed for
        // this start.
        if (transActivity.isInvalidRefresh()) return;
        if (transActivity.isNeedRefreshToken()) {
            //更新后的token，延迟生效
            this.handler.postDelayed(() -> {
                // Reloads the login state after the delay so that polling uses the login from the
                // refreshed token.
                this.mLoginEliSt = LoginManage.getInstance().getLoginEliSt();
                this.resumeRefreshUiThread();
            }, 2000);
        } else {
            this.resumeRefreshUiThread();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Drops pending refresh messages and any delayed token retry, so queued work does not
        // rebuild the list after the fragment stops.
        this.handler.removeCallbacksAndMessages(null);
        // The stopped thread is discarded; because mThread is then null, the next onStart creates
        // a fresh one.
        this.stopRefreshUiThread();
    }

    private void initViews(View view) {
        // $ is the typed findViewById helper from BaseNavFragment.
        this.mEmptyLayout = this.$(view, R.id.layout_empty);
        this.mEmptyLayout.setEmptyImage(R.drawable.empty_custom);
        this.mEmptyLayout.setEmptyContent(R.string.txt_empty_trans_list);

        this.mRecyclerView = this.$(view, R.id.recycler_view);
        RecyclerLinearLayoutManager layoutManager = new RecyclerLinearLayoutManager(transActivity);
        this.mRecyclerView.setLayoutManager(layoutManager);
        this.mAdapter = new BackupTransAdapter(transActivity, this.mBackupList);
        this.mRecyclerView.setAdapter(this.mAdapter);
        // The list is still empty here, so rows first appear after the first rebuild.
        this.mAdapter.notifyDataSetChanged();

        // Registers the status icon for child clicks; the listener below checks the clicked id
        // again before acting.
        this.mAdapter.addChildClickViewIds(R.id.icon_status);
        this.mAdapter.setOnItemChildClickListener((adapter, view1, position) -> {
            if (view1.getId() == R.id.tv_status_action || view1.getId() == R.id.icon_status) {
                // A row whose section is null or yields no BackupTrans is ignored.
                TransBackupSection section = (TransBackupSection) adapter.getItem(position);
                BackupTrans backupTrans = null;
                if (section != null) {
                    backupTrans = section.getBackupTrans();
                }
                if (backupTrans != null) {
                    // A paused row is continued. Any other state, including NOT_WIFI and
                    // NOT_NETWORK, counts as running and is paused. Type codes 1 to 4 are the
                    // album, video, audio and document kinds set in getBackupTrans, and any other
                    // code calls nothing. Afterwards the list is rebuilt at once instead of
                    // waiting for the next tick.
                    if (backupTrans.getState() == TransferState.PAUSE) {
                        //继续备份
                        if (backupTrans.getBackupType() == 1) {
                            mTransferService.continueBackup();
                        } else if (backupTrans.getBackupType() == 2) {
                            mTransferService.continueBackupVideo();
                        } else if (backupTrans.getBackupType() == 3) {
                            mTransferService.continueBackupAudio();
                        } else if (backupTrans.getBackupType() == 4) {
                            mTransferService.continueBackupDoc();
                        }
                    } else {
                        //暂停备份
                        if (backupTrans.getBackupType() == 1) {
                            mTransferService.pauseBackup();
                        } else if (backupTrans.getBackupType() == 2) {
                            mTransferService.pauseBackupVideo();
                        } else if (backupTrans.getBackupType() == 3) {
                            mTransferService.pauseBackupAudio();
                        } else if (backupTrans.getBackupType() == 4) {
                            mTransferService.pauseBackupDoc();
                        }
                    }
                    //刷新UI
                    this.getBackupTrans();
                }
            }
        });
    }

    /**
     * Rebuilds mBackupList from the service's current figures. Each kind switched on in the
     * auto-backup settings becomes one row. A row with zero unfinished items goes to the completed
     * group; otherwise it goes to the in-progress group. Example: album with 3 of 10 unfinished
     * and video with 0 of 5 gives an in-progress header, the album row, a completed header, then
     * the video row.
     */
    private void getBackupTrans() {
        List<TransBackupSection> ingList = new ArrayList<>();
        List<TransBackupSection> doneList = new ArrayList<>();

        // Returns before touching the list, so the previous rows stay on screen.
        if (transActivity.isInvalidRefresh()) return;
        // While the token is being refreshed, the service is not queried now; mRefreshRetry
        // repeats the whole rebuild after 2000 ms.
        if (transActivity.isNeedRefreshToken()) {
            //更新后的token，延迟生效
            this.handler.removeCallbacks(mRefreshRetry);
            this.handler.postDelayed(mRefreshRetry, 2000);
        } else if (this.mLoginEliSt != null) {
            // Settings are looked up by user name and device serial number, so each account and
            // device pair has its own switches.
            String snCode = this.mLoginEliSt.getDevice().getSn();
            //自动备份设置
            BackupSettings backupSettings = BackupSettingDao.getSettings(this.mLoginEliSt.getUserInfo().getName(), snCode);
            //相册备份
            if (backupSettings.getAutoBackupAlbum()) {
                String fileType = this.getString(R.string.file_type_pic);
                int countList = mTransferService.getAlbumBackupListSize();   //未完成的总数量
                int countTotal = mTransferService.getAblumBackupTotal();   //总数量
                String rate = FileUtils.fmtFileSize(mTransferService.getAlbumBackupSpeed()) + "/s";
                // START if the service reports the album backup running, else PAUSE. The two
                // network checks below can override it, and NOT_NETWORK wins because it is applied
                // last.
                TransferState state = mTransferService.isAlbumBackingUp() ? TransferState.START : TransferState.PAUSE; //传输状态
                //如果@只在WIFI下备份图片@选择开启，且当前不是WIFI环境
                if (!NetCheckUtil.isWifiAvailable(transActivity) && this.mLoginEliSt.getUserSettings().getIsBackupAlbumOnlyWifi()) {
                    state = TransferState.NOT_WIFI;
                }
                //网络不可用
                if (!NetCheckUtil.isNetworkAvailable(transActivity)) {
                    state = TransferState.NOT_NETWORK;
                }
                // Type code 1 marks the album row; the click listener maps it back to the album
                // pause and continue calls.
                BackupTrans backupTrans = new BackupTrans(fileType, 1, state, rate, countTotal, countList);
                TransBackupSection backupSection = new TransBackupSection(backupTrans);
                // Zero unfinished items counts as complete even when the total is also zero, so 0
                // of 0 lands in the completed group.
                if (countList == 0) {
                    doneList.add(backupSection);
                } else {
                    ingList.add(backupSection);
                }
            }
            //视频备份
            if (backupSettings.getAutoBackupVideo()) {
                String fileType = this.getString(R.string.file_type_video);
                int countList = mTransferService.getBackupVideoList();   //未完成的总数量
                int countTotal = mTransferService.getBackupVideoTotal();   //总数量
                String rate = FileUtils.fmtFileSize(mTransferService.getBackupVideoSpeed()) + "/s";
                // Same state rules as the album row; the video, audio and document blocks differ
                // only in service calls, label and type codes 2, 3 and 4.
                TransferState state = mTransferService.isBackingUpVideo() ? TransferState.START : TransferState.PAUSE;
                //如果@只在WIFI下备份图片@选择开启，且当前不是WIFI环境
                if (!NetCheckUtil.isWifiAvailable(transActivity) && this.mLoginEliSt.getUserSettings().getIsBackupAlbumOnlyWifi()) {
                    state = TransferState.NOT_WIFI;
                }
                //网络不可用
                if (!NetCheckUtil.isNetworkAvailable(transActivity)) {
                    state = TransferState.NOT_NETWORK;
                }
                BackupTrans backupTrans = new BackupTrans(fileType, 2, state, rate, countTotal, countList);
                TransBackupSection backupSection = new TransBackupSection(backupTrans);
                if (countList == 0) {
                    doneList.add(backupSection);
                } else {
                    ingList.add(backupSection);
                }
            }
            //音频备份
            if (backupSettings.getAutoBackupAudio()) {
                String fileType = this.getString(R.string.file_type_audio);
                int countList = mTransferService.getBackupAudioList();   //未完成的总数量
                int countTotal = mTransferService.getBackupAudioTotal();   //总数量
                String rate = FileUtils.fmtFileSize(mTransferService.getBackupAudioSpeed()) + "/s";
                TransferState state = mTransferService.isBackingUpAudio() ? TransferState.START : TransferState.PAUSE;
                //如果@只在WIFI下备份图片@选择开启，且当前不是WIFI环境
                if (!NetCheckUtil.isWifiAvailable(transActivity) && this.mLoginEliSt.getUserSettings().getIsBackupAlbumOnlyWifi()) {
                    state = TransferState.NOT_WIFI;
                }
                //网络不可用
                if (!NetCheckUtil.isNetworkAvailable(transActivity)) {
                    state = TransferState.NOT_NETWORK;
                }
                BackupTrans backupTrans = new BackupTrans(fileType, 3, state, rate, countTotal, countList);
                TransBackupSection backupSection = new TransBackupSection(backupTrans);
                if (countList == 0) {
                    doneList.add(backupSection);
                } else {
                    ingList.add(backupSection);
                }
            }
            //文档备份
            if (backupSettings.getAutoBackupDoc()) {
                String fileType = this.getString(R.string.item_type_doc);
                int countList = mTransferService.getDocBackupListSize();   //未完成的总数量
                int countTotal = mTransferService.getDocBackupTotal();   //总数量
                String rate = FileUtils.fmtFileSize(mTransferService.getBackupDocSpeed()) + "/s";
                TransferState state = mTransferService.isDocBackingUp() ? TransferState.START : TransferState.PAUSE;
                //如果@只在WIFI下备份图片@选择开启，且当前不是WIFI环境
                if (!NetCheckUtil.isWifiAvailable(transActivity) && this.mLoginEliSt.getUserSettings().getIsBackupAlbumOnlyWifi()) {
                    state = TransferState.NOT_WIFI;
                }
                //网络不可用
                if (!NetCheckUtil.isNetworkAvailable(transActivity)) {
                    state = TransferState.NOT_NETWORK;
                }
                BackupTrans backupTrans = new BackupTrans(fileType, 4, state, rate, countTotal, countList);
                TransBackupSection backupSection = new TransBackupSection(backupTrans);
                if (countList == 0) {
                    doneList.add(backupSection);
                } else {
                    ingList.add(backupSection);
                }
            }

            // A header is added only for a non-empty group, so the list holds zero, one or two
            // headers, and the in-progress rows always come first.
            this.mBackupList.clear();
            if (!EmptyUtils.isEmpty(ingList)) {
                //备份中的
                TransBackupSection backupSectionIng = new TransBackupSection(false, false, this.getString(R.string.txt_backup_ing), "");
                this.mBackupList.add(backupSectionIng);
                this.mBackupList.addAll(ingList);
            }
            if (!EmptyUtils.isEmpty(doneList)) {
                //备份完成
                TransBackupSection backupSectionDone = new TransBackupSection(false, false, this.getString(R.string.backup_completed), "");
                this.mBackupList.add(backupSectionDone);
                this.mBackupList.addAll(doneList);
            }
            // With no kind switched on the list stays empty, and the empty layout takes the
            // recycler's place.
            if (this.mBackupList.size() == 0) {
                this.mRecyclerView.setVisibility(View.GONE);
                this.mEmptyLayout.setVisibility(View.VISIBLE);
            } else {
                this.mRecyclerView.setVisibility(View.VISIBLE);
                this.mEmptyLayout.setVisibility(View.GONE);
            }
            // Focus is captured before notifyDataSetChanged, because the rebind replaces the row
            // views and the focused view is lost.
            View focusedView = this.mRecyclerView.getFocusedChild();    //解决刷新焦点丢失问题
            if (focusedView == null) {
                this.mAdapter.notifyDataSetChanged();
                return;
            }
            int focusedChildIndex = this.mRecyclerView.getChildAdapterPosition(focusedView);
            // Id of the focused view inside the row, or -1 when no focused view can be found under
            // it.
            final int focusedId = focusedView.findFocus() != null ? focusedView.findFocus().getId() : -1;
            mAdapter.notifyDataSetChanged();

            //解决刷新焦点丢失问题
            this.mRecyclerView.post(() -> {
                // Runs after the rebind has been laid out. Focus goes back to the same adapter
                // position: to the same child id when that child still exists there, otherwise to
                // the row itself.
                RecyclerView.ViewHolder holder = this.mRecyclerView.findViewHolderForAdapterPosition(focusedChildIndex);
                if (holder != null) {
                    View view = holder.itemView;
                    if (focusedId != -1) {
                        View subView = view.findViewById(focusedId);
                        if (subView != null) {
                            subView.requestFocus();
                        } else {
                            view.requestFocus();
                        }
                    } else {
                        view.requestFocus();
                    }
                }
            });
        }
    }

    /**
     * Polls the UI: each loop posts MSG_REFRESH_UI to the main-thread handler, then sleeps
     * SLEEPTIME ms. It is paused on onPause, resumed on onStart and onResume and stopped on onStop.
     */
    public class UiThread extends Thread {
        /**
         * Set only by stopThread; the loop checks it at the top of each iteration.
         */
        private boolean stop = false;
        /**
         * Read once without a lock, then checked again under the monitor before waiting. A
         * resumeThread that clears it between the two reads therefore does not leave the thread
         * waiting.
         */
        private boolean pause = false;

        void pauseThread() {
            this.pause = true;
        }

        void resumeThread() {
            synchronized (this) {
                this.pause = false;
                // Wakes the loop out of wait(); notify must be called while holding the same
                // monitor.
                this.notify();
            }
        }

        @Override
        public void run() {
            while (!this.stop) {
                // 同步阻塞
                if (this.pause) {
                    // stopThread interrupts a waiting or sleeping thread, and the resulting
                    // InterruptedException is swallowed so the loop checks stop again.
                    try {
                        // 线程挂起
                        synchronized (this) {
                            if (this.pause) this.wait();
                        }
                    } catch (InterruptedException e) {
                    }
                }
                try {
                    // A message is sent before each sleep, so the list is rebuilt as soon as the
                    // thread starts or resumes.
                    Message msg = new Message();
                    msg.what = MSG_REFRESH_UI;
                    handler.sendMessage(msg);
                    Thread.sleep(SLEEPTIME);
                } catch (Exception e) {
                }
            }
        }

        public void stopThread() {
            this.stop = true;
            // The interrupt cuts short a sleep or wait, so the thread exits without first waiting
            // out SLEEPTIME.
            this.interrupt();
        }
    }

    /**
     * The token retry of the list rebuild. It is removed before each post, so ticks during a
     * token refresh keep one retry pending instead of one more for every tick.
     */
    private final Runnable mRefreshRetry = () -> {
        // Reloads the login state first so the retried rebuild uses the login from the refreshed
        // token.
        this.mLoginEliSt = LoginManage.getInstance().getLoginEliSt();
        this.getBackupTrans();
    };

    @SuppressLint("HandlerLeak")
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_REFRESH_UI) {
                try {
                    // Exceptions are swallowed, so a failed rebuild only skips this tick and the
                    // next message tries again.
                    getBackupTrans();
                } catch (Exception e) {
                }
            }
            super.handleMessage(msg);
        }
    };

    private void pauseRefreshUiThread() {
        // Only suspends; the thread stays alive so onResume can resume it without starting a new
        // one.
        if (this.mThread != null) this.mThread.pauseThread();
    }

    private void resumeRefreshUiThread() {
        // Polling runs only while the activity shows page index 3 with transfer tab 2; on any
        // other page nothing starts or resumes.
        if (transActivity.mCurPageIndex == 3 && transActivity.mTransIndex == 2) {
            if (this.mThread != null) {
                this.mThread.resumeThread();
            } else {
                this.startRefreshUiThread();
            }
        }
    }

    private void startRefreshUiThread() {
        if (transActivity.mCurPageIndex == 3 && transActivity.mTransIndex == 2) {
            // A new thread is made only if none exists or the old one has finished, so this never
            // starts a second live UiThread.
            if (this.mThread == null || !this.mThread.isAlive()) {
                this.mThread = new UiThread();
                this.mThread.start();
            }
        }
    }

    private void stopRefreshUiThread() {
        if (this.mThread != null) {
            // The reference is cleared so the next resume starts a new thread instead of notifying
            // a finished one.
            this.mThread.stopThread();
            this.mThread = null;
        }
    }
}
