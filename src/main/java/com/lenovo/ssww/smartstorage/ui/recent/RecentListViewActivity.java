/*
 * Shows a paged list of recent files fetched from a device API, with pull-to-refresh, load-more
 * and a multi-select mode that drives a bottom manage panel. getOneFileList requests one page, and
 * its listener fills mFileList, clearing it when page 0 comes back. Both the success and failure
 * paths end in notifyRefreshComplete, which redraws the adapter, stops the refresh widgets and
 * swaps between the list and the empty view. The adapter holds mFileList and mSelectedList by
 * reference, so the click listeners change mSelectedList and then call notifyDataSetChanged.
 * onCreate runs initView before the first fetch because the fetch callbacks use the adapter, panel
 * and refresh views.
 */
package com.lenovo.ssww.smartstorage.ui.recent;

import android.app.Activity;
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
import com.lenovo.ssww.smartstorage.model.adapter.OneFileListAdapter;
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
import com.lenovo.ssww.smartstorage.widget.pullrefreshview.layout.BaseFooterView;
import com.lenovo.ssww.smartstorage.widget.pullrefreshview.layout.BaseHeaderView;
import com.lenovo.ssww.smartstorage.widget.pullrefreshview.layout.PullRefreshLayout;
import com.lenovo.ssww.smartstorage.widget.refresh.NormalFooterView;
import com.lenovo.ssww.smartstorage.widget.refresh.NormalHeaderView;
import com.lenovo.ssww.smartstorage.widget.toast.ToastHelper;
import com.lenovo.ssww.smartstorage.widget.tools.dialog.lenovoDialog.LenovoDialog;

import java.util.ArrayList;

/**
 * 最近文件列表
 */
public class RecentListViewActivity extends MyBaseActivity {
    private static final String TAG = "RecentListViewActivity";
    /**
     * Handed to the adapter by reference in initAdapter and only changed with clear and addAll, so
     * the adapter always sees this same instance.
     */
    final ArrayList<OneFile> mFileList = new ArrayList<>();
    /**
     * Files chosen in select mode, shared with the adapter and passed to the manage panel, whose
     * actions receive this list.
     */
    final ArrayList<OneFile> mSelectedList = new ArrayList<>();
    /**
     * Read again from LoginManage on create and on every fetch; while it is null, getOneFileList
     * sends no request.
     */
    LoginEliSt mLoginEliSt = null;
    /**
     * Filled from the intent extra "tag" in initTitleLayout and passed to every api.list call; it
     * stays null if the extra is absent.
     */
    private String tag;
    /**
     * Zero-based index of the current page; load-more increments it before requesting, and a
     * failed request rolls it back.
     */
    int mPage = 0;
    /**
     * 刷新列表，分别为头部刷新和底部刷新控件
     */
    private PullRefreshLayout mPullRefreshLayout;
    private NormalHeaderView mRefreshHeaderView;
    private NormalFooterView mRefreshFooterView;

    private EmptyLayout mEmptyLayout;
    private TitleBackLayout mTitleBackLayout;
    private FileManagePanel mManagePanel;
    /**
     * Total page count from the last non-empty success; with mPages = 3, load-more may request
     * pages 1 and 2, then reports that all are loaded.
     */
    int mPages = 0;
    /**
     * Fixed to PICTURE and used both for opening files and for choosing which panel items to show.
     */
    private final OneFileType mFileType = OneFileType.PICTURE;
    private OneFileListAdapter mListAdapter;

