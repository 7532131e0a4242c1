/*
 * Shows a device's public share space as a paged file list that the user walks folder by folder,
 * with multi-select file actions, a sort menu and a transfer-count badge. getOneFileList asks
 * ListDirOneDeviceApi for one page of a folder, and its onSuccess callback fills mFileList,
 * mNoDirFileList and mRootPathList and sets curPath and dirLevel. Those lists are shared with the
 * adapter and the bottom FileManagePanel, so every change is followed by notifyDataSetChanged or a
 * panel update. Tapping a folder sets curPath and reloads page 0. Going back uses getParentPath
 * and mRootPathList to find the parent or the root. A UiThread started in onResume and stopped in
 * onPause posts MSG_REFRESH_UI every two seconds, so refreshTransferList updates the badge on the
 * main thread.
 */
package com.lenovo.ssww.smartstorage.ui.main.cloud.share;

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
import com.lenovo.ssww.smartstorage.model.deviceapi.api.file.ListDirOneDeviceApi;
import com.lenovo.ssww.smartstorage.model.deviceapi.bean.file.FileManageAction;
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
import com.lenovo.ssww.smartstorage.widget.BadgeView;
import com.lenovo.ssww.smartstorage.widget.ClearEditText;
import com.lenovo.ssww.smartstorage.widget.EmptyLayout;
import com.lenovo.ssww.smartstorage.widget.FileManagePanel;
import com.lenovo.ssww.smartstorage.widget.RecyclerLinearLayoutManager;
import com.lenovo.ssww.smartstorage.widget.SelectManageTypeView;
import com.lenovo.ssww.smartstorage.widget.TitleBackLayout;
import com.lenovo.ssww.smartstorage.widget.popmenu.DropPopMenu;
import com.lenovo.ssww.smartstorage.widget.popmenu.MenuItem;
import com.lenovo.ssww.smartstorage.widget.refresh.NormalFooterView;
import com.lenovo.ssww.smartstorage.widget.refresh.NormalHeaderView;
import com.lenovo.ssww.smartstorage.widget.toast.ToastHelper;
import com.lenovo.ssww.smartstorage.widget.tools.dialog.lenovoDialog.LenovoDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Relies on helpers inherited from MyBaseActivity that are not defined here, such as $,
 * showLoading, dismissLoading, isInvalidRefresh, isNeedRefreshToken and mRootView.
 */
public class ShareSpaceFileActivity extends MyBaseActivity {

    private static final String TAG = ShareSpaceFileActivity.class.getSimpleName();

    TitleBackLayout mTitleBackLayout;

    EmptyLayout mEmptyLayout;

    private NormalHeaderView mRefreshHeaderView;
    private NormalFooterView mRefreshFooterView;
    private FileManagePanel mManagePanel;

    LoginEliSt mLoginEliSt;

    private UserSettings mUserSettings = null;

    /**
     * Fixed to SHARE_SPACE and passed on to the manage panel, the search screen and
     * FileUtils.openOneFile, so all of them treat entries as share-space files.
     */
    private final OneFileType mFileType = OneFileType.SHARE_SPACE;

    OneFileListAdapter mListAdapter;
    /**
     * Backing list handed to the adapter in initAdapter; it is only changed in place and never
     * reassigned, so each change here needs notifyDataSetChanged to reach the screen.
     */
    final ArrayList<OneFile> mFileList = new ArrayList<>();
    /**
     * Holds the non-directory entries of mFileList; its size is the total that updateCount shows
     * next to the number of selected items.
     */
    final ArrayList<OneFile> mNoDirFileList = new ArrayList<>();
    /**
     * Currently selected files, shared with the adapter and passed to the manage panel as the
     * target of every action.
     */
    final ArrayList<OneFile> mSelectedList = new ArrayList<>();
    /**
     * Paths of the entries in the root listing; backToParentDir checks membership here to decide
     * that leaving a folder returns to the root.
     */
    final ArrayList<String> mRootPathList = new ArrayList<>();
    /**
     * An empty string means the root listing; after a successful non-root load it always ends with
     * a backslash.
     */
    public String curPath = "";
    private FileOrderType mOrderType = FileOrderType.NAME_ASC;
    /**
     * Folder depth, 0 at the root; item clicks and back navigation adjust it, and onSuccess then
     * recomputes it from the path the server returns.
     */
    int dirLevel = 0;
    /**
     * Zero-based index of the last page loaded, paired with mPages, the page count reported by the
     * server; the load-more footer compares the two.
     */
    int mPage = 0;
    int mPages = 0;

    private final static int MSG_REFRESH_UI = 10;

    private SelectManageTypeView mSelectMangeTypeView;

    private BadgeView mTransferBadgeView;

