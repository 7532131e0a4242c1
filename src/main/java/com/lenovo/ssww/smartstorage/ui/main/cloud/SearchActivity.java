/*
 * Runs a file search screen. The user enters a query or taps a saved history tag, and the query is
 * sent to the device search API. Matching files are listed, and rows can be opened or
 * multi-selected for operations in a bottom manage panel. A typed query or a history tap sets
 * mSearchFilter and calls searchOneFile. The API callbacks replace mFileList, and
 * notifyRefreshComplete redraws the list. mSelectedList is shared by the list adapter, the title
 * bar counts and the manage panel. onCreate reads the login state and intent extras before
 * initViews, because the history load and the search parameters depend on them.
 */
package com.lenovo.ssww.smartstorage.ui.main.cloud;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lenovo.ssww.smartstorage.R;
import com.lenovo.ssww.smartstorage.constant.HttpErrorNo;
import com.lenovo.ssww.smartstorage.db.bean.SearchHistory;
import com.lenovo.ssww.smartstorage.db.dao.SearchHistoryDao;
import com.lenovo.ssww.smartstorage.model.EliVtManage;
import com.lenovo.ssww.smartstorage.model.LoginEliSt;
import com.lenovo.ssww.smartstorage.model.LoginManage;
import com.lenovo.ssww.smartstorage.model.OneFileManage;
import com.lenovo.ssww.smartstorage.model.adapter.OneFileListAdapter;
import com.lenovo.ssww.smartstorage.model.comp.OneFileNameComparator;
import com.lenovo.ssww.smartstorage.model.deviceapi.api.file.SearchOneDeviceApi;
import com.lenovo.ssww.smartstorage.model.deviceapi.bean.file.FileManageAction;
import com.lenovo.ssww.smartstorage.model.deviceapi.bean.file.OneFile;
import com.lenovo.ssww.smartstorage.model.deviceapi.bean.file.OneFileType;
import com.lenovo.ssww.smartstorage.ui.base.MyBaseActivity;
import com.lenovo.ssww.smartstorage.utils.EmptyUtils;
import com.lenovo.ssww.smartstorage.utils.FileUtils;
import com.lenovo.ssww.smartstorage.utils.InputMethodUtils;
import com.lenovo.ssww.smartstorage.utils.Utils;
import com.lenovo.ssww.smartstorage.widget.ClearEditText;
import com.lenovo.ssww.smartstorage.widget.EmptyLayout;
import com.lenovo.ssww.smartstorage.widget.FileManagePanel;
import com.lenovo.ssww.smartstorage.widget.RecyclerLinearLayoutManager;
import com.lenovo.ssww.smartstorage.widget.TitleBackLayout;
import com.lenovo.ssww.smartstorage.widget.flowlayoutview.FlowLayout;
import com.lenovo.ssww.smartstorage.widget.flowlayoutview.TagAdapter;
import com.lenovo.ssww.smartstorage.widget.flowlayoutview.TagFlowLayout;
import com.gyf.immersionbar.ImmersionBar;
import com.lenovo.ssww.smartstorage.widget.pullrefreshview.layout.PullRefreshLayout;
import com.lenovo.ssww.smartstorage.widget.refresh.NormalFooterView;
import com.lenovo.ssww.smartstorage.widget.refresh.NormalHeaderView;
import com.lenovo.ssww.smartstorage.widget.toast.ToastHelper;
import com.lenovo.ssww.smartstorage.widget.tools.dialog.lenovoDialog.LenovoDialog;

import java.util.ArrayList;
import java.util.Collections;

/**
 * 快速搜索页面
 */