    /**
     * ItemClickListener
     */
    private final OnItemClickListener mFileItemClickListener = (final @NonNull BaseQuickAdapter<?, ?> adapter,
                                                                final @NonNull View view,
                                                                final int position) -> {
        // In select mode a tap toggles the item, and the checkbox's current state decides the
        // outcome: if it is checked, the file is removed from the selection, otherwise it is
        // added.
        if (mListAdapter.isSelectMode) {
            CheckBox checkBox = $(view, R.id.cb_select);
            final OneFile file = mFileList.get(position);
            if (checkBox.isChecked()) {
                mSelectedList.remove(file);

            } else {
                mSelectedList.add(file);
            }
            updateSelectPosition();
            mListAdapter.notifyDataSetChanged();
            updateSelectAndManagePanel(false);

        } else {
            // Outside select mode the tap opens the file, passing the whole list and the tapped
            // index.
            FileUtils.openOneFile(mLoginEliSt, this, position, mFileList, mFileType);
        }
    };
    /**
     * FileItem长点击
     */
    private final OnItemLongClickListener mFileItemLongClickListener = (final @NonNull BaseQuickAdapter<?, ?> adapter,
                                                                        final @NonNull View view,
                                                                        final int position) -> {
        // A long press outside select mode enters it with the pressed item as the only selection;
        // inside select mode it toggles the item like a tap.
        if (!mListAdapter.isSelectMode) {
            setMultiModel(true, position);

        } else {
            CheckBox checkBox = $(view, R.id.cb_select);
            final OneFile file = mFileList.get(position);
            if (checkBox.isChecked()) {
                mSelectedList.remove(file);

            } else {
                mSelectedList.add(file);
            }

            updateSelectPosition();
            mListAdapter.notifyDataSetChanged();
        }
        // Runs in both branches so the title count and panel items match the new selection.
        updateSelectView();
        updateSelectAndManagePanel(false);
        return true;
    };
    /**
     * ChildClick
     */
    private final OnItemChildClickListener mFileItemChildClickListener = (final @NonNull BaseQuickAdapter<?, ?> adapter,
                                                                          final View view, final int position) -> {
        // Only the select button is registered as a clickable child in initAdapter; outside select
        // mode it shows the selection view with the tapped file as the sole selection, and inside
        // select mode it does nothing.
        final int id = view.getId();
        if (id == R.id.ibtn_select) {
            if (!mListAdapter.isSelectMode) {
                showSelectedView(true);
                mSelectedList.clear();
                mSelectedList.add(mFileList.get(position));
                updateSelectView();
            }
        }
    };
    /**
     * 文件管理操作监听
     */
    private final FileManagePanel.OnFileManageListener mFileManageListener = new FileManagePanel.OnFileManageListener() {
        @RequiresApi(api = Build.VERSION_CODES.M)
        @Override
        public void onClick(final View view, final ArrayList<?> list, final FileManageAction action) {
            // An empty selection only shows a toast and returns, so even MORE and BACK do nothing.
            if (EmptyUtils.isEmpty(list)) {
                ToastHelper.showToast(R.string.tip_select_file);
                return;
            }
            // Its completion callback reloads page 0 after every action except ATTR.
            final OneFileManage manage = new OneFileManage(RecentListViewActivity.this, mLoginEliSt,
                    false, (isEdited, result) -> {
                if (!action.equals(FileManageAction.ATTR)) {
                    autoPullToRefresh();
                }
            });

            // MORE and BACK only rebuild the panel items, expanded or not; every other action goes
            // to OneFileManage with the list cast to OneFile.
            switch (action) {
                case MORE:
                    updateSelectAndManagePanel(true);
                    break;
                case BACK:
                    updateSelectAndManagePanel(false);
                    break;
                default:
                    manage.manage(action, (ArrayList<OneFile>) list);
                    break;
            }
        }

        @Override
        public void onDismiss() {
        }
    };

    /**
     * 最近列表
     */
    final void getOneFileList(final int page) {
        // Nothing happens while the refresh is invalid; while the token needs refreshing, the same
        // page is retried every 2 seconds until it no longer does.
        if (!isInvalidRefresh()) {
            if (isNeedRefreshToken()) {
                new Handler().postDelayed(() -> getOneFileList(page), 2000);

            } else {
                mLoginEliSt = LoginManage.getInstance().getLoginEliSt();
                if (mLoginEliSt != null) {
                    final OperationFileOneDeviceApi api = new OperationFileOneDeviceApi(mLoginEliSt, 100);
                    api.setOnRecentListListener(new OperationFileOneDeviceApi.OnRecentListListener() {
                        @Override
                        public void onStart(final String tag) {
                            showLoading(R.string.loading, true);
                        }

                        @Override
                        public void onFailure(final String tag, final int errorNo, final String errorMsg) {
                            // For a not-logged-in error the credentials are refreshed and the same
                            // page is retried after 2 seconds.
                            if (errorNo == HttpErrorNo.ERR_ONE_NO_LOGIN) {
                                // 刷新凭证后重新请求
                                EliVtManage.getInstance().refreshEliVt();
                                new Handler().postDelayed(() -> getOneFileList(page), 2000);

                            } else if (errorNo == HttpErrorNo.ERR_CONNECT_REFUSED || errorNo == HttpErrorNo.ERR_UNABLE_HOST) {
                                new LenovoDialog.Builder(RecentListViewActivity.this).title(R.string.tips)
                                        .content(R.string.request_connection_refused).neutral(R.string.know)
                                        .setCancelable(false).setTouchCancelable(false).onNeutral((dialog, action)
                                                -> dialog.dismiss())
                                        .show();

                            } else {
                                final String msg = HttpErrorNo.getDeviceMsg(errorNo, errorMsg);
                                ToastHelper.showToast(msg);
                            }
                            // Load-more has already incremented mPage, so a failed page 3 returns
                            // it to 2; page 0 and the not-logged-in retry leave mPage unchanged.
                            if (errorNo != HttpErrorNo.ERR_ONE_NO_LOGIN && page > 0) {
                                mPage = page - 1;
                            }
                            notifyRefreshComplete();
                        }

                        @Override
                        public void onSuccess(final String tag, final int total, final int pages,
                                              final int current, final ArrayList<OneFile> oneFiles) {
                            // 刷新，清空文件列表
                            if (current == 0) {
                                mFileList.clear();
                                mSelectedList.clear();
                            }
                            // An empty result leaves mPages as it was and keeps mPage at the value
                            // the caller set, which load-more has already incremented.
                            if (!EmptyUtils.isEmpty(oneFiles)) {
                                mFileList.addAll(oneFiles);
                                mPage = current;
                                mPages = pages;
                            }
                            notifyRefreshComplete();
                        }
                    });
                    // Sends the request; results and errors arrive through the listener set above.
                    api.list(page, tag);
                }
            }
        }
    }