    /**
     * 1 highlights the first sort menu item and 2 the second; it keeps its previous value when the
     * stored order type is not one of 2 to 5.
     */
    private int selectedSortId;

    private int mainColor;

    private int textMainColor;

    /**
     * Holds the delayed token-refresh retries so onDestroy can cancel them.
     */
    private final Handler mRetryHandler = new Handler();

    /**
     * Moves up one level from path, sets the title and visible buttons, then reloads. Example:
     * "Docs\Sub\" gives curPath "Docs\" and title "Docs".
     */
    private void backToParentDir(String path) {
        curPath = getParentPath(path);
        String title;
        // The folder being left is checked, not its parent, so leaving any top-level entry resets
        // to curPath "" and dirLevel 0.
        if (mRootPathList.contains(path)) {
            title = getResources().getString(R.string.title_public_space);
            mTitleBackLayout.setTransBtnVisible(View.VISIBLE);
            curPath = "";
            dirLevel = 0;
        } else {
            dirLevel--;
            mTitleBackLayout.setTransBtnVisible(View.VISIBLE);
            // Splits on a single backslash; String.split drops trailing empty parts, so the last
            // element is the parent folder's own name.
            title = curPath.split("\\\\")[curPath.split("\\\\").length - 1];
            if (title.contains("#")) {
                title = getShowTitle(title);
            }
        }
        // isNotMyPublicDir is only set when a folder is opened and is not recomputed here, so the
        // last opened folder's flag governs the buttons until the root is reached.
        if (dirLevel != 0 && isNotMyPublicDir) {
            mTitleBackLayout.setSortBtnVisible(View.GONE);
            mTitleBackLayout.setPreTwoVisible(View.GONE);
        } else {
            mTitleBackLayout.setSortBtnVisible(View.VISIBLE);
            mTitleBackLayout.setPreTwoVisible(View.INVISIBLE);
        }
        mTitleBackLayout.setTitle(title);
        // Reloads page 0 of the new curPath after a 350 ms delay.
        autoPullToRefresh();
    }

    /**
     * Loads one page of dir. Page 0 replaces the lists and later pages append to them. Failures
     * and retries end in notifyRefreshComplete or in a delayed call back to this method.
     */
    final void getOneFileList(final int page, final String dir) {
        // When the base class reports the refresh as invalid, only the spinners are stopped and
        // select mode is left off.
        if (isInvalidRefresh()) {
            notifyRefreshComplete(false);
            return;
        }
        if (isNeedRefreshToken()) {
            // Retries the same page every two seconds for as long as the token still needs
            // refreshing.
            mRetryHandler.postDelayed(() -> getOneFileList(page, dir), 2000);
            return;
        }
        if (mFileType == OneFileType.SHARE_SPACE) {
            {
                // The login state is read again on every call, but mUserSettings is filled only
                // once and then kept.
                mLoginEliSt = LoginManage.getInstance().getLoginEliSt();
                if (mUserSettings == null) {
                    mUserSettings = mLoginEliSt.getUserSettings();
                }
                ListDirOneDeviceApi listApi = new ListDirOneDeviceApi(mLoginEliSt, dir);
                listApi.setOnFileListListener(new ListDirOneDeviceApi.OnFileListListener() {
                    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
                    @Override
                    public void onFailure(String url, int errorNo, String strMsg) {
                        switch (errorNo) {
                            // A not-logged-in error triggers a credential refresh and then repeats
                            // the same page and folder request two seconds later.
                            case HttpErrorNo.ERR_ONE_NO_LOGIN:
                                //刷新流程后重新请求
                                EliVtManage.getInstance().refreshEliVt();
                                new Handler().postDelayed(() -> getOneFileList(page, dir), 2000);
                                break;
                            case HttpErrorNo.ERR_CONNECT_REFUSED:
                            case HttpErrorNo.ERR_UNABLE_HOST:
                                // isDestroyed needs API 17, hence the annotation on this method;
                                // the dialog is shown only while the activity is alive.
                                if (!isDestroyed()) {
                                    new LenovoDialog.Builder(ShareSpaceFileActivity.this)
                                            .title(R.string.tips)
                                            .content(R.string.request_connection_refused)
                                            .neutral(R.string.know)
                                            .setCancelable(false)
                                            .setTouchCancelable(false)
                                            .onNeutral((dialog, which) ->
                                                    dialog.dismiss())
                                            .show();
                                }
                                break;
                            default:
                                ToastHelper.showToast(HttpErrorNo.getDeviceMsg(errorNo, strMsg));
                                break;
                        }
                        // Every failure case ends by stopping the indicators with select mode off.
                        notifyRefreshComplete(false);
                    }

                    @Override
                    public void onStart(String url) {
                        showLoading(R.string.loading, true);
                    }

                    @Override
                    public void onSuccess(String url, String dir2, final int count, int pages,
                                          int currentPage, final ArrayList<OneFile> files) {
                        dismissLoading();
                        // The page numbers reported by the server replace the requested ones and
                        // drive the load-more check.
                        mPage = currentPage;
                        mPages = pages;
                        // For a folder request the server's path becomes curPath with a trailing
                        // backslash. Example: "Docs\Sub" becomes "Docs\Sub\", which splits into
                        // two parts, so dirLevel is 1.
                        if (!"".equals(dir)) {
                            curPath = dir2;
                            if (!dir2.endsWith("\\")) {
                                curPath = curPath + "\\";
                            }
                            String[] pathList = curPath.split("\\\\");
                            dirLevel = pathList.length - 1;
                        } else {
                            dirLevel = 0;
                            // The root listing rebuilds mRootPathList from this response.
                            mRootPathList.clear();
                        }

                        // Page 0 starts a fresh listing and drops the old selection; later pages
                        // append to it.
                        if (currentPage == 0) {
                            mFileList.clear();
                            mSelectedList.clear();
                            mNoDirFileList.clear();
                        }
                        if (!EmptyUtils.isEmpty(files)) {
                            mFileList.addAll(files);
                            // At the root, the paths of all entries loaded so far are added, so on
                            // later pages earlier paths appear again; contains() only tests
                            // membership, so repeats do not change navigation.
                            if ("".equals(dir)) {
                                for (OneFile record : mFileList) {
                                    mRootPathList.add(record.getPath());
                                }
                            }

                            for (OneFile record : files) {
                                if (!record.isDirectory()) {
                                    mNoDirFileList.add(record);
                                }
                            }
                        } else {
                            // An empty page gets a freshly built empty view before it is attached
                            // to the adapter.
                            initEmptyLayout();
                        }
                        mListAdapter.setEmptyView(mEmptyLayout);

                        //加载更多页时保持多选状态
                        boolean isSelectMode = currentPage != 0 && mListAdapter.isSelectMode;
                        if (isSelectMode) {
                            //更新
                            mTitleBackLayout.updateCount(mNoDirFileList.size(), mSelectedList.size());
                        }
                        // Page 0 always passes false here, which leaves select mode.
                        notifyRefreshComplete(isSelectMode);
                    }
                });
                // The sort order is read from the settings on every call, so a change made in the
                // sort menu applies to the next load.
                mOrderType = FileOrderType.getType(mUserSettings.getFileOrderType());
                listApi.setOrder(mOrderType.toString());
                listApi.setDirType(true);
                ArrayList<Integer> areaList = new ArrayList<>();
                areaList.add(1);
                areaList.add(8);
                listApi.setAreaList(areaList);
                listApi.list(page, "all");
            }
        } else {
            dismissLoading();
        }
    }

