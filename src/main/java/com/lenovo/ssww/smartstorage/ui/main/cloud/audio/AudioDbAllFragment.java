/*
 * Shows the audio files of a device database in a pull-to-refresh list, loading them page by page
 * and letting the user select files and run file actions on them. onResume, a header pull or a
 * finished delete or rename reloads page 0, and a footer pull asks for the next page. Each load
 * goes through getOneFileList, whose callbacks fill mFileList and then call notifyRefreshComplete
 * to redraw the list, the empty view and the selection bars. mFileList and mSelectedList are
 * shared by reference with OneFileListAdapter, so the listeners change them and then notify the
 * adapter. setMultiModel switches select mode, and FileManagePanel actions are passed to
 * OneFileManage.
 */
package com.lenovo.ssww.smartstorage.ui.main.cloud.audio;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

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

public class AudioDbAllFragment extends Fragment {
    private final static String TAG = AudioDbAllFragment.class.getSimpleName();
    /**
     * Set in onCreateView by casting getActivity, so this fragment must be hosted by an
     * AudioDbActivity; it supplies view lookup, the loading dialog, the title bar and the backup
     * uuid.
     */
    AudioDbActivity mAudioDbActivity;
    private EmptyLayout mEmptyLayout;
    private PullRefreshLayout mPullRefreshLayout;
    private NormalHeaderView mRefreshHeaderView;
    private NormalFooterView mRefreshFooterView;
    private FileManagePanel mManagePanel;

    private final OneFileType mFileType= OneFileType.AUDIO;

    private OneFileListAdapter mAdapter;

