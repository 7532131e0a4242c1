/*
 * Shows the document files stored on the connected device as a paged, sortable list, filtered by a
 * document-type tab and by backup user, with a multi-select mode that drives a bottom
 * file-management panel. Tab changes, the backup-user menu, the sort menu, pull-to-refresh and
 * load-more all end in getOneFileList. Its listener fills the shared mFileList and then calls
 * notifyRefreshComplete to update the empty view, the counts and the refresh indicators. The
 * adapter holds the same mFileList and mSelectedList objects, so each selection change is followed
 * by notifyDataSetChanged and a count update. While the screen is resumed, a background UiThread
 * asks the main thread every two seconds to refresh the transfer badge.
 */
package com.lenovo.ssww.smartstorage.ui.main.cloud.document;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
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
import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemChildClickListener;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.chad.library.adapter.base.listener.OnItemLongClickListener;
import com.lenovo.ssww.smartstorage.MyApplication;
import com.lenovo.ssww.smartstorage.R;
import com.lenovo.ssww.smartstorage.constant.HttpErrorNo;
import com.lenovo.ssww.smartstorage.db.bean.TransferHistory;
import com.lenovo.ssww.smartstorage.db.bean.UserSettings;
import com.lenovo.ssww.smartstorage.db.dao.TransferHistoryDao;
import com.lenovo.ssww.smartstorage.db.dao.UserSettingDao;
import com.lenovo.ssww.smartstorage.model.EliVtManage;
import com.lenovo.ssww.smartstorage.model.LoginEliSt;
import com.lenovo.ssww.smartstorage.model.LoginManage;
import com.lenovo.ssww.smartstorage.model.OneFileManage;
import com.lenovo.ssww.smartstorage.model.adapter.OneFileListAdapter;
import com.lenovo.ssww.smartstorage.model.deviceapi.api.backup.GetBackUpUserListOneDeviceApi;
import com.lenovo.ssww.smartstorage.model.deviceapi.api.file.ListDbOneDeviceApi;
import com.lenovo.ssww.smartstorage.model.deviceapi.bean.backup.BackupUser;
import com.lenovo.ssww.smartstorage.model.deviceapi.bean.file.FileManageAction;
import com.lenovo.ssww.smartstorage.model.deviceapi.bean.file.FileOrderType;
import com.lenovo.ssww.smartstorage.model.deviceapi.bean.file.OneFile;
import com.lenovo.ssww.smartstorage.model.deviceapi.bean.file.OneFileType;
import com.lenovo.ssww.smartstorage.model.deviceapi.bean.file.TabEntityTrans;
import com.lenovo.ssww.smartstorage.model.transfer.TransferException;
import com.lenovo.ssww.smartstorage.service.OneSpaceService;
import com.lenovo.ssww.smartstorage.ui.base.MyBaseActivity;
import com.lenovo.ssww.smartstorage.ui.main.cloud.SearchActivity;
import com.lenovo.ssww.smartstorage.ui.trans.othertrans.TransActivity;
import com.lenovo.ssww.smartstorage.utils.EmptyUtils;
import com.lenovo.ssww.smartstorage.utils.FastClickCheckUtil;
import com.lenovo.ssww.smartstorage.utils.FileUtils;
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
import com.lenovo.ssww.smartstorage.widget.tablayout.CommonTabLayout;
import com.lenovo.ssww.smartstorage.widget.tablayout.listener.CustomTabEntity;
import com.lenovo.ssww.smartstorage.widget.tablayout.listener.OnTabSelectListener;
import com.lenovo.ssww.smartstorage.widget.toast.ToastHelper;
import com.lenovo.ssww.smartstorage.widget.tools.dialog.lenovoDialog.LenovoDialog;

import java.util.ArrayList;
import java.util.List;

public class DocDbActivity extends MyBaseActivity {
    private static final String TAG = DocDbActivity.class.getSimpleName();
    /**
     * Tab titles in display order; each index matches a case in initType, which turns the chosen
     * tab into the extension filter sent with the list request.
     */
    private final static int[] TAB_ITEM_TITLE = {R.string.item_type_all, R.string.document_type_doc
            , R.string.document_type_xls, R.string.document_type_ppt
            , R.string.document_type_pdf, R.string.document_type_other};
    /**
     * Extension filter for the current tab, rebuilt in place by initType and passed both to
     * ListDbOneDeviceApi and to the search screen.
     */
    private final ArrayList<String> mDocumentType = new ArrayList<>();
    /**
     * Index of the last non-empty page received and the page count the server reported with it;
     * load-more compares them to decide whether another page exists.
     */
    int mPage = 0, mPages = 0;
    private final OneFileType mFileType = OneFileType.DOC;
    /**
     * Starting sort order; getOneFileList replaces it from the stored user settings before every
     * request.
     */
    private FileOrderType mOrderType = FileOrderType.SIZE_DESC;
    private EmptyLayout mEmptyLayout;
    private PullRefreshLayout mPullRefreshLayout;
    private NormalHeaderView mRefreshHeaderView;
    private NormalFooterView mRefreshFooterView;
    private OneFileListAdapter mListAdapter;
    private FileManagePanel mManagePanel;
    private TitleBackLayout mTitleBackLayout;
    private SelectManageTypeView mSelectMangeTypeView;
    /**
     * Rows shown by the list; the adapter receives this same instance, so changes show only after
     * a notifyDataSetChanged call.
     */
    final ArrayList<OneFile> mFileList = new ArrayList<>();
    /**
     * Files currently checked; this is also the adapter's selection list and the data handed to
     * the manage panel.
     */
    final ArrayList<OneFile> mSelectedList = new ArrayList<>();
    private UserSettings mUserSettings = null;
    private final static int MSG_REFRESH_UI = 10;
    /**
     * Index of the selected tab, from 0 to 5, read by initType.
     */
    public int mCurTabPosition = 0;
    /**
     * Backup users offered in the title drop-down; rebuilt by getBackupUser each time the screen
     * resumes.
     */
    private final ArrayList<BackupUser> mBackupUserList = new ArrayList<>();
    private BadgeView mTransferBadgeView;
    /**
     * 1 means the size-sort row is highlighted and 2 the time-sort row; 0 until showOrderPopView
     * first derives it from the stored order code.
     */
    private int selectedSortId;
    /**
     * uid and sn are cached from the login state for the failed-transfer history query, and keep
     * their old values when the login has no device.
     */
    private long uid;
    private String sn;
    private int mainColor,textMainColor;
    /**
     * Runs token-refresh retries; onDestroy removes everything queued on it so no reload is
     * started after the screen is gone.
     */
    private final Handler mRetryHandler = new Handler();

