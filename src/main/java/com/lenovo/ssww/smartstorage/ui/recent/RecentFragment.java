/*
 * Shows the device's recent-activity records as a paged list, with select and delete. On start,
 * and only while the main activity's page index is 1, it fetches a list of dates. It then requests
 * the action records for each date one after another, gathering them in recordList. When the last
 * date answers, the first ten records become adapter items, and each of those items gets its own
 * file-list request. Pulling up moves ten more records into view; pulling down, a delete or an OK
 * result from a detail screen reloads from the dates. A generation counter drops record answers
 * from an older load. Select mode fills mSelectedList, which the bottom panel turns into a delete
 * request followed by a full reload.
 */
package com.lenovo.ssww.smartstorage.ui.recent;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.lenovo.ssww.smartstorage.R;
import com.lenovo.ssww.smartstorage.constant.HttpErrorNo;
import com.lenovo.ssww.smartstorage.model.LoginEliSt;
import com.lenovo.ssww.smartstorage.model.LoginManage;
import com.lenovo.ssww.smartstorage.model.adapter.RecentAdapter;
import com.lenovo.ssww.smartstorage.model.deviceapi.api.file.ActionRecordOneDeviceApi;
import com.lenovo.ssww.smartstorage.model.deviceapi.api.file.DeleteRecentOneDeviceApi;
import com.lenovo.ssww.smartstorage.model.deviceapi.api.file.OperationDateOneDeviceApi;
import com.lenovo.ssww.smartstorage.model.deviceapi.api.file.OperationFileOneDeviceApi;
import com.lenovo.ssww.smartstorage.model.deviceapi.bean.file.ActionRecord;
import com.lenovo.ssww.smartstorage.model.deviceapi.bean.file.FileManageAction;
import com.lenovo.ssww.smartstorage.model.deviceapi.bean.file.MultipleRecent;
import com.lenovo.ssww.smartstorage.model.deviceapi.bean.file.OneFile;
import com.lenovo.ssww.smartstorage.ui.MainActivity;
import com.lenovo.ssww.smartstorage.utils.EmptyUtils;
import com.lenovo.ssww.smartstorage.widget.EmptyLayout;
import com.lenovo.ssww.smartstorage.widget.FileManagePanel;
import com.lenovo.ssww.smartstorage.widget.RecyclerLinearLayoutManager;
import com.lenovo.ssww.smartstorage.widget.TitleBackLayout;
import com.lenovo.ssww.smartstorage.widget.pullrefreshview.layout.PullRefreshLayout;
import com.lenovo.ssww.smartstorage.widget.refresh.NormalFooterView;
import com.lenovo.ssww.smartstorage.widget.refresh.NormalHeaderView;
import com.lenovo.ssww.smartstorage.widget.toast.ToastHelper;
import com.lenovo.ssww.smartstorage.widget.tools.dialog.lenovoDialog.LenovoDialog;

import java.util.ArrayList;

public class RecentFragment extends Fragment {
    private MainActivity mainActivity;
    private LoginEliSt mLoginEliSt;
    private EmptyLayout mEmptyLayout;
    private PullRefreshLayout mPullRefreshLayout;
    private NormalHeaderView mRefreshHeaderView;
    private NormalFooterView mRefreshFooterView;
    private TitleBackLayout mTitleBackLayout;
    private FileManagePanel mFileManagePanel;