public class SearchActivity extends MyBaseActivity {
    TagFlowLayout mFlowLayout;
    private static final String TAG = "SearchActivity";
    /**
     * Search category. It is replaced by the "type" intent extra when present and is also used to
     * derive the API search type when no type list was supplied.
     */
    private OneFileType mFileType = OneFileType.SEARCH; // 默认值
    /**
     * File types sent with every search. It is filled from "docTypeList", or else lazily from
     * mFileType on the first search.
     */
    private final ArrayList<String> mFileTypeList = new ArrayList<>();
    /**
     * Directory the search is rooted at. It stays "/" unless a non-empty "mSearchPath" extra is
     * given.
     */
    private String mSearchPath = "/";
    private String mCurBackupUuid = "";
    private final ArrayList<String> mClientList = new ArrayList<>();
    boolean isPcClient = false;

    LoginEliSt mLoginEliSt = null;

    final ArrayList<OneFile> mFileList = new ArrayList<>();

    protected ArrayList<OneFile> mSelectedList = new ArrayList<>();

    private FileManagePanel mManagePanel;
    private TextView clearAll;

    OneFileListAdapter mListAdapter;

    private PullRefreshLayout mPullRefreshLayout;
    private TitleBackLayout mTitleBackLayout;
    private EmptyLayout mEmptyLayout;

    private NormalHeaderView mRefreshHeaderView;
    private NormalFooterView mRefreshFooterView;


    final ArrayList<SearchHistory> historyList = new ArrayList<>();
    final ArrayList<String> historyContentList = new ArrayList<>();
    ClearEditText searchEdit;
    long uid;
    /**
     * Current query text. It stays null until the user presses Enter or taps a history tag.
     */
    String mSearchFilter = null;
    private TextView mSearchResultTv;
    private TagAdapter<String> mTagAdapter;
    /**
     * Total hit count reported by the server. It can differ from mFileList.size() and is only used
     * for the result label.
     */
    int mTotal = 0;

    /**
     * Reloads this user's history records from the database and mirrors each record's text into
     * historyContentList in the same order. Tag positions can therefore index both lists. Both
     * lists are cleared and refilled in place rather than replaced, and then the tag adapter is
     * told to redraw. mTagAdapter must already exist, which is why initViews creates it first.
     */
    final void getHistoryList(long uid) {
        historyList.clear();
        historyContentList.clear();
        historyList.addAll(SearchHistoryDao.getAll(uid));
        if (historyList.size() > 0) {
            mFlowLayout.setVisibility(View.VISIBLE);
            clearAll.setVisibility(View.VISIBLE);
            // The clear listener is set again on every non-empty reload. After clearing, the
            // recursive reload finds no records and takes the else branch, which hides both the
            // tags and the button.
            clearAll.setOnClickListener(v -> {
                SearchHistoryDao.clear(uid);
                getHistoryList(uid);
            });
            for (SearchHistory item : historyList) {
                historyContentList.add(item.getContent());
            }
        } else {
            clearAll.setVisibility(View.GONE);
            mFlowLayout.setVisibility(View.GONE);
        }
        mTagAdapter.notifyDataChanged();
    }

