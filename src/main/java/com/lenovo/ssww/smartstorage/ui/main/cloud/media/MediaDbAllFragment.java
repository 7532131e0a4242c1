/*
 * Shows one page at a time of picture or video entries for the parent MediaActivity, fetched
 * through ListDbOneDeviceApi, and lets the user select entries and run file actions on them.
 * mFileList and mSelectedList are shared by reference with OneFileListAdapter, so every change to
 * them is followed by a notifyDataSetChanged call. onResume loads page 0. Pulling the header
 * reloads page 0, and pulling the footer requests the next page. Each request path ends in
 * notifyRefreshComplete, which syncs the empty view, the refresh indicators, the selection bars
 * and the adapter. Selection mode is entered and left only through setMultiModel, and panel
 * actions go through OneFileManage, whose callback decides whether to reload.
 */
package com.lenovo.ssww.smartstorage.ui.main.cloud.media;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemChildClickListener;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.chad.library.adapter.base.listener.OnItemLongClickListener;
import com.lenovo.ssww.smartstorage.R;
import com.lenovo.ssww.smartstorage.constant.HttpErrorNo;
import com.lenovo.ssww.smartstorage.db.bean.UserSettings;
import com.lenovo.ssww.smartstorage.model.EliVtManage;
import com.lenovo.ssww.smartstorage.model.LoginEliSt;
import com.lenovo.ssww.smartstorage.model.LoginManage;
import com.lenovo.ssww.smartstorage.model.OneFileManage;
import com.lenovo.ssww.smartstorage.model.adapter.OneFileListAdapter;
import com.lenovo.ssww.smartstorage.model.deviceapi.api.file.ListDbOneDeviceApi;
import com.lenovo.ssww.smartstorage.model.deviceapi.bean.file.FileManageAction;
import com.lenovo.ssww.smartstorage.model.deviceapi.bean.file.FileOrderType;
import com.lenovo.ssww.smartstorage.model.deviceapi.bean.file.OneFile;
import com.lenovo.ssww.smartstorage.model.deviceapi.bean.file.OneFileType;
import com.lenovo.ssww.smartstorage.utils.EmptyUtils;
import com.lenovo.ssww.smartstorage.utils.FileUtils;
import com.lenovo.ssww.smartstorage.widget.EmptyLayout;
import com.lenovo.ssww.smartstorage.widget.FileManagePanel;
import com.lenovo.ssww.smartstorage.widget.RecyclerLinearLayoutManager;
import com.lenovo.ssww.smartstorage.widget.pullrefreshview.layout.PullRefreshLayout;
import com.lenovo.ssww.smartstorage.widget.refresh.NormalFooterView;
import com.lenovo.ssww.smartstorage.widget.refresh.NormalHeaderView;
import com.lenovo.ssww.smartstorage.widget.toast.ToastHelper;
import com.lenovo.ssww.smartstorage.widget.tools.dialog.lenovoDialog.LenovoDialog;

import java.util.ArrayList;

@SuppressWarnings({"rawtypes", "unchecked", "CanBeFinal"})
public class MediaDbAllFragment extends Fragment {
    private static final String TAG = "MediaDbAllFragment";

    // Replaced in onCreateView by the activity's type. It picks the empty-state art and is the
    // type sent to the list API.
    private OneFileType mFileType = OneFileType.PICTURE;

	// mPage is the zero-based index of the last page that returned entries, and mPages is whatever
	// onSuccess reports as pagePerCount. The footer stops when mPage + 1 == mPages. For example,
	// with 3 reported, pages 1 and 2 load, then at mPage 2 the test 3 == 3 shows "all loaded".
	int mPage = 0, mPages = 0;
    // Re-read from LoginManage on every getOneFileList call. When it is null, the request is
    // abandoned.
    LoginEliSt mLoginEliSt = null;
    private UserSettings mUserSettings = null;

    private PullRefreshLayout mPullRefreshLayout;
    private NormalHeaderView mRefreshHeaderView;
    private NormalFooterView mRefreshFooterView;
    private FileManagePanel mManagePanel;
    MediaActivity mMainActivity;

