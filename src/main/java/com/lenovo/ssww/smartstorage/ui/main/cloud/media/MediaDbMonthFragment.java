/*
 * Lists the pictures or videos (whichever type the host MediaActivity reports) from a device file
 * database and shows them in a four-column grid under month header rows, with pull-to-refresh,
 * load-more paging and multi-select with a bottom operation panel. getOneFileList requests one
 * page through ListDbOneDeviceApi. Its success and failure callbacks update mFileList and
 * mCurrentPageList and then call notifyRefreshComplete, which turns the current page into header
 * and item sections appended to mGridPhotoSectionList and redraws the adapter built on that list.
 * Selection is kept in two parallel lists, one of files and one of sections, and every toggle
 * changes both. onCreateView must run first, because the listeners and most methods use the views
 * and the activity it sets up.
 */
package com.lenovo.ssww.smartstorage.ui.main.cloud.media;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemChildClickListener;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.chad.library.adapter.base.listener.OnItemLongClickListener;
import com.lenovo.ssww.smartstorage.R;
import com.lenovo.ssww.smartstorage.constant.HttpErrorNo;
import com.lenovo.ssww.smartstorage.model.EliVtManage;
import com.lenovo.ssww.smartstorage.model.LoginEliSt;
import com.lenovo.ssww.smartstorage.model.LoginManage;
import com.lenovo.ssww.smartstorage.model.OneFileManage;
import com.lenovo.ssww.smartstorage.model.adapter.OneGridPhotoAdapter;
import com.lenovo.ssww.smartstorage.model.deviceapi.api.file.ListDbOneDeviceApi;
import com.lenovo.ssww.smartstorage.model.deviceapi.bean.file.FileManageAction;
import com.lenovo.ssww.smartstorage.model.deviceapi.bean.file.GridPhotoSection;
import com.lenovo.ssww.smartstorage.model.deviceapi.bean.file.OneFile;
import com.lenovo.ssww.smartstorage.model.deviceapi.bean.file.OneFileType;
import com.lenovo.ssww.smartstorage.utils.EmptyUtils;
import com.lenovo.ssww.smartstorage.utils.FileUtils;
import com.lenovo.ssww.smartstorage.widget.EmptyLayout;
import com.lenovo.ssww.smartstorage.widget.FileManagePanel;
import com.lenovo.ssww.smartstorage.widget.pullrefreshview.layout.PullRefreshLayout;
import com.lenovo.ssww.smartstorage.widget.refresh.NormalFooterView;
import com.lenovo.ssww.smartstorage.widget.refresh.NormalHeaderView;
import com.lenovo.ssww.smartstorage.widget.toast.ToastHelper;
import com.lenovo.ssww.smartstorage.widget.tools.dialog.lenovoDialog.LenovoDialog;

import java.util.ArrayList;

/**
 * 按月相册
 */
public class MediaDbMonthFragment extends Fragment {

    private static final String TAG = "MediaDbMonthFragment";

    /**
     * Set in onCreateView by casting the host activity. Most methods dereference it for view
     * lookup, loading indicators, the title-bar counts and the backup uuid, so they can only run
     * after the view has been created.
     */
    MediaActivity mMainActivity;

    /**
     * Grows page by page from page 0 up to the latest loaded page. It is cleared only when page 0
     * succeeds or a page-0 request fails.
     */
    final ArrayList<OneFile> mFileList = new ArrayList<>(); // 全部文件
    /**
     * Holds only the files from the latest response, and notifyRefreshComplete turns exactly these
     * into new grid sections. Every early return clears it first so that the previous page is not
     * appended to the grid a second time.
     */
    final ArrayList<OneFile> mCurrentPageList = new ArrayList<>(); // 当前分页