    /**
     * Returns the parent with its trailing backslash. Example: "A\B\" becomes "A\B", the last
     * backslash is at 1, and the result is "A\". For "A\", lastIndexOf returns -1 and the result
     * is "".
     */
    private String getParentPath(String path) {
        if (path.endsWith("\\")) {
            path = path.substring(0, path.length() - 1);
        }
        int index = path.lastIndexOf("\\");
        return path.substring(0, index + 1);
    }

    /**
     * Removes every "#digits#" run. Example: "Photos#12#" becomes "Photos".
     */
    private static String getShowTitle(String title) {
        Pattern p = Pattern.compile("#(\\d{1,})#");
        Matcher matcher = p.matcher(title);
        //去掉#数字#标识
        return matcher.replaceAll("");
    }

    /**
     * Builds the adapter over the shared file and selection lists. Only the ibtn_select child is
     * routed to the child-click listener. mEmptyLayout must already exist, which initViews ensures
     * by calling initEmptyLayout first.
     */
    private void initAdapter() {
        mListAdapter = new OneFileListAdapter(this, mLoginEliSt, mFileList, mSelectedList);
        mListAdapter.setCheckAble(true);
        mListAdapter.setOnItemClickListener(mFileItemClickListener);
        mListAdapter.setOnItemLongClickListener(mFileItemLongClickListener);
        mListAdapter.addChildClickViewIds(R.id.ibtn_select);
        mListAdapter.setOnItemChildClickListener(mFileItemChildClickListener);
        RecyclerView recyclerView = $(R.id.recycler_view);
        recyclerView.setLayoutManager(new RecyclerLinearLayoutManager(this));
        recyclerView.setAdapter(mListAdapter);
        mListAdapter.setEmptyView(mEmptyLayout);
    }

    final void initEmptyLayout() {
        // A new EmptyLayout is built on each call, so the caller has to attach it to the adapter
        // again.
        mEmptyLayout = new EmptyLayout(this);
        if (dirLevel < 1) {
            mEmptyLayout.setEmptyContent(R.string.txt_empty_file_list);
        } else {
            mEmptyLayout.setEmptyContent(R.string.txt_empty_file_list);
        }
        mEmptyLayout.setEmptyImage(R.drawable.empty_filelist);
    }

