/*
 * Shows the folder tree of a PC or phone backup stored on the device. The launch extra chooses the
 * client list, and each folder is fetched through ListDirOneDeviceApi. AllBackupFileListListener
 * then writes the reply into mFileList, mNoDirFileList, curPath and dirLevel, and calls
 * notifyRefreshComplete. Opening a folder pushes its name onto mTitleNameList and going back pops
 * it, so curTitleNameIndex and dirLevel must move in step with curPath. In multi-select,
 * AllBackupFileManageListener runs panel actions on mSelectedList and reloads the list. A UiThread
 * runs from onResume to onPause and posts a message every two seconds, so the main-thread handler
 * can refresh the transfer badge.
 */
package com.lenovo.ssww.smartstorage.ui.main.cloud.allbackup;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemChildClickListener;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.chad.library.adapter.base.listener.OnItemLongClickListener;
import com.lenovo.ssww.smartstorage.MyApplication;
import com.lenovo.ssww.smartstorage.R;
import com.lenovo.ssww.smartstorage.db.bean.TransferHistory;
import com.lenovo.ssww.smartstorage.db.bean.UserSettings;
import com.lenovo.ssww.smartstorage.db.dao.TransferHistoryDao;
import com.lenovo.ssww.smartstorage.db.dao.UserSettingDao;
import com.lenovo.ssww.smartstorage.model.LoginEliSt;
import com.lenovo.ssww.smartstorage.model.LoginManage;
import com.lenovo.ssww.smartstorage.model.adapter.OneFileListAdapter;
import com.lenovo.ssww.smartstorage.model.deviceapi.api.file.ListDirOneDeviceApi;
import com.lenovo.ssww.smartstorage.model.deviceapi.bean.file.FileOrderType;
import com.lenovo.ssww.smartstorage.model.deviceapi.bean.file.OneFile;
import com.lenovo.ssww.smartstorage.model.deviceapi.bean.file.OneFileType;
import com.lenovo.ssww.smartstorage.model.transfer.TransferException;
import com.lenovo.ssww.smartstorage.service.OneSpaceService;
import com.lenovo.ssww.smartstorage.ui.base.MyBaseActivity;
import com.lenovo.ssww.smartstorage.ui.main.cloud.SearchActivity;
import com.lenovo.ssww.smartstorage.ui.trans.othertrans.TransActivity;
import com.lenovo.ssww.smartstorage.utils.EmptyUtils;
import com.lenovo.ssww.smartstorage.utils.FastClickCheckUtil;
import com.lenovo.ssww.smartstorage.utils.FileUtils;
import com.lenovo.ssww.smartstorage.utils.MultiUrlUtils;
import com.lenovo.ssww.smartstorage.utils.NetCheckUtil;
import com.lenovo.ssww.smartstorage.widget.BadgeView;
import com.lenovo.ssww.smartstorage.widget.ClearEditText;
import com.lenovo.ssww.smartstorage.widget.EmptyLayout;
import com.lenovo.ssww.smartstorage.widget.FileManagePanel;
import com.lenovo.ssww.smartstorage.widget.RecyclerLinearLayoutManager;
import com.lenovo.ssww.smartstorage.widget.SelectManageTypeView;
import com.lenovo.ssww.smartstorage.widget.TitleBackLayout;
import com.lenovo.ssww.smartstorage.widget.popmenu.DropPopMenu;
import com.lenovo.ssww.smartstorage.widget.popmenu.MenuItem;
import com.lenovo.ssww.smartstorage.widget.pullrefreshview.layout.PullRefreshLayout;
import com.lenovo.ssww.smartstorage.widget.refresh.NormalFooterView;
import com.lenovo.ssww.smartstorage.widget.refresh.NormalHeaderView;
import com.lenovo.ssww.smartstorage.widget.toast.ToastHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>云备份 -> 电脑备份，手机备份 -> 所有文件 众多目录列表界面.
 */
public class AllBackupFileActivity extends MyBaseActivity {
    private static final String TAG = "AllBackupFileActivity";

    private TitleBackLayout mTitleBackLayout;
    private SelectManageTypeView mSelectMangeTypeView;
    ImageView mSortBtn;
    /**
     * 1 marks the size item and 2 the time item of the order menu; it is set from the saved order
     * type or from the clicked menu position.
     */
    private int selectedSortId;

    /**
     * Backslash-separated path of the folder on screen, empty at the backup root; after each
     * non-root load the list listener sets it from the reply path with a trailing backslash.
     */
    public String curPath = "";