    /**
     * Dates from the last successful date request. A non-empty list while the empty layout is
     * hidden is what lets initData skip a reload.
     */
    private final ArrayList<String> mDateList = new ArrayList<>();
    /**
     * Items the adapter displays, shared with it by reference, so every change here needs an
     * adapter notify call. It always holds the first mRecordCurCount entries of recordList, each
     * wrapped in a MultipleRecent.
     */
    private final ArrayList<MultipleRecent> mRecordList = new ArrayList<>();
    /**
     * Also shared with the adapter. It holds the same MultipleRecent objects that sit in
     * mRecordList, and it is what the delete dialog counts and what deleteRecord(false) sends.
     */
    private final ArrayList<MultipleRecent> mSelectedList = new ArrayList<>();
    /**
     * Every ActionRecord fetched across all dates in the current load. Records stay here until
     * updateRecord moves them into mRecordList.
     */
    private final ArrayList<ActionRecord> recordList = new ArrayList<>();
    /**
     * mDatePages is the number of dates, and mDateCurPage is the index of the date whose records
     * are being fetched.
     */
    private int mDatePages = 0;
    private int mDateCurPage = 0;
    /**
     * mRecordCount is the size of recordList once the last date has answered, and mRecordCurCount
     * is how many of those records are displayed. For example, with 23 records the counts shown go
     * 10, then 20, then 23.
     */
    private int mRecordCount = 0;
    private int mRecordCurCount = 0;
    private RecentAdapter mAdapter;
    /**
     * When true, onStart empties both lists and the adapter before initData runs.
     */
    private boolean isReload = false;
    /**
     * Incremented on each successful date fetch. Each getRecord call captures the current value,
     * so answers from an earlier chain are ignored.
     */
    private int mLoadGeneration = 0;
    /**
     * Mirrors the adapter's select mode so that onBackPressed can tell whether to consume the back
     * press.
     */
    private boolean isSelectMode = false;
    /**
     * The token retry of getDate. It is removed before each post, so repeated starts keep at most
     * one pending retry, and it is removed in onDestroy. onStop would drop a retry that a
     * pull-to-refresh or a delete started, and onStart does not post it again while dates are
     * showing.
     */
    private final Handler mRetryHandler = new Handler();
    /**
     * A single Runnable instance is needed so that removeCallbacks can find and cancel the posted
     * retry.
     */
    private final Runnable mDateRetry = this::getDate;

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mRoot = inflater.inflate(R.layout.fragment_recent, container, false);
        // Assumes the host is a MainActivity, which supplies view lookup, the loading dialog and
        // the bottom bar.
        mainActivity = (MainActivity) getActivity();

        mLoginEliSt = LoginManage.getInstance().getLoginEliSt();

        initViews(mRoot);

        return mRoot;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Drops the displayed data so that initData sees an empty date list and fetches again.
        if (isReload) {
            mDateList.clear();
            mRecordList.clear();
            mAdapter.notifyDataSetChanged();
            isReload = false;
        }

