/*
 * Hosts an audio browser with three tab pages, each backed by a fragment that is created once and
 * then swapped in and out with hide and show transactions. Every page switch, sort change or
 * backup-source change ends in updateData, which shows a loading indicator and asks the current
 * page's fragment to reload. The title bar opens a popup of backup sources that are fetched from
 * the device on each resume; choosing one sets mCurBackupUuid, which the search screen also
 * receives. While the activity is resumed, a background thread posts a message every two seconds
 * to a main-thread handler, which recounts pending transfers and updates a badge on the transfer
 * button. The sort menu switches between ascending and descending size or time order and saves the
 * choice both in the session and in the database.
 */
package com.lenovo.ssww.smartstorage.ui.main.cloud.audio;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.lenovo.ssww.smartstorage.MyApplication;
import com.lenovo.ssww.smartstorage.R;
import com.lenovo.ssww.smartstorage.constant.HttpErrorNo;
import com.lenovo.ssww.smartstorage.db.bean.TransferHistory;
import com.lenovo.ssww.smartstorage.db.bean.UserSettings;
import com.lenovo.ssww.smartstorage.db.dao.TransferHistoryDao;
import com.lenovo.ssww.smartstorage.db.dao.UserSettingDao;
import com.lenovo.ssww.smartstorage.model.LoginEliSt;
import com.lenovo.ssww.smartstorage.model.LoginManage;
import com.lenovo.ssww.smartstorage.model.deviceapi.api.backup.GetBackUpUserListOneDeviceApi;
import com.lenovo.ssww.smartstorage.model.deviceapi.bean.backup.BackupUser;
import com.lenovo.ssww.smartstorage.model.deviceapi.bean.file.FileOrderType;
import com.lenovo.ssww.smartstorage.model.deviceapi.bean.file.OneFileType;
import com.lenovo.ssww.smartstorage.model.deviceapi.bean.file.TabEntityTrans;
import com.lenovo.ssww.smartstorage.model.transfer.TransferException;
import com.lenovo.ssww.smartstorage.service.OneSpaceService;
import com.lenovo.ssww.smartstorage.ui.base.MyBaseActivity;
import com.lenovo.ssww.smartstorage.ui.main.cloud.SearchActivity;
import com.lenovo.ssww.smartstorage.ui.trans.othertrans.TransActivity;
import com.lenovo.ssww.smartstorage.utils.EmptyUtils;
import com.lenovo.ssww.smartstorage.utils.FastClickCheckUtil;
import com.lenovo.ssww.smartstorage.widget.BadgeView;
import com.lenovo.ssww.smartstorage.widget.ClearEditText;
import com.lenovo.ssww.smartstorage.widget.SelectManageTypeView;
import com.lenovo.ssww.smartstorage.widget.TitleBackLayout;
import com.lenovo.ssww.smartstorage.widget.popmenu.DropPopMenu;
import com.lenovo.ssww.smartstorage.widget.popmenu.MenuItem;
import com.lenovo.ssww.smartstorage.widget.tablayout.CommonTabLayout;
import com.lenovo.ssww.smartstorage.widget.tablayout.listener.CustomTabEntity;
import com.lenovo.ssww.smartstorage.widget.tablayout.listener.OnTabSelectListener;
import com.lenovo.ssww.smartstorage.widget.toast.ToastHelper;

import java.util.ArrayList;
import java.util.List;

public class AudioDbActivity extends MyBaseActivity {

    private static final String TAG = "AudioDbActivity";

    /**
     * Sent to SearchActivity as the "type" extra, so searches started here are limited to audio.
     */
    private final OneFileType mFileType = OneFileType.AUDIO;