    /**
     * Stack of titles, one per opened folder level; index 0 holds the root title added in
     * initTitleLayout.
     */
    private final ArrayList<String> mTitleNameList = new ArrayList<>();
    /**
     * Index of the current title in mTitleNameList; raised when a folder is entered and lowered by
     * backToParentDir.
     */
    private int curTitleNameIndex = 0;
    /**
     * Always ALL, so getOneFileList always takes the listing branch and tryBackToParentDir goes up
     * whenever curPath is set.
     */
    private final OneFileType mFileType = OneFileType.ALL;
    /**
     * Read again from the saved user settings on every fetch, so a sort chosen in the order menu
     * carries over to other folders.
     */
    private FileOrderType mOrderType = FileOrderType.TIME_DESC;
    /**
     * Entries of the current listing that are not folders; its size is the total shown against the
     * selection count, because select-all never picks folders.
     */
    final ArrayList<OneFile> mNoDirFileList = new ArrayList<>();
    //数据列表
    final ArrayList<OneFile> mFileList = new ArrayList<>();
    //多选文件列表
    final ArrayList<OneFile> mSelectedList = new ArrayList<>();

    private NormalFooterView mRefreshFooterView;
    private NormalHeaderView mRefreshHeaderView;
    private PullRefreshLayout mPullRefreshLayout;
    private EmptyLayout mEmptyLayout;
    private FileManagePanel mManagePanel;
    private OneFileListAdapter mListAdapter;
    /**
     * Backup client names sent with every listing and search: "win" for PC backups, "android" and
     * "ios" for phone backups.
     */
    private final ArrayList<String> mClientList = new ArrayList<>();
    /**
     * Cached on the first fetch; until then the order menu does not open.
     */
    private UserSettings mUserSettings = null;

    private BadgeView mTransferBadgeView;
    //更新传输记录中数量的线程
    private UiThread mThread = null;
    /**
     * Carries the delayed token-wait retries of getOneFileList; onDestroy removes its callbacks so
     * none of them runs after the activity is gone.
     */
    private final Handler mRetryHandler = new Handler();

    /**
     * Chooses the root title and the empty-page text, and is handed to search and to file
     * management.
     */
    boolean isPcClient = false;
    /**
     * uid and sn keep their last values between badge updates, so the history query reuses them
     * when the login has no device.
     */
    private long uid;
    private String sn;
    /**
     * Folder depth: 0 at the root, otherwise the number of backslash-separated parts of curPath
     * minus one; the list listener shows the sort button only from level 2.
     */
    int dirLevel=0;

    /**
     * The backupClient extra sets both isPcClient and mClientList; a value other than PcClient or
     * PhoneClient leaves the list empty and isPcClient false.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent != null) {
            String backupClient = intent.getStringExtra("backupClient");
            if (backupClient.equals("PcClient")) {
                isPcClient = true;
                mClientList.clear();
                mClientList.add("win");
            } else if (backupClient.equals("PhoneClient")) {
                isPcClient = false;
                mClientList.clear();
                mClientList.add("android");
                mClientList.add("ios");
            }
        }
        setContentView(R.layout.activity_all_file);
        // Login is read before initView because the adapter built there is given it.
        mLoginEliSt = LoginManage.getInstance().getLoginEliSt();
        initView();
        mListAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mRetryHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen ends multi-select and stops the badge thread; onResume starts a new
        // thread.
        setMultiModel(false, 0);
        stopRefreshUiThread();
    }

    @Override
    public void onResume() {
        super.onResume();
        startRefreshUiThread();
        // Selection is dropped on every resume; without a network only the empty page shows and
        // nothing is fetched.
        mSelectedList.clear();
        if (!NetCheckUtil.isNetworkAvailable(this)) {
            ToastHelper.showToast(R.string.network_not_available);
            mEmptyLayout.setVisibility(View.VISIBLE);
            mPullRefreshLayout.setVisibility(View.GONE);
            return;
        }
        // Only an empty list triggers a fetch, so coming back from another screen keeps the folder
        // already shown.
        if (mFileList.isEmpty()) {
            showLoading(R.string.loading, true);
            getOneFileList(curPath);
        }
    }

    /**
     * 返回父目录.
     *
     * @param path 数据路径.
     */
    private void backToParentDir(String path) {
        // Example: from "backup\pc\docs\" the parent is "backup\pc\", so the top title is popped
        // and shown; from "backup\pc\" the parent is "backup\", which counts as the root.
        String title;
        curPath = getParentPath(path);
        // An empty parent and the bare "backup\" prefix are both treated as the root: the title
        // returns to the PC or phone backup name and curPath and dirLevel reset.
        if ("".equals(curPath) || "backup\\".equals(curPath)) {
            if (isPcClient) {
                title = getResources().getString(R.string.item_tool_pc_backup);
            } else {
                title = getResources().getString(R.string.txt_mobile_backup);
            }
            curPath = "";
            dirLevel = 0;
        } else {
            // Removes the title of the folder being left, then shows the one below it on the
            // stack.
            mTitleNameList.remove(curTitleNameIndex);
            int index = --curTitleNameIndex;
            --dirLevel;
            title = mTitleNameList.get(index);
        }
        updateTitle(title);
        // Reloads the new curPath after a short delay.
        autoPullToRefresh();
    }

