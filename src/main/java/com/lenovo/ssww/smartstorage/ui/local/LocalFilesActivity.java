/*
 * Browses the phone's local files, starting from the logged-in account's download path or, with no
 * login info, from the list of SD cards. The user can enter folders, go back up, and select files
 * for management actions. Folder changes and refreshes set curDir and then call getFileList, which
 * fills mFileList and mNoDirFileList and hands off to notifyRefreshComplete to sort, redraw and
 * switch the empty view. rootPath bounds back navigation, so backing out of it closes the
 * activity. Selection state lives in mSelectedList and is pushed to the title counter and the
 * bottom FileManagePanel. Panel actions run through LocalFileManage, whose callback reloads the
 * folder.
 */
package com.lenovo.ssww.smartstorage.ui.local;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.CheckBox;

import androidx.recyclerview.widget.RecyclerView;

import com.lenovo.ssww.smartstorage.R;
import com.lenovo.ssww.smartstorage.model.LoginEliSt;
import com.lenovo.ssww.smartstorage.model.LoginManage;
import com.lenovo.ssww.smartstorage.model.adapter.LocalFileListAdapter;
import com.lenovo.ssww.smartstorage.model.comp.FileTimeComparator;
import com.lenovo.ssww.smartstorage.model.deviceapi.bean.file.FileManageAction;
import com.lenovo.ssww.smartstorage.model.phone.LocalFile;
import com.lenovo.ssww.smartstorage.model.phone.LocalFileManage;
import com.lenovo.ssww.smartstorage.model.phone.LocalFileManage.OnManageCallback;
import com.lenovo.ssww.smartstorage.model.phone.LocalFileType;
import com.lenovo.ssww.smartstorage.ui.base.MyBaseActivity;
import com.lenovo.ssww.smartstorage.utils.EmptyUtils;
import com.lenovo.ssww.smartstorage.utils.FileUtils;
import com.lenovo.ssww.smartstorage.utils.SdCardUtils;
import com.lenovo.ssww.smartstorage.widget.EmptyLayout;
import com.lenovo.ssww.smartstorage.widget.FileManagePanel;
import com.lenovo.ssww.smartstorage.widget.FileManagePanel.OnFileManageListener;
import com.lenovo.ssww.smartstorage.widget.RecyclerLinearLayoutManager;
import com.lenovo.ssww.smartstorage.widget.TitleBackLayout;
import com.lenovo.ssww.smartstorage.widget.pullrefreshview.layout.PullRefreshLayout;
import com.lenovo.ssww.smartstorage.widget.refresh.NormalFooterView;
import com.lenovo.ssww.smartstorage.widget.refresh.NormalHeaderView;
import com.lenovo.ssww.smartstorage.widget.toast.ToastHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 本地下载文件列表
 */
public class LocalFilesActivity extends MyBaseActivity {

    /** 当前目录 */
    private File curDir = null;
    /** 根目录 */
    private String rootPath = null;
    /** 当前路径 */
    public String curPath = null;
    /** SD卡列表 */
    private ArrayList<File> mSdCardList = new ArrayList<>();
    /** 备份文件夹列表 */
    private final List<String> mBackupList = new ArrayList<>();
    /** 文件类型 */
    public LocalFileType mFileType = LocalFileType.DOWNLOAD;
    /** 文件列表 */
    private final ArrayList<LocalFile> mFileList = new ArrayList<>();
    /**文件列表（不含文件夹）**/
    private final ArrayList<LocalFile> mNoDirFileList = new ArrayList<>();
    /** 已选列表 */
    private final ArrayList<LocalFile> mSelectedList = new ArrayList<>();
    /** 文件列表ListAdapter */
    private LocalFileListAdapter mListAdapter;
    /** 操作面板 */
    private FileManagePanel mManagePanel;
    /** 刷新头部 */
    private NormalHeaderView mRefreshHeaderView;
    /** 刷新尾部 */
    private NormalFooterView mRefreshFooterView;
    /** 刷新控件 */
    private PullRefreshLayout mPullRefreshLayout;
    /** 空面板 */
    private EmptyLayout mEmptyLayout;
    /** title面板 */
    private TitleBackLayout mTitleBackLayout;

