/*
 * Shows the recent files of the logged-in device in a paged 4-column grid, with pull-to-refresh,
 * load-more and a multi-select mode that drives a bottom file-management panel. getOneFileList
 * asks OperationFileOneDeviceApi for one page; its onSuccess callback fills mFileList, clearing it
 * on page 0, and notifyRefreshComplete then redraws the grid and switches between the empty layout
 * and the list. The listeners below edit mFileList and mSelectedList and then notify the adapter,
 * which got both lists in initAdapter. Selection state lives in three places
 * (mGridAdapter.isSelectMode, the title bar and the manage panel) and is kept in step through
 * showSelectedView. onCreate must run initView before the first request, because the request
 * callbacks touch those views.
 */
package com.lenovo.ssww.smartstorage.ui.recent;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.CheckBox;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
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
import com.lenovo.ssww.smartstorage.model.adapter.OneFileGridAdapter;
import com.lenovo.ssww.smartstorage.model.deviceapi.api.file.OperationFileOneDeviceApi;
import com.lenovo.ssww.smartstorage.model.deviceapi.bean.file.FileManageAction;
import com.lenovo.ssww.smartstorage.model.deviceapi.bean.file.OneFile;
import com.lenovo.ssww.smartstorage.model.deviceapi.bean.file.OneFileType;
import com.lenovo.ssww.smartstorage.ui.base.MyBaseActivity;
import com.lenovo.ssww.smartstorage.utils.EmptyUtils;
import com.lenovo.ssww.smartstorage.utils.FileUtils;
import com.lenovo.ssww.smartstorage.widget.EmptyLayout;
import com.lenovo.ssww.smartstorage.widget.FileManagePanel;
import com.lenovo.ssww.smartstorage.widget.TitleBackLayout;
import com.lenovo.ssww.smartstorage.widget.pullrefreshview.layout.PullRefreshLayout;
import com.lenovo.ssww.smartstorage.widget.refresh.NormalFooterView;
import com.lenovo.ssww.smartstorage.widget.refresh.NormalHeaderView;
import com.lenovo.ssww.smartstorage.widget.toast.ToastHelper;
import com.lenovo.ssww.smartstorage.widget.tools.dialog.lenovoDialog.LenovoDialog;

import java.util.ArrayList;

/**
 * 最近浏览文件
 */
public class RecentGridViewActivity extends MyBaseActivity {
    private static final String TAG = "RecentGridViewActivity";

    private EmptyLayout mEmptyLayout;
    private PullRefreshLayout mPullRefreshLayout;
    private NormalHeaderView mRefreshHeaderView;
    private NormalFooterView mRefreshFooterView;

    /**
     * mFileList holds every loaded page in order, and adapter positions index straight into it.
     * mSelectedList holds the chosen OneFile objects and is emptied on removal by remove(Object),
     * so it relies on OneFile equality.
     */
    final ArrayList<OneFile> mFileList = new ArrayList<>();
    final ArrayList<OneFile> mSelectedList = new ArrayList<>();

    private OneFileGridAdapter mGridAdapter;
    private TitleBackLayout mTitleBackLayout;
    private FileManagePanel mManagePanel;

    LoginEliSt mLoginEliSt = null;

    /**
     * mPage is the index of the last page loaded and mPages is the total page count from the
     * server. Both change only when a page comes back non-empty, and load-more compares them.
     */
    int mPage = 0;
    int mPages = 0;
    /**
     * Fixed to PICTURE; it is passed both when opening a file and when building the panel items.
     */
    private final OneFileType mFileType = OneFileType.PICTURE;

    /**
     * list列表的所有点击事件回调
     */
    private final OnItemClickListener mFileItemClickListener = new OnItemClickListener() {
        @Override
        public void onItemClick(@NonNull BaseQuickAdapter adapter, @NonNull View view, int position) {
            // In select mode a tap toggles the item. The checkbox's current state decides whether
            // to remove or add, so the checkbox must mirror mSelectedList.
            if (mGridAdapter.isSelectMode) {
                CheckBox checkBox = $(view, R.id.cb_select);
                OneFile oneFile = mFileList.get(position);
                if (checkBox.isChecked()) {
                    mSelectedList.remove(oneFile);
                } else {
                    mSelectedList.add(oneFile);
                }
                updateSelectPosition();
                mGridAdapter.notifyDataSetChanged();
                updateSelectAndManagePanel(false);
            } else {
                // Outside select mode the tapped file is opened, with the whole loaded list and
                // its position passed along.
                FileUtils.openOneFile(mLoginEliSt, RecentGridViewActivity.this, position, mFileList, mFileType);
            }
        }
    };