        initData();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels a pending token retry so that getDate cannot run after the fragment is
        // destroyed.
        mRetryHandler.removeCallbacks(mDateRetry);
    }

    private void initViews(View mRoot) {
        mEmptyLayout = mainActivity.$(mRoot, R.id.layout_empty, View.GONE);
        mEmptyLayout.setEmptyImage(R.drawable.empty_custom);
        mEmptyLayout.setEmptyContent(R.string.txt_empty_recent);

        initAdapter(mRoot);
        initTitleLayout(mRoot);

        mPullRefreshLayout = mainActivity.$(mRoot, R.id.layout_recycler_view, View.VISIBLE);

        mRefreshHeaderView = mainActivity.$(mRoot, R.id.pull_refresh_header);
        // Reloads from the dates after 350 ms. The header's spinner is stopped later by
        // notifyView.
        mRefreshHeaderView.setOnRefreshListener(pullRefreshLayout -> pullRefreshLayout.postDelayed(this::getDate, 350));

        mRefreshFooterView = mainActivity.$(mRoot, R.id.pull_load_more_footer);
        // With 23 records and 10 shown, 13 remain, so updateRecord(20) runs. With 20 shown, 3
        // remain, so updateRecord(23) runs. With 23 shown, the toast appears instead.
        mRefreshFooterView.setOnLoadListener(pullRefreshLayout -> pullRefreshLayout.postDelayed(() -> {
            /* 每次加载条数为10 */
            int preCount = 10;
            int curCount = mRecordCurCount;
            int totalCount = mRecordCount;

            if (curCount < totalCount) {
                if (totalCount - curCount > preCount) {
                    updateRecord(curCount + preCount);
                } else {
                    updateRecord(totalCount);
                }
            } else {
                ToastHelper.showToast(R.string.all_loaded);
                // No request starts on this path, so the footer must be stopped here; otherwise
                // notifyView stops it.
                mRefreshFooterView.stopLoad();
            }
        }, 350));

        mFileManagePanel = mainActivity.$(mRoot, R.id.layout_operate_bottom_panel);
        // The panel stays hidden until select mode is entered.
        mFileManagePanel.setVisibility(View.GONE);
        mFileManagePanel.setOnOperateListener(mFileManageListener);
    }

    private void initTitleLayout(View mRoot) {
        mTitleBackLayout = mainActivity.$(mRoot, R.id.layout_title);
        mTitleBackLayout.setBackBtnVisible(View.GONE);
        mTitleBackLayout.setTitle(R.string.item_tool_recent);
        mTitleBackLayout.setRightTxt(R.string.clear_all);
        mTitleBackLayout.setLeftTextVisible(View.INVISIBLE);
        mTitleBackLayout.setLeftTxt(R.string.clear_all);
        // Clear all targets every displayed record, not the selection.
        mTitleBackLayout.setOnRightTxtClickListener(v -> showDeleteDialog(true));
        mTitleBackLayout.setOnSelectListener(new TitleBackLayout.OnFileSelectListener() {
            @Override
            public void onDismiss() {
                // Dismissing the title's select bar empties the selection and leaves select mode.
                doAll(false);
                showSelectedView(false);
            }

            @Override
            public void onSelect(boolean isAll) {
                doAll(isAll);
            }
        });
    }

    private void initAdapter(View mRoot) {
        RecyclerView recycler_view = mainActivity.$(mRoot, R.id.recycler_view);
        recycler_view.setLayoutManager(new RecyclerLinearLayoutManager(mainActivity));
        mAdapter = new RecentAdapter(mainActivity, mLoginEliSt, mRecordList, mSelectedList);
        recycler_view.setAdapter(mAdapter);
        mAdapter.setOnItemClickListener((adapter, view, position) -> {
            // The selection is updated from the checkbox state before the toggle, so the list and
            // the checkbox stay in step.
            if (mAdapter.isSelectMode()) {
                CheckBox cb_select = mainActivity.$(view, R.id.cb_select);

                MultipleRecent item = mRecordList.get(position);
                if (cb_select.isChecked()) {
                    mSelectedList.remove(item);
                } else {
                    mSelectedList.add(item);
                }
                cb_select.toggle();

                updateSelectView();

                return;
            }

            // Pictures and videos open the grid screen, and other types open the list screen. Both
            // pass the row's time label and the record tag, and both use request code 103.
            MultipleRecent record = mRecordList.get(position);
            int itemType = record.getItemType();
            if (itemType == MultipleRecent.PIC || itemType == MultipleRecent.VIDEO) {
                TextView tv_date = mainActivity.$(view, R.id.tv_time);
                Intent intent = new Intent(mainActivity, RecentGridViewActivity.class);
                intent.putExtra("title", tv_date.getText());
                intent.putExtra("tag", record.getRecord()
                        .getTag());
                startActivityForResult(intent, 103);
                return;
            }

            TextView tv_date = mainActivity.$(view, R.id.tv_time);
            Intent intent = new Intent(mainActivity, RecentListViewActivity.class);
            intent.putExtra("title", tv_date.getText());
            intent.putExtra("tag", record.getRecord()
                    .getTag());
            startActivityForResult(intent, 103);
        });

        mAdapter.setOnItemLongClickListener((adapter, view, position) -> {
            if (!mAdapter.isSelectMode()) {
                // showSelectedView clears mSelectedList first, so after the add below exactly the
                // pressed item is selected.
                showSelectedView(true);
                mSelectedList.add(mRecordList.get(position));
            } else {
                CheckBox cb_select = mainActivity.$(view, R.id.cb_select);

                MultipleRecent item = mRecordList.get(position);
                if (cb_select.isChecked()) {
                    mSelectedList.remove(item);
                } else {
                    mSelectedList.add(item);
                }

                cb_select.toggle();
            }

            updateSelectView();

            return true;
        });

        // The child id must be registered for the child click listener to fire.
        mAdapter.addChildClickViewIds(R.id.ibtn_select);
        mAdapter.setOnItemChildClickListener((adapter, view, position) -> {
            if (view.getId() == R.id.ibtn_select) {
                // The select button only enters select mode; while already selecting, it does
                // nothing.
                if (!mAdapter.isSelectMode()) {
                    showSelectedView(true);
                    mSelectedList.add(mRecordList.get(position));
                    updateSelectView();
                }
            }
        });
    }

    private void initData() {
        // Data is loaded only while the main activity reports page index 1.
        if (mainActivity.mCurPageIndex != 1) return;

        // The session is read again on each start, so the adapter and later requests use the
        // current login.
        mLoginEliSt = LoginManage.getInstance().getLoginEliSt();
        mAdapter.setLoginSession(mLoginEliSt);
        // An empty result shows the empty layout, so each start after an empty result tries again.
        if (!EmptyUtils.isEmpty(mDateList) && !mEmptyLayout.isShown()) return;

        getDate();
    }

    private void updateSelectView() {
        mFileManagePanel.updatePanelItems(mSelectedList);
        mTitleBackLayout.updateCount(mRecordList.size(), mSelectedList.size());
    }

    private final FileManagePanel.OnFileManageListener mFileManageListener = new FileManagePanel.OnFileManageListener() {
        @Override
        public void onClick(View view, ArrayList<?> selectedInfo, FileManageAction fileManageAction) {
            // The action that was chosen is not examined; any non-empty selection opens the delete
            // dialog.
            if (EmptyUtils.isEmpty(selectedInfo)) {
                ToastHelper.showToast(R.string.tip_select_file);
            } else {
                showDeleteDialog(false);
            }
        }

        @Override
        public void onDismiss() {
        }
    };

    public void doAll(boolean selectAll) {
        mSelectedList.clear();
        // Select-all covers displayed items only; records not yet moved from recordList are left
        // out.
        if (selectAll) {
            mSelectedList.addAll(mRecordList);
        }
        updateSelectView();
        mAdapter.notifyDataSetChanged();
    }

    public void showSelectedView(boolean selectMode) {
        isSelectMode = selectMode;
        // The selection is emptied both on entering and on leaving select mode.
        mSelectedList.clear();

        if (selectMode) {
            mTitleBackLayout.showSelectedView(true);
            mainActivity.setBottomView(View.GONE);
            mFileManagePanel.setVisibility(View.VISIBLE);
            mFileManagePanel.showPanel(true);
        } else {
            mainActivity.setBottomView(View.VISIBLE);
            mFileManagePanel.setVisibility(View.GONE);
            mFileManagePanel.hidePanel(true, false);
        }

        mAdapter.setSelectMode(isSelectMode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        if (resultCode == Activity.RESULT_OK && requestCode == 103) {
            // Starting the header refresh goes through its refresh listener to getDate.
            mRefreshHeaderView.startRefresh();
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    public boolean onBackPressed() {
        if (isSelectMode) {
            showSelectedView(false);
            mTitleBackLayout.showSelectedView(false, false);
            return true;
        }
        return false;
    }

    @SuppressLint("NotifyDataSetChanged")
    private void getDate() {
        // Returns without scheduling a retry.
        if (mainActivity.isInvalidRefresh())
            return;

        // While a token refresh is pending, this retries every 2 seconds until onDestroy.
        if (mainActivity.isNeedRefreshToken()) {
            // Removing before posting keeps at most one retry pending.
            mRetryHandler.removeCallbacks(mDateRetry);
            mRetryHandler.postDelayed(mDateRetry, 2000);
            return;
        }

        // With no session, nothing loads and no loading dialog appears.
        if (mLoginEliSt == null) {
            return;
        }

        OperationDateOneDeviceApi api = new OperationDateOneDeviceApi(mLoginEliSt);
        api.setListener(new OperationDateOneDeviceApi.OnListListener() {
            @Override
            public void onSuccess(String tag, ArrayList<String> data) {
                // Resets all paging state. The generation bump invalidates every getRecord answer
                // still outstanding.
                mRecordList.clear();
                recordList.clear();
                mDateList.clear();
                mDateList.addAll(data);
                mDateCurPage = 0;
                mLoadGeneration++;
                mRecordCount = 0;
                mRecordCurCount = 0;
                mDatePages = data.size();
                // No dates means notifyView shows the empty layout; otherwise the per-date chain
                // starts at index 0.
                if (EmptyUtils.isEmpty(data))
                    notifyView();
                else getRecord(data.get(0));

                // Select mode is closed because the items it referred to have just been cleared.
                showSelectedView(false);
                mTitleBackLayout.showSelectedView(false, false);
            }

            @Override
            public void onFailure(String tag, int errorNo, String message) {
                // The lists are not cleared here, so items from an earlier load stay visible.
                notifyView();
                mainActivity.dismissLoading();
                String msg = HttpErrorNo.getDeviceMsg(errorNo, message);
                ToastHelper.showToast(msg);

                showSelectedView(false);
                mTitleBackLayout.showSelectedView(false, false);
            }

            @Override
            public void onStart(String tag) {
                // The loading dialog opened here is closed by notifyView or by the failure
                // branches.
                mainActivity.showLoading(R.string.loading, true);
            }
        });
        api.list();
    }

    private void getRecord(String date) {
        final int generation = mLoadGeneration;
        ActionRecordOneDeviceApi api = new ActionRecordOneDeviceApi(mLoginEliSt);
        api.setListener(new ActionRecordOneDeviceApi.OnListListener() {
            @Override
            public void onSuccess(String tag, ArrayList<ActionRecord> data) {
                if (generation != mLoadGeneration) return;
                recordList.addAll(data);
                int datePage = mDatePages;
                // Dates are fetched one at a time. With 3 dates, answers for index 0 and 1 advance
                // to the next date, and the answer for index 2 totals the records and shows the
                // first ten.
                if (mDateCurPage != datePage - 1) {
                    mDateCurPage++;
                    updateDate(mDateCurPage);
                } else {
                    mRecordCount = recordList.size();
                    int initCount = 10;
                    updateRecord(initCount);
                    // With no records, updateRecord starts no file requests, so the view has to be
                    // refreshed here.
                    if (mRecordCount == 0) notifyView();
                }
            }

            @Override
            public void onFailure(String tag, int errorNo, String message) {
                // A failure ends the chain; records already gathered in recordList are not
                // displayed.
                if (generation != mLoadGeneration) return;
                mainActivity.dismissLoading();
                String msg = HttpErrorNo.getDeviceMsg(errorNo, message);
                ToastHelper.showToast(msg);
                notifyView();
            }

            @Override
            public void onStart(String tag) {
            }
        });
        api.list(date);
    }

    private void updateDate(int dateCurPage) {
        // Guards the index against the date count.
        if (dateCurPage < mDatePages) {
            getRecord(mDateList.get(dateCurPage));
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    private void getFileList(String tag, MultipleRecent multipleRecent) {
        // item types 1 and 2 are image records and use root 4, the rest use root 1
        int cloud_dir = MultipleRecent.PIC == multipleRecent.getItemType() || MultipleRecent.VIDEO == multipleRecent.getItemType() ? 4 : 1;
        OperationFileOneDeviceApi api = new OperationFileOneDeviceApi(mLoginEliSt, cloud_dir);
        api.setOnRecentListListener(new OperationFileOneDeviceApi.OnRecentListListener() {
            @Override
            public void onSuccess(String tag, int total, int curPage, int pages, ArrayList<OneFile> data) {
                // The matching item is found by identity, because a reload may have replaced the
                // list. If the item is no longer present, only notifyView runs.
                for (int i = 0; i < mRecordList.size(); i++) {
                    MultipleRecent record = mRecordList.get(i);
                    if (record == multipleRecent) {
                        // A record with no files is added to the selection and deleted.
                        // deleteRecord(false) sends every tag in mSelectedList, and its success
                        // reloads from the dates.
                        if (EmptyUtils.isEmpty(data)) {
                            mSelectedList.add(record);
                            deleteRecord(false);
                        } else {
                            record.getRecord().setFileList(data);
                            record.setTotal(total);
                            mAdapter.notifyItemChanged(i);
                        }
                        break;
                    }
                }
                // Runs on every answer, so the loading dialog closes after the first file list
                // arrives.
                notifyView();
            }

            @Override
            public void onFailure(String tag, int errorNo, String message) {
                String msg = HttpErrorNo.getDeviceMsg(errorNo, message);
                ToastHelper.showToast(msg);
                notifyView();
            }

            @Override
            public void onStart(String tag) {
            }
        });
        // Requests the first page, index 0, of the files under this record's tag.
        api.list(0, tag);
    }

    /**
     * 更新界面
     */
    @SuppressLint("NotifyDataSetChanged")
    private void updateRecord(int curCount) {
        // Clamps the target to what was fetched; for example, 7 records with a target of 10 gives
        // 7.
        if (recordList.size() < curCount) {
            curCount = recordList.size();
        }

        // Starts at the current count so only new items are appended. Each new item starts its own
        // file-list request.
        for (int j = mRecordCurCount; j < curCount; j++) {
            ActionRecord actionRecord = recordList.get(j);
            String tag = actionRecord.getTag();
            MultipleRecent multipleRecent = new MultipleRecent(actionRecord);
            mRecordList.add(multipleRecent);

            getFileList(tag, multipleRecent);
        }

        mAdapter.notifyDataSetChanged();
        // Updated only after the loop, which also reads the old value as its start.
        mRecordCurCount = curCount;
    }

    private void showDeleteDialog(Boolean isClearAll) {
        ArrayList<MultipleRecent> dels = isClearAll ? mRecordList : mSelectedList;
        int size = dels.size();
        // The count in the title is the number of items that will be sent: all displayed records,
        // or the selection.
        new LenovoDialog.Builder(mainActivity).title(String.format(getString(isClearAll ? R.string.format_delete_recent_record_all : R.string.format_delete_recent_record), size))
                .negative(R.string.cancel)
                .onNegative((dialog, which) -> dialog.dismiss())
                .positive(R.string.confirm)
                .onPositive((dialog, which) -> {
                    dialog.dismiss();
                    // Deletion starts only after the user confirms.
                    deleteRecord(isClearAll);
                })
                .show();
    }

    private void deleteRecord(Boolean isClearAll) {
        // Clear all still collects the tags of displayed records only, and passes the flag to the
        // delete request alongside them.
        ArrayList<MultipleRecent> dels = isClearAll ? mRecordList : mSelectedList;
        ArrayList<String> list = new ArrayList<>();
        for (MultipleRecent item : dels) {
            list.add(item.getRecord().getTag());
        }

        DeleteRecentOneDeviceApi api = new DeleteRecentOneDeviceApi(mLoginEliSt);
        api.setListener(new DeleteRecentOneDeviceApi.OnRecentDeleteListener() {
            @Override
            public void onSuccess(String tag) {
                ToastHelper.showToast(R.string.tip_delete_success);
                // Reloads from the dates, which also resets the lists and leaves select mode.
                getDate();
            }

            @Override
            public void onFailure(String tag, int errorNo, String message) {
                String msg = HttpErrorNo.getDeviceMsg(errorNo, message);
                // On failure, the lists and select mode are left unchanged.
                ToastHelper.showToast(msg);
            }

            @Override
            public void onStart(String tag) {
            }
        });
        api.delete(list, isClearAll);
    }

    @SuppressLint("NotifyDataSetChanged")
    private void notifyView() {
        if (mRecordList.isEmpty()) {
            mEmptyLayout.setVisibility(View.VISIBLE);
            mPullRefreshLayout.setVisibility(View.GONE);
        } else {
            mEmptyLayout.setVisibility(View.GONE);
            mPullRefreshLayout.setVisibility(View.VISIBLE);
        }
        // Clear all is hidden whenever nothing is displayed.
        mTitleBackLayout.setRightTxtVisible(EmptyUtils.isEmpty(mRecordList) ? View.INVISIBLE : View.VISIBLE);
        mainActivity.dismissLoading();
        // Both spinners are stopped whichever one started the request.
        mRefreshHeaderView.stopRefresh();
        mRefreshFooterView.stopLoad();
    }
}