    /**
     * 自动下拉刷新
     */
    private void autoPullToRefresh() {
        // The task reads curDir when it runs, not when it is posted, so a folder change made just
        // before this call is what gets loaded. Multi-select is closed first so stale selections
        // are dropped before the list is rebuilt.
        new Handler().postDelayed(() -> {
            setMultiModel(false, 0);
            getFileList(curDir); // 更改列表
        }, 350);
    }

    /**
     * Moves one level up from the given directory and reloads. Example with rootPath "/r": file
     * "/r/x/y" gives curDir "/r/x", curPath "/r/x/" and the title "x". File "/r/x" gives curPath
     * "/r/", which equals rootPath plus "/", so the download title is shown instead.
     */
    private void directBackParentDir(File file) {
        curDir = file.getParentFile();
        String path = file.getPath();
        curPath = getParentPath(path);

        // This compares the path of the directory being left, not its parent, so leaving rootPath
        // itself ends the activity before any title change or reload.
        if (path.equals(rootPath)) { // 返回到根目录时，就退出页面
            finish();
            return;
        }

        // String.split drops trailing empty strings, so the trailing separator in curPath does not
        // produce an empty last segment.
        String title = curPath.equals(rootPath + "/") ? getResources().getString(R.string.item_tool_download) : curPath.split("/")[curPath.split("/").length - 1];
        updateTitle(title);
        autoPullToRefresh();
    }


    /**
     * 获取目录下的文件列表
     */
    private void getFileList(final File file) {

        // Both lists are rebuilt from scratch on every load; the size of mNoDirFileList is the
        // total in the title bar's selected count.
        mFileList.clear();
        mNoDirFileList.clear();

        // A null directory means the top level, where each SD card root in mSdCardList becomes one
        // entry.
        if (file == null) {
            for (final File sdCard : mSdCardList) {
                mFileList.add(new LocalFile(sdCard));
            }
        } else {
            // Hidden entries are filtered out. listFiles returns null when the path is not a
            // readable directory, and then both lists stay empty and the empty layout is shown.
            final File[] files = file.listFiles(pathname -> !pathname.isHidden());

            if (files != null) {
                mBackupList.clear();
                String downloadPath = null;
                // The download path is read only when logged in; otherwise it stays null and no
                // entry is flagged as the download folder.
                if (LoginManage.getInstance().isLogin()) {
                    // 根据网络的下载地址作为本地的下载地址
                    downloadPath = LoginManage.getInstance().getLoginEliSt().getDownloadPath();
                }

                for (File f : files) {
                    final LocalFile localFile = new LocalFile(f);
                    // 设置是否为备份目录
                    localFile.setIsBackupDir(isBackupDirectory(f));
                    // This is an exact string match on the absolute path, so a trailing separator
                    // or another spelling of the same folder does not match.
                    localFile.setIsDownloadDir(downloadPath != null && f.getAbsolutePath().equals(downloadPath));
                    mFileList.add(localFile);
                    // Folders are kept out of mNoDirFileList, so select-all and the counter only
                    // consider files.
                    if(!localFile.isDirectory()){
                        mNoDirFileList.add(localFile);
                    }
                }
            }
        }

        // This runs even when the listing failed, so the loading indicators always stop.
        notifyRefreshComplete();
    }

    /**
     * Returns the parent part of a path with its trailing separator kept. Example: "/a/b/c" and
     * "/a/b/c/" both give "/a/b/". A path with no separator gives "", because lastIndexOf returns
     * -1.
     */
    private String getParentPath(String atomicPath) {
        String d = File.separator;
        if (atomicPath.endsWith(d)) {
            atomicPath = atomicPath.substring(0, atomicPath.length() - 1);
        }
        int last = atomicPath.lastIndexOf(d);
        return atomicPath.substring(0, last + 1);
    }

