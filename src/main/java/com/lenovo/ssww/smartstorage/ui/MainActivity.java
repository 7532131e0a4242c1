/*
 * Runs the app's main screen: a five-tab bottom bar backed by fragments, a center add button, and
 * a once-a-second badge on the transfer tab. onCreate reads the login state, builds the views and
 * tabs, asks the server whether a PIN is set, registers for network changes and starts a
 * background report. While UiThread runs, it posts a message to the main-thread handler about
 * every second. The handler recounts pending uploads, downloads and failed-check history rows and
 * shows the total on tab index 3. Touch events go to registered listeners before normal dispatch.
 */
package com.lenovo.ssww.smartstorage.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.lenovo.ssww.smartstorage.MyApplication;
import com.lenovo.ssww.smartstorage.R;
import com.lenovo.ssww.smartstorage.db.SharedPreferencesHelper;
import com.lenovo.ssww.smartstorage.db.bean.TransferHistory;
import com.lenovo.ssww.smartstorage.db.dao.TransferHistoryDao;
import com.lenovo.ssww.smartstorage.model.LoginManage;
import com.lenovo.ssww.smartstorage.model.deviceapi.api.ReportApi;
import com.lenovo.ssww.smartstorage.model.deviceapi.api.file.UploadFileApi;
import com.lenovo.ssww.smartstorage.model.deviceapi.bean.file.TabEntityTrans;
import com.lenovo.ssww.smartstorage.model.networklistenner.NetworkListener;
import com.lenovo.ssww.smartstorage.model.serverapi.api.OneServerGetPinInfoApi;
import com.lenovo.ssww.smartstorage.model.transfer.TransferException;
import com.lenovo.ssww.smartstorage.net.EliNetHelper;
import com.lenovo.ssww.smartstorage.service.OneSpaceService;
import com.lenovo.ssww.smartstorage.ui.base.MyBaseActivity;
import com.lenovo.ssww.smartstorage.ui.main.HomeFragment;
import com.lenovo.ssww.smartstorage.ui.mine.MineFragment;
import com.lenovo.ssww.smartstorage.ui.recent.RecentFragment;
import com.lenovo.ssww.smartstorage.ui.start.VerifyPinCodeActivity;
import com.lenovo.ssww.smartstorage.ui.trans.maintrans.TransNavFragment;
import com.lenovo.ssww.smartstorage.utils.DisplayUtil;
import com.lenovo.ssww.smartstorage.utils.EmptyUtils;
import com.lenovo.ssww.smartstorage.utils.FastClickCheckUtil;
import com.lenovo.ssww.smartstorage.utils.ThreadPoolManager;
import com.lenovo.ssww.smartstorage.widget.SelectManageTypeView;
import com.lenovo.ssww.smartstorage.widget.tablayout.CommonTabLayout;
import com.lenovo.ssww.smartstorage.widget.tablayout.listener.CustomTabEntity;
import com.lenovo.ssww.smartstorage.widget.tablayout.listener.OnTabSelectListener;
import com.lenovo.ssww.smartstorage.widget.toast.ToastHelper;
import com.lenovo.ssww.smartstorage.widget.tools.dialog.lenovoDialog.LenovoDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class MainActivity extends MyBaseActivity {

    private static final String TAG = "MainActivity";
    /**
     * Only message code the handler acts on; UiThread sends it and handleMessage routes it to
     * refreshTransferList.
     */
    private static final int MSG_REFRESH_UI = 10;

    private FrameLayout mFrameLayout;
    /**
     * Index of the selected tab, where 0 is home and 1 is recent; onBackPressed and onTabReselect
     * branch on it, and the tab listener keeps it in sync.
     */
    public int mCurPageIndex = 0;
    public int mTransIndex = 1;
    /**
     * Starts true and is cleared by either PIN lookup callback, success or failure.
     */
    public boolean mCheckingPinCode = true;

    private CommonTabLayout mTabLayout;
    private String sn;
    private long uid;

    /**
     * The three tab arrays are parallel: entry i of each describes tab i, so they must keep the
     * same length and order as the fragments added in initTabLayout.
     */
    private final static int[] TAB_ITEM_TITLE = {R.string.home_tab_main,
            R.string.item_tool_recent,
            R.string.home_tab_add,
            R.string.home_tab_trans,
            R.string.home_tab_mine};

    private final static int[] TAB_ITEM_ICON_N = {R.drawable.tab_icon_home_n,
            R.drawable.tab_icon_lately_n,
            R.drawable.bg_radius_30_white,
            R.drawable.tab_icon_pic_n,
            R.drawable.tab_icon_mine_n};

    private final static int[] TAB_ITEM_ICON_S = {R.drawable.tab_icon_home_s,
            R.drawable.tab_icon_lately_s,
            R.drawable.bg_radius_30_white,
            R.drawable.tab_icon_pic_s,
            R.drawable.tab_icon_mine_s};

    /**
     * Fragments in tab order, where index 3 is the tab whose badge refreshTransferList updates;
     * stays empty until initTabLayout gets past its token checks, which is why the PIN callbacks
     * test for emptiness.
     */
    private final List<Fragment> mFragmentList = new ArrayList<>();

    public ImageView mGuideAddLayout;
    private SelectManageTypeView mSelectMangeTypeView;
    private OneSpaceService mTransferService = null;
    private RelativeLayout mBottomLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mLoginEliSt = LoginManage.getInstance().getLoginEliSt();
        initViews();
        initNetwork();
        // Runs after initViews, but the fragment list may still be empty here if initTabLayout
        // deferred itself.
        getPinCode();
        mTransferService = MyApplication.getService();
        // Paired with the unregister call in onDestroy.
        NetworkListener.getInstance().registerObserver(MainActivity.this);
        getBatteryInfo();
        SharedPreferencesHelper.put("isNeedCheckClick",true);
        doReport();
    }

    /**
     * 不保存fragment的状态
     */
    @Override
    @SuppressLint("MissingSuperCall")
    protected void onSaveInstanceState(@NonNull Bundle outState) {

    }

    /**
     * onResume runs on every return to the screen; startRefreshUiThread creates a thread only when
     * none is alive, so repeated resumes do not stack threads.
     */
    @Override
    protected void onResume() {
        super.onResume();
        //开启线程，实时刷新传输列表
        startRefreshUiThread();

    }

    @Override
    protected void onDestroy() {
        // The refresh thread is stopped only here, not on pause, so it keeps posting while the
        // activity sits in the background.
        super.onDestroy();
        NetworkListener.getInstance().unRegisterObserver(this);
        stopRefreshUiThread();
    }

    /**
     * Time of the last back press that showed the exit hint; 0 means none yet, so the first press
     * always shows it.
     */
    private long mExitTime = 0;
    @Override
    public void onBackPressed() {
        // The home or recent fragment gets the first chance at the press; if it returns true,
        // nothing else happens.
        if (mCurPageIndex == 0) {
            if (((HomeFragment) mFragmentList.get(0)).onBackPressed()) {
                return;
            }
        } else if (mCurPageIndex == 1) {
            if (((RecentFragment) mFragmentList.get(1)).onBackPressed()) {
                return;
            }
        }
        // Example: a press at t=10000 shows the hint and stores 10000, and a press at 11500 (diff
        // 1500, not over 2000) moves the task to the background instead of finishing the activity.
        if ((System.currentTimeMillis() - mExitTime) > 2000) {
            ToastHelper.showToast(R.string.press_again_to_exit);
            mExitTime = System.currentTimeMillis();
        } else {
            moveTaskToBack(true);
        }
    }

    private void doReport() {
        // Runs on the pool, not the main thread; the speed test runs only when isToday is false,
        // meaning no stored TESTSPEED timestamp or one from another day.
        ThreadPoolManager.getInstance().executeTask(new Runnable() {
            @Override
            public void run() {
                ReportApi reportApi=new ReportApi();
                reportApi.reportType(EliNetHelper.getInstance().getConnectType());//上报客户端连接类型
                if(isToday()==false) {
                    UploadFileApi uploadFileApi = new UploadFileApi(mLoginEliSt, null);
                    uploadFileApi.testSpeed();
                }

            }
        });

    }

    /**
     * Three outcomes: an invalid refresh forces a logout dialog, a pending refresh retries every 2
     * s, and otherwise the PIN is requested for the logged-in device's serial.
     */
    private void getPinCode() {
        // Re-read on every call so a delayed retry sees the state after any token refresh.
        mLoginEliSt = LoginManage.getInstance().getLoginEliSt();
        if (isInvalidRefresh()){
            new LenovoDialog.Builder(this)
                .title(R.string.tips)
                .content(R.string.tip_login_again)
                .neutral(R.string.know)
                .onNeutral((dialog, which) -> {
                    dialog.dismiss();
                    // Wrapped in runOnUiThread so showLoading reaches the main thread whichever
                    // thread runs the callback.
                    runOnUiThread(() -> showLoading(R.string.loading_logout));
                    doLoginOut();
                })
                .show();
            return;
        }
        if (isNeedRefreshToken()) {
            // Each retry re-enters getPinCode, which re-reads the login state at its top; retries
            // continue as long as isNeedRefreshToken stays true.
            new Handler().postDelayed(() -> getPinCode(), 2 * 1000);
            return;
        }
        OneServerGetPinInfoApi api = new OneServerGetPinInfoApi();
        api.setGetPinListener(new OneServerGetPinInfoApi.OnGetPinListener() {
            @Override
            public void onStart(String tag) {

            }
            @Override
            public void onSuccess(String responseInfo, String pin) {
                mCheckingPinCode = false;
                // A non-empty PIN opens VerifyPinCodeActivity; with no PIN, the home fragment's
                // onResume is called directly instead.
                if (!EmptyUtils.isEmpty(pin)) {
                    Intent intent = new Intent(MainActivity.this, VerifyPinCodeActivity.class);
                    startActivity(intent);
                } else {
                    if (!EmptyUtils.isEmpty(mFragmentList)) {
                        mFragmentList.get(0).onResume();
                    }
                }
            }
            @Override
            public void onFailure(String responseInfo, int statusCode, String info) {
                // On failure the home fragment is also re-resumed, but the activity then finishes.
                mCheckingPinCode = false;
                if (!EmptyUtils.isEmpty(mFragmentList)) {
                    mFragmentList.get(0).onResume();
                }
                MainActivity.this.finish();
            }
        });
        api.getPin(mLoginEliSt.getDevice().getSn());
    }

    /**
     * Only refreshes the login-state field.
     */
    private void initNetwork() {
        mLoginEliSt = LoginManage.getInstance().getLoginEliSt();



    }

    /**
     * Uses the same token gating as getPinCode; on an invalid refresh it just returns and leaves
     * the tabs empty, since getPinCode shows the logout dialog.
     */
    private void initTabLayout() {

        if (isInvalidRefresh()) {
            return;
        }

        if (isNeedRefreshToken()) {
            new Handler().postDelayed(() -> {
                // Reloads the login state before retrying so the next check sees the refreshed
                // token.
                mLoginEliSt = LoginManage.getInstance().getLoginEliSt();
                initTabLayout();
            }, 2 * 1000);
            return;
        }
        mCurPageIndex = 0;
        // Order must match the tab arrays; slot 2, the add tab, holds its own MineFragment
        // instance.
        HomeFragment homeFragment = new HomeFragment();
        mFragmentList.add(homeFragment);
        RecentFragment recentFragment = new RecentFragment();
        mFragmentList.add(recentFragment);
        MineFragment addTabFragment = new MineFragment();
        mFragmentList.add(addTabFragment);
        TransNavFragment transFragment = new TransNavFragment();
        mFragmentList.add(transFragment);
        MineFragment mineFragment = new MineFragment();
        mFragmentList.add(mineFragment);

        ArrayList<CustomTabEntity> tabEntityList = new ArrayList<>();
        tabEntityList.clear();
        for (int i = 0; i < TAB_ITEM_TITLE.length; i++) {
            tabEntityList.add(new TabEntityTrans(getString(TAB_ITEM_TITLE[i]), TAB_ITEM_ICON_S[i], TAB_ITEM_ICON_N[i]));
        }
        mTabLayout = findViewById(R.id.tab_layout);
        // The activity may have been destroyed during a 2 s retry delay, so it finishes instead of
        // attaching fragments.
        if (isDestroyed()) {
            finish();
            return;
        }
        // The cast holds because mFragmentList is created as an ArrayList; fragments are shown
        // inside R.id.content.
        mTabLayout.setTabData(tabEntityList, this, R.id.content, (ArrayList<Fragment>) mFragmentList);
        mTabLayout.setOnTabSelectListener(new OnTabSelectListener() {

            @Override
            public void onTabSelect(int position) {
                // Lifecycle methods are called by hand: the chosen fragment gets onStart and every
                // other fragment gets onPause.
                mCurPageIndex = position;
                mFragmentList.get(position).onStart();
                for (int i = 0; i < mFragmentList.size(); i++) {
                    if (i != position) {
                        mFragmentList.get(i).onPause();
                    }
                }
            }

            @Override
            public void onTabReselect(int position) {
                // mCurPageIndex already equals position here, so only reselecting the home tab
                // calls backToHome.
                if (mCurPageIndex == 0) {
                    ((HomeFragment) mFragmentList.get(0)).backToHome();

                }
            }
        });
    }

    private void initViews() {
        mGuideAddLayout = $(R.id.img_add_guide);
        mBottomLayout = $(R.id.layout_shadow_in);
        mFrameLayout = $(R.id.content);
        // The base-class root view is set to the bottom bar layout.
        mRootView = mBottomLayout;
        initTabLayout();

        // The first tap ever only shows the tip; the flag is cleared when that dialog is
        // dismissed, so the next tap opens the popup.
        RelativeLayout addLayout = $(R.id.layout_add, view -> {
            FastClickCheckUtil.check(view);
            if (SharedPreferencesHelper.get("showFirstClickUpload", true)) {
                showFirstTip();
                return;
            }
            mSelectMangeTypeView = new SelectManageTypeView(MainActivity.this, "");
            mSelectMangeTypeView.showPopupCenter();
        });

    }
    /**
     * True only if the stored TESTSPEED time is positive and falls on the same calendar year and
     * day-of-year as now, in the default time zone. Zeroing todaySt's time fields does not change
     * the result, since only YEAR and DAY_OF_YEAR are compared. Example: a value from 23:59
     * yesterday gives a different day-of-year, so the result is false.
     */
    private boolean isToday(){

        long last = SharedPreferencesHelper.get("TESTSPEED", (long) 0);
        if(last<=0){
            return false;
        }
        Calendar todaySt = Calendar.getInstance();
        todaySt.set(Calendar.HOUR_OF_DAY,0);
        todaySt.set(Calendar.MINUTE,0);
        todaySt.set(Calendar.SECOND,0);
        todaySt.set(Calendar.MILLISECOND,0);
        Calendar lastCa = Calendar.getInstance();
        lastCa.setTimeInMillis(last);

        return lastCa.get(Calendar.YEAR)==todaySt.get(Calendar.YEAR)
                && lastCa.get(Calendar.DAY_OF_YEAR)==todaySt.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * These counts persist between refreshes; each is overwritten only when its source is
     * non-null, so a null list keeps the previous count.
     */
    private int uploadCount = 0;
    private int downloadCount = 0;
    private int exceptTranCount = 0;

    /**
     * Called on the main thread via the handler, about once a second while UiThread runs.
     */
    private synchronized void refreshTransferList() {
        if(mTransferService == null){
            //避免activity启动时，service还没有绑定完成，导致查询不到列表而抛NullPointerException
            mTransferService = MyApplication.getService();
            if (mTransferService == null) {
                return;
            }
        }

        if (mTransferService.getDownloadList() != null) {
            downloadCount = mTransferService.getDownloadList().size();
        }
        if (mTransferService.getUploadList() != null) {
            uploadCount = mTransferService.getUploadList().size();
        }

        mLoginEliSt = LoginManage.getInstance().getLoginEliSt();

        // When the login state or device is missing, uid and sn keep their previous values (0 and
        // null at first), and the history query still runs with them.
        if(mLoginEliSt!=null && mLoginEliSt.getDevice()!=null) {
            uid = mLoginEliSt.getUserInfo().getUid().intValue();
            sn = mLoginEliSt.getDevice().getSn();
        }
        // Counts the history rows that TransferHistoryDao.all returns for this user and device
        // with the arguments 2, true and the file-check exception code.
        List<TransferHistory> exceptList = TransferHistoryDao.all(uid, sn, 2, true, String.valueOf(TransferException.FILE_CHECK_EXCEPTION));
        if(exceptList!=null){
            exceptTranCount=exceptList.size();
        }
        // Example: 3 uploads, 1 download and 0 exception rows give a badge of 4 on tab 3.
        int trans = uploadCount+downloadCount+exceptTranCount;
        // Before the tabs are built there is nothing to badge, so the counts are kept and the
        // badge is skipped.
        if(mTabLayout == null){
            return ;
        }
        if (trans > 0 ) {
            mTabLayout.showMsg(3,trans);
            mTabLayout.setMsgMargin(3, -18, 6);
            // Example: a total of 120 first sets the margin to -18, then overrides it with -22.
            if(trans > 99){
                mTabLayout.setMsgMargin(3, -22, 6);
            }
        }else {
            mTabLayout.hideMsg(3);
        }

    }

    /**
     * The flag is written in the dismiss listener, so closing the dialog by any means, not only
     * the button, marks the tip as shown.
     */
    private void showFirstTip() {
        new LenovoDialog.Builder(MainActivity.this)
            .title(R.string.tips)
            .content(R.string.tips_first_click)
            .neutral(R.string.know)
            .onNeutral((dialog, which) -> {
                dialog.dismiss();
            })
            .dismissListener(dialogInterface ->
                SharedPreferencesHelper.put("showFirstClickUpload", false))
            .show();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every registered listener sees every event and its return value is ignored; the event is
        // then dispatched normally, so listeners cannot consume it.
        for (MyTouchListener listener : myTouchListeners) {
            listener.onTouchEvent(ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Any visibility other than GONE, including INVISIBLE, keeps a 50 dp bottom margin on the
     * content frame.
     */
    public void setBottomView(int visibility) {
        mBottomLayout.setVisibility(visibility);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mFrameLayout.getLayoutParams();
        if (visibility == View.GONE) {
            lp.bottomMargin = 0;
        } else {
            lp.bottomMargin = DisplayUtil.dip2px(50);
        }
        mFrameLayout.setLayoutParams(lp);
    }

    private UiThread mThread = null;
    /**
     * Loops until stopped and sends one refresh message, then sleeps 1 s, so the first refresh
     * comes immediately. While paused, it blocks in wait until resumeThread clears the flag and
     * notifies.
     */
    public class UiThread extends Thread {
        private boolean stop = false;
        private boolean pause = false;

        public void run() {
            while (!stop) {
                if (pause) {
                    try {
                        synchronized (this) {
                            while (pause) {
                                this.wait();
                            }
                        }
                    } catch (InterruptedException e) {
                    }
                }
                try {
                    Message msg = new Message();
                    msg.what = MSG_REFRESH_UI;
                    handler.sendMessage(msg);
                    Thread.sleep(1000);
                } catch (Exception e) {
                }
            }
        }

        /**
         * The interrupt cuts short a pending sleep or wait so the loop notices stop without
         * waiting out the full second.
         */
        public void stopThread() {
            this.stop = true;
            this.interrupt();
        }

        public void pauseThread() {
            this.pause = true;
        }

        public void resumeThread() {
            synchronized (this) {
                this.pause = false;
                this.notify();
            }
        }
    }

    private void startRefreshUiThread(){
        // Starts only when connected; if offline at resume, no thread runs until a later resume
        // finds a connection.
        if(EliNetHelper.getInstance().isConnected()) {
            if (mThread == null || !mThread.isAlive()) {
                mThread = new UiThread();
                mThread.start();
            }
        }
    }

    private void stopRefreshUiThread(){
        if(mThread != null){
            mThread.stopThread();
            // Cleared so the next start creates a new thread, because a finished Thread cannot be
            // started again.
            mThread = null;
        }
    }

    @SuppressLint("HandlerLeak")
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REFRESH_UI:
                    refreshTransferList();
                    break;
            }
            super.handleMessage(msg);
        }
    };

    private final ArrayList<MyTouchListener> myTouchListeners = new ArrayList<>();

    public interface MyTouchListener {
        boolean onTouchEvent(MotionEvent ev);
    }

    /**
     * Duplicates are not checked: a listener added twice is called twice per event, and each
     * remove call drops one occurrence.
     */
    public void registerMyTouchListener(MyTouchListener listener) {
        myTouchListeners.add(listener);
    }

    public void unRegisterMyTouchListener(MyTouchListener listener) {
        myTouchListeners.remove(listener);
    }
}