    private void initAdapter() {
        // The adapter gets the same list instances this activity changes; a GridLayoutManager with
        // span 1 lays the items out in a single column.
        mListAdapter = new OneFileListAdapter(this, mLoginEliSt, mFileList, mSelectedList);
        mListAdapter.setOnItemClickListener(mFileItemClickListener);
        mListAdapter.setOnItemLongClickListener(mFileItemLongClickListener);
        mListAdapter.addChildClickViewIds(R.id.ibtn_select);
        mListAdapter.setOnItemChildClickListener(mFileItemChildClickListener);
        final RecyclerView recyclerView = $(R.id.recycler_view);
        final GridLayoutManager layoutManager = new GridLayoutManager(this, 1);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(mListAdapter);
    }

    private void initTitleLayout() {
        mTitleBackLayout = $(R.id.layout_title);
        mRootView = mTitleBackLayout;
        mTitleBackLayout.addBackClickListener((final View view) -> {
            // The title back button ends the screen with RESULT_OK and an empty intent, the same
            // result the system back key gives.
            setResult(Activity.RESULT_OK, new Intent());
            this.finish();
        });

        final Intent intent = getIntent();
        if (intent != null) {
            final String title = intent.getStringExtra("title");
            // Read here, before onCreate's first fetch, so the first request already carries the
            // tag.
            tag = intent.getStringExtra("tag");
            mTitleBackLayout.setTitle(title);
        }

        mTitleBackLayout.setOnSelectListener(new TitleBackLayout.OnFileSelectListener() {
            @Override
            public void onSelect(final boolean isSelected) {
                // Select-all from the title bar selects every loaded file or clears the selection.
                doAll(isSelected);
            }

            @Override
            public void onDismiss() {
                // Closing the selection view clears the selection and hides the title select view
                // and the panel.
                doAll(false);
                showSelectedView(false);
            }
        });
    }

    private void initView() {
        initTitleLayout();
        mPullRefreshLayout = $(R.id.layout_recycler_view, View.VISIBLE);
        mRefreshHeaderView = $(R.id.pull_refresh_header);
        mRefreshHeaderView.setOnRefreshListener((final BaseHeaderView view) -> {
            // A pull-down reloads from page 0 after a 350 ms delay.
            view.postDelayed(() -> getOneFileList(0), 350);
        });
        mRefreshFooterView = $(R.id.pull_load_more_footer);
        mRefreshFooterView.setOnLoadListener((final BaseFooterView view) -> {
            view.postDelayed(() -> {
                // With mPage = 1 and mPages = 3 this loads page 2; with mPage = 2 it shows the
                // all-loaded tip and stops the footer.
                if (mPage < (mPages - 1)) {
                    // This leaves select mode when nothing is selected, and never turns it on. It
                    // has no effect otherwise.
                    setMultiModel(mListAdapter.isSelectMode && !mSelectedList.isEmpty(), 0);
                    getOneFileList(++mPage);

                } else {
                    showTipView(R.string.all_loaded, true);
                    mRefreshFooterView.stopLoad();
                }
            }, 350);
        });
        mManagePanel = $(R.id.layout_operate_bottom_panel);
        mManagePanel.setOnOperateListener(mFileManageListener);
        mEmptyLayout = $(R.id.layout_empty, View.GONE);
        initAdapter();
    }