    @SuppressWarnings("unchecked")
    private void initAdapter() {

        // mFileList and mSelectedList are final and only mutated in place, so the lists handed to
        // the adapter here remain the ones this activity updates.
        mListAdapter = new LocalFileListAdapter(this, false, mFileList, mSelectedList);
        RecyclerView recyclerView = $(R.id.recycler_view);
        recyclerView.setLayoutManager(new RecyclerLinearLayoutManager(this));
        recyclerView.setAdapter(mListAdapter);

        mListAdapter.setOnItemClickListener((adapter, view, position) -> {
            LocalFileListAdapter adp = getFileAdapter();
            // In select mode a tap toggles the row's checkbox; a folder's checkbox flips, but the
            // folder is never added to mSelectedList here.
            if (adp.isSelectMode) { // 已选加减
                CheckBox ch = $(view, R.id.cb_select);

                LocalFile localFile = mFileList.get(position);
                // The state is read before the toggle below, so "checked" means the file was
                // selected and is now being removed.
                boolean isChecked = ch.isChecked();
                if(!localFile.isDirectory()){
                    if (isChecked) {
                        mSelectedList.remove(localFile);
                    } else {
                        mSelectedList.add(localFile);
                    }
                    updateSelectPosition();
                }
                ch.toggle();

                adp.notifyDataSetChanged();
                updateSelectAndManagePanel(false);

            } else {
                LocalFile localFile = mFileList.get(position);
                if (localFile.isDirectory()) { // 进入目录内
                    // When entering from the top-level SD card list, the card's parent becomes
                    // rootPath, so the activity finishes once back navigation reaches that parent.
                    if (curDir == null) { // 一级目录
                        rootPath = localFile.getFile().getParent();
                    }

                    curDir = localFile.getFile();
                    updateTitle(localFile.getName());
                    autoPullToRefresh();
                } else { // 打开文件
                    FileUtils.openLocalFile(this, position, mFileList);
                }
            }
        });
        // 长按监听：进入多选模式或更新已选项及面板
        mListAdapter.setOnItemLongClickListener((adapter, view, position) -> {
            LocalFileListAdapter adp = getFileAdapter();
            // A long press outside select mode starts it only on a file. Long-pressing a folder
            // leaves the mode off and only refreshes the counts and the panel.
            if (!adp.isSelectMode) { // 未开启多选模式时，长按文件进入多选
                LocalFile localFile = mFileList.get(position);
                if (!localFile.isDirectory()) {
                    setMultiModel(true, position);
                }
            } else {
                CheckBox ch = $(view, R.id.cb_select);

                LocalFile localFile = mFileList.get(position);
                boolean isChecked = ch.isChecked();
                if(!localFile.isDirectory()){
                    if (isChecked) {
                        mSelectedList.remove(localFile);
                    } else {
                        mSelectedList.add(localFile);
                    }
                }

                ch.toggle();
                updateSelectPosition();
                adp.notifyDataSetChanged();
            }

            updateSelectView();
            updateSelectAndManagePanel(false);
            // Returning true marks the long press as handled.
            return true;
        });

        // Registering this id lets the child click listener below receive taps on the select
        // button.
        mListAdapter.addChildClickViewIds(R.id.ibtn_select);

        mListAdapter.setOnItemChildClickListener((adapter, view, position) -> {
            switch (view.getId()) {
                case R.id.ibtn_select: {
                    // Unlike row taps, this path adds or removes the entry in mSelectedList
                    // without checking whether it is a folder.
                    if (!mListAdapter.isSelectMode) { // 打开多选项

                        setMultiModel(true, position);

                    } else {
                        CheckBox ch = $(view, R.id.cb_select);

                        LocalFile localFile = mFileList.get(position);
                        if (ch.isChecked()) {
                            mSelectedList.remove(localFile);
                        } else {
                            mSelectedList.add(localFile);
                        }

                        ch.toggle();
                        updateSelectPosition();
                        mListAdapter.notifyDataSetChanged();

                    }

                    updateSelectView();

                    updateSelectAndManagePanel(false);
                    break;
                }
            }
        });
    }