    /**
     * Kept in step with mSelectedGridPhotoSectionList. Its size is the selected count shown in the
     * title bar and it is the list handed to the manage panel.
     */
    final ArrayList<OneFile> mSelectedList = new ArrayList<>();
    /**
     * Flat, display-ordered list of month header sections and file item sections. Child-click
     * positions index straight into it.
     */
    final ArrayList<GridPhotoSection> mGridPhotoSectionList = new ArrayList<>();
    final ArrayList<GridPhotoSection> mSelectedGridPhotoSectionList = new ArrayList<>();

    private OneGridPhotoAdapter mGridAdapter;
    private EmptyLayout mEmptyLayout;

    private FileManagePanel mManagePanel;
    private PullRefreshLayout mPullRefreshLayout;
    private NormalHeaderView mRefreshHeaderView;
    private NormalFooterView mRefreshFooterView;

    /**
     * mPage is the index of the last page that returned files. mPages is the page total from that
     * response. Load-more stops when mPage + 1 equals mPages.
     */
    int mPage = 0;
    int mPages = 0;
    /**
     * Replaced by the activity's type in onCreateView. It picks the empty-state art, the sort
     * order sent to the server and which timestamp is used to group files into months.
     */
    private OneFileType mFileType = OneFileType.PICTURE;
    /**
     * Read again from LoginManage on every request, so a login change is picked up on the next
     * load.
     */
    LoginEliSt mLoginEliSt = null;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_media_db_day, container, false);

        mMainActivity = (MediaActivity) this.getActivity();
        if (mMainActivity != null) {
            mFileType = mMainActivity.getFileType();
        }
        mLoginEliSt = LoginManage.getInstance().getLoginEliSt();
        initView(view);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loads only when nothing is loaded or exactly one file is loaded. With two or more files
        // already present, resuming keeps the current grid without a request.
        if (!mFileList.isEmpty() && mFileList.size() != 1) {
            return;
        }
        mMainActivity.showLoading(R.string.loading, true);
        getOneFileList(0); // 获取文件
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen exits select mode, which also clears both selection lists. The
        // position argument is ignored when turning select mode off.
        setMultiModel(false, 0);
    }

    protected void autoPullToRefresh() {
        // Reloads the page index held in mPage after 350 ms, posted on a Handler tied to the
        // calling thread's Looper, rather than restarting from page 0.
        new Handler().postDelayed(() -> MediaDbMonthFragment.this.getOneFileList(MediaDbMonthFragment.this.mPage), 350);
    }

    /**
     * Clears only the selection data and leaves the adapter's select mode as it is.
     * setMultiModel(false, ...) calls it before switching the mode off.
     */
    protected void setDataClear() {
        mSelectedList.clear();
        mSelectedGridPhotoSectionList.clear();
    }

    /**
     * Returns true when the back press was used to leave select mode, so the caller should skip
     * its default back handling. It returns false when not selecting.
     */
    public boolean onBackPressed() {
        if (mGridAdapter.isSelectMode) {
            mSelectedGridPhotoSectionList.clear();
            mSelectedList.clear();
            showSelectAndOperatePanel(false);
            mGridAdapter.setSelectMode(false);
            mGridAdapter.notifyDataSetChanged();
            return true;
        }
        return false;
    }

    /**
     * Select-all copies every loaded file and every section, header rows included, into the
     * selection lists. Deselect-all leaves them empty. The title bar total comes from mFileList.
     */
    public void doAll(boolean isAll) {
        mSelectedList.clear();
        mSelectedGridPhotoSectionList.clear();

        if (isAll) {
            mSelectedList.addAll(mFileList);
            mSelectedGridPhotoSectionList.addAll(mGridPhotoSectionList);
        }
        mGridAdapter.selectAllItem(isAll);
        mGridAdapter.notifyDataSetChanged();
        mMainActivity.mTitleBackLayout.updateCount(mFileList.size(), mSelectedList.size());
        updateSelectAndManagePanel(false);
    }

    private void initView(View rootView) {
        mPullRefreshLayout = mMainActivity.$(rootView, R.id.layout_recycler_view, View.VISIBLE);
        mRefreshHeaderView = mMainActivity.$(rootView, R.id.pull_refresh_header);
        mRefreshHeaderView.setOnRefreshListener(baseHeaderView -> {
            // Pull-down always requests page 0. The page-0 success path then clears every list, so
            // the grid is rebuilt instead of appended to.
            baseHeaderView.postDelayed(() -> MediaDbMonthFragment.this.getOneFileList(0), 350);
        });
        mRefreshFooterView = mMainActivity.$(rootView, R.id.pull_load_more_footer);
        mRefreshFooterView.setOnLoadListener(baseFooterView -> {
            baseFooterView.postDelayed(() -> {
                // With pages = 3, after page index 2 has loaded, 2 + 1 == 3, so the user is told
                // everything is loaded and no request is sent.
                if (MediaDbMonthFragment.this.mPage + 1 == MediaDbMonthFragment.this.mPages) {
                    ToastHelper.showToast(R.string.all_loaded);
                    MediaDbMonthFragment.this.mRefreshFooterView.stopLoad();
                    return;
                }

                // With nothing selected this turns select mode off, or does nothing if it is
                // already off. With a selection while select mode is on, it returns without
                // change.
                setMultiModel(!mSelectedList.isEmpty(), 0);
                // Requests the page after mPage; onSuccess sets mPage from the returned page
                // number.
                MediaDbMonthFragment.this.getOneFileList(MediaDbMonthFragment.this.mPage + 1);// 加载下一页
            }, 350);
        });
        // The empty layout and the manage panel are looked up before the adapter is built, and
        // notifyRefreshComplete uses all three.
        initEmptyLayout(rootView);
        mManagePanel = mMainActivity.$(rootView, R.id.layout_operate_bottom_panel);
        initAdapter(rootView);
    }

    private void initEmptyLayout(View rootView) {
        mEmptyLayout = mMainActivity.$(rootView, R.id.layout_empty, View.GONE);
        // Only PICTURE and VIDEO set empty-state content. Any other type keeps the layout's
        // defaults.
        switch (mFileType) {
            case PICTURE:
                mEmptyLayout.setEmptyImage(R.drawable.empty_pic);
                mEmptyLayout.setEmptyContent(R.string.txt_empty_pic);
                break;
            case VIDEO:
                mEmptyLayout.setEmptyContent(R.string.txt_empty_video);
                mEmptyLayout.setEmptyImage(R.drawable.empty_video);
                break;
        }
    }

    private void initAdapter(View rootView) {
        // The adapter is built on the fragment's section and selected-section lists. The fragment
        // changes those lists and then calls notifyDataSetChanged rather than passing new data.
        mGridAdapter = new OneGridPhotoAdapter(mMainActivity, mLoginEliSt, mGridPhotoSectionList, mSelectedGridPhotoSectionList);
        mGridAdapter.setOnItemClickListener(mFileItemClickListener);
        mGridAdapter.setOnItemLongClickListener(mFileItemLongClickListener);
        mGridAdapter.addChildClickViewIds(R.id.ibtn_select);
        mGridAdapter.setOnItemChildClickListener(mFileItemChildClickListener);

        RecyclerView recyclerView = mMainActivity.$(rootView, R.id.recycler_view);
        recyclerView.setLayoutManager(new GridLayoutManager(mMainActivity, 4));
        recyclerView.setAdapter(mGridAdapter);
    }

    private final OnItemClickListener mFileItemClickListener = new OnItemClickListener() {
        @Override
        public void onItemClick(@NonNull BaseQuickAdapter adapter, @NonNull View view, int position) {
            GridPhotoSection item = (GridPhotoSection) adapter.getItem(position);
            boolean isHeader = item.isHeader();
            // Taps on a month header do nothing.
            if (isHeader) {
                return;
            }
            if (mGridAdapter.isSelectMode) {
                // The checkbox still shows the state before this tap. A checked box means the file
                // was selected, so it is removed from both lists; otherwise it is added to both.
                boolean isChecked = ((CheckBox) mMainActivity.$(view, R.id.cb_select)).isChecked();
                OneFile oneFile = item.getOneFile();
                if (isChecked) {
                    mSelectedList.remove(oneFile);
                    mSelectedGridPhotoSectionList.remove(item);
                } else {
                    mSelectedList.add(oneFile);
                    mSelectedGridPhotoSectionList.add(item);
                }
                mGridAdapter.notifyDataSetChanged();
                updateSelectAndManagePanel(false);
            } else {
                // Outside select mode the file is opened with its index within mFileList together
                // with the whole loaded list and the current file type.
                FileUtils.openOneFile(mLoginEliSt, mMainActivity, mFileList.indexOf(item.getOneFile()), mFileList, mFileType);
            }
        }
    };

    private final OnItemLongClickListener mFileItemLongClickListener = new OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(@NonNull BaseQuickAdapter adapter, @NonNull View view, int position) {
            GridPhotoSection item = (GridPhotoSection) adapter.getItem(position);
            // A long press on a header is consumed with no effect.
            if (null != item && item.isHeader()) {
                return true;
            }
            if (!mGridAdapter.isSelectMode) {
                mSelectedList.clear();
                // Outside select mode a long press starts it, with the pressed item as the first
                // selection.
                setMultiModel(true, position);
            } else {
                // Inside select mode a long press toggles the item the same way a tap does.
                boolean isChecked = ((CheckBox) mMainActivity.$(view, R.id.cb_select)).isChecked();
                OneFile oneFile = null;
                if (null != item) {
                    oneFile = item.getOneFile();
                }
                if (isChecked) {
                    mSelectedList.remove(oneFile);
                    mSelectedGridPhotoSectionList.remove(item);
                } else {
                    mSelectedList.add(oneFile);
                    mSelectedGridPhotoSectionList.add(item);
                }
                mGridAdapter.notifyDataSetChanged();
            }
            // The panel is refreshed in both branches so the counts match the selection.
            updateSelectAndManagePanel(false);
            return true;
        }
    };

    private final OnItemChildClickListener mFileItemChildClickListener = new OnItemChildClickListener() {
        @Override
        public void onItemChildClick(@NonNull BaseQuickAdapter adapter,
                                     @NonNull View view, int position) {
            // ibtn_select is the only child view registered in initAdapter.
            if (view.getId() == R.id.ibtn_select) {
                if (mGridAdapter.isSelectMode) {
                    boolean isChecked = ((CheckBox) mMainActivity.$(view, R.id.cb_select)).isChecked();
                    if (isChecked) {
                        // Unlike the other listeners, this one looks the section up in
                        // mGridPhotoSectionList by adapter position instead of through
                        // adapter.getItem.
                        mSelectedList.remove(mGridPhotoSectionList.get(position).getOneFile());
                        mSelectedGridPhotoSectionList.remove(mGridPhotoSectionList.get(position));
                    } else {
                        mSelectedList.add(mGridPhotoSectionList.get(position).getOneFile());
                        mSelectedGridPhotoSectionList.add(mGridPhotoSectionList.get(position));
                    }
                } else {
                    // Tapping the select button outside select mode enters it with this item
                    // selected.
                    setMultiModel(true, position);
                }
                mGridAdapter.notifyDataSetChanged();
                updateSelectAndManagePanel(false);
            }
        }
    };

    /**
     * Refreshes the title-bar counts and the panel buttons for the current selection.
     * isShowMoreBtn is true only after the MORE action.
     */
    final void updateSelectAndManagePanel(boolean isShowMoreBtn) {
        updateSelectBar(mFileList.size(), mSelectedList.size());
        updateManageBar(mFileType, mSelectedList, isShowMoreBtn);
    }

    public void updateSelectBar(int totalNumber, int selectNumber) {
        mMainActivity.mTitleBackLayout.updateCount(totalNumber, selectNumber);
    }

    public void updateManageBar(OneFileType fileType, ArrayList<OneFile> fileList, boolean isShowMoreBtn) {
        // The listener is set again on every update before the panel items are rebuilt.
        mManagePanel.setOnOperateListener(mFileManageListener);
        mManagePanel.updatePanelItems(fileType, isShowMoreBtn, fileList);
    }

    private final FileManagePanel.OnFileManageListener mFileManageListener = new FileManagePanel.OnFileManageListener() {

        @RequiresApi(api = Build.VERSION_CODES.M)
        @Override
        public void onClick(View view, ArrayList<?> fileList, FileManageAction action) {
            // With nothing selected no action runs, and a toast asks the user to select a file.
            if (EmptyUtils.isEmpty(fileList)) {
                ToastHelper.showToast(R.string.tip_select_file);
                return;
            }

            // Runs after an operation finishes. DELETE and RENAME reload page 0 at once and
            // MOVE_IN reloads it after 3 s. A page-0 reload clears the selection, so
            // notifyRefreshComplete then leaves select mode. ATTR does nothing, and every other
            // action leaves select mode directly.
            OneFileManage fileManage = new OneFileManage(mMainActivity, mLoginEliSt, false, (boolean result, String msg) -> {
                switch (action) {
                    case ATTR:
                        break;
                    case DELETE:
                    case RENAME:
                        getOneFileList(0);
                        break;
                    case MOVE_IN:
                        new Handler().postDelayed(() -> getOneFileList(0), 3 * 1000);
                        break;
                    default:
                        setMultiModel(false, 0);
                }
            });

            // MORE and BACK only switch the panel between its extended and normal buttons. Every
            // other action goes to OneFileManage, and the manager built above is unused for MORE
            // and BACK.
            switch (action) {
                case MORE:
                    updateSelectAndManagePanel(true);
                    break;
                case BACK:
                    updateSelectAndManagePanel(false);
                    break;
                default:
                    // Unchecked cast: the panel's list is treated as a list of OneFile.
                    fileManage.manage(action, (ArrayList<OneFile>) fileList);
            }
        }

        @Override
        public void onDismiss() {
        }
    };

    public boolean setMultiModel(boolean isShowOperateBar, int position) {
        // Returns false when select mode already matches the request, so repeated calls do not add
        // the item at position a second time.
        if (mGridAdapter.isSelectMode == isShowOperateBar) {
            return false;
        }
        if (isShowOperateBar) {
            updateSelectAndManagePanel(false);
            showSelectAndOperatePanel(true);
            mGridAdapter.setSelectMode(true);
            // When turning select mode on, position must be a valid index into
            // mGridPhotoSectionList. That section and its file are added to both selection lists.
            mSelectedList.add(mGridPhotoSectionList.get(position).getOneFile());
            mSelectedGridPhotoSectionList.add(mGridPhotoSectionList.get(position));
        } else {
            setDataClear();
            showSelectAndOperatePanel(false);
            mGridAdapter.setSelectMode(false);
        }
        mGridAdapter.notifyDataSetChanged();
        return true;
    }

    public void showSelectAndOperatePanel(boolean isShowOperateBar) {
        // The bottom manage panel and the title selection bar are always shown or hidden together.
        if (isShowOperateBar) {
            showManageBar(true);
            showSelectBar(true);
        } else {
            showManageBar(false);
            showSelectBar(false);
        }
    }

    public void showManageBar(boolean isShown) {
        if (isShown) {
            mManagePanel.showPanel(true);
        } else {
            mManagePanel.hidePanel(true, false);
        }
    }

    public void showSelectBar(boolean isShown) {
        mMainActivity.mTitleBackLayout.showSelectedView(isShown, false);
    }

    // *********************************** 获取文件数据 ***********************************
    void getOneFileList(int page) {
        // When the host reports an invalid refresh, no request is sent. Clearing the current page
        // makes notifyRefreshComplete add no sections, but it still updates the empty state and
        // stops the spinners.
        if (mMainActivity.isInvalidRefresh()) {
            mCurrentPageList.clear();
            notifyRefreshComplete();
            return;
        }
        if (mMainActivity.isNeedRefreshToken()) {
            // While the token needs refreshing, the same page is retried every 2 s until the host
            // reports it no longer does.
            new Handler().postDelayed(() -> MediaDbMonthFragment.this.getOneFileList(page), 2 * 1000);
            return;
        }

        mLoginEliSt = LoginManage.getInstance().getLoginEliSt();
        // Without login state the fragment behaves as it does for an invalid refresh: no request
        // is sent and only the UI is settled.
        if (null == mLoginEliSt) {
            mCurrentPageList.clear();
            notifyRefreshComplete();
            return;
        }
        ListDbOneDeviceApi api = new ListDbOneDeviceApi(mLoginEliSt, mFileType);
        api.setOnFileListListener(new ListDbOneDeviceApi.OnFileDBListListener() {
            @Override
            public void onStart(String tag) {

            }

            @Override
            public void onSuccess(String tag, OneFileType fileType, int count, int pages, int pageIndex, ArrayList<OneFile> fileList) {
                // A page-0 response resets the files, the sections and both selection lists, so it
                // replaces the grid rather than extending it.
                if (pageIndex == 0) {
                    mFileList.clear();
                    mSelectedList.clear();

                    mGridPhotoSectionList.clear();
                    mSelectedGridPhotoSectionList.clear();
                }

                mCurrentPageList.clear();
                // An empty page leaves mPage and mPages unchanged and adds nothing. Load-more will
                // then ask for the same next page again.
                if (!EmptyUtils.isEmpty(fileList)) {
                    mCurrentPageList.addAll(fileList);

                    mFileList.addAll(fileList);
                    mPage = pageIndex;
                    mPages = pages;
                }
                notifyRefreshComplete();
            }

            @Override
            public void onFailure(String tag, int errno, String errmsg) {
                // The requested page number is checked here, not a server value. A failed first
                // page empties everything so the empty layout shows, while a failed later page
                // keeps what is already loaded.
                if (page == 0) {
                    mFileList.clear();
                    mSelectedList.clear();
                    mGridPhotoSectionList.clear();
                    mSelectedGridPhotoSectionList.clear();
                }
                mCurrentPageList.clear();
                notifyRefreshComplete();
                switch (errno) {
                    case HttpErrorNo.ERR_ONE_NO_LOGIN:
                        // When the server reports not logged in, the token refresh is started and
                        // the same page is retried after 2 s.
                        EliVtManage.getInstance().refreshEliVt();
                        new Handler().postDelayed(() -> MediaDbMonthFragment.this.getOneFileList(page), 2 * 1000);
                        break;

                    case HttpErrorNo.ERR_CONNECT_REFUSED:
                    case HttpErrorNo.ERR_UNABLE_HOST:
                        // Connection refused or unknown host shows a dialog that can only be
                        // closed with its single button.
                        new LenovoDialog.Builder(mMainActivity)
                                .title(R.string.tips)
                                .content(R.string.request_connection_refused)
                                .neutral(R.string.know)
                                .setCancelable(false)
                                .setTouchCancelable(false)
                                .onNeutral((dialog, which) -> dialog.dismiss())
                                .show();
                        break;

                    default:
                        ToastHelper.showToast(HttpErrorNo.getDeviceMsg(errno, errmsg));
                        break;
                }
            }
        });

        // Pages hold 200 files and are scoped to the host's current backup uuid.
        api.setPageNum(200);
        api.setUuid(mMainActivity.mCurBackupUuid);
        // Videos are sorted by cttime and other types by sttime, newest first, the same timestamps
        // used later to group files into months.
        if (mFileType.equals(OneFileType.VIDEO)) {
            api.setOrder("cttime_desc");
        } else {
            api.setOrder("sttime_desc");
        }
        api.list(page); // 获取文件
    }

    /**
     * Appends month sections for mCurrentPageList, then brings select mode, the empty state, the
     * counts, the adapter and the spinners in line. Every load path, including the early returns,
     * ends here, so the loading indicators always stop.
     */
    final void notifyRefreshComplete() {

        ArrayList<String> sectionStrList = new ArrayList<String>();
        String format = mMainActivity.getResources().getString(R.string.fmt_time_line_month);
        int section = 0;
        // First pass: each distinct month label gets a section index in the order first seen.
        // Pictures use sttime and other types use cttime. For example, months A, A, B get sections
        // 0, 0, 1 and the labels list becomes [A, B].
        for (OneFile oneFile : mCurrentPageList) {
            String time = FileUtils.formatTime(oneFile.getCtTime() * 1000L, format);
            if (mFileType == OneFileType.PICTURE) {
                time = FileUtils.formatTime(oneFile.getStTime() * 1000L, format);
            }
            if (!sectionStrList.contains(time)) {
                sectionStrList.add(time);
                oneFile.setSection(section++);
            } else {
                oneFile.setSection(sectionStrList.indexOf(time));
            }
        }

        int size = sectionStrList.size();
        // Second pass: for each label j, walk the page and append the files whose section is j. A
        // header is added when the list is empty, or when the last appended entry is an item whose
        // month differs from the file being checked. For an empty grid with page A, A, B the
        // result is [header A, A, A, header B, B]. A next page that starts in month B adds no new
        // header, so the month carries on across pages.
        for (int j = 0; j < size; j++) {
            if (mGridPhotoSectionList.isEmpty()) {
                mGridPhotoSectionList.add(new GridPhotoSection(sectionStrList.get(j)));
            }
            for (OneFile oneFile : mCurrentPageList) {
                try {
                    if (mFileType.equals(OneFileType.VIDEO)) {
                        if (!mGridPhotoSectionList.get(mGridPhotoSectionList.size() - 1).isHeader()) {
                            String lastTime = FileUtils.formatTime(mGridPhotoSectionList.get(mGridPhotoSectionList.size() - 1).getOneFile().getCtTime() * 1000L, format);
                            if (!lastTime.equals(FileUtils.formatTime(oneFile.getCtTime() * 1000L, format))) {
                                mGridPhotoSectionList.add(new GridPhotoSection(sectionStrList.get(oneFile.getSection())));
                            }
                        }
                    } else {
                        if (!mGridPhotoSectionList.get(mGridPhotoSectionList.size() - 1).isHeader()) {
                            String lastTime = FileUtils.formatTime(mGridPhotoSectionList.get(mGridPhotoSectionList.size() - 1).getOneFile().getStTime() * 1000L, format);
                            if (!lastTime.equals(FileUtils.formatTime(oneFile.getStTime() * 1000L, format))) {
                                mGridPhotoSectionList.add(new GridPhotoSection(sectionStrList.get(oneFile.getSection())));
                            }
                        }
                    }
                } catch (NullPointerException e) {
                }
                if (oneFile.getSection() == j) {
                    mGridPhotoSectionList.add(new GridPhotoSection(oneFile));
                }
            }
        }

        // If either selection list is empty, both are cleared and select mode is left. Because a
        // page-0 reload clears the selection, such a reload always exits select mode.
        if (mSelectedList.isEmpty() || mSelectedGridPhotoSectionList.isEmpty()) {
            mSelectedList.clear();
            mSelectedGridPhotoSectionList.clear();
            setMultiModel(false, 0);
            showSelectAndOperatePanel(false);
        }

        // 更新 空布局
        if (EmptyUtils.isEmpty(mFileList)) {
            mPullRefreshLayout.setVisibility(View.GONE);
            mEmptyLayout.setVisibility(View.VISIBLE);
        } else {
            mPullRefreshLayout.setVisibility(View.VISIBLE);
            mEmptyLayout.setVisibility(View.GONE);
        }
        updateSelectBar(mFileList.size(), mSelectedList.size());// 更新全选条
        mGridAdapter.notifyDataSetChanged();
        mMainActivity.dismissLoading();
        // Both the load-more footer and the pull-to-refresh header are stopped, whichever one
        // started the load.
        mRefreshFooterView.stopLoad();
        mRefreshHeaderView.stopRefresh();
    }

}