    // Final because the adapter keeps this same instance. Reloads clear and refill it in place
    // rather than replacing it.
    final ArrayList<OneFile> mFileList = new ArrayList();
    // Entries are removed with ArrayList.remove(Object), so matching follows OneFile.equals.
    final ArrayList<OneFile> mSelectedList = new ArrayList();

    private EmptyLayout mEmptyLayout;
    private OneFileListAdapter mAdapter;


    private void initAdapter(View parentView) {
        mAdapter = new OneFileListAdapter(mMainActivity, mLoginEliSt, mFileList, mSelectedList);
        mAdapter.setHasStableIds(true);// 可不刷新动画
        mAdapter.setCheckAble(true);// chb 可点击
        mAdapter.setOnItemClickListener(mFileItemClickListener);
        mAdapter.setOnItemLongClickListener(mFileItemLongClickListener);
        // The child id must be registered here, or onItemChildClick never fires for the select
        // button.
        mAdapter.addChildClickViewIds(R.id.ibtn_select);
        mAdapter.setOnItemChildClickListener(mFileItemChildClickListener);
        RecyclerView recyclerView = (RecyclerView)
                mMainActivity.$(parentView, R.id.recycler_view);
        recyclerView.setLayoutManager(new RecyclerLinearLayoutManager(mMainActivity));
        recyclerView.setAdapter(mAdapter);
    }

    // Any exception leaves both fields null. getOneFileList reads the login again before it uses
    // it.
    private void initLoginSession() {
        try {
            mLoginEliSt = LoginManage.getInstance().getLoginEliSt();
            mUserSettings = mLoginEliSt.getUserSettings();
        } catch (Exception ignore) {
        }
    }

    private void initViews(View parentView) {
        mPullRefreshLayout = (PullRefreshLayout)
                mMainActivity.$(parentView, R.id.layout_recycler_view, 0);
        mManagePanel = (FileManagePanel)
                mMainActivity.$(parentView, R.id.layout_operate_bottom_panel);
        mRefreshHeaderView = (NormalHeaderView)
                mMainActivity.$(parentView, R.id.pull_refresh_header);
        // Refreshing always restarts from page 0 after a 350 ms delay.
        mRefreshHeaderView.setOnRefreshListener(headerView
                -> headerView.postDelayed(() -> getOneFileList(0), 350));
        mRefreshFooterView = (NormalFooterView)
                mMainActivity.$(parentView, R.id.pull_load_more_footer);
        mRefreshFooterView.setOnLoadListener(footerView -> {
            footerView.postDelayed(() -> {
                // This is an equality test only. Before any successful load mPages is 0, so 1 == 0
                // is false and the next page is still requested.
                if (mPage + 1 == mPages) {
                    ToastHelper.showToast(R.string.all_loaded);
                    mRefreshFooterView.stopLoad();
                    return;
                }
                // 载入下一页
                setMultiModel(!mSelectedList.isEmpty(), 0);
                getOneFileList(mPage + 1);
            }, 350);
        });
        mEmptyLayout = (EmptyLayout)
                mMainActivity.$(parentView, R.id.layout_empty);
        // Only PICTURE and VIDEO get custom empty content; other types keep the layout's defaults.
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
        // Stays hidden until the first load result decides between it and the list.
        mEmptyLayout.setVisibility(View.GONE);
        initAdapter(parentView);
    }

    // Runs after success, after failure and after the early returns in getOneFileList. It stops
    // both refresh indicators whichever way a request ended.
    final void notifyRefreshComplete() {
        if (mFileList.isEmpty()) {
            mEmptyLayout.setVisibility(View.VISIBLE);
            mPullRefreshLayout.setVisibility(View.GONE);
        } else {
            mEmptyLayout.setVisibility(View.GONE);
            mPullRefreshLayout.setVisibility(View.VISIBLE);
        }
        mMainActivity.dismissLoading();
        mRefreshFooterView.stopLoad();
        mRefreshHeaderView.stopRefresh();
        // A page-0 success has already cleared mSelectedList, so a full reload always leaves
        // select mode here.
        if (mSelectedList.isEmpty()) {// 最后一个取消选择状态
            this.setMultiModel(false, 0);
            showSelectAndOperatePanel(false);
        }
        updateSelectBar(mFileList.size(), mSelectedList.size());
        mAdapter.notifyDataSetChanged();
    }