    /**
     * list列表的所有长按事件回调
     */
    private final OnItemLongClickListener mFileItemLongClickListener = new OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(@NonNull BaseQuickAdapter adapter, @NonNull View view, int position) {
            // The first long press enters select mode with the pressed item preselected; later
            // long presses toggle items like a tap. Returning true marks the long press as
            // handled.
            if (!mGridAdapter.isSelectMode) {
                setMultiModel(true, position);
            } else {
                CheckBox checkBox = $(view, R.id.cb_select);
                OneFile oneFile = mFileList.get(position);
                if (checkBox.isChecked()) {
                    mSelectedList.remove(oneFile);
                } else {
                    mSelectedList.add(oneFile);
                }
                updateSelectPosition();
                mGridAdapter.notifyDataSetChanged();
            }
            updateSelectView();
            updateSelectAndManagePanel(false);
            return true;
        }
    };

    private final OnItemChildClickListener mFileItemChildClickListener = new OnItemChildClickListener() {
        @Override
        public void onItemChildClick(@NonNull BaseQuickAdapter adapter, View view, int position) {
            int viewId = view.getId();
            // The select button only acts outside select mode. It shows the selection UI and adds
            // this item to the selection; in select mode it is ignored here.
            if (viewId == R.id.ibtn_select) {
                if (!mGridAdapter.isSelectMode) {
                    showSelectedView(true);
                    mSelectedList.add(mFileList.get(position));
                    updateSelectView();
                }
            }
        }
    };

    /**
     * 文件管理监听事件回调
     */
    private final FileManagePanel.OnFileManageListener mFileManageListener = new FileManagePanel.OnFileManageListener() {
        @RequiresApi(api = Build.VERSION_CODES.M)
        @Override
        public void onClick(View view, final ArrayList<?> mSelectedList, final FileManageAction action) {
            // This parameter shadows the field and is the list the panel hands back. When it is
            // empty, every action shows a toast and stops, even MORE and BACK.
            if (EmptyUtils.isEmpty(mSelectedList)) {
                ToastHelper.showToast(R.string.tip_select_file);
                return;
            }

            // Built for every action. Its completion callback reloads page 0 after any action
            // except ATTR, so a delete, for example, is followed by a full reload 350 ms later.
            final OneFileManage fileManage = new OneFileManage(RecentGridViewActivity.this, mLoginEliSt, false, (success, msg) -> {
                if (!action.equals(FileManageAction.ATTR)) {
                    // 除详情之外的操作完成后，需要刷新
                    autoPullToRefresh();
                }
            });

            // MORE and BACK only switch the panel between its extended and normal item sets. Every
            // other action is run on the selection, after an unchecked cast to ArrayList<OneFile>.
            switch (action) {
                case MORE:
                    updateSelectAndManagePanel(true);
                    break;
                case BACK:
                    updateSelectAndManagePanel(false);
                    break;
                default:
                    fileManage.manage(action, (ArrayList<OneFile>) mSelectedList);
                    break;
            }
        }

        @Override
        public void onDismiss() {
        }
    };

    /**
     * 获取列表数据
     *
     * @param page      要获取哪一页的内容
     */
    final void getOneFileList(int page) {
        // Three guards run in order. An invalid refresh aborts. A pending token refresh retries
        // the same page every 2 s until it clears. With no login the request stops.
        if (isInvalidRefresh()) {
            return;
        }
        if (isNeedRefreshToken()) {
            new Handler().postDelayed(() -> getOneFileList(page), 2000);
            return;
        }
        // Read again on every call, so a request after a credential refresh uses the new login.
        mLoginEliSt = LoginManage.getInstance().getLoginEliSt();
        if (mLoginEliSt == null) {
            return;
        }

        OperationFileOneDeviceApi operationFileApi = new OperationFileOneDeviceApi(mLoginEliSt, 100);
        operationFileApi.setOnRecentListListener(new OperationFileOneDeviceApi.OnRecentListListener() {
            @Override
            public void onFailure(String tag, int errNo, String errMsg) {
                // An expired credential triggers a refresh and retries the same page after 2 s.
                // Refused or unknown-host errors show a dialog that cannot be cancelled by touch
                // or back. Other errors show a toast with the mapped message.
                switch (errNo) {
                    case HttpErrorNo.ERR_ONE_NO_LOGIN:
                        // 凭证失效, 刷新后重新获取
                        EliVtManage.getInstance().refreshEliVt();
                        new Handler().postDelayed(() -> getOneFileList(page), 2000);
                        break;
                    case HttpErrorNo.ERR_CONNECT_REFUSED:
                    case HttpErrorNo.ERR_UNABLE_HOST:
                        new LenovoDialog.Builder(RecentGridViewActivity.this)
                                .title(R.string.tips)
                                .content(R.string.request_connection_refused)
                                .neutral(R.string.know)
                                .setCancelable(false)
                                .setTouchCancelable(false)
                                .onNeutral((dialog, which) -> dialog.dismiss())
                                .show();
                        break;
                    default:
                        ToastHelper.showToast(HttpErrorNo.getDeviceMsg(errNo, errMsg));
                        break;
                }

                // Runs on every failure, so the loading dialog and the header and footer spinners
                // always stop.
                notifyRefreshComplete();
            }

            @Override
            public void onStart(String tag) {
                // The loading dialog shown here is closed in notifyRefreshComplete.
                showLoading(R.string.loading, true);
            }

            @Override
            public void onSuccess(String tag, int totalFile, int pages, int currentPage, ArrayList<OneFile> recentFileList) {
                // Page 0 replaces the list and drops the selection, while later pages append. If
                // page 0 comes back empty, the list is cleared and the old mPage and mPages stay
                // as they were.
                if (currentPage == 0) {
                    mFileList.clear();
                    mSelectedList.clear();
                }
                if (!EmptyUtils.isEmpty(recentFileList)) {
                    mFileList.addAll(recentFileList);
                    mPage = currentPage;
                    mPages = pages;
                }
                notifyRefreshComplete();
            }
        });
        // tag is the "tag" extra from the launching intent and is null if that extra was absent.
        operationFileApi.list(page, tag);
    }

    /**
     * 自动刷新
     */
    protected void autoPullToRefresh() {
        // Same 350 ms delayed reload of page 0 as a pull on the header.
        new Handler().postDelayed(() -> getOneFileList(0), 350);
    }

    /**
     * 全选与全不选
     */
    public void doAll(boolean selectAll) {
        // Only the pages loaded so far are selected. With 3 of 5 pages loaded, select-all takes 3
        // pages' worth of items.
        mSelectedList.clear();
        if (selectAll) {
            mSelectedList.addAll(mFileList);
        }
        mTitleBackLayout.updateCount(mFileList.size(), mSelectedList.size());

        updateSelectAndManagePanel(false);

        // 刷新
        mGridAdapter.notifyDataSetChanged();
    }

    public OneFileGridAdapter getFileAdapter() {
        return mGridAdapter;
    }

    /**
     * 默认初始化的ListView的Adapter
     */
    private void initAdapter() {
        // The adapter gets the mLoginEliSt read in onCreate, so initView has to come after that
        // read.
        mGridAdapter = new OneFileGridAdapter(RecentGridViewActivity.this, mFileList, mSelectedList, mLoginEliSt);
        mGridAdapter.setOnItemClickListener(mFileItemClickListener);
        mGridAdapter.setOnItemLongClickListener(mFileItemLongClickListener);
        // The select button's id must be registered here, or mFileItemChildClickListener never
        // fires for it.
        mGridAdapter.addChildClickViewIds(R.id.ibtn_select);
        mGridAdapter.setOnItemChildClickListener(mFileItemChildClickListener);

        RecyclerView recyclerView = $(R.id.recycler_view);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 4));
        recyclerView.setAdapter(mGridAdapter);
    }

    /**
     * 初始化标题布局
     */
    private void initTitleLayout() {
        mTitleBackLayout = $(R.id.layout_title);
        mRootView = mTitleBackLayout;

        mTitleBackLayout.setTransBtnVisible(View.INVISIBLE);
        mTitleBackLayout.setTransButtonRes(R.drawable.nav_back_black);
        // Returns RESULT_OK with an empty intent, the same as the final branch of onBackPressed.
        mTitleBackLayout.addBackClickListener(view -> {
            setResult(RESULT_OK, new Intent());
            finish();
        });

        // 接收启动传进来的信息
        Intent intent = getIntent();
        // The "title" extra sets the heading, and the "tag" extra is kept for every list request.
        if (intent != null) {
            String title = intent.getStringExtra("title");
            String tag = intent.getStringExtra("tag");
            this.tag = tag;
            mTitleBackLayout.setTitle(title);
        }

        // 注册回调
        mTitleBackLayout.setOnSelectListener(new TitleBackLayout.OnFileSelectListener() {
            // Cancel clears the selection and the counts through doAll(false), then hides the
            // selection UI.
            @Override
            public void onDismiss() {
                // 取消
                doAll(false);
                showSelectedView(false);
            }

            @Override
            public void onSelect(boolean select) {
                // 全选 & 全不选
                doAll(select);
            }
        });
    }

    /**
     * Filled from the launching intent and sent with each list request.
     */
    private String tag;

    /**
     * 初始化所有视图
     */
    private void initView() {
        initTitleLayout();

        mPullRefreshLayout = $(R.id.layout_recycler_view, View.VISIBLE);
        mRefreshHeaderView = $(R.id.pull_refresh_header);
        // A pull on the header always reloads from page 0 after 350 ms.
        mRefreshHeaderView.setOnRefreshListener(view -> view.postDelayed(
                () -> getOneFileList(0), 350));

        mRefreshFooterView = $(R.id.pull_load_more_footer);
        mRefreshFooterView.setOnLoadListener(view -> view.postDelayed(() -> {
            // Loads the next page only while pages remain. With mPages 3, page 1 follows page 0,
            // but after page 2 the check 2 < 2 fails and "all loaded" is shown. Beforehand, select
            // mode is set to match whether anything is selected; if it has to be switched on,
            // setMultiModel also adds item 0.
            if (mPage < mPages - 1) {
                setMultiModel(!mSelectedList.isEmpty(), 0);
                getOneFileList(mPage + 1);
            } else {
                showTipView(R.string.all_loaded, true);
                mRefreshFooterView.stopLoad();
            }
        }, 350));

        mManagePanel = $(R.id.layout_operate_bottom_panel);
        mManagePanel.setOnOperateListener(mFileManageListener);

        // Starts hidden; notifyRefreshComplete decides whether it or the grid is shown.
        mEmptyLayout = $(R.id.layout_empty, View.GONE);

        initAdapter();
    }

    /**
     * 通知UI数据发生改变
     */
    final void notifyRefreshComplete() {
        // Every request ends here, on success or failure, so all loading indicators are stopped in
        // this one place.
        dismissLoading();

        mGridAdapter.notifyDataSetChanged();
        mRefreshFooterView.stopLoad();
        mRefreshHeaderView.stopRefresh();

        // With nothing selected, the panel and the selection title are closed, which also turns
        // off the adapter's select mode.
        if (mSelectedList.isEmpty()) {
            showSelectAndOperatePanel(false);
        }
        if (EmptyUtils.isEmpty(mFileList)) {
            mEmptyLayout.setVisibility(View.VISIBLE);
            mPullRefreshLayout.setVisibility(View.GONE);
        } else {
            mEmptyLayout.setVisibility(View.GONE);
            mPullRefreshLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 操作界面的显示与隐藏
     */
    private void setMultiModel(boolean isSelected, int position) {
        // Does nothing if the adapter is already in the requested mode, so repeated calls from
        // onPause or load-more add no duplicates. When switching on, position must be a valid
        // index into mFileList.
        if (mGridAdapter.isSelectMode == isSelected) {
            return;
        }
        // showSelectAndOperatePanel(true) already sets the adapter's select mode through
        // showSelectedView, and the pressed item is then added as the first selection.
        if (isSelected) {
            updateSelectAndManagePanel(false);

            showSelectAndOperatePanel(true);
            mGridAdapter.setSelectMode(true);
            mSelectedList.add(mFileList.get(position));
        } else {
            showSelectAndOperatePanel(false);
            mGridAdapter.setSelectMode(false);
        }
        getFileAdapter().notifyDataSetChanged();
    }

    /**
     * 在操作界面显示后 或者 取消后 两者皆有可能 是同一个UI 显示与隐藏
     */
    private void showSelectAndOperatePanel(boolean isShow) {
        // The hide path goes through showSelectedView(false), which also empties mSelectedList.
        if (isShow) {
            mManagePanel.showPanel(true);
        } else {
            mManagePanel.hidePanel(false, true);
        }
        showSelectedView(isShow);
    }

    /**
     * 更新操作界面, 文件管理所有操作全在一个页面
     * 只需要更新一下选择的条目, 还有不同的界面状态即可
     */
    final void updateSelectAndManagePanel(boolean isMore) {
        // The listener is set again on each call, before the items are rebuilt. isMore picks the
        // extended item set.
        mManagePanel.setOnOperateListener(mFileManageListener);
        mManagePanel.updatePanelItems(mFileType, isMore, mSelectedList);
    }

    /**
     * 更新选中状态
     */
    private void updateSelectPosition() {
        // 更新操作界面
        updateSelectAndManagePanel(false);
        // 更新标题栏
        mTitleBackLayout.updateCount(mFileList.size(), mSelectedList.size());
    }

    /**
     * 更新界面UI(点击后自动调用)
     */
    private void updateSelectView() {
        // Same panel update as updateSelectAndManagePanel(false), plus the title count, but
        // without setting the listener again.
        mManagePanel.updatePanelItems(mFileType, false, mSelectedList);
        mTitleBackLayout.updateCount(mFileList.size(), mSelectedList.size());
    }

    /**************************************/
    /*               生命周期              */
    /************************************/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recent_info);

        mLoginEliSt = LoginManage.getInstance().getLoginEliSt();
        initView();
        getOneFileList(0);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only drops the selected references; select mode and the grid are left as they are.
        mSelectedList.clear();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaves select mode when the screen is left, and that path also clears the selection.
        setMultiModel(false, 0);
    }

    /**
     * 返回时先取消选择状态
     */
    @Override
    public void onBackPressed() {
        // Back unwinds in steps. The first press closes the title's selection view and clears the
        // selection while the adapter stays in select mode. The next press closes the panel and
        // select mode. Only then does the activity finish with RESULT_OK.
        if (mTitleBackLayout.isSelectView()) {
            mTitleBackLayout.showSelectedView(false, true);
            mSelectedList.clear();
        } else if (mGridAdapter.isSelectMode) {
            showSelectAndOperatePanel(false);
        } else {
            setResult(RESULT_OK, new Intent());

            super.onBackPressed();
        }
    }

    /**
     * 显示或隐藏选择状态布局
     *
     * @param isShow true-显示选择状态布局
     *               false-隐藏选择状态布局并清空已选
     */
    public void showSelectedView(boolean isShow) {
        // Showing leaves the selection untouched, while hiding empties it. Both paths end by
        // setting the adapter's select mode, so the grid checkboxes follow.
        if (isShow) {
            mTitleBackLayout.showSelectedView(true);
            mManagePanel.setVisibility(View.VISIBLE);
            mManagePanel.showPanel(true);
        } else {
            mSelectedList.clear();
            mTitleBackLayout.showSelectedView(false, false);
            mManagePanel.setVisibility(View.GONE);
            mManagePanel.hidePanel(true, false);
        }
        mGridAdapter.setSelectMode(isShow);
    }
}