    /**
     * Worker that posts MSG_REFRESH_UI to the main-thread handler about every two seconds until
     * stopThread is called; the badge itself is changed only in handleMessage.
     */
    public class UiThread extends Thread {
        private boolean stop = false;
        private boolean pause = false;

        public void pauseThread() {
            pause = true;
        }

        public void resumeThread() {
            // notify must be called while holding the same monitor run() waits on, hence the
            // synchronized block.
            synchronized (this) {
                pause = false;
                notify();
            }
        }

        @Override
        public void run() {
            while (!stop) {
                if (pause) {
                    try {
                        synchronized (this) {
                            // pause is checked again under the lock so a resume that lands between
                            // the first check and wait() is not missed.
                            if (pause) wait();
                        }
                    } catch (InterruptedException e) {
                        //ignore
                    }
                }
                try {
                    Message msg = new Message();
                    msg.what = MSG_REFRESH_UI;
                    handler.sendMessage(msg);
                    // The sleep after each post sets the two-second period; an interrupt from
                    // stopThread cuts it short so the loop sees stop at once.
                    Thread.sleep(1000 * 2);
                } catch (Exception e) {
                    //ignore
                }
            }
        }

        public void stopThread() {
            stop = true;
            // interrupt wakes the thread from sleep or wait, so it exits without waiting out the
            // period.
            interrupt();
        }
    }

    /**
     * Starts the device listing for path; the reply arrives later in AllBackupFileListListener,
     * which replaces the list contents and ends the refresh.
     */
    final void getOneFileList(String path) {
        // When the base class rejects the refresh, the views are still reset so spinners stop and
        // the empty page matches the list.
        if (isInvalidRefresh()) {
            notifyRefreshComplete();
            return;
        }
        // While the token needs refreshing, the call re-posts itself every 2 s on mRetryHandler
        // until isNeedRefreshToken returns false.
        if (isNeedRefreshToken()) {
            //延迟获取数据
            mRetryHandler.postDelayed(() -> this.getOneFileList(path), 2000);
            return;
        }
        if (mFileType == OneFileType.ALL) {
            // Login is read again on each fetch so a refreshed credential is used.
            mLoginEliSt = LoginManage.getInstance().getLoginEliSt();
            if (mUserSettings == null) {
                mUserSettings = mLoginEliSt.getUserSettings();
            }
            ListDirOneDeviceApi api = new ListDirOneDeviceApi(mLoginEliSt, path);
            // The listener keeps this path; on success it overwrites curPath and the lists for it.
            api.setOnFileListListener(new AllBackupFileListListener(this, path));
            //保持排序状态
            mOrderType = FileOrderType.getType(mUserSettings.getFileOrderType());
            api.setOrder(mOrderType.toString());
            api.setClientList(mClientList);
            api.setDirType(true);
            api.list("all");
        } else {
            dismissLoading();
        }
    }

    /**
     * curPath is read when the delayed call runs, 350 ms later, so a change made in between is
     * what gets fetched.
     */
    public void autoPullToRefresh() {
        new Handler().postDelayed(() -> this.getOneFileList(curPath), 350);
    }

    /**
     * 通过路径得到父路径.
     *
     * @param path 文件路径.
     * @return 父路径.
     */
    private String getParentPath(String path) {
        // Example: "backup\pc\docs\" loses its trailing backslash, the last backslash is found
        // after "pc", and "backup\pc\" is returned; a path without any backslash gives index -1
        // and returns "".
        if (path.endsWith("\\")) {
            path = path.substring(0, path.length() - 1);
        }
        int index = path.lastIndexOf("\\");
        return path.substring(0, index + 1);
    }

    /**
     * Sets the empty-page image and text for the current curPath; the list listener calls it again
     * on an empty reply so the text matches the folder just loaded.
     */
    final void initEmptyLayout() {
        this.mEmptyLayout = $(R.id.layout_empty, View.GONE);
        //默认展示文件列表空页面提示语
        int
                emptyTextId = R.string.txt_empty_file_list;

        // At the root the text says there is no PC or phone backup; in any folder below it the
        // generic empty-folder text is used.
        if (mFileType == OneFileType.ALL && curPath.equals("")) {
            emptyTextId = isPcClient ? R.string.txt_empty_pc_backup : R.string.txt_empty_phone_backup;
        }
        //显示文件列表的空页面
        mEmptyLayout.setEmptyImage(R.drawable.empty_filelist);
        mEmptyLayout.setEmptyContent(emptyTextId);
    }