    /**
     * Sets up the title bar. The button called "upload" shows the sort icon and opens the sort
     * menu, while the "sort" button shows the add icon and opens SelectManageTypeView.
     */
    private void initTitleLayout() {
        mTitleBackLayout = $(R.id.cloud_title);
        mTitleBackLayout.setTitle(getString(R.string.title_public_space));
        mRootView = mTitleBackLayout;
        mTitleBackLayout.setLeftTextVisible(false);
        mTitleBackLayout.setUploadButtonRes(R.drawable.icon_file_sort);
        mTitleBackLayout.setUploadButtonDesc(R.string.text_desc_title_sort);
        mTitleBackLayout.setUploadBtnVisible(View.VISIBLE);
        mTitleBackLayout.setTransBtnVisible(View.VISIBLE);
        mTitleBackLayout.setSortBtnVisible(View.VISIBLE);
        mTitleBackLayout.setPreOneVisible(View.INVISIBLE);
        mTitleBackLayout.setPreTwoVisible(View.INVISIBLE);
        mTitleBackLayout.setSortButtonRes(R.drawable.icon_add);
        mTitleBackLayout.setSortButtonDesc(R.string.file_manage_upload);
        // At the root tryBackToParentDir returns false, so the back arrow closes the screen.
        mTitleBackLayout.addBackClickListener(v -> {
            if (!tryBackToParentDir()) {
                finish();
            }
        });
        mTitleBackLayout.addTransClickListener(v -> {
            FastClickCheckUtil.check(v);
            startActivity(new Intent(this, TransActivity.class));
        });
        mTitleBackLayout.setOnUploadClickListener(v -> {
            FastClickCheckUtil.check(v);
            showNewOrderPopView(v);
        });
        mTitleBackLayout.addSortClickListener(v -> {
            FastClickCheckUtil.check(v);
            // A new view is built on each click with the current curPath, so a folder it creates
            // lands in the folder being viewed, and success reloads the list.
            mSelectMangeTypeView = new SelectManageTypeView(this, curPath);
            mSelectMangeTypeView.setOnNewFolderBuildListener(success -> {
                if (success) {
                    autoPullToRefresh();
                }
            });
            mSelectMangeTypeView.showPopupCenter();
        });
        // Dismissing the title's select header clears the selection and leaves select mode; the
        // select toggle selects all files or none.
        mTitleBackLayout.setOnSelectListener(new TitleBackLayout.OnFileSelectListener() {
            @Override
            public void onDismiss() {
                doAll(false);
                showSelectedView(false);
            }

            @Override
            public void onSelect(boolean isSelect) {
                doAll(isSelect);
            }
        });
    }

    /**
     * The badge is attached to the title transfer button and stays hidden until
     * refreshTransferList finds a count above zero.
     */
    private void initTransViews() {
        ImageView ibtnTrans = $(R.id.ibtn_title_trans);
        mTransferBadgeView = new BadgeView(this);
        mTransferBadgeView.setText("0");
        mTransferBadgeView.setBadgeGravity(Gravity.TOP | Gravity.RIGHT);
        mTransferBadgeView.setBadgeMargin(0, 0, 0, 0);
        mTransferBadgeView.setTargetView(ibtnTrans);
        mTransferBadgeView.setTypeface(Typeface.DEFAULT);
        mTransferBadgeView.setVisibility(View.GONE);
    }

    /**
     * Wires pull-to-refresh and load-more, each delayed 350 ms, then builds the title, empty view,
     * badge, adapter and search box in that order.
     */
    private void initViews() {
        mRefreshHeaderView = $(R.id.pull_refresh_header);
        mRefreshHeaderView.setOnRefreshListener(refreshView ->
                refreshView.postDelayed(() -> {
                    // Pulling down always leaves select mode and reloads page 0 of the current
                    // folder.
                    setMultiModel(false, 0);
                    getOneFileList(0, curPath);
                }, 350));
        mRefreshFooterView = $(R.id.pull_load_more_footer);
        mRefreshFooterView.setOnLoadListener(loadMoreView ->
                loadMoreView.postDelayed(() -> {
                    // Pages are zero-based. With mPages = 3, pages 0, 1 and 2 exist, and at mPage
                    // 2 the footer reports that everything is loaded. mPage is left as it is until
                    // onSuccess sets it from the server.
                    if (mPage < (mPages - 1)) {
                        getOneFileList(mPage + 1, curPath);
                    } else {
                        ToastHelper.showToast(R.string.all_loaded);
                        mRefreshFooterView.stopLoad();
                    }
                }, 350));
        mManagePanel = $(R.id.layout_operate_bottom_panel);
        mManagePanel.setOnOperateListener(mFileManageListener);
        initTitleLayout();
        initEmptyLayout();
        initTransViews();
        initAdapter();
        showSearchLayout();
    }