    private void showManageBar(boolean enabled) {
        if (enabled) {
            mManagePanel.showPanel(true);
        } else {
            mManagePanel.hidePanel(true, false);
        }
    }

    // Hiding the panels also empties the selection. Any path that closes them drops the selected
    // files.
    private void showSelectAndOperatePanel(boolean enabled) {
        if (enabled) {
            showManageBar(true);
            showSelectBar(true);
        } else {
            showManageBar(false);
            showSelectBar(false);
            mSelectedList.clear();
        }
    }

    private void showSelectBar(boolean show) {
        mMainActivity.mTitleBackLayout.showSelectedView(show, false);
    }

    private void updateManageBar(OneFileType oneFileType, ArrayList<OneFile> list, boolean isMoreMode) {
        // The listener is set again on each update, before the items are rebuilt.
        mManagePanel.setOnOperateListener(mFileManageListener);
        mManagePanel.updatePanelItems(oneFileType, isMoreMode, list);
    }

    // isMoreManageMode switches the panel between its main items and its "more" items. The MORE
    // and BACK actions toggle between them.
    final void updateSelectAndManagePanel(boolean isMoreManageMode) {
        updateSelectBar(mFileList.size(), mSelectedList.size());
        updateManageBar(mFileType, mSelectedList, isMoreManageMode);
    }

    private void updateSelectBar(int count, int selectedCount) {
        mMainActivity.mTitleBackLayout.updateCount(count, selectedCount);
    }

    // The counts are read after the adapter has applied select-all or select-none. The panel then
    // returns to its main items.
    public void doAll(boolean isAll) {
        mAdapter.selectAllItem(isAll);
        mAdapter.notifyDataSetChanged();

        mMainActivity.mTitleBackLayout.updateCount(mFileList.size(), mSelectedList.size());
        updateSelectAndManagePanel(false);
    }

    private final OnItemClickListener mFileItemClickListener
            = new OnItemClickListener() {
        @Override
        public void onItemClick(@NonNull BaseQuickAdapter adapter, @NonNull View view, int position) {
            // The checkbox still shows the state before this tap. Checked means the file was
            // selected, so it is removed; otherwise it is added.
            if (mAdapter.isSelectMode) {
                final CompoundButton cb_select = (CheckBox) mMainActivity.$(view, R.id.cb_select);
                final OneFile selectedFile = mFileList.get(position);
                if (cb_select.isChecked()) {
                    mSelectedList.remove(selectedFile);
                } else {
                    mSelectedList.add(selectedFile);
                }
                mAdapter.notifyDataSetChanged();
                updateSelectAndManagePanel(false);
            } else {
                // The whole list and the position are passed so the opened viewer can browse
                // neighbouring entries.
                FileUtils.openOneFile(mLoginEliSt, mMainActivity, position, mFileList, mFileType);
            }
        }
    };