    /**
     * 获取当前的文件适配器
     *
     * @return 文件适配器
     */
    public LocalFileListAdapter getFileAdapter() {
        return mListAdapter;
    }

    /**
     * 判断file是否是备份目录
     *
     * @return 如果备份目录则返回true
     */
    public boolean isBackupDirectory(File file) {
        // Entries are matched by their exact getPath string, and getFileList clears mBackupList
        // before each listing.
        if (mBackupList != null) {
            for (String path : mBackupList) {
                if (path.equals(file.getPath())) {
                    return true;
                }
            }
        }
        return false;
    }


    private void initEmptyLayout() {
        // The empty layout starts hidden; notifyRefreshComplete decides its visibility after each
        // load.
        mEmptyLayout = $(R.id.layout_empty, View.GONE);
        mEmptyLayout.setEmptyImage(R.drawable.empty_download);
        mEmptyLayout.setEmptyContent(R.string.txt_empty_download);
    }


    private void initTitleLayout() {
        mTitleBackLayout = $(R.id.layout_title);
        mTitleBackLayout.setTitle(R.string.item_tool_download_title);
        mTitleBackLayout.setTransBtnVisible(View.INVISIBLE);
        mTitleBackLayout.setTransButtonRes(R.drawable.nav_back_black);
        mTitleBackLayout.setLeftTextVisible(false);
        mTitleBackLayout.setOnClickBack(this);
        // Both select-all and dismiss from the title bar's selection view go through doAll, so
        // counts and the panel stay in step with mSelectedList.
        mTitleBackLayout.setOnSelectListener(new TitleBackLayout.OnFileSelectListener() {
            @Override
            public void onSelect(boolean selectAll) {
                doAll(selectAll);
            }

            @Override
            public void onDismiss() {
                // The selection is cleared first, so the panel and counter show zero before the
                // selection views are hidden.
                doAll(false);
                showSelectedView(false);
            }
        });

    }

    /**
     * 初始化
     */
    private void initViews() {
        mPullRefreshLayout = $(R.id.layout_recycler_view, View.VISIBLE);

        mRefreshHeaderView = $(R.id.pull_refresh_header);
        // This does the same delayed close-selection-and-reload as autoPullToRefresh, but posts it
        // on the header view.
        mRefreshHeaderView.setOnRefreshListener(view ->
                view.postDelayed(() -> {
                    setMultiModel(false, 0);
                    getFileList(curDir); // 更改列表
                }, 350));

        mRefreshFooterView = $(R.id.pull_load_more_footer);
        // There is no paging: every load returns the whole folder, so load-more only reports that
        // everything is loaded and stops the footer.
        mRefreshFooterView.setOnLoadListener(view -> view.postDelayed(() -> {
            ToastHelper.showToast(R.string.all_loaded);
            mRefreshFooterView.stopLoad();
        }, 350));

        initTitleLayout();
        initEmptyLayout();
        initAdapter();

        mManagePanel = $(R.id.layout_operate_bottom_panel);

    }

    /**
     * 完成刷新
     */
    private void notifyRefreshComplete() {
        // The loading dialog and both pull indicators are stopped before the list is sorted and
        // redrawn.
        dismissLoading();
        mRefreshFooterView.stopLoad();
        mRefreshHeaderView.stopRefresh();

        // The sort and the adapter notification happen right away; only the empty layout switch
        // waits for the delay.
        Collections.sort(mFileList, new FileTimeComparator());
        // 更新列表
        mListAdapter.notifyDataSetChanged();
        // The delayed check reads mFileList when it runs. An empty list hides the pull list and
        // shows the empty layout; otherwise the reverse happens.
        new Handler().postDelayed(() -> {
            if (mFileList.isEmpty()) {
                mEmptyLayout.setVisibility(View.VISIBLE);
                mPullRefreshLayout.setVisibility(View.GONE);
            } else {
                mEmptyLayout.setVisibility(View.GONE);
                mPullRefreshLayout.setVisibility(View.VISIBLE);
            }
        }, 350);

    }