    /**
     * Ends a load. Without user settings only the list is redrawn; otherwise the header and footer
     * are stopped and the panel is shown or hidden as isSelectMode says.
     */
    final void notifyRefreshComplete(boolean isSelectMode) {
        dismissLoading();
        if (mUserSettings == null) {
            mListAdapter.notifyDataSetChanged();
        } else {
            mListAdapter.notifyDataSetChanged();
            mRefreshFooterView.stopLoad();
            mRefreshHeaderView.stopRefresh();
            showSelectAndOperatePanel(isSelectMode);
        }
    }

    private long uid;
    private String sn;

    /**
     * Sets the badge to downloads plus uploads plus stored history entries with the file-check
     * error code. Example: 60 + 30 + 15 = 105 shows "99+", and a total of 0 hides the badge.
     */
    private synchronized void refreshTransferList() {
        OneSpaceService mService = MyApplication.getService();
        if (mService == null || mService.getUploadList() == null) {
            return;
        }
        //下载中的数量
        int mDownloadingCount = mService.getDownloadList().size();
        int mUploadingCount = mService.getUploadList().size();

        mLoginEliSt = LoginManage.getInstance().getLoginEliSt();
        // uid and sn keep their previous values when no device is logged in, so the history query
        // then uses the last known account.
        if (mLoginEliSt != null && mLoginEliSt.getDevice() != null) {
            uid = mLoginEliSt.getUserInfo().getUid();
            sn = mLoginEliSt.getDevice().getSn();
        }

        //错误数据
        List<TransferHistory> errorList = TransferHistoryDao.all(uid, sn,
                2, true, String.valueOf(TransferException.FILE_CHECK_EXCEPTION));
        int errorCount = (errorList == null ? 0 : errorList.size());
        int mAllCount = mDownloadingCount + mUploadingCount + errorCount;

        if (mAllCount > 0) {
            if (mAllCount > 99) {
                mTransferBadgeView.setText("99+");
            } else {
                mTransferBadgeView.setText(String.valueOf(mAllCount));
            }
            mTransferBadgeView.setVisibility(View.VISIBLE);
        } else {
            mTransferBadgeView.setVisibility(View.GONE);
        }
    }

    /**
     * Switches select mode and returns false when the adapter is already in the requested mode.
     * Entering it selects only the item at position; leaving it ignores position.
     */
    private boolean setMultiModel(boolean isSelected, int position) {
        if (mListAdapter.isSelectMode == isSelected) {
            return false;
        }
        if (isSelected) {
            // Panel items are built for the new selection before the panel is shown.
            updateSelectAndManagePanel(false);
            showSelectAndOperatePanel(true);
            mListAdapter.setSelectMode(true);
            mSelectedList.clear();
            mSelectedList.add(mFileList.get(position));
        } else {
            showSelectAndOperatePanel(false);
            mListAdapter.setSelectMode(false);
        }
        mListAdapter.notifyDataSetChanged();
        return true;
    }