    private void initAdapter() {
        this.mListAdapter = new OneFileListAdapter(this, mLoginEliSt, mFileList, mSelectedList);
        this.mListAdapter.setCheckAble(true);
        this.mListAdapter.setOnItemClickListener(mFileItemClickListener);
        this.mListAdapter.setOnItemLongClickListener(mFileItemLongClickListener);
        // Only the ibtn_select child view reports clicks to mFileItemChildClickListener.
        this.mListAdapter.addChildClickViewIds(R.id.ibtn_select);
        this.mListAdapter.setOnItemChildClickListener(mFileItemChildClickListener);

        RecyclerView fileRecyclerView = $(R.id.recycler_view);
        RecyclerLinearLayoutManager mLayoutManager = new RecyclerLinearLayoutManager(this);
        fileRecyclerView.setLayoutManager(mLayoutManager);
        fileRecyclerView.setAdapter(mListAdapter);
    }

    /**
     * 初始化标题栏.
     */
    private void initTitleLayout() {
        mTitleBackLayout = $(R.id.all_file_title);
        // The back arrow goes up one folder and finishes the activity only at the root.
        mTitleBackLayout.addBackClickListener(v -> {
            if (!tryBackToParentDir()) {
                finish();
            }
        });
        mTitleBackLayout.setLeftTextVisible(false);
        mTitleBackLayout.setTransBtnVisible(View.VISIBLE);
        mTitleBackLayout.setUploadBtnVisible(View.GONE);
        String title = isPcClient ? getResources().getString(R.string.item_tool_pc_backup) : getResources().getString(R.string.txt_mobile_backup);
        // The root title is the first entry of mTitleNameList; deeper titles are pushed above it
        // when folders are opened.
        mTitleNameList.add(title);
        dirLevel=0;
        updateTitle(title);
        //添加传输管理点击事件
        mTitleBackLayout.addTransClickListener(v -> startActivity(new Intent(this, TransActivity.class)));
        //添加上传按钮点击事件
        mTitleBackLayout.setOnUploadClickListener(v -> {
            FastClickCheckUtil.check(v);
            mSelectMangeTypeView = new SelectManageTypeView(this, "");
            mSelectMangeTypeView.showPopupCenter();
        });
        // Dismissing the select bar clears the selection and leaves select mode; select-all picks
        // every entry that is not a folder.
        mTitleBackLayout.setOnSelectListener(new TitleBackLayout.OnFileSelectListener() {
            @Override
            public void onDismiss() {
                doAll(false);
                AllBackupFileActivity.this.showSelectAndOperatePanel(false);
            }

            @Override
            public void onSelect(boolean ifSelectAll) {
                doAll(ifSelectAll);
            }
        });
    }

    private void initTransViews() {
        ImageView ibtnTitleTrans = $(R.id.ibtn_title_trans);
        // The badge starts hidden with "0"; refreshTransferList sets its text and visibility.
        this.mTransferBadgeView = new BadgeView(this);
        this.mTransferBadgeView.setText("0");
        this.mTransferBadgeView.setBadgeGravity(Gravity.RIGHT | Gravity.TOP);
        this.mTransferBadgeView.setBadgeMargin(0, 0, 0, 0);
        this.mTransferBadgeView.setTargetView(ibtnTitleTrans);
        this.mTransferBadgeView.setTypeface(Typeface.DEFAULT);
        this.mTransferBadgeView.setVisibility(View.GONE);
    }

    private void initView() {
        mPullRefreshLayout = $(R.id.layout_recycler_view, View.VISIBLE);
        mRefreshHeaderView = $(R.id.pull_refresh_header);
        // Pull-down reloads curPath after 350 ms.
        mRefreshHeaderView.setOnRefreshListener(v -> {
            v.postDelayed(() -> this.getOneFileList(curPath), 350);
        });

        mRefreshFooterView = $(R.id.pull_load_more_footer);
        // Pull-up fetches nothing more; after 350 ms it shows the all-loaded toast and stops the
        // footer.
        mRefreshFooterView.setOnLoadListener(v -> {
            v.postDelayed(() -> {
                ToastHelper.showToast(R.string.all_loaded);
                mRefreshFooterView.stopLoad();
            }, 350);
        });
        mSortBtn = $(R.id.ibtn_sort, v -> showOrderPopView(v));
        // mSortBtn must be found before initTitleLayout, because the updateTitle call made there
        // sets the sort button's visibility.
        initTitleLayout();
        initTransViews();
        initEmptyLayout();
        initAdapter();
        showSearchLayout();
        this.mManagePanel = $(R.id.layout_operate_bottom_panel);
        // The panel's actions go to AllBackupFileManageListener.
        this.mManagePanel.setOnOperateListener(mFileManageListener);
    }