    /**
     * mPage is the zero-based index of the last page that returned files, and mPages is the total
     * page count from that response. For example, with pages=3 and page 2 loaded, the footer check
     * 2+1==3 shows "all loaded".
     */
    int mPage = 0;
    int mPages = 0;
    LoginEliSt mLoginEliSt = null;
    private UserSettings mUserSettings = null;
    /**
     * Both lists are handed to the adapter by reference, and selection entries are OneFile objects
     * from mFileList that are removed by equality.
     */
    final ArrayList<OneFile> mFileList = new ArrayList<>();
    final ArrayList<OneFile> mSelectedList = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_media_db_all, container, false);
        // Must run before initViews, because the adapter is built with mLoginEliSt.
        initLoginSession();
        mAudioDbActivity = (AudioDbActivity) getActivity();
        initViews(view);
        return view;
    }

    private void initLoginSession() {
        // Any exception, such as from a missing session, is ignored and leaves mUserSettings null;
        // getOneFileList reads the session again before each request.
        try {
            mLoginEliSt = LoginManage.getInstance().getLoginEliSt();
            mUserSettings = mLoginEliSt.getUserSettings();
        }catch (Exception ignored) {
        }
    }

    private void initViews(View view) {
        mPullRefreshLayout = mAudioDbActivity.$(view, R.id.layout_recycler_view, 0);
        mManagePanel = mAudioDbActivity.$(view, R.id.layout_operate_bottom_panel);
        mRefreshHeaderView = mAudioDbActivity.$(view, R.id.pull_refresh_header);
        mRefreshHeaderView.setOnRefreshListener(headerView -> headerView.postDelayed(() -> {
            mAudioDbActivity.showLoading(R.string.loading, true);
            // Waits 350 ms after the pull, shows the loading dialog and reloads from page 0, which
            // replaces the whole list.
            getOneFileList(0);
        }, 350));

        mRefreshFooterView = mAudioDbActivity.$(view, R.id.pull_load_more_footer);
        mRefreshFooterView.setOnLoadListener(footerView -> footerView.postDelayed(() -> {
            // With the initial values mPage=0 and mPages=0, 0+1 is not 0, so a footer pull before
            // any successful load still asks for page 1.
            if(mPage +1 == mPages) {
                ToastHelper.showToast(R.string.all_loaded);
                mRefreshFooterView.stopLoad();
            }
            else {
                // If select mode is on with nothing selected, this passes false and leaves select
                // mode; if the mode already equals the flag, setMultiModel returns without change.
                setMultiModel(!mSelectedList.isEmpty(), 0);

                mAudioDbActivity.showLoading(R.string.loading, true);
                getOneFileList(mPage +1);
            }
        }, 350));

        mEmptyLayout = mAudioDbActivity.$(view, R.id.layout_empty);
        mEmptyLayout.setEmptyContent(R.string.txt_empty_audio);
        mEmptyLayout.setEmptyImage(R.drawable.empty_audio);
        // Stays hidden until the first load completes, and notifyRefreshComplete then chooses
        // between this view and the list.
        mEmptyLayout.setVisibility(View.GONE);

        initAdapter(view);
    }


    private void initAdapter(View view) {
        mAdapter = new OneFileListAdapter(mAudioDbActivity, mLoginEliSt, mFileList, mSelectedList);
        // Makes rows checkable so the adapter can show cb_select, whose state the click listeners
        // read to decide between add and remove.
        mAdapter.setCheckAble(true);
        mAdapter.setOnItemClickListener(mFileItemClickListener);
        mAdapter.setOnItemLongClickListener(mFileItemLongClickListener);

        // Registering ibtn_select is what routes its taps to mFileItemChildClickListener.
        mAdapter.addChildClickViewIds(R.id.ibtn_select);
        mAdapter.setOnItemChildClickListener(mFileItemChildClickListener);

        RecyclerView recyclerView = mAudioDbActivity.$(view, R.id.recycler_view);
        recyclerView.setLayoutManager(new RecyclerLinearLayoutManager(mAudioDbActivity));
        recyclerView.setAdapter(mAdapter);
    }


    /**
     * Called after every load outcome, including the early returns in getOneFileList and failures,
     * so the loading dialog and the header and footer spinners always stop. If nothing is selected
     * it leaves select mode and hides the panels, then refreshes the counts and the adapter.
     */
    final void notifyRefreshComplete() {
        boolean isEmpty = mFileList.isEmpty();

        mEmptyLayout.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        mPullRefreshLayout.setVisibility(isEmpty ? View.GONE : View.VISIBLE);

        mAudioDbActivity.dismissLoading();
        mRefreshFooterView.stopLoad();
        mRefreshHeaderView.stopRefresh();

        if(mSelectedList.isEmpty()) {
            setMultiModel(false, 0);
            // setMultiModel hides the panels only when the mode actually changes, so this explicit
            // call also hides them when the adapter was already out of select mode.
            showSelectAndOperatePanel(false);
        }

        updateSelectBar(mFileList.size(), mSelectedList.size());
        mAdapter.notifyDataSetChanged();
    }



    private void showManageBar(boolean show) {
        if (show) mManagePanel.showPanel(true);
        else mManagePanel.hidePanel(true, false);
    }

    private void showSelectAndOperatePanel(boolean show) {
        if (show) {
            showManageBar(true);
            showSelectBar(true);
        }
        else {
            showManageBar(false);
            showSelectBar(false);
            // Hiding the panels always empties the selection, so every path that leaves select
            // mode drops the selected files.
            mSelectedList.clear();
        }
    }

    private void showSelectBar(boolean show) {
        mAudioDbActivity.mTitleBackLayout.showSelectedView(show, false);
    }

    /**
     * single is true only for the MORE action; the other callers pass false.
     */
    final void updateSelectAndManagePanel(boolean single) {
        updateSelectBar(mFileList.size(), mSelectedList.size());
        updateManageBar(mFileType, mSelectedList, single);
    }

    private void updateManageBar(OneFileType fileType, ArrayList<OneFile> selectedList, boolean single) {
        // The listener is set again on every update before the panel items are rebuilt from the
        // current selection.
        mManagePanel.setOnOperateListener(mFileManageListener);
        mManagePanel.updatePanelItems(fileType, single, selectedList);
    }

    private void updateSelectBar(int allCount, int selectedCount) {
        mAudioDbActivity.mTitleBackLayout.updateCount(allCount, selectedCount);
    }



    /**
     * The counts are read from the shared lists after the adapter has changed the selection, and
     * the panel is then rebuilt from mSelectedList.
     */
    public void doAll(boolean chooseAll) {
        mAdapter.selectAllItem(chooseAll);
        mAdapter.notifyDataSetChanged();

        mAudioDbActivity.mTitleBackLayout.updateCount(mFileList.size(), mSelectedList.size());
        updateSelectAndManagePanel(false);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Leaving the screen exits select mode, which also clears the selection and hides the
        // panels.
        setMultiModel(false, 0);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Loads only when the list is empty, so coming back to the fragment keeps the pages
        // already loaded.
        if(mFileList.isEmpty()) {
            mAudioDbActivity.showLoading(R.string.loading, true);
            getOneFileList(0);
        }
    }

    /**
     * Returns false without doing anything when the mode already matches. When entering, a pos of
     * 0 or more must be a valid index of mFileList, and that file is preselected; a negative pos
     * enters without preselecting. The panels are updated before the item is added, so callers
     * refresh them again afterwards.
     */
    public boolean setMultiModel(boolean isMultiModel, int pos) {
        if(mAdapter.isSelectMode == isMultiModel) {
            return false;
        }
        if(isMultiModel) {
            updateSelectAndManagePanel(false);
            showSelectAndOperatePanel(true);
            mAdapter.setSelectMode(true);

            if(pos >= 0) {
                mSelectedList.add(mFileList.get(pos));
                mAdapter.notifyDataSetChanged();
            }
        } else {
            showSelectAndOperatePanel(false);
            mAdapter.setSelectMode(false);
            mAdapter.notifyDataSetChanged();
        }
        return true;
    }

    private final OnItemClickListener mFileItemClickListener = new OnItemClickListener() {
        @Override
        public void onItemClick(@NonNull BaseQuickAdapter adapter, @NonNull View view, int position) {
            // The checkbox still shows the state before the tap, so a checked row is removed from
            // the selection and an unchecked row is added.
            if(mAdapter.isSelectMode) {
                CheckBox mSelectCB = mAudioDbActivity.$(view, R.id.cb_select);
                OneFile oneFile = mFileList.get(position);
                if(mSelectCB.isChecked()) {
                    mSelectedList.remove(oneFile);
                } else {
                    mSelectedList.add(oneFile);
                }
                mAdapter.notifyDataSetChanged();
                updateSelectAndManagePanel(false);
            } else {
                // Outside select mode, a tap opens the file and passes the whole list and the
                // position, so the opener has the neighbouring files too.
                FileUtils.openOneFile(mLoginEliSt, mAudioDbActivity, position, mFileList, mFileType);
            }
        }
    };

    private final OnItemLongClickListener mFileItemLongClickListener = new OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(@NonNull BaseQuickAdapter adapter, @NonNull View view, int position) {
            if(!mAdapter.isSelectMode) {
                // A long press in normal mode enters select mode with the pressed file
                // preselected.
                setMultiModel(true, position);
            } else {
                CheckBox mSelectCB = mAudioDbActivity.$(view, R.id.cb_select);
                OneFile oneFile = mFileList.get(position);
                if(mSelectCB.isChecked()) {
                    mSelectedList.remove(oneFile);
                } else {
                    mSelectedList.add(oneFile);
                }
                mAdapter.notifyDataSetChanged();
            }
            // Needed even after setMultiModel, because setMultiModel rebuilt the panel before
            // adding the file.
            updateSelectAndManagePanel(false);
            return true;
        }
    };

    private final OnItemChildClickListener mFileItemChildClickListener = new OnItemChildClickListener() {
        @Override
        public void onItemChildClick(@NonNull BaseQuickAdapter adapter, View view, int position) {
            if(view.getId() == R.id.ibtn_select) {
                if(mAdapter.isSelectMode) {
                    // The checkbox is fetched from the adapter by position, because the clicked
                    // view here is the button and not the row.
                    CheckBox mSelectCB = (CheckBox) adapter.getViewByPosition(position, R.id.cb_select);
                    OneFile oneFile = mFileList.get(position);
                    if (mSelectCB.isChecked()) {
                        mSelectedList.remove(oneFile);
                    } else {
                        mSelectedList.add(oneFile);
                    }
                    mAdapter.notifyDataSetChanged();
                } else {
                    setMultiModel(true, position);
                }
                updateSelectAndManagePanel(false);
            }
        }
    };

    private final FileManagePanel.OnFileManageListener mFileManageListener = new FileManagePanel.OnFileManageListener() {
        @SuppressLint("NewApi")
        @Override
        public void onClick(View v, ArrayList<?> elements, FileManageAction action) {
            // An empty selection only shows a hint and runs no action.
            if (EmptyUtils.isEmpty(elements)) {
                ToastHelper.showToast(R.string.tip_select_file);
                return;
            }
            // Runs when an action finishes. Delete and rename reload page 0 with the loading
            // dialog, a move-in reloads page 0 after 3000 ms without it, attributes do nothing,
            // and every other action redraws the list and leaves select mode.
            OneFileManage oneFileManage = new OneFileManage(mAudioDbActivity, mLoginEliSt, false, (success, msg) -> {
                switch (action) {
                    case DELETE:
                    case RENAME:
                        mAudioDbActivity.showLoading(R.string.loading, true);
                        getOneFileList(0);
                        break;
                    case MOVE_IN:
                        new Handler().postDelayed(() -> getOneFileList(0), 3000);
                        break;
                    case ATTR:
                        break;
                    default:
                        notifyRefreshComplete();

                        setMultiModel(false, 0);
                        break;
                }
            });

            // BACK and MORE only rebuild the panel items, with MORE using the single-file layout;
            // every other action goes to OneFileManage, with the elements cast to OneFile.
            switch (action) {
                case BACK:
                    updateSelectAndManagePanel(false);
                    break;

                case MORE:
                    updateSelectAndManagePanel(true);
                    break;

                default:
                    oneFileManage.manage(action, (ArrayList<OneFile>) elements);
                    break;
            }
        }

        @Override
        public void onDismiss() {
        }
    };