    private void initAdapter() {
        // The adapter is given the same mFileList and mSelectedList instances, so every change
        // made here to those lists shows up on the next notify.
        mListAdapter = new OneFileListAdapter(this, mLoginEliSt, mFileList, mSelectedList);
        mListAdapter.setCheckAble(true);

        RecyclerView recyclerView = $(R.id.recycler_view);
        recyclerView.setLayoutManager(new RecyclerLinearLayoutManager(this));
        recyclerView.setAdapter(mListAdapter);
        // In select mode, a tap decides add or remove from the checkbox state before toggling it.
        // A checked box means the file was selected and is now removed. Outside select mode, the
        // whole result list and the position are handed on, so the opener can work with
        // neighbouring results.
        mListAdapter.setOnItemClickListener((adapter, view, position) -> {
            if (mListAdapter.isSelectMode) {
                CheckBox checkBox = $(view, R.id.cb_select);
                OneFile oneFile = mFileList.get(position);
                if (checkBox.isChecked()) {
                    mSelectedList.remove(oneFile);
                } else {
                    mSelectedList.add(oneFile);
                }
                updateSelectPosition();
                checkBox.toggle();
                mListAdapter.notifyDataSetChanged();
                updateSelectAndManagePanel(false);
            } else {
                FileUtils.openOneFile(mLoginEliSt, this, position, mFileList, mFileType);
            }
        });
        // A long press outside select mode enters it with the pressed row preselected. Inside
        // select mode it acts like a tap. It returns true so the press is consumed and no click
        // follows.
        mListAdapter.setOnItemLongClickListener((adapter, view, position) -> {
            if (!mListAdapter.isSelectMode) {
                setMultiModel(true, position);
            } else {
                CheckBox checkBox = $(view, R.id.cb_select);
                OneFile oneFile = mFileList.get(position);
                if (checkBox.isChecked()) {
                    mSelectedList.remove(oneFile);
                } else {
                    mSelectedList.add(oneFile);
                }

                checkBox.toggle();
                updateSelectPosition();
                mListAdapter.notifyDataSetChanged();
            }
            updateSelectView();
            updateSelectAndManagePanel(false);
            return true;
        });

        // Multi Choose mode

        mListAdapter.addChildClickViewIds(R.id.ibtn_select);
        // The per-row select button follows the same rules as a long press: it enters select mode
        // first, then toggles.
        mListAdapter.setOnItemChildClickListener((adapter, view, position) -> {
            int viewId = view.getId();
            if (viewId == R.id.ibtn_select) {
                if (!mListAdapter.isSelectMode) {
                    setMultiModel(true, position);
                } else {
                    CheckBox checkBox = $(view, R.id.cb_select);
                    OneFile oneFile = mFileList.get(position);
                    if (checkBox.isChecked()) {
                        mSelectedList.remove(oneFile);
                    } else {
                        mSelectedList.add(oneFile);
                    }

                    checkBox.toggle();
                    updateSelectPosition();
                    mListAdapter.notifyDataSetChanged();
                }
                //checkbox 点击事件
                updateSelectView();
                updateSelectAndManagePanel(false);
            }
        });
    }

    //初始化空界面
    private void initEmptyLayout() {
        // The empty view starts hidden and is shown by updateSearchNav only after a search returns
        // no files.
        mEmptyLayout = $(R.id.layout_empty, View.GONE);
        mEmptyLayout.setEmptyImage(R.drawable.empty_doc);
        mEmptyLayout.setEmptyContent(R.string.txt_empty_file_list);
    }

    //初始化title
    private void initTitleLayout() {
        mTitleBackLayout = $(R.id.layout_title);
        // 设置不显示
        mTitleBackLayout.setVisibility(View.GONE);//重要

        //view_title_selected控件
        mTitleBackLayout.setTransBtnVisible(View.GONE);//不显示设置

        mTitleBackLayout.setLeftTextVisible(false);//标题不显示
        mTitleBackLayout.setOnClickBack(this);//返回按钮实现

        mTitleBackLayout.showSelectedView(true);//显示全选等布局

        //全选实现
        mTitleBackLayout.setOnSelectListener(new TitleBackLayout.OnFileSelectListener() {
            @Override
            public void onDismiss() {
                doAll(false);
                showSelectedView(false);
            }

            @Override
            public void onSelect(boolean isSelectAll) {
                doAll(isSelectAll);
            }
        });
    }

