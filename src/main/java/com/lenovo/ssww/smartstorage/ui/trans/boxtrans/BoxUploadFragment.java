/*
 * Shows the safe-box upload queue: rows for unfinished uploads taken from the transfer service,
 * then rows for completed records read from SafeBoxTransferDao, each block under its own header. A
 * background UiThread posts MSG_REFRESH_UI to the handler about every SLEEPTIME ms. On each tick
 * the handler rebuilds mTransferList, which the adapter displays, unless a finger is on the
 * screen. The lifecycle drives the ticker: it starts with the view when the service exists, pauses
 * in onPause, resumes or starts in onResume, and stops in onDestroy. Taps on rows and status icons
 * call the service, the device APIs or the DAO, then rebuild the list at once.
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

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lenovo.ssww.smartstorage.MyApplication;
import com.lenovo.ssww.smartstorage.R;
import com.lenovo.ssww.smartstorage.constant.HttpErrorNo;
import com.lenovo.ssww.smartstorage.db.bean.SafeBoxTrans;
import com.lenovo.ssww.smartstorage.db.dao.SafeBoxTransferDao;
import com.lenovo.ssww.smartstorage.model.LoginEliSt;
import com.lenovo.ssww.smartstorage.model.LoginManage;
import com.lenovo.ssww.smartstorage.model.adapter.BoxTransferAdapter;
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

/**
 * 保险箱
 * 上传
 *
 */
public class BoxUploadFragment extends BaseBoxFragment {

    private static final String TAG = "BoxUploadFragment";

    private RecyclerView mRecyclerView;
    private BoxTransferAdapter mAdapter;
    private EmptyLayout mEmptyLayout;

    /**
     * Taken from MyApplication in initTransferService; pause, continue and cancel calls and the
     * active upload list in the rebuild go through it.
     */
    private OneSpaceService mTransferService = null;

    /**
     * Ticker thread; null before the first start and after stopRefreshUiThread, in which case
     * resumeRefreshUiThread creates a fresh one.
     */
    private UiThread mThread = null;
    private final static int MSG_REFRESH_UI = 10;

    /**
     * The same list object the adapter was built with, so refreshTransferList refills it in place
     * and only has to notify; adapter positions index straight into it, which showManageTaskDialog
     * relies on.
     */
    private final List<TransferSection> mTransferList = new ArrayList<>();
    /**
     * Rows of uploads in FAILED state from the last rebuild; getCmdList only checks whether it is
     * empty.
     */
    private final List<TransferSection> mTransferFailedList = new ArrayList<>();
    /**
     * isActive ends a rebuild true when at least one unfinished upload was found; isAllPause stays
     * true only if every such upload is paused. Each rebuild starts them at false and true.
     */
    private boolean isActive = false;
    private boolean isAllPause = true;
    /**
     * Set between ACTION_DOWN and ACTION_UP or ACTION_CANCEL; while set, ticks skip the rebuild so
     * rows don't shift under the finger.
     */
    private boolean isTouchEvent = false;
    private BoxTransActivity.MyTouchListener myTouchListener;