    /**
     * 通知当前列表刷新结束.
     */
    final void notifyRefreshComplete() {
        // The empty page and the list swap according to whether mFileList has entries.
        if (mFileList.isEmpty()) {
            this.mEmptyLayout.setVisibility(View.VISIBLE);
            this.mPullRefreshLayout.setVisibility(View.GONE);
        } else {
            this.mEmptyLayout.setVisibility(View.GONE);
            this.mPullRefreshLayout.setVisibility(View.VISIBLE);
        }

        // This count uses every entry, folders included.
        this.mTitleBackLayout.updateCount(this.mFileList.size(), this.mSelectedList.size());
        this.mListAdapter.notifyDataSetChanged();
        // With nothing selected the select bar and panel close; with a selection the list is
        // emptied but the panel is left open.
        if (this.mSelectedList.isEmpty()) {
            this.showSelectAndOperatePanel(false);
        } else {
            this.mSelectedList.clear();
        }

        // Stops every loading indicator; both the success and failure paths of a fetch end here.
        dismissLoading();
        this.mRefreshFooterView.stopLoad();
        this.mRefreshHeaderView.stopRefresh();
    }

    //传输管理上传、下载、新增传输任务数
    private synchronized void refreshTransferList() {
        // Runs on the main thread from handleMessage and returns early while the service or its
        // upload list is not ready.
        OneSpaceService oneSpaceService = MyApplication.getService();
        if (oneSpaceService == null || oneSpaceService.getUploadList() == null) {
            return;
        }
        int downloadListSize = oneSpaceService.getDownloadList().size();
        int uploadListSize = oneSpaceService.getUploadList().size();
        mLoginEliSt = LoginManage.getInstance().getLoginEliSt();
        if (mLoginEliSt != null && mLoginEliSt.getDevice() != null) {
            uid = mLoginEliSt.getUserInfo().getUid().intValue();
            sn = mLoginEliSt.getDevice().getSn();
        }
        //从数据库获取传输记录个数
        List<TransferHistory> exceptList = TransferHistoryDao.all(uid, sn, 2, true,
                String.valueOf(TransferException.FILE_CHECK_EXCEPTION));
        // Badge count = pending uploads + pending downloads + history records returned for the
        // file-check exception code; e.g. 3 uploads, 1 download and 2 records show "6", and any
        // total above 99 shows "99+".
        int newTransferCount = uploadListSize + downloadListSize + (null != exceptList ? exceptList.size() : 0);

        if (newTransferCount > 0) {
            if (newTransferCount > 99) {
                this.mTransferBadgeView.setText("99+");
            } else {
                this.mTransferBadgeView.setText(String.valueOf(newTransferCount));
            }
            this.mTransferBadgeView.setVisibility(View.VISIBLE);
        } else {
            this.mTransferBadgeView.setVisibility(View.GONE);
        }
    }

    /**
     * 是否启用多选模式
     *
     * @param isMulti  是否多选.
     * @param current  当前位置.
     * @return 是否启动多选.
     */
    final boolean setMultiModel(boolean isMulti, int current) {
        // Returns false and changes nothing when already in the requested mode, so repeated calls
        // have no effect.
        if (this.mListAdapter.isSelectMode == isMulti) {
            return false;
        }
        if (isMulti) {
            // Entering select mode opens the bar and panel, then seeds the selection with the
            // entry at current, which must be a valid index into mFileList.
            this.updateSelectAndManagePanel(false);
            showSelectAndOperatePanel(true);
            this.mListAdapter.setSelectMode(true);
            this.mSelectedList.clear();
            this.mSelectedList.add(this.mFileList.get(current));
        } else {
            showSelectAndOperatePanel(false);
            this.mListAdapter.setSelectMode(false);
        }
        mListAdapter.notifyDataSetChanged();
        return true;
    }