    protected TitleBackLayout mTitleBackLayout;
    /**
     * mainColor marks the selected entry in both popups, and textMainColor marks the unselected
     * ones.
     */
    private int mainColor, textMainColor;
    private FragmentManager fragmentManager;
    /**
     * Indexes 0, 1 and 2 are the All, singer and album pages; changFragmentByIndex, updateData and
     * the title select listener cast by index, so this order must stay in step with the tab order.
     */
    protected List<Fragment> mFragmentList = new ArrayList<>();
    /**
     * The position of each title here is the tab position that onTabSelect passes to
     * changFragmentByIndex as a fragment index.
     */
    private static final int[] TAB_ITEM_TITLE = new int[]{
            R.string.item_type_all,
            R.string.document_audio_singer,
            R.string.document_audio_album,
    };
    /**
     * mCurPageIndex is set only by changFragmentByIndex and drives updateData, while
     * mCurTabPosition records the last tab the user tapped.
     */
    protected int mCurPageIndex = 0;
    public int mCurTabPosition = 0;
    /**
     * Null until the first page is shown; otherwise it holds the fragment that the next switch
     * must hide.
     */
    private Fragment mCurNavFragment;
    private SelectManageTypeView mSelectMangeTypeView;

    private ImageButton mSortBtn; //排序按钮

    /**
     * 1 means size order and 2 means time order; the value is re-derived from the stored setting
     * each time the sort popup opens.
     */
    private int selectedSortId;   //排序类型
    private UserSettings mUserSettings = null;

    //备份源
    private final ArrayList<BackupUser> mBackupUserList = new ArrayList<>();
    /**
     * An empty string stands for all devices; otherwise it holds the uuid of the chosen backup
     * source.
     */
    protected String mCurBackupUuid = "";
    /**
     * Position of the chosen row in the backup popup: 1 is all devices, and n >= 2 maps to
     * mBackupUserList.get(n - 2); the header row 0 is never stored.
     */
    private int selectedBackupUserId = 1;