    /**
     * 刷新完成
     */
    final void notifyRefreshComplete() {
        // Reached from both success and failure, so it must always stop the loading dialog and
        // both refresh widgets.
        dismissLoading();
        //停止刷新
        mListAdapter.notifyDataSetChanged();

        mRefreshFooterView.stopLoad();
        mRefreshHeaderView.stopRefresh();
        // The panel is hidden only when nothing is selected, so a selection that survives a
        // load-more keeps it open.
        if (mSelectedList.isEmpty()) {
            showSelectAndOperatePanel(false);
        }
        // Shows the empty layout in place of the list when no files are loaded.
        if (EmptyUtils.isEmpty(mFileList)) {
            mEmptyLayout.setVisibility(View.VISIBLE);
            mPullRefreshLayout.setVisibility(View.GONE);
        } else {
            mEmptyLayout.setVisibility(View.GONE);
            mPullRefreshLayout.setVisibility(View.VISIBLE);
        }
    }

    private void setMultiModel(final boolean multiModel, final int position) {
        // Returns early when the mode is unchanged, so the calls from onPause and load-more are
        // harmless; entering the mode needs a position that exists in mFileList.
        if (mListAdapter.isSelectMode == multiModel) {
            return;
        }
        if (!multiModel) {
            showSelectAndOperatePanel(false);
            mListAdapter.setSelectMode(false);

            getFileAdapter().notifyDataSetChanged();

        } else {
            updateSelectAndManagePanel(false);
            showSelectAndOperatePanel(true);
            mListAdapter.setSelectMode(true);
            mSelectedList.clear();
            mSelectedList.add(mFileList.get(position));
            getFileAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Also sets the adapter's select mode through showSelectedView.
     */
    private void showSelectAndOperatePanel(final boolean show) {
        if (show) {
            mManagePanel.showPanel(true);
        } else {
            mManagePanel.hidePanel(false, true);
        }
        showSelectedView(show);
    }

    final void updateSelectAndManagePanel(final boolean isMore) {
        // Registers the listener again before rebuilding the panel items for the current
        // selection.
        mManagePanel.setOnOperateListener(mFileManageListener);
        mManagePanel.updatePanelItems(mFileType, isMore, mSelectedList);
    }

    /**
     * Like updateSelectView, but also registers the panel listener again before updating the title
     * count.
     */
    private void updateSelectPosition() {
        updateSelectAndManagePanel(false);
        mTitleBackLayout.updateCount(mFileList.size(), mSelectedList.size());
    }

    private void updateSelectView() {
        mManagePanel.updatePanelItems(mFileType, false, mSelectedList);
        mTitleBackLayout.updateCount(mFileList.size(), mSelectedList.size());
    }

    protected void autoPullToRefresh() {
        // Uses the same 350 ms delay as a pull-down before reloading page 0.
        new Handler().postDelayed(() -> getOneFileList(0), 350);
    }

    /**
     * Replaces the selection with every loaded file or with nothing, then updates the count, the
     * panel and the list.
     */
    public void doAll(final boolean doAll) {
        mSelectedList.clear();
        if (doAll) {
            mSelectedList.addAll(mFileList);
        }
        mTitleBackLayout.updateCount(mFileList.size(), mSelectedList.size());
        updateSelectAndManagePanel(false);

        mListAdapter.notifyDataSetChanged();
    }

    public OneFileListAdapter getFileAdapter() {
        return mListAdapter;
    }

    @Override
    public void onBackPressed() {
        // Back first closes the title select view, then leaves select mode, and only then finishes
        // with RESULT_OK.
        if (mTitleBackLayout.isSelectView()) {
            mTitleBackLayout.showSelectedView(false, true);
            mSelectedList.clear();

        } else if (mListAdapter.isSelectMode) {
            // Leaves select mode through showSelectedView(false) but does not clear mSelectedList.
            showSelectAndOperatePanel(false);

        } else {
            setResult(Activity.RESULT_OK, new Intent());
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recent_info);
        mLoginEliSt = LoginManage.getInstance().getLoginEliSt();
        initView();
        // Loads the first page once the views and adapter exist.
        getOneFileList(0);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen always drops select mode.
        setMultiModel(false, 0);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Keeps the title select view, the panel's visibility and the adapter's select mode in step.
     */
    public void showSelectedView(final boolean show) {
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