    private void showOrderPopView(View anchor) {
        int colorSelect = ContextCompat.getColor(this, R.color.main_color);
        int colorNoSelect = ContextCompat.getColor(this, R.color.color_271C0C);
        // With no cached settings yet the menu is not shown; mUserSettings is filled on the first
        // fetch.
        if (mUserSettings == null) {
            return;
        }
        int fileOrderType = mUserSettings.getFileOrderType();
        // Saved values 2 or 3 highlight the time item and 4 or 5 the size item, with any other
        // value keeping the previous selectedSortId; an even value shows the ascending arrow and
        // an odd one the descending arrow.
        if (fileOrderType == 2 || fileOrderType ==3){
            selectedSortId=2;
        } else if (fileOrderType ==4 || fileOrderType == 5){
            selectedSortId=1;
        }
        List<MenuItem> menuItems = new ArrayList<>();

        //文件大小排序
        if (this.selectedSortId == 1) {
            MenuItem menuItem = new MenuItem(
                    mUserSettings.getFileOrderType() % 2 == 0 ? R.drawable.sort_asc : R.drawable.sort_desc,
                    mUserSettings.getFileOrderType() % 2 == 0 ? R.string.asc : R.string.desc,
                    1,
                    getString(R.string.title_cmd_space_sort),
                    colorSelect, false, false);
            menuItems.add(menuItem);
        } else {
            MenuItem menuItem = new MenuItem(
                    R.drawable.icon_sort_none,
                    R.string.text_description_image,
                    1,
                    getString(R.string.title_cmd_space_sort),
                    colorNoSelect, false, false);
            menuItems.add(menuItem);
        }

        //文件修改时间排序
        if (this.selectedSortId == 2) {
            MenuItem menuItem = new MenuItem(
                    mUserSettings.getFileOrderType() % 2 == 0 ? R.drawable.sort_asc : R.drawable.sort_desc,
                    mUserSettings.getFileOrderType() % 2 == 0 ? R.string.asc : R.string.desc,
                    2,
                    getString(R.string.title_cmd_time_sort),
                    colorSelect, false, false);
            menuItems.add(menuItem);
        } else {
            MenuItem menuItem = new MenuItem(
                    R.drawable.icon_sort_none,
                    R.string.text_description_image,
                    2,
                    getString(R.string.title_cmd_time_sort),
                    colorNoSelect, false, false);
            menuItems.add(menuItem);
        }

        DropPopMenu dropPopMenu = new DropPopMenu(this);
        dropPopMenu.setTriangleIndicatorViewColor(0x0F000000);
        dropPopMenu.setBackgroundResource(R.drawable.bg_radius_5_white_shape_black6);
        dropPopMenu.setItemTextColor(0x0F271C0C);
        // Position 0 is the size item and 1 the time item. Tapping an item gives descending only
        // when that item's ascending order is active, otherwise ascending; e.g. with TIME_ASC
        // active, tapping time gives TIME_DESC and tapping size gives SIZE_ASC.
        dropPopMenu.setOnItemClickListener((parent, itemView, position, id, clickedItem) -> {
            selectedSortId = position + 1;
            FileOrderType type = null;
            switch (position) {
                case 0:
                    //文件大小排序
                    type = mOrderType == FileOrderType.SIZE_ASC ? FileOrderType.SIZE_DESC : FileOrderType.SIZE_ASC;
                    break;
                case 1:
                    //文件修改时间排序
                    type = mOrderType == FileOrderType.TIME_ASC ? FileOrderType.TIME_DESC : FileOrderType.TIME_ASC;
                    break;
                default:
                    break;
            }
            this.mOrderType = type;

            // The choice is stored in the login's settings and the database, then the folder is
            // reloaded, and getOneFileList reads it back into mOrderType.
            mUserSettings.setFileOrderType(FileOrderType.getTypeInter(type));
            LoginEliSt loginEliSt = LoginManage.getInstance().getLoginEliSt();
            loginEliSt.setUserSettings(mUserSettings);
            UserSettingDao.update(mUserSettings);
            getOneFileList(curPath);
        });
        dropPopMenu.setMenuList(menuItems);
        dropPopMenu.show(anchor);

        //窗口背景保持不透明
        WindowManager.LayoutParams attributes = getWindow().getAttributes();
        attributes.alpha = 1.0f;
        getWindow().setAttributes(attributes);
    }

    /**
     * 显示搜索栏.
     */
    private void showSearchLayout() {
        // 显示ClearEditText输入框
        RelativeLayout layoutSearch = $(R.id.layout_search);
        layoutSearch.setVisibility(View.VISIBLE);
        ClearEditText mSearchEdit = $(R.id.search_edit);
        mSearchEdit.setHint(R.string.hint_search_content);
        //给ClearEditText设置监听
        mSearchEdit.setOnClickListener(v -> {
            Intent intent = new Intent(this, SearchActivity.class);
            intent.putExtra("isPcClient", isPcClient);
            intent.putExtra("type", mFileType);
            //传递搜索路径
            intent.putExtra("mSearchPath", curPath);
            //传递备份客户端类型
            intent.putStringArrayListExtra("client", mClientList);
            startActivity(intent);
        });
    }