    /**
     * Success and message are ignored: the folder reloads after any management result, which also
     * closes multi-select.
     */
    private final OnManageCallback mFileManageCallback = (isSuccess, message) -> autoPullToRefresh();


    /**
     * 更新管理条
     *
     * @param isFromSelect 传给操作面板的更新标志
     */
    private void updateSelectAndManagePanel(boolean isFromSelect) {
        // Passes the current file type and selection to the panel and reattaches
        // mFileManageListener each time.
        updateManageBar(mFileType, mSelectedList, isFromSelect, mFileManageListener);
    }

    /**
     * 已选和数量
     */
    private void updateSelectPosition() {
        // Refreshes the panel, then sets the title counter to selected files out of non-folder
        // entries, for example 2 of 5.
        updateSelectAndManagePanel(false);
        mTitleBackLayout.updateCount(mNoDirFileList.size(), mSelectedList.size());
    }


    /**
     * 更新标题栏数量
     */
    private void updateSelectView() {
        // Refreshes the panel items directly without reattaching the listener, then updates the
        // counter.
        mManagePanel.updatePanelItems(mFileType, false, mSelectedList);
        mTitleBackLayout.updateCount(mNoDirFileList.size(), mSelectedList.size());
    }

    /**
     * 选择或全部取消
     *
     * @param selectAll 是否全选
     */
    public void doAll(boolean selectAll) {
        // mNoDirFileList is rebuilt from mFileList here as well, so the total matches the current
        // listing.
        mSelectedList.clear();
        mNoDirFileList.clear();
        // Select-all picks every non-folder entry. Deselect leaves mSelectedList empty.
        if (selectAll) {
            for (LocalFile localFile : mFileList) {
                if(!localFile.isDirectory()){
                    mSelectedList.add(localFile);
                    mNoDirFileList.add(localFile);
                }
            }
        } else {
            for (LocalFile localFile : mFileList){
                if(!localFile.isDirectory()){
                    mNoDirFileList.add(localFile);
                }
            }
        }

        mTitleBackLayout.updateCount(mNoDirFileList.size(), mSelectedList.size());
        mListAdapter.notifyDataSetChanged();
        updateSelectAndManagePanel(false);
    }

    /**
     * MORE and BACK only redraw the panel items, with the flag true or false. Every other action
     * goes to LocalFileManage with the panel's array, cast to a LocalFile list.
     */
    private final OnFileManageListener mFileManageListener = new OnFileManageListener() {
        @Override
        public void onDismiss() {
        }

        @Override
        public void onClick(View v, ArrayList<?> array, FileManageAction action) {
            // A new manager is built on each click and carries mFileManageCallback, so the folder
            // reloads after the action.
            LocalFileManage fileManage = new LocalFileManage(LocalFilesActivity.this, mFileManageCallback);
            switch (action) {
                case MORE:
                    updateSelectAndManagePanel(true);
                    break;
                case BACK:
                    updateSelectAndManagePanel(false);
                    break;
                default:
                    fileManage.manage(mFileType, action, (ArrayList<LocalFile>) array);
                    break;
            }
        }
    };

    /**
     * 显示选择和操作面板
     *
     * @param show true，显示；false，隐藏
     */
    private void showSelectAndOperatePanel(boolean show) {
        // Hiding also drops the selection. Showing keeps whatever mSelectedList already holds;
        // setMultiModel adds the starting entry afterwards.
        if (show) {
            mManagePanel.setVisibility(View.VISIBLE);
        } else {
            mManagePanel.setVisibility(View.GONE);

            mSelectedList.clear();
        }
        mListAdapter.setSelectMode(show);
        showSelectedView(show);
    }

    @Override
    public void onBackPressed() {
        // Back first leaves select mode, then climbs one folder, and closes the activity only when
        // neither applies.
        if (getFileAdapter().isSelectMode) {
            showSelectAndOperatePanel(false);
            return;
        }
        if (!tryBackToParentDir()) {
            finish();
        }
    }