    private BadgeView mTransferBadgeView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_db);

        // Must run before any popup use, because the sort popup reads mUserSettings and
        // getBackupUser in onResume builds its request from mLoginEliSt.
        initLoginSession();

        mainColor = ContextCompat.getColor(this, R.color.main_color);//主题色
        textMainColor = ContextCompat.getColor(this, R.color.color_271C0C);//文字颜色

        initView();
    }

    private void initLoginSession() {
        // Any exception while reading the session is ignored, which leaves both fields at their
        // previous values.
        try {
            mLoginEliSt = LoginManage.getInstance().getLoginEliSt();
            mUserSettings = mLoginEliSt.getUserSettings();
        } catch (Exception e) {
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The source list is fetched again on every resume, so the title popup reflects sources
        // added or removed while the screen was away.
        getBackupUser();

        // The badge thread runs only between onResume and onPause, so no polling happens while the
        // screen is hidden.
        startRefreshUiThread();
    }

    @Override
    public void onPause() {
        super.onPause();

        stopRefreshUiThread();
    }

    private void initView() {
        //排序
        mSortBtn = $(R.id.ibtn_sort, v -> showOrderPopView(v));

        // 初始化tab
        initTabLayout();
        initTitleLayout();
        // Must run before onResume starts the refresh thread, because refreshTransferList writes
        // to mTransferBadgeView.
        initTransViews();
        // Runs last because it shows page 0 and loads it at once through updateData, which needs
        // the views set up above.
        initFragment();

        //搜索
        RelativeLayout layoutSearch = $(R.id.layout_search);
        layoutSearch.setVisibility(View.VISIBLE);
        showSearchLayout();
    }

    /**
     * Polling loop for the transfer badge: each pass posts MSG_REFRESH_UI and sleeps 2000 ms.
     * pauseThread makes the next pass wait on the thread's own monitor until resumeThread notifies
     * it. stopThread ends the loop and interrupts any sleep or wait that is in progress.
     */
    public class UiThread extends Thread {
        private boolean stop = false;
        private boolean pause = false;

        @Override
        public void run() {
            while (!stop) {
                if (pause) {
                    try {
                        synchronized (this) {
                            // pause is checked again inside the lock, so a resumeThread call that
                            // lands between the outer check and the lock cannot leave the thread
                            // waiting with no notify to come.
                            if (pause) wait();
                        }
                    } catch (InterruptedException e) {
                    }
                }

                try {
                    // The UI work is not done here; the message hands refreshTransferList to the
                    // handler so the badge views are touched on the thread that owns them.
                    Message message = new Message();
                    message.what = MSG_REFRESH_UI;
                    handler.sendMessage(message);

                    // An interrupt from stopThread wakes this sleep, and the exception is
                    // swallowed so that the while condition can see stop and exit.
                    Thread.sleep(2000);
                } catch (Exception ex) {

                }
            }
        }

        public void stopThread() {
            // stop is set before the interrupt, so the loop that wakes from sleep or wait finds it
            // already true.
            stop = true;
            this.interrupt();
        }

        public void pauseThread() {
            pause = true;
        }

        public void resumeThread() {
            synchronized (this) {
                pause = false;

                notify();
            }
        }
    }

    /**
     * Null when no polling thread exists; stopRefreshUiThread resets it so the next resume builds
     * a new one.
     */
    private UiThread mThread = null;
    private static final int MSG_REFRESH_UI = 10;
    @SuppressLint("HandlerLeak")
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_REFRESH_UI) {
                refreshTransferList();
            }
            super.handleMessage(msg);
        }
    };
    private String sn;
    private long uid;

    /**
     * The badge total is the number of stored history rows plus the service's download and upload
     * queue sizes. For example, 3 history rows, 50 downloads and 60 uploads give 113, which shows
     * as "99+"; a total of 0 hides the badge.
     */
    private synchronized void refreshTransferList() {
        OneSpaceService service = MyApplication.getService();
        // The service may not exist yet; in that case the tick is skipped and the next one retries
        // two seconds later.
        if (service == null) {
            return;
        }

        if (service.getUploadList() == null) {
            return;
        }

        int downloadCount = service.getDownloadList().size();
        int uploadCount = service.getUploadList().size();

        // The session is re-read on every tick; when there is no session or device, uid and sn
        // keep the values from the last tick that had them.
        mLoginEliSt = LoginManage.getInstance().getLoginEliSt();
        if (mLoginEliSt != null && mLoginEliSt.getDevice() != null) {
            uid = mLoginEliSt.getUserInfo().getUid().intValue();
            sn = mLoginEliSt.getDevice().getSn();
        }

        // The history rows for the current uid and sn also count toward the badge, alongside the
        // live queues.
        List<TransferHistory> transferHistoryList = TransferHistoryDao.all(uid, sn, 2, true, String.valueOf(TransferException.FILE_CHECK_EXCEPTION));

        int totalCount = ((transferHistoryList != null) ? transferHistoryList.size() : 0) + downloadCount + uploadCount;

        if (totalCount > 0) {
            if (totalCount > 99) {
                mTransferBadgeView.setText("99+");
            } else {
                mTransferBadgeView.setText(String.valueOf(totalCount));
            }
            mTransferBadgeView.setVisibility(View.VISIBLE);
        } else {
            mTransferBadgeView.setVisibility(View.GONE);
        }
    }

    private void pauseRefreshUiThread() {
        if (mThread != null) {
            mThread.pauseThread();
        }
    }

    private void resumeRefreshUiThread() {
        if (mThread != null) {
            mThread.resumeThread();
        }
    }

    /**
     * A Thread cannot be started twice, so a finished thread is replaced with a new one, while a
     * live thread is left running to avoid a second poller.
     */
    private void startRefreshUiThread() {
        if (mThread == null) {
            mThread = new UiThread();

            mThread.start();
        } else {
            if (mThread.isAlive()) {
                return;
            }

            mThread = new UiThread();

            mThread.start();
        }
    }

    /**
     * The reference is dropped after stopping, so startRefreshUiThread creates a fresh thread on
     * the next resume.
     */
    private void stopRefreshUiThread() {
        if (mThread != null) {
            mThread.stopThread();
            mThread = null;
        }
    }

    /**
     * 排序popmenu
     */
    private void showOrderPopView(View v) {
        // Stored types 2 and 3 select time (2), and 4 and 5 select size (1); any other value
        // leaves selectedSortId unchanged. An even stored type shows the ascending icon and label
        // on the active row, and an odd one shows descending.
        int settingsFileOrderType = mUserSettings.getFileOrderType();
        if (settingsFileOrderType == 2 || settingsFileOrderType == 3) {
            selectedSortId = 2;
        } else if (settingsFileOrderType == 4 || settingsFileOrderType == 5) {
            selectedSortId = 1;
        }
        // Row 0 is size and row 1 is time; only the active row gets the direction icon and
        // mainColor.
        List<MenuItem> menuItemList = new ArrayList<>();
        if (selectedSortId == 1) {
            menuItemList.add(new MenuItem(mUserSettings.getFileOrderType() % 2 == 0 ? R.drawable.sort_asc : R.drawable.sort_desc, mUserSettings.getFileOrderType() % 2 == 0 ? R.string.asc : R.string.desc, 1, getString(R.string.title_cmd_space_sort), mainColor, false, false));
        } else {
            menuItemList.add(new MenuItem(R.drawable.icon_sort_none, R.string.text_description_image, 1, getString(R.string.title_cmd_space_sort), textMainColor, false, false));
        }
        if (selectedSortId == 2) {
            menuItemList.add(new MenuItem(mUserSettings.getFileOrderType() % 2 == 0 ? R.drawable.sort_asc : R.drawable.sort_desc, mUserSettings.getFileOrderType() % 2 == 0 ? R.string.asc : R.string.desc, 2, getString(R.string.title_cmd_time_sort), mainColor, false, false));
        } else {
            menuItemList.add(new MenuItem(R.drawable.icon_sort_none, R.string.text_description_image, 2, getString(R.string.title_cmd_time_sort), textMainColor, false, false));
        }
        DropPopMenu dropPopMenu = new DropPopMenu(this);
        dropPopMenu.setTriangleIndicatorViewColor(251658240);
        dropPopMenu.setBackgroundResource(R.drawable.bg_radius_5_white_shape_black6);
        dropPopMenu.setItemTextColor(254221324);
        dropPopMenu.setOnItemClickListener((adapterView, view, i, l, menuItem) -> {
            // Row index i becomes 1 for size or 2 for time, matching the meaning of
            // selectedSortId.
            selectedSortId = i + 1;
            FileOrderType orderType = null;
            switch (i) {
                case 0:
                    //按大小排序
                    orderType = (mUserSettings.getFileOrderType() == FileOrderType.getTypeInter(FileOrderType.SIZE_ASC)) ? FileOrderType.SIZE_DESC : FileOrderType.SIZE_ASC;
                    break;
                case 1:
                    //按时间排序
                    orderType = (mUserSettings.getFileOrderType() == FileOrderType.getTypeInter(FileOrderType.TIME_ASC)) ? FileOrderType.TIME_DESC : FileOrderType.TIME_ASC;
                    break;
            }
            // The choice is written to the session object and then to the database so that it
            // persists, and updateData reloads the page in the new order.
            mUserSettings.setFileOrderType(FileOrderType.getTypeInter(orderType));
            //更新内存对象
            LoginManage.getInstance().getLoginEliSt().setUserSettings(mUserSettings);
            //写入数据库
            UserSettingDao.update(mUserSettings);
            updateData();
        });
        dropPopMenu.setMenuList(menuItemList);
        dropPopMenu.show(v);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = 1f;
        getWindow().setAttributes(lp);
    }

    private void initTabLayout() {
        ArrayList<CustomTabEntity> list = new ArrayList<>();
        for (int titleResId : TAB_ITEM_TITLE) {
            list.add(new TabEntityTrans(getString(titleResId)));
        }
        CommonTabLayout mTabLayout = $(R.id.tab_layout);
        mTabLayout.setTabData(list);
        mTabLayout.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelect(int position) {
                mCurTabPosition = position;
                // Only the All page can be sorted, so the sort button is hidden on the singer and
                // album tabs.
                if (position == 0) {
                    //所有文件可排序
                    mSortBtn.setVisibility(View.VISIBLE);
                } else {
                    //作者、专辑不可排序
                    mSortBtn.setVisibility(View.GONE);
                }
                // The tab position is used directly as the fragment index.
                changFragmentByIndex(mCurTabPosition);
            }

            @Override
            public void onTabReselect(int position) {

            }
        });

    }

    private void initTitleLayout() {
        mTitleBackLayout = $(R.id.audio_title);
        mTitleBackLayout.setTitle(R.string.txt_all_device);
        mTitleBackLayout.setLeftTextVisible(false);
        mTitleBackLayout.setTransBtnVisible(View.VISIBLE);
        mTitleBackLayout.setTitleLineVisible(false);
        mTitleBackLayout.setUploadBtnVisible(View.VISIBLE);
        mTitleBackLayout.setArrowVisible(View.VISIBLE);
        mTitleBackLayout.setPreOneVisible(View.INVISIBLE);
        //隐藏阴影View
        mTitleBackLayout.setShadowRadius(0);

        // Tapping the title opens the backup-source popup anchored to the title bar.
        mTitleBackLayout.addTitleClickListener(view -> {
            FastClickCheckUtil.check(view);
            showBackupUserPopView(mTitleBackLayout);
        });

        mTitleBackLayout.addTransClickListener(view -> startActivity(new Intent(this, TransActivity.class)));

        mTitleBackLayout.addBackClickListener(view -> finish());

        // Each tap builds a new SelectManageTypeView and shows it centred.
        mTitleBackLayout.setOnUploadClickListener(view -> {
            FastClickCheckUtil.check(view);
            mSelectMangeTypeView = new SelectManageTypeView(this, "");
            mSelectMangeTypeView.showPopupCenter();
        });

        mTitleBackLayout.setOnSelectListener(new TitleBackLayout.OnFileSelectListener() {
            @Override
            public void onSelect(boolean isSelectedAll) {
                switch (mCurPageIndex) {
                    case 0:
                        // Select-all is forwarded only to the All page; the other cases only cast
                        // their fragment.
                        AudioDbAllFragment allFragment = (AudioDbAllFragment) mFragmentList.get(0);
                        allFragment.doAll(isSelectedAll);
                        break;
                    case 1:
                        AudioSingerDbFragment singerFragment = (AudioSingerDbFragment) mFragmentList.get(1);
                        break;
                    case 2:
                        AudioAlbumDbFragment albumFragment = (AudioAlbumDbFragment) mFragmentList.get(2);
                        break;
                }
            }

            @Override
            public void onDismiss() {
                switch (mCurPageIndex) {
                    case 0:
                        AudioDbAllFragment allFragment = (AudioDbAllFragment) mFragmentList.get(0);
                        // When the selection bar closes, the All page is taken out of multi-select
                        // mode.
                        allFragment.setMultiModel(false, 0);
                        break;
                    case 1:
                        AudioSingerDbFragment singerFragment = (AudioSingerDbFragment) mFragmentList.get(1);
                        break;
                    case 2:
                        AudioAlbumDbFragment albumFragment = (AudioAlbumDbFragment) mFragmentList.get(2);
                        break;
                }
            }
        });
    }

    /**
     * The badge is attached to the title's transfer icon and starts hidden with "0" until the
     * first refresh tick sets the real count.
     */
    private void initTransViews() {
        ImageView imgTrans = $(R.id.ibtn_title_trans);
        mTransferBadgeView = new BadgeView(this);
        mTransferBadgeView.setText("0");
        mTransferBadgeView.setBadgeGravity(Gravity.TOP | Gravity.RIGHT);
        mTransferBadgeView.setBadgeMargin(0, 0, 0, 0);
        mTransferBadgeView.setTargetView(imgTrans);
        mTransferBadgeView.setTypeface(Typeface.DEFAULT);
        mTransferBadgeView.setVisibility(View.GONE);
    }

    private void initFragment() {
        fragmentManager = getSupportFragmentManager();
        removeRestoredFragments(R.id.frame_layout_audio_db);
        mCurPageIndex = 0;
        // Added in the same order as TAB_ITEM_TITLE, so tab position, page index and list index
        // all agree.
        mFragmentList.add(new AudioDbAllFragment());
        mFragmentList.add(new AudioSingerDbFragment());
        mFragmentList.add(new AudioAlbumDbFragment());

        changFragmentByIndex(mCurPageIndex);
    }

    /**
     * Hides the current fragment, calling its onPause by hand, then shows the target if it was
     * already added and hidden, or adds it on first use. For example, going from page 0 to page 2
     * for the first time hides page 0 and adds page 2. Any exception is swallowed, which leaves
     * the current page as it was.
     */
    public void changFragmentByIndex(int index) {
        try {
            Fragment to = mFragmentList.get(index);
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            // The identity check keeps a reselected page from being hidden and then shown again in
            // the same transaction.
            if (mCurNavFragment != null && to != mCurNavFragment) {
                mCurNavFragment.onPause();
                transaction.hide(mCurNavFragment);
            }
            mCurNavFragment = to;
            mCurPageIndex = index;
            if (to.isAdded()) {
                if (!to.isVisible()) {
                    to.onResume();
                    transaction.show(to);
                }
            } else {
                transaction.add(R.id.frame_layout_audio_db, to);
            }
            // commitAllowingStateLoss lets the switch go through even after the activity's state
            // has been saved.
            transaction.commitAllowingStateLoss();
            // Even re-selecting the current page reloads its data.
            updateData();
        } catch (Exception e) {
        }
    }

    private void showSearchLayout() {
        //搜索框显示
        RelativeLayout layoutSearch = $(R.id.layout_search);
        layoutSearch.setVisibility(View.VISIBLE);
        ClearEditText editSearch = $(R.id.search_edit);
        editSearch.setHint(R.string.hint_search_audio);
        // Opens the search screen scoped to audio and to the currently chosen backup source, with
        // android and ios as the client list.
        editSearch.setOnClickListener(view -> {
            ArrayList<String> list = new ArrayList<>();
            list.clear();
            list.add("android");
            list.add("ios");
            Intent intent = new Intent(this, SearchActivity.class);
            intent.putExtra("type", mFileType);
            intent.putExtra("mSearchPath", "");
            intent.putExtra("uuid", mCurBackupUuid);
            intent.putStringArrayListExtra("client", list);
            startActivity(intent);
        });
    }

    /**
     * 更新数据
     */
    private void updateData() {
        // Each branch shows a loading indicator and then starts the matching fragment's own load
        // for the current page.
        if (mCurPageIndex == 0) {
            AudioDbAllFragment allFragment = (AudioDbAllFragment) mFragmentList.get(0);
            showLoading(R.string.loading, true);
            allFragment.getOneFileList(0);
        } else if (mCurPageIndex == 1) {
            AudioSingerDbFragment singerFragment = (AudioSingerDbFragment) mFragmentList.get(1);
            showLoading(R.string.loading, true);
            singerFragment.getSingerList();
        } else if (mCurPageIndex == 2) {
            AudioAlbumDbFragment albumFragment = (AudioAlbumDbFragment) mFragmentList.get(2);
            showLoading(R.string.loading, true);
            albumFragment.getAlbumList();
        }
    }


    /**
     * 获取已备份用户信息
     */
    private void getBackupUser() {
        //要查询的备份客户端类型
        ArrayList<String> clientNames = new ArrayList<>();
        // Only android backup sources are requested.
        clientNames.clear();
        clientNames.add("android");
        GetBackUpUserListOneDeviceApi mApi = new GetBackUpUserListOneDeviceApi(mLoginEliSt);
        mApi.setOnRequestListener(new GetBackUpUserListOneDeviceApi.OnRequestListener() {
            @Override
            public void onStart(String cmd) {

            }

            @Override
            public void onFailure(String cmd, int code, String msg) {
                // On failure, a toast shows the device error text and the existing source list is
                // kept.
                ToastHelper.showToast(HttpErrorNo.getDeviceMsg(code, msg));
            }

            @Override
            public void onSuccess(String cmd, ArrayList<BackupUser> list) {
                // The list is rebuilt from scratch: entries whose client name equals "iOS" are
                // skipped, and sources deleted by their user get a suffix on their display name.
                mBackupUserList.clear();
                if (!EmptyUtils.isEmpty(list)) {
                    for (BackupUser entity : list) {
                        //剔除IOS备份源
                        if (!"iOS".equals(entity.getClientName())) {
                            if (entity.getIsUserDelete() == 1) {
                                entity.setDisplayName(entity.getDisplayName() + getString(R.string.tips_user_delete));
                            }
                            mBackupUserList.add(entity);
                        }
                    }
                }
            }
        });
        mApi.setClientList(clientNames);
        mApi.getUserInfo();
    }

    /**
     * 备份用户选择popmenu
     */
    private void showBackupUserPopView(View v) {
        List<MenuItem> menuItemList = new ArrayList<>();
        //选项列表=标题项+全部设备选项+用户备份信息列表
        for (int i = 0; i <= mBackupUserList.size() + 1; i++) {
            if (i == 0) {
                menuItemList.add(new MenuItem(R.drawable.icon_sort_none, 0, getString(R.string.txt_select_check_device), textMainColor, true, false, true, false));
            } else {
                if (i == 1) {
                    //全部设备项
                    if (selectedBackupUserId == i) {
                        menuItemList.add(new MenuItem(R.drawable.icon_sort_confirm, 0, getString(R.string.txt_all_device), mainColor, true, false, true, false));
                    } else {
                        menuItemList.add(new MenuItem(R.drawable.icon_sort_none, 0, getString(R.string.txt_all_device), textMainColor, true, false, true, false));
                    }
                } else if (1 < i && i < mBackupUserList.size() + 1) {
                    //备份用户列表项
                    if (selectedBackupUserId == i) {
                        menuItemList.add(new MenuItem(R.drawable.icon_sort_confirm, 0, mBackupUserList.get(i - 2).getDisplayName(), mainColor, true, false, true, false));
                    } else {
                        menuItemList.add(new MenuItem(R.drawable.icon_sort_none, 0, mBackupUserList.get(i - 2).getDisplayName(), textMainColor, true, false, true, false));
                    }
                } else {
                    //最后一个备份用户项
                    if (selectedBackupUserId == i) {
                        menuItemList.add(new MenuItem(R.drawable.icon_sort_confirm, 0, mBackupUserList.get(i - 2).getDisplayName(), mainColor, true, false, false, false));
                    } else {
                        menuItemList.add(new MenuItem(R.drawable.icon_sort_none, 0, mBackupUserList.get(i - 2).getDisplayName(), textMainColor, true, false, false, false));
                    }
                }
            }
        }
        DropPopMenu dropPopMenu = new DropPopMenu(this);
        dropPopMenu.setTriangleIndicatorViewColor(251658240);
        dropPopMenu.setBackgroundResource(R.drawable.bg_radius_5_white_shape_black6);
        dropPopMenu.setItemTextColor(254221324);
        dropPopMenu.setOnItemClickListener((adapterView, view, i, l, menuItem) -> {
            // Closes the title's selection view on any row click, including the header.
            mTitleBackLayout.showSelectedView(false, true);
            //选择的备份用户序号
            if (i == 0) {
                //什么也不做，相当于取消
                return;
            }
            // Row 1 clears the uuid to mean all devices, and any later row takes the uuid and
            // title of mBackupUserList.get(i - 2) before the page reloads.
            selectedBackupUserId = i;
            switch (selectedBackupUserId) {
                case 1:
                    mCurBackupUuid = "";
                    mTitleBackLayout.setTitle(R.string.txt_all_device);
                    break;
                default:
                    mCurBackupUuid = mBackupUserList.get(selectedBackupUserId - 2).getUuid();
                    mTitleBackLayout.setTitle(mBackupUserList.get(selectedBackupUserId - 2).getDisplayName());
                    break;
            }
            //更新数据
            updateData();
        });
        dropPopMenu.setMenuList(menuItemList, 12);
        dropPopMenu.show(v);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = 1f;
        getWindow().setAttributes(lp);
    }

    @Override
    public void onDestroy() {
        // No cleanup is needed here, because onPause has already stopped the polling thread.
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The first back press leaves the title's selection view, and a second press leaves the
        // screen.
        if (mTitleBackLayout.isSelectView()) {
            mTitleBackLayout.showSelectedView(false, true);
        } else {
            super.onBackPressed();
        }
    }
}