    private void initViews() {
        // xml 里添加对应的控件

        searchEdit = $(R.id.search_edit);
        clearAll = $(R.id.search_clear);
        mFlowLayout = $(R.id.search_flow_layout);
        // Each tag's position indexes historyList and historyContentList, which getHistoryList
        // keeps aligned one to one.
        mTagAdapter = new TagAdapter<String>(historyContentList) {
            @Override
            public View getView(FlowLayout parent, final int position, String s) {
                TextView tv = (TextView) LayoutInflater.from(SearchActivity.this)
                        .inflate(R.layout.item_search_history, mFlowLayout, false);
                tv.setText(s);

                tv.setOnLongClickListener(view -> {
                    // A long press deletes that history record and reloads, which rebuilds every
                    // tag with fresh positions.
                    SearchHistoryDao.delete(historyList.get(position));
                    getHistoryList(uid);
                    return true;
                });

                tv.setOnClickListener(v -> {
                    // Tapping a tag reruns the stored query without inserting a new history
                    // record, unlike pressing Enter.
                    mSearchFilter = historyContentList.get(position);
                    searchEdit.setText(mSearchFilter);
                    searchOneFile();
                });
                return tv;
            }
        };
        mFlowLayout.setAdapter(mTagAdapter);
        // The uid has already been set in onCreate before initViews runs, so the correct user's
        // history is loaded.
        getHistoryList(uid);
        mPullRefreshLayout = $(R.id.layout_recycler_view, View.VISIBLE);

        mRefreshHeaderView = $(R.id.pull_refresh_header);
        // Pull-to-refresh reruns the current query after 350 ms.
        mRefreshHeaderView.setOnRefreshListener(v -> v.postDelayed(this::searchOneFile, 350));

        mRefreshFooterView = $(R.id.pull_load_more_footer);
        // Results come in a single page, so load-more always reports that everything is loaded and
        // stops the footer.
        mRefreshFooterView.setOnLoadListener(v ->
            v.postDelayed(() -> {
                ToastHelper.showToast(R.string.all_loaded);
                mRefreshFooterView.stopLoad();
            }, 350));

        initTitleLayout();
        initEmptyLayout();
        initAdapter();

        mManagePanel = $(R.id.layout_operate_bottom_panel);
        mManagePanel.setOnOperateListener(mFileManageListener);

        TextView mEmptyEditText = $(R.id.button_cancel);
        mEmptyEditText.setOnClickListener(v -> finish());

        mRootView = mEmptyEditText;
        mSearchResultTv = $(R.id.tv_search_count, View.GONE);
        mListAdapter.setSearchResult(true);

        showSearchLayout();
    }

    // 管理事件监听
    private final FileManagePanel.OnFileManageListener mFileManageListener = new FileManagePanel.OnFileManageListener() {
        @Override
        public void onClick(View v, ArrayList<?> list, FileManageAction action) {
            onManageClick(action, list);
        }

        @Override
        public void onDismiss() {

        }
    };

    // 管理事件处理
    private void onManageClick(final FileManageAction action, ArrayList<?> fileList) {
        // An empty selection only shows a hint, and no manage action runs.
        if (EmptyUtils.isEmpty(fileList)) {
            ToastHelper.showToast(R.string.tip_select_file);
            return;
        }

        // Runs after a manage operation and branches only on the requested action. Delete and
        // rename re-search at once, and move-in re-searches after 3000 ms. Attribute viewing
        // changes nothing. Every other action redraws the list and leaves select mode.
        OneFileManage.OnManageCallback manageListener = (success, actionV) -> {
            switch (action) {
                case ATTR:
                    break;
                case DELETE:
                case RENAME:
                    searchOneFile();
                    break;

                case MOVE_IN:
                    new Handler().postDelayed(this::searchOneFile,
                            3000);
                    break;
                default:
                    notifyRefreshComplete();
                    setMultiModel(false, 0);
                    break;
            }
        };
        OneFileManage oneFileManage = new OneFileManage(this, mLoginEliSt, isPcClient, manageListener);

        // BACK and MORE only redraw the panel; MORE passes true so the panel items are limited by
        // screen size. Every other action is run on the selection, which is cast to a list of
        // OneFile.
        switch (action) {
            case BACK:
                updateSelectAndManagePanel(false);
                break;
            case MORE:
                updateSelectAndManagePanel(true);
                break;
            default:
                oneFileManage.manage(action, (ArrayList<OneFile>) fileList);
                break;
        }
    }