    /**
     * 尝试返回当前目录的父目录当中
     *
     * @return 已返回上级目录则为true
     */
    private boolean tryBackToParentDir() {
        // A null curDir is the top-level SD card list, so there is no parent to return to.
        if (curDir == null) {
            return false;
        }

        // At the rootPath boundary this returns false, and onBackPressed then finishes.
        if (!curDir.getAbsolutePath().equals(rootPath)) {
            directBackParentDir(curDir);
            return true;

        }

        return false;
    }

    @Override
    public void finish() {
        // The slide animation applies to every finish, including backing out at the root inside
        // directBackParentDir.
        super.finish();

        // 自定义切换动画，左右平移
        overridePendingTransition(
                R.anim.slide_nav_in_from_left,
                R.anim.slide_nav_out_to_right
        );
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_local_file);

        // Views and the adapter must exist before the first getFileList, because
        // notifyRefreshComplete uses the adapter and the refresh header and footer.
        initViews();

        // With login info, the download path is both the back boundary and the starting folder.
        // Without it, both stay null and the top-level list is shown.
        LoginEliSt loginEliSt = LoginManage.getInstance().getLoginEliSt();
        if(loginEliSt != null){
            rootPath = loginEliSt.getDownloadPath();
            curDir = new File(rootPath);
        }

        getFileList(curDir);

        // SD卡相关功能
        mSdCardList = SdCardUtils.getSdCardList();
        // An empty SD card list only produces a toast; the activity stays open.
        if (EmptyUtils.isEmpty(mSdCardList)) {
            ToastHelper.showToast(R.string.tips_no_sd_card);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The folder reloads here only when the current listing is empty. On first start this runs
        // after onCreate, when mSdCardList has already been filled, so an empty first load is
        // retried.
        if (EmptyUtils.isEmpty(mFileList)) {
            setMultiModel(false, 0);
            getFileList(curDir);
        }
    }

    /**
     * 多文件模式打开和关闭
     */
    private void setMultiModel(boolean is, int position) {
        // Entering multi-select updates the panel, shows the panel and selection bar, then adds
        // the entry at position as the first selection; position must be valid in mFileList.
        if (is) {
            updateSelectAndManagePanel(false);
            showSelectAndOperatePanel(true);
            mListAdapter.setSelectMode(true);
            mSelectedList.add(mFileList.get(position));
        } else {
            // Leaving select mode clears mSelectedList through showSelectAndOperatePanel.
            showSelectAndOperatePanel(false);
            mListAdapter.setSelectMode(false);
        }

        // The redraw makes row checkboxes follow the new mode and selection.
        getFileAdapter().notifyDataSetChanged();
    }

    /**
     * 显示或隐藏多选标题栏和操作面板
     *
     * @param isSelectViewShow true，显示；false，隐藏
     */
    public void showSelectedView(boolean isSelectViewShow){
        // The title bar's selection view and the bottom panel are shown together or hidden
        // together, and the adapter mode is set to match in both cases.
        if(isSelectViewShow){
            mTitleBackLayout.showSelectedView(true);
            mManagePanel.setVisibility(View.VISIBLE);
            mManagePanel.showPanel(true);

        } else {
            mTitleBackLayout.showSelectedView(false, false);
            mManagePanel.setVisibility(View.GONE);
            mManagePanel.hidePanel(true, false);

        }
        mListAdapter.setSelectMode(isSelectViewShow);
    }

    /**
     * 更新管理条
     *
     * @param fileType     文件类型
     * @param isUpdateItem 传给操作面板的更新标志
     */
    public void updateManageBar(LocalFileType fileType, ArrayList<LocalFile> selectedList, boolean isUpdateItem, OnFileManageListener fileManageListener) {
        // The listener is set before the items update, so the refreshed panel reports clicks to
        // the given listener.
        mManagePanel.setOnOperateListener(fileManageListener);
        mManagePanel.updatePanelItems(fileType, isUpdateItem, selectedList);
    }

    /**
     * Only the displayed title changes; curDir and curPath are untouched.
     */
    public void updateTitle(String title){
        mTitleBackLayout.setTitle(title);
    }
}