    private void showSelectAndOperatePanel(boolean isSelect) {
        this.showSelectedView(isSelect);
    }

    /**
     * A thread that is still alive is kept, so only one poller runs at a time.
     */
    private void startRefreshUiThread() {
        if (mThread != null && mThread.isAlive()) {
            return;
        }
        this.mThread = new UiThread();
        this.mThread.start();
    }

    private void stopRefreshUiThread() {
        if (this.mThread != null) {
            // The stopped thread is dropped, and the next start builds a new one because a Thread
            // can't be started twice.
            this.mThread.stopThread();
            this.mThread = null;
        }
    }

    /**
     * 尝试返回到父目录.
     *
     * @return 是否返回到父目录.
     */
    private boolean tryBackToParentDir() {
        // At the root (empty curPath) it returns false, so the caller finishes the activity or
        // lets the system handle back.
        if (EmptyUtils.isEmpty(curPath)) {
            return false;
        }
        if (mFileType == OneFileType.ALL) {
            backToParentDir(curPath);
            return true;
        }
        return false;
    }

    /**
     * Counts selected files against the non-folder total; isAll is passed on to updatePanelItems,
     * and AllBackupFileManageListener sets it true for MORE and false for BACK.
     */
    final void updateSelectAndManagePanel(boolean isAll) {
        this.updateSelectBar(this.mNoDirFileList.size(), this.mSelectedList.size());
        this.updateManageBar(this.mFileType, this.mSelectedList, isAll);
    }

    private void updateSelectPosition() {
        this.updateSelectAndManagePanel(false);

        // The title count is then set again from all entries, folders included, replacing the
        // count updateSelectBar just set.
        this.mTitleBackLayout.updateCount(this.mFileList.size(), this.mSelectedList.size());
    }

    private void updateSelectView() {
        this.mManagePanel.updatePanelItems(this.mFileType, false, this.mSelectedList);

        // Counts selected files against the entries that are not folders.
        this.mTitleBackLayout.updateCount(this.mNoDirFileList.size(), this.mSelectedList.size());
    }

    /**
     * In select mode a tap toggles a file's selection and folders are ignored; outside it a folder
     * is entered and a file is opened.
     */
    private final OnItemClickListener mFileItemClickListener = new OnItemClickListener() {
        @Override
        public void onItemClick(@NonNull BaseQuickAdapter adapter, @NonNull View view, int position) {
            if (mListAdapter.isSelectMode) {
                // The checkbox state before the redraw decides whether the file is removed or
                // added.
                CheckBox cbFile = $(view, R.id.cb_select);
                OneFile oneFile = mFileList.get(position);
                if (!oneFile.isDirectory()) {
                    if (cbFile.isChecked()) {
                        mSelectedList.remove(oneFile);
                    } else {
                        mSelectedList.add(oneFile);
                    }
                    updateSelectPosition();
                    AllBackupFileActivity.this.mListAdapter.notifyDataSetChanged();
                    updateSelectAndManagePanel(false);
                }
            } else {
                OneFile oneFile = mFileList.get(position);
                if (oneFile.isDirectory()) {
                    // Entering a folder pushes its name and raises both counters, so
                    // backToParentDir can pop them later; the new path is fetched after 350 ms.
                    curTitleNameIndex++;
                    curPath = oneFile.getPath();
                    mTitleNameList.add(oneFile.getName());
                    ++dirLevel;


                    updateTitle(oneFile.getName());
                    autoPullToRefresh();
                } else {
                    // openOneFile receives the whole list and the position, not just the tapped
                    // file.
                    FileUtils.openOneFile(mLoginEliSt,
                            AllBackupFileActivity.this, position, mFileList, mFileType);
                }
            }
        }
    };