    /**
     * Session data from LoginManage; uid and sn keep their previous values when there is no
     * session or no device, and they scope the DAO record queries.
     */
    private LoginEliSt loginEliSt;
    private long uid;
    private String sn;
    /**
     * Delay in ms between ticks; the ticker reads it before each sleep, so a change made in
     * onResume applies from the next tick.
     */
    private int SLEEPTIME = 1500;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_trans_upload, null);
        transActivity = (BoxTransActivity)getActivity();
        loginEliSt = LoginManage.getInstance().getLoginEliSt();
        if (loginEliSt != null && loginEliSt.getDevice() != null) {
            uid = loginEliSt.getUserInfo().getUid();
            sn = loginEliSt.getDevice().getSn();
        }
        // initViews must come first: initTransferService notifies mAdapter, which initAdapter
        // creates.
        initViews(rootView);
        initTransferService();
        // The activity forwards touch events to this listener; ACTION_DOWN marks a touch in
        // progress until UP or CANCEL clears it, and the handler checks that flag on each tick.
        myTouchListener = new BoxTransActivity.MyTouchListener() {
            @Override
            public boolean onTouchEvent(MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        isTouchEvent = true;
                        return true;
                    }
                    case MotionEvent.ACTION_MOVE: {
                        return false;
                    }
                    case MotionEvent.ACTION_UP: {
                        isTouchEvent = false;
                        return false;
                    }
                    case MotionEvent.ACTION_CANCEL: {
                        isTouchEvent = false;
                        return false;
                    }
                }
                return false;
            }
        };
        transActivity.registerMyTouchListener(myTouchListener);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The ticker is stopped first, then queued refresh messages and any pending mRefreshRetry
        // or token-wait runnable are dropped, so none of them runs after the fragment is gone.
        stopRefreshUiThread();
        handler.removeCallbacksAndMessages(null);
        ((BoxTransActivity)getActivity()).unRegisterMyTouchListener(myTouchListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only pauses the ticker; the thread stays alive and blocks in wait until onResume resumes
        // it.
        pauseRefreshUiThread();
    }

    @Override
    public void onResume() {
        super.onResume();
        AccessibilityManager mAccessibilityManager =
                (AccessibilityManager) transActivity.getSystemService(Context.ACCESSIBILITY_SERVICE);

        mAccessibilityManager.isEnabled();
        boolean isExploreByTouchEnabled = mAccessibilityManager.isTouchExplorationEnabled();
        // Touch exploration raises the refresh interval from 1500 ms to 10000 ms; otherwise it is
        // set back to 1500 ms.
        if(isExploreByTouchEnabled) {
            SLEEPTIME = 10000;
        } else {
            SLEEPTIME = 1500;
        }
        // With an invalid token the ticker stays paused, so the list is not refreshed while the
        // page is left.
        if (transActivity.isInvalidRefresh()) {
            // token过期，退出页面，不刷新
            return;
        }
        // While a token refresh is under way, the session is reread and ticking resumed only after
        // a 2000 ms delay.
        if (transActivity.isNeedRefreshToken()) {
            // 需要刷新token
            handler.postDelayed(() -> {
                // 刷新token成功，刷新当前界面
                loginEliSt = LoginManage.getInstance().getLoginEliSt();
                if (loginEliSt != null && loginEliSt.getDevice() != null) {
                    uid = loginEliSt.getUserInfo().getUid();
                    sn = loginEliSt.getDevice().getSn();
                }
                resumeRefreshUiThread();
            }, 2000);
        } else {
            // 无需刷新token
            loginEliSt = LoginManage.getInstance().getLoginEliSt();
            if (loginEliSt != null && loginEliSt.getDevice() != null) {
                uid = loginEliSt.getUserInfo().getUid();
                sn = loginEliSt.getDevice().getSn();
            }
            // Starts a new ticker if none exists, e.g. when the service was missing at view
            // creation.
            resumeRefreshUiThread();
        }
    }

    private void initViews(View rootView) {
        mEmptyLayout = $(rootView, R.id.layout_empty);
        mEmptyLayout.setEmptyImage(R.drawable.empty_custom);
        mEmptyLayout.setEmptyContent(R.string.txt_empty_trans_list);
        initAdapter(rootView);
    }

    /**
     * Without a service the ticker is not started here; the resumeRefreshUiThread call in onResume
     * starts it instead.
     */
    private void initTransferService() {
        mTransferService = MyApplication.getService();
        if (null != mTransferService) {
            startRefreshUiThread();
            mAdapter.notifyDataSetChanged();
        }
    }

    private void initAdapter(View rootView) {
        mRecyclerView = $(rootView, R.id.recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this.transActivity,LinearLayoutManager.VERTICAL,false);
        mRecyclerView.setLayoutManager(layoutManager);
        mAdapter = new BoxTransferAdapter(getContext(), mTransferService, mTransferList);
        mAdapter.setUpload(true);
        mRecyclerView.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();
        // Only finished records open; a header or a row without an element does nothing. The local
        // path is toPath, separator, srcName for downloads and srcPath for uploads, e.g. toPath
        // "/a" and srcName "b.jpg" give "/a/b.jpg".
        mAdapter.setOnItemClickListener((adapter, view, position) -> {
            TransferSection t = (TransferSection) adapter.getItem(position);
            if (null != t && t.isHeader()) {
                return;
            }
            BaseTransferElement transfer = t.getTransferElement();
            if (null == transfer) {
                return;
            }
            String filePath;
            if (transfer.isDownload()) {
                filePath = transfer.getToPath() + File.separator + transfer.getSrcName();
            } else {
                filePath = transfer.getSrcPath();
            }
            File file = new File(filePath);
            if (transfer.isRecord()) {
                // 已完成的记录
                if (FileUtils.isPictureFile(transfer.getSrcName())) {
                    ArrayList<File> list = new ArrayList<>();
                    list.add(file);
                    FileUtils.openLocalPicture(transActivity, 0, list);
                } else {
                    FileUtils.openLocalFile(file);
                }
            }
        });

        // Returns doDelete's result, so a long press on a header row is left unconsumed.
        mAdapter.setOnItemLongClickListener((adapter, view, position) -> doDelete(position));

        // 图标点击事件
        mAdapter.addChildClickViewIds(R.id.icon_status);
        // The status icon acts as a toggle: PAUSE continues, FAILED pauses and then continues the
        // same path to restart it, and any other state pauses. An upload flagged
        // FILE_CHECK_EXCEPTION instead opens the keep-or-delete dialog.
        mAdapter.setOnItemChildClickListener((adapter, view, position) -> {
            if (view.getId() == R.id.icon_status) {
                TransferSection t = (TransferSection) adapter.getItem(position);
                BaseTransferElement e = t.getTransferElement();
                if (e.isDownload()) {
                    switch (e.getState()) {
                        case PAUSE:
                            mTransferService.continueBoxDownload(e.getSrcPath());
                            break;
                        case FAILED:
                            mTransferService.pauseBoxDownload(e.getSrcPath());
                            mTransferService.continueBoxDownload(e.getSrcPath());
                            break;
                        default:
                            mTransferService.pauseBoxDownload(e.getSrcPath());
                            break;
                    }
                } else {
                    if (e.getException().equals(TransferException.FILE_CHECK_EXCEPTION)) {
                        showManageTaskDialog(position);
                    } else {
                        switch (e.getState()) {
                            case PAUSE:
                                mTransferService.continueBoxUpload(e.getSrcPath());
                                break;
                            case FAILED:
                                mTransferService.pauseBoxUpload(e.getSrcPath());
                                mTransferService.continueBoxUpload(e.getSrcPath());
                                break;
                            default:
                                mTransferService.pauseBoxUpload(e.getSrcPath());
                                mTransferService.pauseBoxUpload(e.getSrcPath());
                                break;
                        }
                    }
                }
                // Rebuilds at once, so the icon shows the new state without waiting up to
                // SLEEPTIME ms for the next tick.
                refreshTransferList();
            }
        });
    }
    /**
     * Looks the row up in mTransferList, which shares the adapter's positions. The positive button
     * keeps the file and the negative one deletes it, both through doFileCheckExceptionManage.
     */
    private void showManageTaskDialog(int position) {
        TransferSection section = mTransferList.get(position);
        new LenovoDialog.Builder(transActivity)
                .title(R.string.tips_warn)
                .content(R.string.txt_file_check_exception)
                .positive(R.string.txt_shi)
                .onPositive((dialog, which) -> {
                    doFileCheckExceptionManage(section, true);
                    dialog.dismiss();
                })
                .negative(R.string.file_manage_delete)
                .onNegative((dialog, which) -> {
                    doFileCheckExceptionManage(section, false);
                    dialog.dismiss();
                }).show();
    }
    /**
     * section is the row of mTransferList captured when the dialog was shown, so a rebuild by the
     * ticker in between does not change it. A header row ends with the failure toast.
     */
    private void doFileCheckExceptionManage(TransferSection section, boolean isKeep) {
        if (null != section && section.isHeader()) {
            ToastHelper.showToast(R.string.operate_failed);
            return;
        }
        BaseTransferElement e = null;
        if (null != section) {
            e = section.getTransferElement();
        }
        if (null == e) {
            ToastHelper.showToast(R.string.operate_failed);
            return;
        }
        // The device task is addressed by the element's pid, and manage sends the keep or delete
        // choice with it.
        String pid = e.getPid();
        TaskManageOneDeviceApi api = new TaskManageOneDeviceApi(loginEliSt);
        BaseTransferElement finalE = e;
        api.setListener(new TaskManageOneDeviceApi.OnTaskManageListener() {

            @Override
            public void onStart(String requestCode) {
            }

            @Override
            public void onSuccess(String requestCode) {
                // Keeping resets the exception to NONE on each local row with this id whose pid
                // matches. The next rebuild then reads the row from the NONE query instead of the
                // FILE_CHECK_EXCEPTION one.
                if (isKeep) {
                    List<SafeBoxTrans> transList
                            = SafeBoxTransferDao.query(finalE.getId());
                    if (!EmptyUtils.isEmpty(transList)) {
                        for (SafeBoxTrans trans : transList) {
                            if (trans.getPid().equals(finalE.getPid())) {
                                trans.setException(String.valueOf(TransferException.NONE));
                                SafeBoxTransferDao.update(trans);
                            }
                        }
                    }
                    ToastHelper.showToast(R.string.copying_file);
                } else {
                    // Deleting drops the local record for this id.
                    SafeBoxTransferDao.remove(finalE.getId());
                    ToastHelper.showToast(R.string.tip_delete_success);
                }
                refreshTransferList();
            }

            @Override
            public void onFailure(String requestCode, int errorCode, String errorMessage) {
                String msg = HttpErrorNo.getDeviceMsg(errorCode, errorMessage);
                // A not-found error code asks the user to log in again; any other error shows the
                // message HttpErrorNo maps from the code and text.
                ToastHelper.showToast(errorCode == HttpErrorNo.ERR_ONE_NO_FOUND
                        ? getString(R.string.tip_login_again) : msg);
            }
        });
        api.manage(pid, isKeep);
    }


    /**
     * Builds the transfer control menu from TRANS_CONTROL_TITLE. With no active upload or an empty
     * list, every entry gets color_707070 and false. Otherwise the first entry reads
     * continue_transfer_tasks when all uploads are paused, else TRANS_CONTROL_TITLE[0]. Entry 1
     * always gets black80 and true, and entries from index 2 get it only when some upload has
     * failed. E.g. one running upload and none failed: entries 0 and 1 get black80, the rest
     * color_707070.
     */
    ArrayList<ListItemGenerator> getCmdList() {
        ArrayList<ListItemGenerator> items = new ArrayList<>();
        if (!isActive || mTransferList.isEmpty()) {
            for (int id : TRANS_CONTROL_TITLE) {
                items.add(new ListItemGenerator(getString(id), R.color.color_707070, false));
            }
            return items;
        }
        items.add(isAllPause
                ? new ListItemGenerator(getString(R.string.continue_transfer_tasks), R.color.black80, true)
                : new ListItemGenerator(getString(TRANS_CONTROL_TITLE[0]), R.color.black80, true));
        for (int i = 1; i < TRANS_CONTROL_TITLE.length; i++) {
            ListItemGenerator item;
            if (i > 1 && mTransferFailedList.isEmpty()) {
                item = new ListItemGenerator(getString(TRANS_CONTROL_TITLE[i]), R.color.color_707070, false);
            } else {
                item = new ListItemGenerator(getString(TRANS_CONTROL_TITLE[i]), R.color.black80, true);
            }
            items.add(item);
        }
        return items;
    }

    /**
     * Does nothing while a ticker is alive, so repeated calls never start a second thread.
     */
    private void startRefreshUiThread() {
        if (mThread != null && mThread.isAlive()) {
            return;
        }
        mThread = new UiThread();
        mThread.start();
    }

    /**
     * Nulls the field so a later resume starts a fresh thread.
     */
    private void stopRefreshUiThread() {
        if (mThread != null) {
            mThread.stopThread();
            mThread = null;
        }
    }

    private void pauseRefreshUiThread() {
        if (mThread != null) {
            mThread.pauseThread();
        }
    }

    /**
     * Wakes a paused ticker, or starts one if none exists.
     */
    private void resumeRefreshUiThread() {
        if (mThread != null) {
            mThread.resumeThread();
        } else {
            startRefreshUiThread();
        }
    }

    /**
     * Returns false for headers and for rows without an element, leaving the long press unhandled.
     * Otherwise it shows a confirm dialog and returns true before the user answers.
     */
    private boolean doDelete(int position) {
        TransferSection t = mAdapter.getItem(position);
        if (t.isHeader()) {
            return false;
        }
        BaseTransferElement delete = t.getTransferElement();
        if (null == delete) {
            return false;
        }
        new LenovoDialog.Builder(transActivity)
                .title(R.string.confirm_delete)
                .positive(R.string.confirm)
                .onPositive((dialog, which) -> {
                    dialog.dismiss();
                    // A finished record only loses its database row. An active transfer is
                    // cancelled in the service, and an upload also loses its database row matched
                    // by uid, sn, source and target. The device is then asked to delete toPath +
                    // tmpName, the two strings joined as they are.
                    if (delete.isRecord()) {
                        SafeBoxTransferDao.remove(delete.getId());
                    } else {
                        // The session is reread from LoginManage here instead of using the
                        // fragment's fields.
                        LoginEliSt loginEliSt = LoginManage.getInstance().getLoginEliSt();
                        long uid = loginEliSt.getUserInfo().getUid();
                        String sn = loginEliSt.getDevice().getSn();
                        if (delete.isDownload()) {
                            mTransferService.cancelBoxDownload(delete.getSrcPath());
                        } else {
                            mTransferService.cancelBoxUpload(delete.getSrcPath());
                            SafeBoxTransferDao.remove(uid, sn, delete.getSrcPath(), delete.getToPath());
                        }
                        List<String> list = new ArrayList<>();
                        list.add(delete.getToPath() + delete.getTmpName());
                        FileManageOneDeviceApi deviceFileApi = new FileManageOneDeviceApi(loginEliSt);
                        deviceFileApi.deleteByPath(list);
                    }
                    ToastHelper.showToast(R.string.tip_delete_success);
                    refreshTransferList();
                })
                .negative(R.string.cancel)
                .show();
        return true;
    }

    /**
     * The token retry of the list rebuild. It is removed before each post, so ticks during a
     * token refresh keep one retry pending instead of one more for every tick.
     */
    private final Runnable mRefreshRetry = () -> {
        // 刷新token成功，刷新当前界面
        this.loginEliSt = LoginManage.getInstance().getLoginEliSt();
        refreshTransferList();
    };

    /**
     * Runs on the looper of the thread that constructed the fragment, where ticks from UiThread
     * become list rebuilds. A tick that arrives during a touch is skipped, not delayed, and the
     * next tick rebuilds. Exceptions from the rebuild are caught, so they do not leave the message
     * loop.
     */
    @SuppressLint("HandlerLeak")
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_REFRESH_UI) {
                try {
                    if (!isTouchEvent) {
                        refreshTransferList();
                    }
                } catch (Exception e) {
                }
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Ticker thread. stopThread sets the flag and interrupts, breaking a sleep or wait; the
     * exception is ignored and the loop then sees stop. pauseThread only sets the flag, so the
     * thread blocks in wait at the top of the next loop until the notify in resumeThread, under
     * the same monitor, wakes it.
     */
    public class UiThread extends Thread {
        private boolean stop = false;
        private boolean pause = false;

        public void stopThread() {
            stop = true;
            interrupt();
        }

        public void pauseThread() {
            pause = true;
        }

        void resumeThread() {
            synchronized (this) {
                pause = false;
                notify();
            }
        }

        public void run() {
            while (!stop) {
                if (pause) {
                    try {
                        synchronized (this) {
                            // pause is checked again inside the monitor, so a resume that happened
                            // after the outer check is not missed, which would leave the thread
                            // waiting with no notify to come.
                            if (pause) {
                                this.wait();
                            }
                        }
                    } catch (InterruptedException e) {
                    }
                }
                try {
                    // Each tick hands the rebuild to the handler, so the views are changed on the
                    // handler's thread, then sleeps SLEEPTIME ms: 1500 normally and 10000 with
                    // touch exploration.
                    Message msg = new Message();
                    msg.what = MSG_REFRESH_UI;
                    handler.sendMessage(msg);
                    sleep(SLEEPTIME);
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Synchronized on the fragment, so a rebuild from a tick and one from a click or an API
     * callback don't interleave their edits to mTransferList.
     */
    private synchronized void refreshTransferList() {
        // Both lists are cleared only when the refresh proceeds. When the token is invalid or still
        // being refreshed, the current rows stay in place until a later pass rebuilds them.
        List<TransferSection> mUploadingList = new ArrayList<>();
        if (transActivity.isInvalidRefresh()) {
            // token过期，退出页面，不刷新
            return;
        }
        // During a token refresh nothing is rebuilt; mRefreshRetry runs once, 2000 ms later.
        if (transActivity.isNeedRefreshToken()) {
            // 需要刷新token
            handler.removeCallbacks(mRefreshRetry);
            handler.postDelayed(mRefreshRetry, 2000);
        } else {
            // 无需刷新token
            mTransferList.clear();
            mTransferFailedList.clear();
            isActive = false;
            isAllPause = true;
            boolean hasUploading = false;
            List<UploadElement> mUploadElements = mTransferService.getBoxUploadList();
            if (!EmptyUtils.isEmpty(mUploadElements)) {
                for (UploadElement a : mUploadElements) {
                    if (null != a && a.getState() == TransferState.PAUSE) {
                        break;
                    }
                }
                // Null and COMPLETE entries are skipped, and every other entry becomes a row.
                // Example: PAUSE, FAILED, COMPLETE give two rows, isActive true, isAllPause false
                // because FAILED is not PAUSE, one failed row, and the header label txt_stop. Only
                // PAUSE entries would give txt_continue.
                for (UploadElement a : mUploadElements) {
                    if (null == a) {
                        continue;
                    }
                    TransferState state = a.getState();
                    if (state == TransferState.COMPLETE) {
                        continue;
                    }
                    isActive = true;
                    hasUploading = true;
                    TransferSection section = new TransferSection(a, false);
                    mUploadingList.add(section);
                    if (state != TransferState.PAUSE) {
                        isAllPause = false;
                    }
                    if (state == TransferState.FAILED) {
                        mTransferFailedList.add(section);
                    }
                }
            }
            // The header is always built but added only when there is at least one uploading row;
            // isAllPause picks its action label.
            TransferSection headerUpload = new TransferSection(false, hasUploading,
                    getString(R.string.uploading), isAllPause ? getString(R.string.txt_continue) : getString(R.string.txt_stop));
            if (!mUploadingList.isEmpty()) {
                mTransferList.add(headerUpload);
                mTransferList.addAll(mUploadingList);
            }
            List<TransferSection> mCompletedList = new ArrayList<>();
            boolean recordUpload = false;
            // Completed records for this uid and sn: rows with the file-check exception come
            // first, then rows with no exception. The other filter arguments are the same in both
            // queries.
            List<SafeBoxTrans> records = SafeBoxTransferDao.all(uid, sn,
                    2, true, String.valueOf(TransferException.FILE_CHECK_EXCEPTION));
            List<SafeBoxTrans> trans = SafeBoxTransferDao.all(uid, sn,
                    2, true, String.valueOf(TransferException.NONE));
            List<SafeBoxTrans> allTrans = new ArrayList<>();
            allTrans.addAll(records);
            allTrans.addAll(trans);
            if (!EmptyUtils.isEmpty(allTrans)) {
                recordUpload = true;
                for (SafeBoxTrans r : allTrans) {
                    mCompletedList.add(new TransferSection(new TransferRecord(r), false));
                }
            }
            TransferSection headerUploaded = new TransferSection(true, recordUpload,
                    getString(R.string.upload_completed), getString(R.string.clear_record));
            if (!mCompletedList.isEmpty()) {
                mTransferList.add(headerUploaded);
                mTransferList.addAll(mCompletedList);
            }
            // An empty list swaps the recycler view for the empty layout.
            if (mTransferList.isEmpty()) {
                mRecyclerView.setVisibility(View.GONE);
                mEmptyLayout.setVisibility(View.VISIBLE);
            } else {
                mRecyclerView.setVisibility(View.VISIBLE);
                mEmptyLayout.setVisibility(View.GONE);
            }
            // 记住选中的view，以及其id
            View childView = mRecyclerView.getFocusedChild();
            if(childView == null){
                mAdapter.notifyDataSetChanged();
                return;
            }
            int position = mRecyclerView.getChildAdapterPosition(childView);
            int viewId = -1;
            if(childView.findFocus() != null){
                viewId = childView.findFocus().getId();
            }

            mAdapter.notifyDataSetChanged();
            // 恢复选中的view
            int finalViewId = viewId;
            // Posted so it runs after the recycler lays out the new holders. It focuses the saved
            // view id inside the row, or the row itself when no id was saved or it isn't found. If
            // the position has no holder, focus is left alone.
            mRecyclerView.post(()->{
                final RecyclerView.ViewHolder holderNew = mRecyclerView.findViewHolderForAdapterPosition(position);
                if (holderNew != null) {
                    View view  =holderNew.itemView;
                    if(finalViewId != -1){
                        View v = view.findViewById(finalViewId);
                        if(v != null){
                            v.requestFocus();
                        }else{
                            view.requestFocus();
                        }
                    }else {
                        view.requestFocus();
                    }
                }
            });

        }
    }


}