    /**
     * Stops both the pull header and the load footer and leaves select mode, which also clears
     * mSelectedList through showSelectAndOperatePanel(false).
     */
    final void notifyRefreshComplete() {
        mListAdapter.notifyDataSetChanged();
        Collections.sort(mFileList, new OneFileNameComparator());
        mRefreshFooterView.stopLoad();
        mRefreshHeaderView.stopRefresh();
        showSelectAndOperatePanel(false);
    }

    /**
     * Returns early when the base class reports an invalid refresh. While a token refresh is
     * pending, it reschedules itself every 2000 ms until the check passes. The listener is
     * attached before the empty-query check, so that path also ends the refresh state.
     */
    final void searchOneFile() {
        if (isInvalidRefresh()) {
            return;
        }

        if (isNeedRefreshToken()) {
            new Handler().postDelayed(this::searchOneFile, 2000);
            return;
        }
        SearchOneDeviceApi searchOneDeviceApi = new SearchOneDeviceApi(mLoginEliSt);
        searchOneDeviceApi.setOnFileListListener(new SearchOneDeviceApi.OnSearchFileListener(){

            @Override
            public void onFailure(String tag, int code, String msg) {
                dismissLoading();
                // An expired EliVt triggers a refresh and a retry 2000 ms later. The refresh
                // indicators are still stopped now, so the retry starts from a clean state.
                if (code == HttpErrorNo.ERR_ONE_NO_LOGIN) {
                    // EliVt 过期，刷新并重试
                    EliVtManage.getInstance().refreshEliVt();
                    new Handler().postDelayed(SearchActivity.this::searchOneFile,
                            2000);
                } else {
                    // 提示错误
                    ToastHelper.showToast(HttpErrorNo.getDeviceMsg(code, msg));
                }
                notifyRefreshComplete();
            }

            @Override
            public void onStart(String tag) {
                showLoading(R.string.searching_file);
            }

            @Override
            public void onSuccess(String tag, int amount, int totalPage, int page, ArrayList<OneFile> list) {
                dismissLoading();
                mTotal = amount;
                mFileList.clear();
                mSelectedList.clear();
                if (!EmptyUtils.isEmpty(list)) {
                    mFileList.addAll(list);
                }
                updateSearchNav();
                String[] keywords = Utils.searchKeywords(mSearchFilter);
                mListAdapter.setSearchFilter(keywords);
                notifyRefreshComplete();
            }
        });

        // 搜索条件为空，返回空结果
        if (EmptyUtils.isEmpty(mSearchFilter)) {
            notifyRefreshComplete();
            showSearchEmptyDialog();
            return;
        }
        searchOneDeviceApi.setPath(mSearchPath);

        searchOneDeviceApi.setUuid(mCurBackupUuid);
        // The type list is filled only when empty, so the derived search type is added once and
        // reused by every later search.
        if (EmptyUtils.isEmpty(mFileTypeList)) {
            mFileTypeList.add(OneFileType.getSearchType(mFileType));
        }
        searchOneDeviceApi.search(mFileTypeList, mClientList, mSearchFilter);
    }

    /**
     * Entering select mode preselects the file at position. showSelectAndOperatePanel(true) runs
     * first, and because it does not clear the list the added file survives. Leaving ignores
     * position and clears the selection.
     */
    final void setMultiModel(boolean isMulti, int position) {
        if (isMulti) {
            updateSelectAndManagePanel(false);
            showSelectAndOperatePanel(true);
            mListAdapter.setSelectMode(true);
            mSelectedList.add(mFileList.get(position));
        } else {
            showSelectAndOperatePanel(false);
            mListAdapter.setSelectMode(false);
        }
        mListAdapter.notifyDataSetChanged();
    }