    /**
     * Outside select mode a long-press on a file starts select mode with that file selected, and a
     * long-press on a folder changes nothing; the event is always consumed.
     */
    private final OnItemLongClickListener mFileItemLongClickListener = new OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(@NonNull BaseQuickAdapter adapter, @NonNull View view, int position) {
            if (mListAdapter.isSelectMode) {
                CheckBox cbFile = $(view, R.id.cb_select);
                OneFile oneFile = mFileList.get(position);
                if (!oneFile.isDirectory()) {
                    if (cbFile.isChecked()) {
                        mSelectedList.remove(oneFile);
                    } else {
                        mSelectedList.add(oneFile);
                    }
                    updateSelectPosition();
                    AllBackupFileActivity.this.mListAdapter.notifyDataSetChanged();
                }
            } else {
                OneFile oneFile = mFileList.get(position);
                if (!oneFile.isDirectory()) {
                    AllBackupFileActivity.this.setMultiModel(true, position);
                }
            }
            // Panel and counts are refreshed on every long-press, folders included.
            updateSelectView();
            updateSelectAndManagePanel(false);
            return true;
        }
    };

    /**
     * The select button toggles any entry, including folders, because no folder check is made
     * here.
     */
    private final OnItemChildClickListener mFileItemChildClickListener = new OnItemChildClickListener() {
        @Override
        public void onItemChildClick(@NonNull BaseQuickAdapter adapter, View view, int position) {
            int id = view.getId();
            if (id == R.id.ibtn_select) {
                if (mListAdapter.isSelectMode) {
                    CheckBox cbFile = (CheckBox) adapter.getViewByPosition(position, R.id.cb_select);
                    OneFile oneFile = mFileList.get(position);
                    if (cbFile.isChecked()) {
                        mSelectedList.remove(oneFile);
                    } else {
                        mSelectedList.add(oneFile);
                    }
                    updateSelectPosition();
                    AllBackupFileActivity.this.mListAdapter.notifyDataSetChanged();
                } else {
                    AllBackupFileActivity.this.setMultiModel(true, position);
                }
                updateSelectView();
                updateSelectAndManagePanel(false);
            }
        }
    };

    /**
     * Runs panel actions and reloads through this activity's package-private members.
     */
    private final FileManagePanel.OnFileManageListener mFileManageListener =
            new AllBackupFileManageListener(this);

    public void updateSelectBar(int total, int selectedCount) {
        mTitleBackLayout.updateCount(total, selectedCount);
    }

    /**
     * true selects every entry that is not a folder, so the count matches mNoDirFileList; false
     * only clears the selection.
     */
    public void doAll(boolean isSelectAll) {
        mSelectedList.clear();
        if (isSelectAll) {
            for (OneFile oneFile : mFileList) {
                if (!oneFile.isDirectory()) {
                    mSelectedList.add(oneFile);
                }
            }
        }
        this.mTitleBackLayout.updateCount(this.mNoDirFileList.size(), this.mSelectedList.size());
        this.mListAdapter.notifyDataSetChanged();
        updateSelectAndManagePanel(false);
    }

    /**
     * Shows or hides both the title's select bar and the bottom panel, then sets the adapter's
     * select mode to match.
     */
    public void showSelectedView(boolean isShow) {
        if (isShow) {
            mTitleBackLayout.showSelectedView(true);
            mManagePanel.setVisibility(View.VISIBLE);
            mManagePanel.showPanel(true);
        } else {
            mTitleBackLayout.showSelectedView(false, false);
            mManagePanel.setVisibility(View.GONE);
            mManagePanel.hidePanel(true, false);
        }
        this.mListAdapter.setSelectMode(isShow);
    }

    public void updateManageBar(OneFileType type, ArrayList<OneFile> selectedList, boolean isAll) {
        // The listener is set again before each item update.
        mManagePanel.setOnOperateListener(mFileManageListener);
        mManagePanel.updatePanelItems(type, isAll, selectedList);
    }

    /**
     * 更新标题，并根据标题决定是否显示排序按钮.
     *
     * @param text 标题.
     */
    public void updateTitle(String text) {
        // The sort button shows only when the raw title equals one of the five category names. The
        // check runs before getBackupDbFileName changes the text for display, and the list
        // listener sets the button again from dirLevel after each load.
        if (text.equals(getResources().getString(R.string.file_type_pic)) ||
                text.equals(getResources().getString(R.string.file_type_audio)) ||
                text.equals(getResources().getString(R.string.file_type_video)) ||
                text.equals(getResources().getString(R.string.item_type_doc)) ||
                text.equals(getResources().getString(R.string.document_type_other))){
            mSortBtn.setVisibility(View.VISIBLE);
        } else {
            mSortBtn.setVisibility(View.GONE);
        }

        text = MultiUrlUtils.getBackupDbFileName(text);
        mTitleBackLayout.setTitle(text);
    }

    @Override
    public void onBackPressed() {
        // Back closes the first open thing in this order: the select bar (clearing the selection),
        // then select mode, then one folder level; only at the root does the activity close.
        if (mTitleBackLayout.isSelectView()) {
            mTitleBackLayout.showSelectedView(false, true);
            mSelectedList.clear();
        } else if (mListAdapter.isSelectMode) {
            showSelectAndOperatePanel(false);
        } else {
            if (!tryBackToParentDir()) {
                super.onBackPressed();
            }
        }
    }

    /**
     * Created on the main thread with the activity, so the UiThread's posts run
     * refreshTransferList on the UI thread.
     */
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


    private static final int MSG_REFRESH_UI = 10;
}