    /**
     * Shows the two-item sort menu, one item for size and one for time. The active item is drawn
     * in mainColor with an ascending icon for an even stored order type and a descending one for
     * an odd type. Example: 4 selects the first item and shows ascending.
     */
    private void showNewOrderPopView(View view) {
        // Without loaded settings there is nothing to show or save, so no menu appears.
        if (mUserSettings == null) {
            return;
        }
        int fileOrderType = mUserSettings.getFileOrderType();
        if (fileOrderType == 2 || fileOrderType == 3) {
            selectedSortId = 2;
        } else {
            if (fileOrderType == 4 || fileOrderType == 5) {
                selectedSortId = 1;
            }
        }

        List<MenuItem> list = new ArrayList<>();
        if (selectedSortId == 1) {
            list.add(new MenuItem((mUserSettings.getFileOrderType() % 2 == 0 ? R.drawable.sort_asc : R.drawable.sort_desc),
                    (mUserSettings.getFileOrderType() % 2 == 0 ? R.string.asc : R.string.desc),
                    1, getString(R.string.title_cmd_space_sort), mainColor, false, false));
        } else {
            list.add(new MenuItem(R.drawable.icon_sort_none, R.string.text_description_image, 1,
                    getString(R.string.title_cmd_space_sort), textMainColor, false, false));
        }

        if (selectedSortId == 2) {
            list.add(new MenuItem((mUserSettings.getFileOrderType() % 2 == 0 ? R.drawable.sort_asc : R.drawable.sort_desc),
                    (mUserSettings.getFileOrderType() % 2 == 0 ? R.string.asc : R.string.desc),
                    2, getString(R.string.tv_time), mainColor, false, false));
        } else {
            list.add(new MenuItem(R.drawable.icon_sort_none, R.string.text_description_image, 2,
                    getString(R.string.tv_time), textMainColor, false, false));
        }


        DropPopMenu dropPopMenu = new DropPopMenu(this);
        dropPopMenu.setTriangleIndicatorViewColor(0x0f000000);
        dropPopMenu.setBackgroundResource(R.drawable.bg_radius_5_white_shape_black6);
        dropPopMenu.setItemTextColor(0x0F271C0C);

        // Choosing an item toggles within its kind: the first item switches SIZE_ASC to SIZE_DESC
        // and any other current order to SIZE_ASC, and the second item does the same with TIME.
        // The result is saved to the login state and the database, and page 0 is reloaded.
        dropPopMenu.setOnItemClickListener((parent, view1, position, id, menuItem) -> {
            selectedSortId = position + 1;
            FileOrderType type = null;
            switch (position) {
                case 0:
                    type = mOrderType == FileOrderType.SIZE_ASC ? FileOrderType.SIZE_DESC : FileOrderType.SIZE_ASC;
                    break;
                case 1:
                    type = mOrderType == FileOrderType.TIME_ASC ? FileOrderType.TIME_DESC : FileOrderType.TIME_ASC;
                    break;
            }
            mOrderType = type;
            mUserSettings.setFileOrderType(FileOrderType.getTypeInter(type));
            LoginManage.getInstance().getLoginEliSt().setUserSettings(mUserSettings);
            UserSettingDao.update(mUserSettings);

            getOneFileList(0, curPath);
        });
        dropPopMenu.setMenuList(list);
        dropPopMenu.show(view);

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = 1f;
        getWindow().setAttributes(lp);
    }

    /**
     * Tapping the search field opens SearchActivity scoped to this file type and to the folder
     * being viewed.
     */
    private void showSearchLayout() {
        ((ClearEditText) $(R.id.search_edit, v -> {
            Intent intent = new Intent(this, SearchActivity.class);
            intent.putExtra("type", mFileType);
            intent.putExtra("mSearchPath", curPath);
            startActivity(intent);
        })).setHint(R.string.hint_search_content);
    }

    /**
     * Shows or hides the bottom panel, then hands over to showSelectedView, which also sets the
     * adapter's select mode.
     */
    private void showSelectAndOperatePanel(boolean show) {
        if (show) {
            mManagePanel.showPanel(true);
        } else {
            mManagePanel.hidePanel(true, false);
        }
        showSelectedView(show);
    }

    /**
     * At most one polling thread runs at a time; a live one is kept.
     */
    private void startRefreshUiThread() {
        if (mThread != null && mThread.isAlive()) {
            return;
        }
        mThread = new UiThread();
        mThread.start();
    }

    private void stopRefreshUiThread() {
        if (mThread != null) {
            // stopThread sets the stop flag and interrupts the two-second sleep so the loop ends
            // promptly; clearing the reference lets onResume start a fresh thread.
            mThread.stopThread();
            mThread = null;
        }
    }

    /**
     * Returns false at the root so the caller can finish the activity.
     */
    private boolean tryBackToParentDir() {
        if (EmptyUtils.isEmpty(curPath)) {
            return false;
        } else {
            backToParentDir(curPath);
            return true;
        }
    }

    /**
     * Sets the listener again and rebuilds the panel for the current selection. showMore is true
     * only for the MORE action; selection changes and BACK pass false.
     */
    final void updateSelectAndManagePanel(boolean showMore) {
        mManagePanel.setOnOperateListener(mFileManageListener);
        mManagePanel.updatePanelItems(mFileType, showMore, mSelectedList);
    }

    private void updateSelectPosition() {
        updateSelectAndManagePanel(false);
        mTitleBackLayout.updateCount(mNoDirFileList.size(), mSelectedList.size());
    }

    /**
     * Same panel refresh as updateSelectPosition without setting the listener again.
     */
    private void updateSelectView() {
        mManagePanel.updatePanelItems(mFileType, false, mSelectedList);
        mTitleBackLayout.updateCount(mNoDirFileList.size(), mSelectedList.size());
    }

    /**
     * The 350 ms delay lets the preceding UI change settle before page 0 of curPath is requested.
     */
    public void autoPullToRefresh() {
        new Handler().postDelayed(() -> getOneFileList(0, curPath), 350);
    }