// 加载数据

    protected void getOneFileList(int page) {
        // When the activity reports an invalid refresh, the request is skipped and only the UI
        // state is finished.
        if(mAudioDbActivity.isInvalidRefresh()) {
            notifyRefreshComplete();
            return;
        }

        if(mAudioDbActivity.isNeedRefreshToken()) {
            // While the token needs refreshing, the same page is retried every 2000 ms until the
            // activity flag clears.
            new Handler().postDelayed(() -> getOneFileList(page), 2000);
            return;
        }

        // The session is read again for each request, so a renewed token is picked up.
        mLoginEliSt = LoginManage.getInstance().getLoginEliSt();
        if(mLoginEliSt == null) {
            notifyRefreshComplete();
            return;
        }

        ListDbOneDeviceApi listDbOneDeviceApi = new ListDbOneDeviceApi(mLoginEliSt, mFileType);
        listDbOneDeviceApi.setOnFileListListener(new ListDbOneDeviceApi.OnFileDBListListener() {
            @Override
            public void onStart(String requestId) {
            }

            @Override
            public void onSuccess(String requestId, OneFileType type, int count, int pages, int page, ArrayList<OneFile> list) {
                // Page 0 replaces the list and clears the selection; any later page is appended.
                if(page == 0) {
                    mFileList.clear();
                    mSelectedList.clear();
                }
                // An empty result leaves mPage and mPages unchanged, so a later footer pull asks
                // for the same next page again.
                if(!EmptyUtils.isEmpty(list)) {
                    mFileList.addAll(list);
                    mPage = page;
                    mPages = pages;
                }
                notifyRefreshComplete();
            }

            @Override
            public void onFailure(String requestId, int errno, String errmsg) {
                switch (errno) {
                    case HttpErrorNo.ERR_ONE_NO_LOGIN:
                        // 重新获取 token
                        EliVtManage.getInstance().refreshEliVt();
                        // Retries the same page 2000 ms after asking for a new token;
                        // notifyRefreshComplete below still runs, so the dialog closes while the
                        // retry is pending.
                        new Handler().postDelayed(() -> getOneFileList(page), 2000);
                        break;

                    case HttpErrorNo.ERR_CONNECT_REFUSED:
                    case HttpErrorNo.ERR_UNABLE_HOST:

                        // Connection-refused and unknown-host errors show a dialog that can only
                        // be closed with its button.
                        new LenovoDialog.Builder(mAudioDbActivity)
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
                notifyRefreshComplete();
            }
        });

        mUserSettings = mLoginEliSt.getUserSettings();
        // The sort order comes from the current session's user settings, which getLoginEliSt must
        // provide.
        FileOrderType orderType = FileOrderType.getType(mUserSettings.getFileOrderType());
        // The listener is attached before list is called, so the callbacks are in place when the
        // request is made; 100 goes to setPageNum and the uuid comes from the activity's current
        // backup.
        listDbOneDeviceApi.setPageNum(100);
        listDbOneDeviceApi.setUuid(mAudioDbActivity.mCurBackupUuid);

        listDbOneDeviceApi.setOrder(orderType.toString());
        listDbOneDeviceApi.list(page);
    }

}