    /**
     * Requests the device's backup users for the "android" client and, on success, replaces
     * mBackupUserList with the result. Entries whose client name is exactly "iOS" are dropped, and
     * users flagged as deleted get the deletion tip appended to their display name. On failure the
     * old list stays and a toast shows the device error text.
     */
    private void getBackupUser() {
        ArrayList<String> clientList = new ArrayList<>();
        clientList.clear();
        clientList.add("android");
        GetBackUpUserListOneDeviceApi api = new GetBackUpUserListOneDeviceApi(mLoginEliSt);

        api.setOnRequestListener(new GetBackUpUserListOneDeviceApi.OnRequestListener() {
            @Override
            public void onStart(String request) {

            }

            @Override
            public void onSuccess(String request, ArrayList<BackupUser> userList) {
                // Cleared before the null/empty check, so a successful empty reply leaves only the
                // header and all-devices rows in the menu.
                mBackupUserList.clear();
                if (!EmptyUtils.isEmpty(userList)) {
                    for (BackupUser user : userList) {
                        if (!"iOS".equals(user.getClientName())) {
                            if (user.getIsUserDelete() == 1) {
                                user.setDisplayName(user.getDisplayName() + getString(R.string.tips_user_delete));
                            }
                            mBackupUserList.add(user);
                        }
                    }
                }
            }

            @Override
            public void onFailure(String request, int code, String error) {
                ToastHelper.showToast(HttpErrorNo.getDeviceMsg(code, error));
            }
        });
        api.setClientList(clientList);
        api.getUserInfo();
    }

/**
 * Handles a row tap. In select mode it flips that row's checkbox and its place in mSelectedList,
 * then updates counts and the panel. Outside select mode it opens the file, passing the whole list
 * and the position so the viewer can reach the other files.
 */
private final OnItemClickListener mFileItemClickListener = new OnItemClickListener() {
    @Override
    public void onItemClick(@NonNull BaseQuickAdapter adapter, @NonNull View view, int position) {
        if(mListAdapter.isSelectMode){
            CheckBox cb = $(view, R.id.cb_select);
            OneFile file = mFileList.get(position);

            // The checked state is read before toggle(), so a checked row is removed and an
            // unchecked row is added, which keeps the checkbox and mSelectedList in step.
            if (cb.isChecked()) {
                mSelectedList.remove(file);
            } else {
                mSelectedList.add(file);
            }
            cb.toggle();
            updateSelectPosition();
            mListAdapter.notifyDataSetChanged();
            updateSelectAndManagePanel(false);
            return;
        }
        // Opens the tapped file with this screen's fixed DOC type.
        FileUtils.openOneFile(mLoginEliSt, DocDbActivity.this, position, mFileList, mFileType);

    }
};
    /**
     * A long press outside select mode enters it with the pressed row as the only selection;
     * inside select mode it toggles that row the same way a tap does. It returns true so the long
     * press does not also count as a click.
     */
    private final OnItemLongClickListener mFileItemLongClickListener = new OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(@NonNull BaseQuickAdapter adapter, @NonNull View view, int position) {
            // 进入多选模式,并选择该项
            if (!mListAdapter.isSelectMode) {
                setMultiModel(true, position);
            } else {
                CheckBox cb = $(view, R.id.cb_select);
                OneFile file = mFileList.get(position);

                if (cb.isChecked()) {
                    mSelectedList.remove(file);
                } else {
                    mSelectedList.add(file);
                }
                cb.toggle();
                updateSelectPosition();
                mListAdapter.notifyDataSetChanged();

            }
            updateSelectView();
            updateSelectAndManagePanel(false);
            return true;
        }

    };
    /**
     * Handles taps on the row's select button: it toggles the row when select mode is on, or
     * enters select mode with that row selected when it is off.
     */
    private final OnItemChildClickListener mFileItemChildClickListener = new OnItemChildClickListener() {
        @Override
        public void onItemChildClick(@NonNull BaseQuickAdapter adapter, View view, int position) {
            boolean selectMode = mListAdapter.isSelectMode;
            int id = view.getId();
            if (id == R.id.ibtn_select) {
                if(selectMode){
                    // The checkbox is found through the adapter by position, because the view
                    // passed in is the button itself and not the row.
                    CheckBox cb = (CheckBox) adapter.getViewByPosition(position, R.id.cb_select);
                    OneFile file = mFileList.get(position);
                    if (cb.isChecked()) {
                        mSelectedList.remove(file);
                    } else {
                        mSelectedList.add(file);
                    }
                    cb.toggle();
                    updateSelectPosition();
                    mListAdapter.notifyDataSetChanged();
                }else {
                    setMultiModel(true, position);
                }
                updateSelectView();
                updateSelectAndManagePanel(false);

            }
        }
    };

    /**
     * 更新底部批量操作面板要在选中individual后调用
     */
    final void updateSelectAndManagePanel(boolean showConfirmPanel) {
        // Pushes the total and selected counts to the title bar, then rebuilds the panel items for
        // the current selection; showConfirmPanel is passed on unchanged as the third argument of
        // updatePanelItems.
        updateSelectBar(mFileList.size(), mSelectedList.size());
        updateManageBar(mFileType, mSelectedList, showConfirmPanel);
    }

    /**
     * Receives actions from the bottom panel. MORE and BACK only switch the panel layout. Every
     * other action goes to OneFileManage with the selected files, and its completion callback
     * decides how the list is refreshed.
     */
    private final FileManagePanel.OnFileManageListener mFileManageListener = new FileManagePanel.OnFileManageListener() {

        @RequiresApi(api = Build.VERSION_CODES.M)
        @Override
        public void onClick(View view, ArrayList<?> dataList, FileManageAction manageAction) {
            // An empty selection stops here with a hint, before any manage object is built.
            if (EmptyUtils.isEmpty(dataList)) {
                ToastHelper.showToast(R.string.tip_select_file);
                return;
            }

            final OneFileManage manage = new OneFileManage(DocDbActivity.this, mLoginEliSt,
                    false, (success, message) -> {
                // The refresh after an action depends on its kind: ATTR does nothing, DELETE and
                // RENAME reload page 0 at once, MOVE_IN reloads page 0 after 3000 ms, and any
                // other action ends the refresh state and leaves select mode.
                switch (manageAction) {
                    case ATTR:
                        break;

                    case DELETE:
                    case RENAME:
                        getOneFileList(0);
                        break;

                    case MOVE_IN:
                        new Handler().postDelayed(() -> getOneFileList(0), 3000);
                        break;

                    default:
                        notifyRefreshComplete();
                        setMultiModel(false, 0);
                        break;
                }
            });

            switch (manageAction) {
                case MORE:
                    //管理面板显示更多功能（分享、收藏、更多等）内容时,隐藏个体选择框
                    updateSelectAndManagePanel(true);
                    break;

                case BACK:
                    updateSelectAndManagePanel(false);
                    break;

                default:
                    // The unchecked cast relies on the panel always passing the OneFile selection
                    // given to it through updateManageBar.
                    manage.manage(manageAction, (ArrayList<OneFile>) dataList);
                    break;
            }
        }

        @Override
        public void onDismiss() {
        }
    };

    /**
     * Empty means no backup-user filter (the all-devices row); otherwise it holds the uuid of the
     * user picked in the title menu.
     */
    protected String mCurBackupUuid = "";
    private UiThread mThread = null;
    /**
     * Loads one page of DOC files into mFileList. It first drops out when the base class reports
     * the refresh as invalid, waits 2000 ms and calls itself again while a token refresh is
     * needed, and stops if there is no login. The request asks for 100 files per page, using the
     * current extension filter, backup uuid and the sort order read from the user settings.
     * Success and failure both finish through notifyRefreshComplete.
     */
    final void getOneFileList(final int page) {
        if (isInvalidRefresh()) {
            notifyRefreshComplete();
            return;
        }
        if (isNeedRefreshToken()) {
            // The retry keeps the same page number, so a load-more that has to wait for a token
            // still asks for the next page instead of page 0.
            mRetryHandler.postDelayed(() -> getOneFileList(page), 2000);
            return;
        }
        // Read again on each call, so a login replaced while the screen was open is picked up.
        mLoginEliSt = LoginManage.getInstance().getLoginEliSt();
        if (mLoginEliSt == null) {
            notifyRefreshComplete();
            return;
        }

        // Settings are cached once per activity from the first valid login; the sort menu later
        // writes its changes back into this same object.
        if (mUserSettings == null) {
            mUserSettings = mLoginEliSt.getUserSettings();
        }
        ListDbOneDeviceApi api = new ListDbOneDeviceApi(mLoginEliSt, mFileType);
        api.setOnFileListListener(new ListDbOneDeviceApi.OnFileDBListListener() {
            @Override
            public void onSuccess(String requestTag, OneFileType type, int dataCount,
                                  int pageCount, int pageIndex, ArrayList<OneFile> fileArrayList) {

                // Page 0 replaces the list and clears the selection; later pages are appended. For
                // example, with pageCount 3, page 0 gives mPage 0 and mPages 3, load-more then
                // asks for pages 1 and 2, and at mPage 2 the check 2 < 3 - 1 fails and "all
                // loaded" is shown.
                if (pageIndex == 0) {
                    mFileList.clear();
                    mSelectedList.clear();
                }

                // An empty page leaves mPage and mPages as they were, so a page count reported
                // with an empty page is not stored.
                if (!EmptyUtils.isEmpty(fileArrayList)) {
                    mFileList.addAll(fileArrayList);
                    mPage = pageIndex;
                    mPages = pageCount;
                }

                notifyRefreshComplete();
            }

            @Override
            public void onStart(String requestTag) {

            }

            @Override
            public void onFailure(String requestTag, int errorNo, String strMsg) {
                // An expired token triggers a token refresh and a retry of the same page 2000 ms
                // later. A refused connection or unknown host shows a dialog whose confirm button
                // leaves for the device screen. Any other error becomes a toast.
                switch (errorNo) {
                    case HttpErrorNo.ERR_ONE_NO_LOGIN:  //tokenは期限切れ再取得
                        EliVtManage.getInstance().refreshEliVt();
                        new Handler().postDelayed(() -> {
                            getOneFileList(page);
                        }, 2000);
                        break;
                    case HttpErrorNo.ERR_CONNECT_REFUSED:
                    case HttpErrorNo.ERR_UNABLE_HOST:
                        new LenovoDialog.Builder(DocDbActivity.this).title(R.string.tips)
                                .content(R.string.request_connection_refused)
                                .neutral(R.string.confirm).onNeutral((dialog, which) -> {
                            dialog.dismiss();
                            gotoDeviceActivity(false);
                        })
                                .show();
                        break;
                    default:
                        ToastHelper.showToast(HttpErrorNo.getDeviceMsg(errorNo, strMsg));
                        break;
                }
                // Runs after every failure branch, including the retry one, so the loading dialog
                // and pull indicators are always stopped before the retry fires.
                notifyRefreshComplete();
            }
        });

        // The stored integer code is turned back into an enum on each request, so a sort chosen in
        // showOrderPopView takes effect on the next load.
        mOrderType = FileOrderType.getType(mUserSettings.getFileOrderType());
        api.setDocumentType(mDocumentType);
        api.setPageNum(100);
        api.setUuid(mCurBackupUuid);
        api.setOrder(mOrderType.toString());
        api.list(page);
    }

    /**
     * Wires the shared file and selection lists into the adapter with checkboxes enabled, and
     * registers ibtn_select as a child view whose taps reach mFileItemChildClickListener.
     */
    private void initAdapter() {
        mListAdapter = new OneFileListAdapter(this, mLoginEliSt, mFileList, mSelectedList);
        mListAdapter.setCheckAble(true);
        mListAdapter.setOnItemClickListener(mFileItemClickListener);
        mListAdapter.setOnItemLongClickListener(mFileItemLongClickListener);
        mListAdapter.addChildClickViewIds(R.id.ibtn_select);
        mListAdapter.setOnItemChildClickListener(mFileItemChildClickListener);
        RecyclerView recyclerView = $(R.id.recycler_view);
        RecyclerLinearLayoutManager linearLayoutManager = new RecyclerLinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(mListAdapter);

    }

    private void initEmptyLayout() {
        // The empty view starts hidden; notifyRefreshComplete shows it only when a load ends with
        // no files.
        mEmptyLayout = $(R.id.layout_empty, View.GONE);
        mEmptyLayout.setEmptyImage(R.drawable.empty_doc);
        mEmptyLayout.setEmptyContent(R.string.txt_empty_doc);
    }

    /**
     * Builds the six tabs and applies the filter for mCurTabPosition. That call also starts the
     * first file load, so the views used by notifyRefreshComplete must already exist when this
     * runs.
     */
    private void initTabLayout() {
        ArrayList<CustomTabEntity> tabEntityList = new ArrayList<>();
        for (int resId : TAB_ITEM_TITLE) {
            tabEntityList.add(new TabEntityTrans(getString(resId)));
        }
        //文档类型从全部开始
        CommonTabLayout mTabLayout = $(R.id.tab_layout);
        mTabLayout.setTabData(tabEntityList);
        initType(mCurTabPosition);
        mTabLayout.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelect(int position) {
                // The new position is stored before initType runs, so the filter and the reload
                // follow the tab that was tapped.
                mCurTabPosition = position;
                for (int i = 0; i < 6; i++) {
                    if (i != position) {
                        initType(mCurTabPosition);
                    }
                }
            }

            @Override
            public void onTabReselect(int position) {
            }
        });
    }

    /**
     * Sets up the title bar. Tapping the title opens the backup-user menu, the transfer button
     * opens TransActivity, the upload button opens the manage-type popup, and the
     * select-all/dismiss callbacks change the selection.
     */
    private void initTitleLayout() {
        mTitleBackLayout = $(R.id.audio_title);
        mTitleBackLayout.setTitle(R.string.txt_all_device);
        mTitleBackLayout.setLeftTextVisible(false);
        mTitleBackLayout.setTransBtnVisible(View.VISIBLE);
        mTitleBackLayout.setTitleLineVisible(false);
        mTitleBackLayout.setUploadBtnVisible(View.VISIBLE);
        mTitleBackLayout.setArrowVisible(View.VISIBLE);
        mTitleBackLayout.setPreOneVisible(View.INVISIBLE);
        mTitleBackLayout.addTitleClickListener(view -> {
            // FastClickCheckUtil receives the tapped view before the menu is shown, as it is for
            // the upload button below.
            FastClickCheckUtil.check(view);
            showBackupUserPopView(mTitleBackLayout);
        });
        mTitleBackLayout.addBackClickListener(view -> this.finish());
        mTitleBackLayout.addTransClickListener(view ->

                startActivity(new Intent(this, TransActivity.class)));
        mTitleBackLayout.setOnUploadClickListener(view -> {
            FastClickCheckUtil.check(view);
            mSelectMangeTypeView = new SelectManageTypeView(DocDbActivity.this, "");
            mSelectMangeTypeView.showPopupCenter();
        });
        mTitleBackLayout.setOnSelectListener(new TitleBackLayout.OnFileSelectListener() {
            @Override
            public void onDismiss() {
                // Closing the title's select bar clears the selection and hides the panel, which
                // also turns off the adapter's select mode through showSelectedView.
                doAll(false);
                showSelectAndOperatePanel(false);
            }

            @Override

            public void onSelect(boolean isSelectAll) {
                doAll(isSelectAll);
            }
        });
    }

    /**
     * Attaches a count badge to the title transfer button; it starts hidden and
     * refreshTransferList shows it only when there are transfers to report.
     */
    private void initTransViews() {
        ImageView transBtn = $(R.id.ibtn_title_trans);

        mTransferBadgeView = new BadgeView(this);
        mTransferBadgeView.setText("0");
        mTransferBadgeView.setBadgeGravity(Gravity.RIGHT | Gravity.TOP);
        mTransferBadgeView.setBadgeMargin(0, 0, 0, 0);
        mTransferBadgeView.setTargetView(transBtn);
        mTransferBadgeView.setTypeface(Typeface.DEFAULT);
        mTransferBadgeView.setVisibility(View.GONE);
    }

    /**
     * Maps a tab index to file extensions: 0 sends doc, txt, xls, pdf and ppt together, 1 to 4
     * send doc, xls, ppt and pdf in turn, and 5 sends txt. An index outside 0 to 5 leaves the
     * filter unchanged but still reloads. Each call shows the loading dialog and fetches page 0,
     * so changing tab always restarts paging.
     */
    private void initType(int curTabPosition) {
        switch (curTabPosition) {
            case 0: {
                mDocumentType.clear();
                mDocumentType.add("doc");
                mDocumentType.add("txt");
                mDocumentType.add("xls");
                mDocumentType.add("pdf");
                mDocumentType.add("ppt");
                break;
            }
            case 1: {
                mDocumentType.clear();
                mDocumentType.add("doc");
                break;
            }
            case 2: {
                mDocumentType.clear();
                mDocumentType.add("xls");
                break;
            }
            case 3: {
                mDocumentType.clear();
                mDocumentType.add("ppt");
                break;
            }
            case 4: {
                mDocumentType.clear();
                mDocumentType.add("pdf");
                break;
            }
            case 5: {
                mDocumentType.clear();
                mDocumentType.add("txt");
                break;
            }
        }
        showLoading(R.string.loading, true);
        getOneFileList(0);
    }


    /**
     * The order of setup matters: the panel, title, empty view and adapter must exist before
     * initTabLayout, because that call already starts a load whose completion uses all of them.
     */
    private void initView() {
        mManagePanel = $(R.id.layout_operate_bottom_panel);
        mManagePanel.setOnOperateListener(mFileManageListener);
        initTitleLayout();
        initEmptyLayout();
        initTransViews();
        initAdapter();
        mPullRefreshLayout = $(R.id.layout_recycler_view, View.VISIBLE);
        mRefreshHeaderView = $(R.id.pull_refresh_header);
        // The 350 ms delay lets the pull-header animation run before the loading dialog appears;
        // the refresh always starts again from page 0.
        mRefreshHeaderView.setOnRefreshListener(v -> {
            v.postDelayed(() -> {
                showLoading(R.string.loading, true);
                getOneFileList(0);
            }, 350);
        });

        mRefreshFooterView = $(R.id.pull_load_more_footer);
        mRefreshFooterView.setOnLoadListener(v -> {
            v.postDelayed(() -> {
                // mPage is the index of the last page loaded, so another page exists only while it
                // is below mPages - 1.
                if (mPage < mPages - 1) {
                    showLoading(R.string.loading, true);
                    // onSuccess sets mPage to the returned pageIndex when that page is non-empty.
                    getOneFileList(mPage + 1);
                    // This leaves select mode when nothing is selected, and never turns it on. It
                    // has no effect otherwise.
                    setMultiModel(mListAdapter.isSelectMode && !mSelectedList.isEmpty(), 0);
                } else {
                    ToastHelper.showToast(R.string.all_loaded);
                    // Stops the footer here because no request is made, so notifyRefreshComplete
                    // will not run to stop it.
                    mRefreshFooterView.stopLoad();
                }
            }, 350);
        });
        $(R.id.ibtn_sort).setOnClickListener(this::showOrderPopView);

        initTabLayout();
        showSearchLayout();
    }

    /**
     * Runs after every list request. It drops the selection and hides the panel when either list
     * is empty, switches between the empty view and the list, and closes the loading dialog. When
     * settings are still null it only redraws the rows and leaves the counts and the pull
     * indicators as they are.
     */
    final void notifyRefreshComplete() {
        if (mSelectedList.isEmpty() || mFileList.isEmpty()) {
            mSelectedList.clear();
            showSelectAndOperatePanel(false);
        }

        if (mFileList.isEmpty()) {
            //数据库空白
            mEmptyLayout.setVisibility(View.VISIBLE);
            mPullRefreshLayout.setVisibility(View.GONE);
        } else {
            mEmptyLayout.setVisibility(View.GONE);
            mPullRefreshLayout.setVisibility(View.VISIBLE);
        }

        dismissLoading();
        if (mUserSettings == null) {
            mListAdapter.notifyDataSetChanged();
            return;
        }
        mTitleBackLayout.updateCount(mFileList.size(), mSelectedList.size());
        mListAdapter.notifyDataSetChanged();
        mRefreshFooterView.stopLoad();
        mRefreshHeaderView.stopRefresh();

    }

    /**
     * Created on the thread that builds the activity, so refreshTransferList runs on that thread's
     * looper each time UiThread posts MSG_REFRESH_UI.
     */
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

    // 加锁,避免并发执行
    private synchronized void refreshTransferList() {
        OneSpaceService spaceService = MyApplication.getService();
        // Returns before any counting while the application has no service or the service has no
        // upload list, leaving the badge as it was.
        if (spaceService == null || spaceService.getUploadList() == null) {
            return;
        }
        int downNum = spaceService.getDownloadList().size();
        int uploadNum = spaceService.getUploadList().size();
        mLoginEliSt = LoginManage.getInstance().getLoginEliSt();
        if (mLoginEliSt != null && mLoginEliSt.getDevice() != null) {
            uid = mLoginEliSt.getUserInfo().getUid().intValue();
            sn = mLoginEliSt.getDevice().getSn();
        }
        // The query uses the cached uid and sn with the filter arguments shown, and a null result
        // is counted as zero.
        List<TransferHistory> failuredHistories = TransferHistoryDao.all(
                uid, sn, 2, true,
                String.valueOf(TransferException.FILE_CHECK_EXCEPTION));

        int failuredNum = failuredHistories != null ? failuredHistories.size() : 0;
        int transferNum = uploadNum + downNum + failuredNum;
        if (transferNum > 0) {
            if (transferNum > 99) {
                mTransferBadgeView.setText("99+");
            } else {
                mTransferBadgeView.setText(String.valueOf(transferNum));
            }
            mTransferBadgeView.setVisibility(View.VISIBLE);
        } else {
            mTransferBadgeView.setVisibility(View.GONE);
        }

    }

    /**
     * Switches the adapter between normal and select mode. Entering select mode shows the panel
     * and leaves the row at position as the only selection; leaving it hides the panel. The
     * position is read only when entering, so callers that leave pass 0.
     */
    final void setMultiModel(boolean multi, int position) {
        // 模式没有场景变化不用刷新
        if (mListAdapter.isSelectMode == multi) {
            return;
        }

        if (multi) {
            updateSelectAndManagePanel(false);
            showSelectAndOperatePanel(true);
            mListAdapter.setSelectMode(true);
            mSelectedList.clear();
            // Runs after the list was cleared, so any earlier selection is dropped and only the
            // pressed row is checked.
            mSelectedList.add(mFileList.get(position));
        } else {
            showSelectAndOperatePanel(false);
            mListAdapter.setSelectMode(false);
        }
        mListAdapter.notifyDataSetChanged();
    }

    /**
     * Menu row of the chosen backup user: 1 is the all-devices row and n ≥ 2 is
     * mBackupUserList.get(n - 2); row 0 is the header.
     */
    private int selectedBackupUserId = 1;
    /**
     * Builds the backup-user drop-down with size + 2 rows: a header at 0, all devices at 1, then
     * one row per user. The chosen row gets the confirm icon and the main color. The last user row
     * is built with a different sixth flag from the others. For example, with users A and B the
     * rows are header, all, A (2) and B (3), and picking row 3 loads B's files.
     */
    private void showBackupUserPopView(View view) {
        List<MenuItem> menuItems = new ArrayList<>();
        for (int i = 0; i <= mBackupUserList.size() + 1; i++) {
            if (i == 0) {
                menuItems.add(new MenuItem(R.drawable.icon_sort_none, 0, getString(R.string.txt_select_check_device)
                        , textMainColor, true, false, true, false));
            } else if (i == 1) {
                if (selectedBackupUserId == i) {
                    menuItems.add(new MenuItem(R.drawable.icon_sort_confirm, 0, getString(R.string.txt_all_device)
                            , mainColor, true, false, true, false));
                } else {
                    menuItems.add(new MenuItem(R.drawable.icon_sort_none, 0, getString(R.string.txt_all_device)
                            , textMainColor, true, false, true, false));
                }
            } else if (1 < i && i < mBackupUserList.size() + 1) {
                if (selectedBackupUserId == i) {
                    menuItems.add(new MenuItem(R.drawable.icon_sort_confirm, 0, mBackupUserList.get(i - 2).getDisplayName()
                            , mainColor, true, false, true, false));
                } else {
                    menuItems.add(new MenuItem(R.drawable.icon_sort_none, 0, mBackupUserList.get(i - 2).getDisplayName()
                            , textMainColor, true, false, true, false));
                }
            } else {
                // Reached only for i equal to size + 1, the last user row, which needs at least
                // one user; with no users the loop stops at row 1.
                if (selectedBackupUserId == i) {
                    menuItems.add(new MenuItem(R.drawable.icon_sort_confirm, 0, mBackupUserList.get(i - 2).getDisplayName()
                            , mainColor, true, false, false, false));
                } else {
                    menuItems.add(new MenuItem(R.drawable.icon_sort_none, 0, mBackupUserList.get(i - 2).getDisplayName()
                            , textMainColor, true, false, false, false));
                }
            }
        }
        DropPopMenu popMenu = new DropPopMenu(this);
        popMenu.setTriangleIndicatorViewColor(0x0f000000);
        popMenu.setBackgroundResource(R.drawable.bg_radius_5_white_shape_black6);
        popMenu.setItemTextColor(0x0F271C0C);
        // The menu position uses the same numbering as the rows built above. Position 0 is the
        // header and only closes the menu, leaving the previous choice in place.
        popMenu.setOnItemClickListener((parent, view1, position, originalPosition, mi) -> {
            mTitleBackLayout.showSelectedView(false, true);
            if (position == 0) {
                return;
            }
            selectedBackupUserId = position;
            if (selectedBackupUserId == 1) {
                mCurBackupUuid = "";
                mTitleBackLayout.setTitle(R.string.txt_all_device);
            } else {
                // Picking a user narrows the list to that user's uuid and shows that user's name
                // as the title; both cases reload from page 0.
                mCurBackupUuid = mBackupUserList.get(selectedBackupUserId - 2).getUuid();
                mTitleBackLayout.setTitle(mBackupUserList.get(selectedBackupUserId - 2).getDisplayName());
            }
            showLoading(R.string.loading, true);
            getOneFileList(0);
        });
        popMenu.setMenuList(menuItems, 12);
        popMenu.show(view);
        // Forces the window alpha back to fully opaque after the popup is shown.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = 1f;
        getWindow().setAttributes(lp);
    }

    /**
     * Shows two sort rows, size and time, and highlights the active one with an ascending icon
     * when the stored order code is even and a descending icon when it is odd. Codes 2 and 3
     * select the time row and 4 and 5 the size row. Any other code keeps the previous
     * selectedSortId, which is 0 on the first call, so no row is highlighted then. Does nothing
     * until the first load has cached the settings.
     */
    private void showOrderPopView(View view) {
        if (mUserSettings == null) {
            return;
        }
        int fileOrderType = mUserSettings.getFileOrderType();
        if(fileOrderType==2||fileOrderType==3){
            selectedSortId = 2;
        }else if(fileOrderType==4||fileOrderType==5){
            selectedSortId = 1;
        }
        List<MenuItem> menuItems = new ArrayList<>();
        if (selectedSortId == 1) {
            menuItems.add(new MenuItem(mUserSettings.getFileOrderType() % 2 == 0 ? R.drawable.sort_asc : R.drawable.sort_desc
                    , mUserSettings.getFileOrderType() % 2 == 0 ? R.string.asc : R.string.desc, 1
                    , getString(R.string.title_cmd_space_sort), mainColor, false, false));
        } else {
            menuItems.add(new MenuItem(R.drawable.icon_sort_none, R.string.text_description_image, 1
                    , getString(R.string.title_cmd_space_sort), textMainColor, false, false));
        }
        if (selectedSortId == 2) {
            menuItems.add(new MenuItem(mUserSettings.getFileOrderType() % 2 == 0 ? R.drawable.sort_asc : R.drawable.sort_desc
                    , mUserSettings.getFileOrderType() % 2 == 0 ? R.string.asc : R.string.desc, 2
                    , getString(R.string.title_cmd_time_sort), mainColor, false, false));
        } else {
            menuItems.add(new MenuItem(R.drawable.icon_sort_none, R.string.text_description_image, 2
                    , getString(R.string.title_cmd_time_sort), textMainColor, false, false));
        }
        DropPopMenu popMenu = new DropPopMenu(this);
        popMenu.setTriangleIndicatorViewColor(0x0f000000);
        popMenu.setBackgroundResource(R.drawable.bg_radius_5_white_shape_black6);
        popMenu.setItemTextColor(0x0F271C0C);
        // Tapping the active kind flips its direction, and tapping the other kind starts
        // ascending. For example, with TIME_DESC active, tapping size gives SIZE_ASC, and tapping
        // time gives TIME_ASC. The new order is stored in the login state and in the settings
        // table, then page 0 is reloaded.
        popMenu.setOnItemClickListener((parent, view1, position, originalPosition, mi) -> {
            selectedSortId = position + 1;
            FileOrderType newFileOrderType = null;
            if (position == 0) {
                newFileOrderType = mOrderType == FileOrderType.SIZE_ASC ? FileOrderType.SIZE_DESC : FileOrderType.SIZE_ASC;
            } else if (position == 1) {
                newFileOrderType = mOrderType == FileOrderType.TIME_ASC ? FileOrderType.TIME_DESC : FileOrderType.TIME_ASC;
            }
            mOrderType = newFileOrderType;
            mUserSettings.setFileOrderType(FileOrderType.getTypeInter(newFileOrderType));
            LoginEliSt loginEliSt = LoginManage.getInstance().getLoginEliSt();
            loginEliSt.setUserSettings(mUserSettings);
            UserSettingDao.update(mUserSettings);
            getOneFileList(0);


        });
        popMenu.setMenuList(menuItems);
        popMenu.show(view);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = 1f;
        getWindow().setAttributes(lp);
    }

    /**
     * Shows the search box, which acts as a button: tapping it opens SearchActivity with the DOC
     * type, an empty path, the current backup uuid, the current extension filter and both client
     * names, so the search uses the same scope as the list.
     */
    private void showSearchLayout() {
        RelativeLayout layout = $(R.id.layout_search);
        layout.setVisibility(View.VISIBLE);
        ClearEditText editText = $(R.id.search_edit);
        editText.setHint(R.string.hint_search_doc);
        editText.setOnClickListener(v -> {
            ArrayList<String> clientList = new ArrayList<>();
            clientList.clear();
            clientList.add("android");
            clientList.add("ios");
            Intent intent = new Intent(DocDbActivity.this, SearchActivity.class);

            intent.putExtra("type", mFileType);
            intent.putExtra("mSearchPath", "");
            intent.putExtra("uuid", mCurBackupUuid);
            intent.putExtra("docTypeList", mDocumentType);
            intent.putExtra("client", clientList);
            startActivity(intent);
        });
    }

    private void showSelectAndOperatePanel(boolean show) {
        showSelectedView(show);
    }

    /**
     * Starts the badge-polling thread only if none is alive, so repeated resumes never run two
     * threads at once.
     */
    private void startRefreshUiThread() {
        if (mThread != null && mThread.isAlive()) {
            return;
        }
        mThread = new UiThread();
        mThread.start();
    }

    /**
     * Asks the thread to stop and drops the reference, so the next onResume creates a new thread
     * instead of reusing a finished one.
     */
    private void stopRefreshUiThread() {
        if (mThread != null) {
            mThread.stopThread();
            mThread = null;
        }
    }

    /**
     * Redraws the panel for the new selection, which also sends the counts to the title bar.
     */
    private void updateSelectPosition() {
        updateSelectAndManagePanel(false);
        mTitleBackLayout.updateCount(mFileList.size(), mSelectedList.size());
    }

    private void updateSelectView() {
        mTitleBackLayout.updateCount(mFileList.size(), mSelectedList.size());

    }

    /**
     * Select-all fills the selection with every loaded row, and deselect-all empties it. Only
     * pages loaded so far are included.
     */
    public void doAll(boolean isCheckAll) {
        mSelectedList.clear();
        if (isCheckAll) {
            mSelectedList.addAll(mFileList);
        }
        mTitleBackLayout.updateCount(mFileList.size(), mSelectedList.size());
        mListAdapter.notifyDataSetChanged();
        updateSelectAndManagePanel(false);
    }

    /**
     * Back first closes the title's select bar and clears the selection, then leaves select mode,
     * and only when neither is showing closes the screen.
     */
    @Override
    public void onBackPressed() {
        if (mTitleBackLayout.isSelectView()) {
            mTitleBackLayout.showSelectedView(false, true);
            mSelectedList.clear();
            return;
        }
        if (mListAdapter.isSelectMode) {
            showSelectAndOperatePanel(false);
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_document_db);
        // The login is read before initView, because initAdapter passes it to the adapter and the
        // first load starts during initView.
        mLoginEliSt = LoginManage.getInstance().getLoginEliSt();
        mainColor=ContextCompat.getColor(this, R.color.main_color);
        textMainColor=ContextCompat.getColor(this, R.color.color_271C0C);
        initView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only mRetryHandler is cleared here; it holds the token-wait retries from getOneFileList.
        mRetryHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaves select mode and stops badge polling while the screen is hidden.
        setMultiModel(false, 0);
        stopRefreshUiThread();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The user list and the polling thread are restarted on each resume. The files are
        // reloaded only when the list is empty, so a returning user keeps the loaded pages and
        // scroll position.
        getBackupUser();
        startRefreshUiThread();
        if (mFileList.isEmpty()) {
            showLoading(R.string.loading, true);
            getOneFileList(0);
        }
        mSelectedList.clear();
    }

    /**
     * Shows or hides both the title's select bar and the bottom panel, and sets the adapter's
     * select mode to match, so these three always agree.
     */
    public void showSelectedView(boolean showManangePanel) {
        if (showManangePanel) {

            mTitleBackLayout.showSelectedView(true);
            mManagePanel.setVisibility(View.VISIBLE);
            mManagePanel.showPanel(true);
        } else {
            mTitleBackLayout.showSelectedView(false,false);
            mManagePanel.setVisibility(View.GONE);
            mManagePanel.hidePanel(true, false);
        }
        mListAdapter.setSelectMode(showManangePanel);
    }
    public void updateManageBar(OneFileType fileType, ArrayList<OneFile> selectedFiles,
                                boolean showLinearLayout) {
        // The listener is set again on every update before the items are rebuilt for the file type
        // and the current selection.
        mManagePanel.setOnOperateListener(mFileManageListener);
        mManagePanel.updatePanelItems(fileType, showLinearLayout, selectedFiles);

    }
    public void updateSelectBar(int counts, int selectedCounts) {
        mTitleBackLayout.updateCount(counts, selectedCounts);
    }
    /**
     * Sends MSG_REFRESH_UI to the handler about every 2000 ms until stopped. pauseThread makes the
     * loop wait on this object's monitor until resumeThread clears the flag and calls notify.
     */
    public class UiThread extends Thread {
        private boolean stop = false;
        private boolean pause = false;

        public void pauseThread() {
            pause = true;
        }

        public void resumeThread() {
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
                            // The flag is checked again inside the lock, so a resume that lands
                            // between the outer check and wait() does not leave the thread
                            // blocked.
                            if (pause) wait();
                        }
                    } catch (InterruptedException e) {
                    }
                }
                try {
                    Message msg = new Message();
                    msg.what = MSG_REFRESH_UI;
                    handler.sendMessage(msg);
                    // The interrupt from stopThread wakes this sleep. The empty catch swallows it,
                    // and the loop then ends on its next check of stop.
                    sleep(2000);
                } catch (Exception e) {
                }
            }
        }

        /**
         * Sets the flag first, then interrupts, so a sleeping or waiting thread wakes up and sees
         * stop is true.
         */
        public void stopThread() {
            stop = true;
            interrupt();
        }
    }
}