    /**
     * 全选或全不选
     */
    public void doAll(boolean isSelectAll) {
        // Both branches rebuild mNoDirFileList from mFileList, so the count shown stays correct
        // after appended pages. Folders are never selected.
        mSelectedList.clear();
        mNoDirFileList.clear();
        if (isSelectAll) {
            for (OneFile temp : mFileList) {
                if (!temp.isDirectory()) {
                    mSelectedList.add(temp);
                    mNoDirFileList.add(temp);
                }
            }
        } else {
            for (OneFile temp : mFileList) {
                if (!temp.isDirectory()) {
                    mNoDirFileList.add(temp);
                }
            }
        }
        mTitleBackLayout.updateCount(mNoDirFileList.size(), mSelectedList.size());
        mListAdapter.notifyDataSetChanged();
        updateSelectAndManagePanel(false);
    }

    @Override
    public void onBackPressed() {
        // Back is handled in three steps: close the title's select header and clear the selection,
        // then hide the select panel, and only then go up a folder or finish.
        if (mTitleBackLayout.isSelectView()) {
            mTitleBackLayout.showSelectedView(false, true);
            mSelectedList.clear();
        } else if (mListAdapter.isSelectMode) {
            showSelectAndOperatePanel(false);
        } else {
            if (!tryBackToParentDir()) {
                finish();
            }
        }
    }

    private final OnItemClickListener mFileItemClickListener = new OnItemClickListener() {
        @Override
        public void onItemClick(@NonNull BaseQuickAdapter<?, ?> adapter, @NonNull View view, final int position) {
            // In select mode the checkbox state before the tap decides the toggle: a checked file
            // is removed and an unchecked one added. Folders are ignored.
            if (mListAdapter.isSelectMode) {
                CheckBox cb_select = $(view, R.id.cb_select);
                OneFile oneFile = mFileList.get(position);
                boolean isSelect = cb_select.isChecked();
                if (!oneFile.isDirectory()) {
                    if (isSelect) {
                        mSelectedList.remove(oneFile);
                    } else {
                        mSelectedList.add(oneFile);
                    }
                    updateSelectPosition();
                }
                mListAdapter.notifyDataSetChanged();
            } else {
                OneFile selectFile = mFileList.get(position);
                if (selectFile.isDirectory()) {
                    String currentUid = mLoginEliSt.getUserInfo().getUid().toString();
                    // A folder counts as someone else's when it is a PC share or a public entry
                    // whose uid differs from the logged-in user.
                    isNotMyPublicDir = selectFile.isPcShare() || (selectFile.isPublicFile() && !selectFile.getUid().equals(currentUid));
                    if (isNotMyPublicDir) {
                        mTitleBackLayout.setSortBtnVisible(View.GONE);
                        mTitleBackLayout.setPreTwoVisible(View.GONE);
                    } else {
                        mTitleBackLayout.setSortBtnVisible(View.VISIBLE);
                        mTitleBackLayout.setPreTwoVisible(View.INVISIBLE);
                    }
                    mTitleBackLayout.setUploadBtnVisible(View.VISIBLE);
                    mTitleBackLayout.setTransBtnVisible(View.VISIBLE);
                    curPath = selectFile.getPath();
                    // Root paths are recorded from the current list when none were stored yet, so
                    // going back can recognise the top level.
                    if (EmptyUtils.isEmpty(mRootPathList)) {
                        for (OneFile record : mFileList) {
                            mRootPathList.add(record.getPath());
                        }
                    }
                    // This increment is provisional; onSuccess recomputes dirLevel from the
                    // server's path.
                    dirLevel++;
                    updateTitle(selectFile.getName());
                    autoPullToRefresh();
                } else {
                    // Files open through FileUtils with the whole list and the tapped position.
                    FileUtils.openOneFile(mLoginEliSt, ShareSpaceFileActivity.this, position, mFileList, mFileType);
                }
            }
        }
    };

    boolean isNotMyPublicDir = false;