    private void showSearchEmptyDialog() {
        new LenovoDialog.Builder(this)
                .title(R.string.tips)
                .content(R.string.search_please_input_content)
                .neutral(R.string.know).setCancelable(false)
                .setTouchCancelable(false)
                .onNeutral((s, which) -> s.dismiss())
                .show();
    }

    private void showSearchLayout() {
        searchEdit.setHint(R.string.search_please_input_content);
        searchEdit.requestFocus();
        InputMethodUtils.showKeyboard(this, searchEdit, 200);
        // Acts only on Enter key-up and returns false, so the key event is never consumed. Queries
        // over 256 characters are rejected with a toast. Only accepted queries are stored in
        // history with the current time, before the search runs.
        searchEdit.setOnKeyListener((v, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
                mSearchFilter = String.valueOf(searchEdit.getText());
                InputMethodUtils.hideKeyboard(this);

                if (EmptyUtils.isEmpty(mSearchFilter)) {
                    showSearchEmptyDialog();
                } else if (mSearchFilter.length() > 256) {
                    ToastHelper.showToast(R.string.search_please_input_more);
                } else {
                    SearchHistoryDao.insert(new SearchHistory(uid, mSearchFilter, System.currentTimeMillis()));
                    getHistoryList(uid);
                    searchOneFile();
                }
            }
            return false;
        });

    }

    /**
     * Hiding also clears the selection. Both paths end in showSelectedView, which also swaps the
     * search field against the selection bar.
     */
    private void showSelectAndOperatePanel(boolean show) {
        if (show) {
            mTitleBackLayout.setVisibility(View.VISIBLE);
            mTitleBackLayout.showSelectedView(true);
            mManagePanel.showPanel(true);
        } else {
            mTitleBackLayout.setVisibility(View.GONE);
            mManagePanel.hidePanel(true, true);
            mSelectedList.clear();
        }
        mListAdapter.setSelectMode(show);
        showSelectedView(show);

    }

    final void updateSearchNav() {
        mSearchResultTv.setVisibility(View.VISIBLE);
        String text = getResources().getString(R.string.search_result);
        // Totals above 200 are capped in the label: 350 shows "200+", and 15 shows "15". That
        // value fills the single placeholder in the search_result string.
        String count = mTotal > 200 ? "200+" : String.valueOf(mTotal);
        text = String.format(text, count);
        mSearchResultTv.setText(text);

        // The empty layout and the result list are shown one at a time, chosen by whether this
        // page has any files.
        if (mFileList.isEmpty()) {
            mEmptyLayout.setVisibility(View.VISIBLE);
            mPullRefreshLayout.setVisibility(View.GONE);
        } else {
            mEmptyLayout.setVisibility(View.GONE);
            mPullRefreshLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Keeps the current file type, the selection and this activity's listener together, so callers
     * only decide on the screen-size limit.
     */
    final void updateSelectAndManagePanel(boolean isLimitByScreenSize) {
        updateManageBar(mFileType, mSelectedList, isLimitByScreenSize, mFileManageListener);
    }
    private void updateSelectPosition() {
        updateSelectAndManagePanel(false);
        mTitleBackLayout.updateCount(mFileList.size(), mSelectedList.size());
    }
    private void updateSelectView() {
        mManagePanel.updatePanelItems(mFileType, false, mSelectedList);
        mTitleBackLayout.updateCount(mFileList.size(), mSelectedList.size());
    }

    /**
     * Runs the current query after 350 ms, the same delay as pull-to-refresh.
     */
    public void autoPullToRefresh() {
        new Handler().postDelayed(this::searchOneFile, 350);
    }

    /**
     * Select-all adds only non-directory entries. For example, 5 results containing 2 folders
     * gives a count of 3 of 5. Deselect just empties the list. Either way the counts, the rows and
     * the panel are redrawn.
     */
    public void doAll(boolean isSelected) {
        mSelectedList.clear();
        if (isSelected) {
            for(OneFile o : mFileList){
                if (!o.isDirectory()) {
                    mSelectedList.add(o);
                }
            }
        }

        mTitleBackLayout.updateCount(mFileList.size(), mSelectedList.size());
        mListAdapter.notifyDataSetChanged();
        updateSelectAndManagePanel(false);
    }



    @Override
    public void finish() {
        super.finish();
        // Applies the slide-out animation on every close, including the cancel button and the back
        // key.
        overridePendingTransition(R.anim.slide_nav_in_from_left,
                R.anim.slide_nav_out_to_right);
    }

    @Override
    public void onBackPressed() {
        // The back key first leaves select mode. Only a back press outside select mode closes the
        // screen.
        if (mListAdapter.isSelectMode) {
            // 多选状态下, 取消多选状态
            showSelectAndOperatePanel(false);
            mSelectedList.clear();
        } else {
            finish();
        }

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        ImmersionBar.with(this)
                .statusBarDarkFont(true)
                .statusBarColor(R.color.color_title_bar)
                .navigationBarDarkIcon(true)
                .navigationBarColor(R.color.transparent)
                .init();

        // The login state must already exist, because its user id keys the search history and the
        // API needs the state itself.
        mLoginEliSt = LoginManage.getInstance().getLoginEliSt();
        uid = mLoginEliSt.getUserInfo().getUid().intValue();
        // 初始化搜索页面Type
        Intent intent = getIntent();
        // Every extra is optional and keeps its default when absent, except "uuid". Because it is
        // assigned directly, an absent uuid leaves mCurBackupUuid null rather than empty.
        if (intent != null) {
            OneFileType fileType = (OneFileType) intent.getSerializableExtra("type");
            if (fileType != null) {
                mFileType = fileType;
            }
            if (intent.hasExtra("docTypeList")) {
                mFileTypeList.clear();
                mFileTypeList.addAll(intent.getStringArrayListExtra("docTypeList"));
            }
            if (intent.hasExtra("isPcClient")) {
                isPcClient = intent.getBooleanExtra("isPcClient", false);
            }


            if (intent.hasExtra("client")) {
                mClientList.clear();
                mClientList.addAll(intent.getStringArrayListExtra("client"));
            }
            mCurBackupUuid = intent.getStringExtra("uuid");

            String searchPath = intent.getStringExtra("mSearchPath");
            if (!EmptyUtils.isEmpty(searchPath)) {
                mSearchPath = searchPath;
            }
        }
        // Views are built only after the extras are read, so the history load and later searches
        // see the final uid, type, path and client values.
        initViews();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * While selecting, the search field is hidden and the title bar and panel take its place.
     * Leaving select mode reverses this and clears the selection.
     */
    public void showSelectedView(boolean show) {
        if (show) {
            searchEdit.setVisibility(View.GONE);
            mTitleBackLayout.setVisibility(View.VISIBLE);
            mTitleBackLayout.showSelectedView(true);
            mManagePanel.setVisibility(View.VISIBLE);
            mManagePanel.showPanel(true);
        } else {
            mTitleBackLayout.setVisibility(View.GONE);
            mManagePanel.setVisibility(View.GONE);
            mSelectedList.clear();
            mManagePanel.hidePanel(true, false);
            searchEdit.setVisibility(View.VISIBLE);
        }
        mListAdapter.setSelectMode(show);
    }

    /**
     * The listener is registered again before the items are rebuilt, so panel clicks always reach
     * the listener passed in.
     */
    public void updateManageBar(OneFileType fileType, ArrayList<OneFile> selectedOneFiles,
                                boolean isLimitByScreenSize, FileManagePanel.OnFileManageListener onFileManageListener) {
        mManagePanel.setOnOperateListener(onFileManageListener);
        mManagePanel.updatePanelItems(fileType, isLimitByScreenSize, selectedOneFiles);
    }
}