    private final OnItemLongClickListener mFileItemLongClickListener
            = new OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(@NonNull BaseQuickAdapter adapter, @NonNull View view, int position) {
            // The first long press enters select mode with the pressed entry already selected.
            // Later long presses toggle entries the same way a tap does.
            if (!mAdapter.isSelectMode) {
                setMultiModel(true, position);
            } else {
                final CompoundButton cb_select = (CheckBox) mMainActivity.$(view, R.id.cb_select);
                final OneFile selectedFile = mFileList.get(position);
                if (cb_select.isChecked()) {
                    mSelectedList.remove(selectedFile);
                } else {
                    mSelectedList.add(selectedFile);
                }
                mAdapter.notifyDataSetChanged();
            }
            updateSelectAndManagePanel(false);
            // Returning true consumes the long press, so a normal click is not also delivered.
            return true;
        }
    };

    private final OnItemChildClickListener mFileItemChildClickListener
            = new OnItemChildClickListener() {
        @Override
        public void onItemChildClick(@NonNull BaseQuickAdapter adapter, View view, int position) {
            final int viewId = view.getId();
            if (viewId == R.id.ibtn_select) {
                if (mAdapter.isSelectMode) {
                    // The checkbox is looked up through the adapter by position, because the
                    // clicked view is the button rather than the row.
                    CompoundButton cb_select = (CheckBox) adapter.getViewByPosition(position, R.id.cb_select);
                    final OneFile selectedFile = mFileList.get(position);
                    if (cb_select.isChecked()) {
                        mSelectedList.remove(selectedFile);
                    } else {
                        mSelectedList.add(selectedFile);
                    }
                    mAdapter.notifyDataSetChanged();
                } else {
                    setMultiModel(true, position);
                }
                updateSelectAndManagePanel(false);
            }
        }
    };

    private final FileManagePanel.OnFileManageListener mFileManageListener
            = new FileManagePanel.OnFileManageListener() {
        @Override
        public void onClick(View v, final ArrayList<?> fileList,
                            final FileManageAction manageAction) {
            // Empty selections are rejected before any OneFileManage is built.
            if (EmptyUtils.isEmpty(fileList)) {
                ToastHelper.showToast(R.string.tip_select_file);
                return;
            }
            final OneFileManage oneFileManage = new OneFileManage(mMainActivity,
                    mLoginEliSt, false, (success, object) -> {
                switch (manageAction) {
                    case ATTR:// 属性信息不用刷新
                        break;
                    case RENAME:// 列表信息刷新
                    case DELETE:// 列表信息刷新
                        getOneFileList(0);// 强制刷新
                        break;
                    case MOVE_IN:// 等待服务器处理
                        // The reload of page 0 is delayed 3000 ms.
                        new Handler().postDelayed(() -> {
                            getOneFileList(0);// 强制刷新
                        }, 3000);
                        break;
                    default:// 不用刷新
                        // This path redraws without a reload. setMultiModel(false) then forces
                        // select mode off and clears the selection, even if notifyRefreshComplete
                        // left it on.
                        notifyRefreshComplete();
                        setMultiModel(false, 0);
                        break;
                }
            });
            switch (manageAction) {
                case MORE:// 更多
                    // MORE and BACK only swap the panel's items; they never reach OneFileManage.
                    updateSelectAndManagePanel(true);
                    break;
                case BACK:// 返回主菜单
                    updateSelectAndManagePanel(false);
                    break;
                default:
                    // The unchecked cast relies on the panel passing a list of OneFile.
                    oneFileManage.manage(manageAction, (ArrayList<OneFile>) fileList);
                    break;
            }
        }

        @Override
        public void onDismiss() {
        }
    };

    // The parameter shadows the field of the same name. The field changes only in onSuccess, so a
    // failed request leaves the paging position unchanged.
    protected void getOneFileList(final int mPage) {
		//继续过期token的刷新
		if(mMainActivity.isInvalidRefresh()){
			notifyRefreshComplete();
			return;
		}
		//获取新的token
		if(mMainActivity.isNeedRefreshToken()){
			// Retries every 2000 ms for as long as the activity reports a token refresh is
			// pending, with no retry limit.
			new Handler().postDelayed(() -> getOneFileList(mPage),2000);
			return;
		}

        this.mLoginEliSt = LoginManage.getInstance().getLoginEliSt();
        if (mLoginEliSt == null) {
            notifyRefreshComplete();
            return;
        }
        final ListDbOneDeviceApi apiDb = new ListDbOneDeviceApi(mLoginEliSt, mFileType);
        apiDb.setOnFileListListener(new ListDbOneDeviceApi.OnFileDBListListener() {

            @Override
            public void onStart(String tagApi) {
            }

            @Override
            public void onFailure(String tagApi, int errorNo, String strMsg) {
                switch (errorNo) {
                    // Asks for a new token and retries the same page in 2000 ms. The break still
                    // reaches notifyRefreshComplete, so the indicators stop while the retry is
                    // pending.
                    case HttpErrorNo.ERR_ONE_NO_LOGIN:
                        EliVtManage.getInstance().refreshEliVt();
                        new Handler().postDelayed(() -> getOneFileList(mPage),2000);
                        break;
                    case HttpErrorNo.ERR_CONNECT_REFUSED:
                    case HttpErrorNo.ERR_UNABLE_HOST:
                        // The dialog can only be closed with its neutral button, because both
                        // cancel options are off.
                        new LenovoDialog.Builder(mMainActivity)
                                .title(R.string.tips).content(R.string.request_connection_refused)
                                .neutral(R.string.know).setCancelable(false).setTouchCancelable(false)
                                .onNeutral((lDialog, which) -> lDialog.dismiss())
                                .show();
                        break;
                    default:
                        ToastHelper.showToast(HttpErrorNo.getDeviceMsg(errorNo, strMsg));
                }
                notifyRefreshComplete();
            }

            @Override
            public void onSuccess(String tagApi, OneFileType mFileType, int recordCount, int pagePerCount, int pageIndex, ArrayList<OneFile> oneFileList) {
                // Page 0 replaces the list and drops the selection. Later pages are appended.
                if (pageIndex == 0) {
                    mFileList.clear();
                    mSelectedList.clear();
                }
                // An empty page leaves mPage and mPages as they were, so the next footer pull asks
                // for the same page again.
                if (!EmptyUtils.isEmpty(oneFileList)) {
                    mFileList.addAll(oneFileList);
                    // Qualified because the unqualified name would mean the getOneFileList
                    // parameter.
                    MediaDbAllFragment.this.mPage = pageIndex;
                    mPages = pagePerCount;
                }
                notifyRefreshComplete();
            }
        });
        mUserSettings = mLoginEliSt.getUserSettings();
        // The sort order comes from the logged-in user's settings, read fresh for each request.
        FileOrderType mFileOrderType = FileOrderType.getType(mUserSettings.getFileOrderType());
        // Each request asks for 100 entries per page.
        apiDb.setPageNum(100);
        apiDb.setUuid(mMainActivity.mCurBackupUuid);
        apiDb.setOrder(mFileOrderType.toString());
        apiDb.list(mPage);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_media_db_all, container, false);

        // The login is read before the views are built, so the adapter created in initViews
        // receives it.
        initLoginSession();
        // The host must be a MediaActivity, because initViews and the listeners use its helpers
        // and title layout.
        MediaActivity mainActivity = (MediaActivity) getActivity();
        this.mMainActivity = mainActivity;
        if (mainActivity != null) {
            this.mFileType = mainActivity.getFileType();
        }
        initViews(view);
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen exits select mode, which also clears the selection.
        setMultiModel(false, 0);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loads only when the list is empty or has exactly one entry. Otherwise the previously
        // loaded list is kept on resume.
        if (mFileList.isEmpty() || mFileList.size() == 1) {
            mMainActivity.showLoading(R.string.loading, true);
            getOneFileList(0);
        }
    }

    // Returns false and changes nothing when the adapter is already in the requested mode.
    // Otherwise it returns true after switching.
    public boolean setMultiModel(boolean isMultiModel, int position) {
        if (mAdapter.isSelectMode == isMultiModel) {
            return false;
        }
        if (isMultiModel) { // 多选
            // The panel is refreshed before the pressed entry is added. Both callers refresh the
            // counts again afterwards, so the new entry is included.
            updateSelectAndManagePanel(false);
            showSelectAndOperatePanel(true);
            mAdapter.setSelectMode(true);
            // A negative position enters select mode with nothing selected.
            if (position >= 0) {
                mSelectedList.add(mFileList.get(position));
                mAdapter.notifyDataSetChanged();
            }
        } else { // 非多选
            // Leaving select mode hides both bars and empties mSelectedList before the adapter
            // redraws.
            showSelectAndOperatePanel(false);
            mAdapter.setSelectMode(false);
            mAdapter.notifyDataSetChanged();
        }
        return true;
    }
}