    /**
     * Outside select mode, a long press on a file enters select mode with that file selected and
     * does nothing on a folder. Inside select mode it toggles like a tap. Returning true marks the
     * press as handled.
     */
    private final OnItemLongClickListener mFileItemLongClickListener = new OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(@NonNull BaseQuickAdapter<?, ?> adapter, @NonNull View view, int position) {
            if (!mListAdapter.isSelectMode) {
                OneFile oneFile = mFileList.get(position);
                if (!oneFile.isDirectory()) {
                    setMultiModel(true, position);
                }
            } else {
                CheckBox cb_select = $(view, R.id.cb_select);
                OneFile oneFile = mFileList.get(position);
                boolean isSelect = cb_select.isChecked();
                if (!oneFile.isDirectory()) {
                    if (isSelect) {
                        mSelectedList.remove(oneFile);
                    } else {
                        mSelectedList.add(oneFile);
                    }
                    updateSelectPosition();
                }
                mListAdapter.notifyDataSetChanged();
            }
            updateSelectView();
            updateSelectAndManagePanel(false);
            return true;
        }
    };

    private final OnItemChildClickListener mFileItemChildClickListener = new OnItemChildClickListener() {
        @Override
        public void onItemChildClick(@NonNull BaseQuickAdapter<?, ?> adapter, View view, final int position) {
            switch (view.getId()) {
                case R.id.ibtn_select:
                    if (mListAdapter.isSelectMode) {
                        // The clicked view is the select button, so the row's checkbox is looked
                        // up through the adapter by position.
                        CheckBox cb_select = (CheckBox) adapter.getViewByPosition(position, R.id.cb_select);
                        OneFile oneFile = mFileList.get(position);
                        boolean isSelect = cb_select.isChecked();
                        if (isSelect) {
                            mSelectedList.remove(oneFile);
                        } else {
                            mSelectedList.add(oneFile);
                        }
                        updateSelectPosition();
                        mListAdapter.notifyDataSetChanged();
                    } else {
                        setMultiModel(true, position);
                    }
                    updateSelectView();
                    updateSelectAndManagePanel(false);
                    break;
            }
        }
    };

    private final FileManagePanel.OnFileManageListener mFileManageListener = new FileManagePanel.OnFileManageListener() {
        @RequiresApi(api = Build.VERSION_CODES.M)
        @Override
        public void onClick(View view, ArrayList<?> record, final FileManageAction manageType) {
            // With nothing selected, any panel action only shows a hint.
            if (EmptyUtils.isEmpty(record)) {
                ToastHelper.showToast(R.string.tip_select_file);
                return;
            }
            // After an action completes, the list is reloaded unless the action was ATTR.
            final OneFileManage oneFileManage = new OneFileManage(ShareSpaceFileActivity.this, mLoginEliSt, false, (isSuccess, strJson) -> {
                if (!manageType.equals(FileManageAction.ATTR)) {
                    autoPullToRefresh();
                }
            });
            // MORE and BACK only switch the panel between its extended and normal item sets; every
            // other action is run by OneFileManage on the selected records.
            switch (manageType) {
                case MORE:
                    updateSelectAndManagePanel(true);
                    break;
                case BACK:
                    updateSelectAndManagePanel(false);
                    break;
                default:
                    oneFileManage.manage(manageType, (ArrayList<OneFile>) record);
                    break;
            }
        }

        @Override
        public void onDismiss() {

        }
    };

    public void updateTitle(String titleStr) {
        mTitleBackLayout.setTitle(titleStr);
    }

    private UiThread mThread = null;
    @SuppressLint("HandlerLeak")
    final Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REFRESH_UI:
                    refreshTransferList();
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Posts MSG_REFRESH_UI about every two seconds until stopThread. While paused it waits on its
     * own monitor until resumeThread notifies it.
     */
    public class UiThread extends Thread {
        private boolean stop = false;
        private boolean pause = false;

        public void pauseThread() {
            this.pause = true;
        }

        public void resumeThread() {
            synchronized (this) {
                this.pause = false;
                this.notify();
            }
        }

        @Override
        public void run() {
            while (!stop) {
                if (pause) {
                    try {
                        synchronized (this) {
                            // pause is checked again inside the lock so a resume between the first
                            // check and wait() is not missed.
                            if (pause) wait();
                        }
                    } catch (InterruptedException e) {
                    }
                }
                try {
                    Message msg = new Message();
                    msg.what = MSG_REFRESH_UI;
                    handler.sendMessage(msg);
                    sleep(2000);
                } catch (Exception e) {
                }
            }
        }

        public void stopThread() {
            stop = true;
            interrupt();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pc_share);
        mLoginEliSt = LoginManage.getInstance().getLoginEliSt();
        if (mLoginEliSt != null) {
            mUserSettings = mLoginEliSt.getUserSettings();
        }
        mainColor = ContextCompat.getColor(this, R.color.main_color);
        textMainColor = ContextCompat.getColor(this, R.color.color_271C0C);
        initViews();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen drops select mode and stops badge polling.
        setMultiModel(false, 0);
        stopRefreshUiThread();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels pending token-refresh retries so they do not run after destruction.
        mRetryHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The list is fetched only when empty, so returning from another screen keeps the folder
        // and page already shown.
        if (EmptyUtils.isEmpty(mFileList)) {
            getOneFileList(0, curPath);
        }
        startRefreshUiThread();
    }

    /**
     * Switches the title's select header, the panel's visibility and the adapter's select mode
     * together.
     */
    public void showSelectedView(boolean show) {
        if (show) {
            mTitleBackLayout.showSelectedView(true);

            mManagePanel.setVisibility(View.VISIBLE);
            mManagePanel.showPanel(true);
        } else {
            mTitleBackLayout.showSelectedView(false, false);

            mManagePanel.setVisibility(View.GONE);
            mManagePanel.hidePanel(true, false);
        }
        mListAdapter.setSelectMode(show);
    }
}
