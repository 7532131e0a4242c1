/*
 * Shows the audio files from a device's media database that belong to one artist or one album,
 * chosen by extras from the launching intent. Each load goes through getOneFileList, whose reply
 * handler replaces the shared file list on page 0 or appends to it on later pages, then calls
 * notifyRefreshComplete to sync the empty view, counts and refresh spinners. The same file and
 * selection lists back the adapter, the title counter and the bottom manage panel, so every change
 * to either list is followed by a notify or count update. onCreate reads the extras and builds
 * views, and onResume starts the first load while the list is empty. A sort popup writes the
 * chosen order into the user settings, and each later request reads it from there.
 */
package com.lenovo.ssww.smartstorage.ui.main.cloud.audio;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemChildClickListener;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.chad.library.adapter.base.listener.OnItemLongClickListener;
import com.lenovo.ssww.smartstorage.R;
import com.lenovo.ssww.smartstorage.constant.HttpErrorNo;
import com.lenovo.ssww.smartstorage.db.bean.UserSettings;
import com.lenovo.ssww.smartstorage.db.dao.UserSettingDao;
import com.lenovo.ssww.smartstorage.model.EliVtManage;
import com.lenovo.ssww.smartstorage.model.LoginManage;
import com.lenovo.ssww.smartstorage.model.OneFileManage;
import com.lenovo.ssww.smartstorage.model.adapter.OneFileListAdapter;
import com.lenovo.ssww.smartstorage.model.deviceapi.api.file.ListDbOneDeviceApi;
import com.lenovo.ssww.smartstorage.model.deviceapi.bean.file.FileManageAction;
import com.lenovo.ssww.smartstorage.model.deviceapi.bean.file.FileOrderType;
import com.lenovo.ssww.smartstorage.model.deviceapi.bean.file.OneFile;
import com.lenovo.ssww.smartstorage.model.deviceapi.bean.file.OneFileType;
import com.lenovo.ssww.smartstorage.ui.base.MyBaseActivity;
import com.lenovo.ssww.smartstorage.ui.main.cloud.SearchActivity;
import com.lenovo.ssww.smartstorage.utils.EmptyUtils;
import com.lenovo.ssww.smartstorage.utils.FileUtils;
import com.lenovo.ssww.smartstorage.widget.ClearEditText;
import com.lenovo.ssww.smartstorage.widget.EmptyLayout;
import com.lenovo.ssww.smartstorage.widget.FileManagePanel;
import com.lenovo.ssww.smartstorage.widget.RecyclerLinearLayoutManager;
import com.lenovo.ssww.smartstorage.widget.TitleBackLayout;
import com.lenovo.ssww.smartstorage.widget.popmenu.DropPopMenu;
import com.lenovo.ssww.smartstorage.widget.popmenu.MenuItem;
import com.lenovo.ssww.smartstorage.widget.pullrefreshview.layout.PullRefreshLayout;
import com.lenovo.ssww.smartstorage.widget.refresh.NormalFooterView;
import com.lenovo.ssww.smartstorage.widget.refresh.NormalHeaderView;
import com.lenovo.ssww.smartstorage.widget.toast.ToastHelper;
import com.lenovo.ssww.smartstorage.widget.tools.dialog.lenovoDialog.LenovoDialog;

import java.util.ArrayList;
import java.util.List;

public class AudioDbDetailActivity extends MyBaseActivity {

    private static final String TAG = "AudioDbDetailActivity";

    /**
     * Chooses the query and title: true filters by artist, false by album name.
     */
    private boolean   isArtist;

    /**
     * Zero-based page of the last reply that had entries, and the page total from that reply; the
     * load-more footer compares them.
     */
    int mPage  = 0;
    int mPages = 0;

    private final OneFileType mFileType  = OneFileType.AUDIO;

    private       FileOrderType mOrderType   = FileOrderType.TIME_DESC;

    private EmptyLayout       mEmptyLayout;
    /**
     * Both lists are handed to the adapter when it is built and are changed in place afterwards,
     * so each change is followed by notifyDataSetChanged or a count update.
     */
    final   ArrayList<OneFile> mFileList     = new ArrayList<>();
    final   ArrayList<OneFile> mSelectedList = new ArrayList<>();

    private OneFileListAdapter mListAdapter;

    private PullRefreshLayout mPullRefreshLayout;

    private NormalFooterView mRefreshFooterView;

    private NormalHeaderView mRefreshHeaderView;

    private TitleBackLayout mTitleBackLayout;

    private FileManagePanel mManagePanel;

    /**
     * Stays null until the first getOneFileList run reads it from the login state; the sort popup
     * does nothing while it is null.
     */
    private UserSettings    mUserSettings    = null;
    private     String     artist           ="";
    private     String     albumName        ="";

    /**
     * Sent with each list request and passed on to the search screen.
     */
    protected String mCurBackupUuid = "";

    /*---------------------- File Item Listener:begin --------------------*/

    private final OnItemClickListener     mFileItemClickListener      = new OnItemClickListener() {
        @Override
        public void onItemClick(@NonNull BaseQuickAdapter<?, ?> adapter, @NonNull View view, int position) {
            // In select mode a tap toggles the file: the checkbox's state before the toggle
            // decides whether the file leaves or joins the selection, so list and checkbox stay in
            // step.
            if (mListAdapter.isSelectMode) {
                CheckBox   cbSelect = $(view, R.id.cb_select);
                final OneFile oneFile = mFileList.get(position);
                if (cbSelect.isChecked()) {
                    mSelectedList.remove(oneFile);
                } else {
                    mSelectedList.add(oneFile);
                }
                //toggle select status.
                cbSelect.toggle();
                updateSelectPosition();
                mListAdapter.notifyDataSetChanged();
                updateSelectAndManagePanel(false);
            } else {
                // Outside select mode the tap opens the file, passing the whole list and the
                // tapped position rather than one file.
                FileUtils.openOneFile(mLoginEliSt,AudioDbDetailActivity.this, position, mFileList, mFileType);
            }
        }
    };

    private final OnItemLongClickListener mFileItemLongClickListener  = new OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(@NonNull BaseQuickAdapter<?, ?> adapter, @NonNull View view, int position) {
            // A long press enters select mode with the pressed file as the only selection, or
            // toggles that file if select mode is already on; true is returned so the press is
            // consumed.
            if (!mListAdapter.isSelectMode) {
                setMultiModel(true, position);
            } else {
                CheckBox  cbSelect = $(view, R.id.cb_select);
                OneFile oneFile = mFileList.get(position);
                if (cbSelect.isChecked()) {
                    mSelectedList.remove(oneFile);
                } else {
                    mSelectedList.add(oneFile);
                }
                //toggle select status.
                cbSelect.toggle();
                updateSelectPosition();
                mListAdapter.notifyDataSetChanged();
            }

            updateSelectView();

            updateSelectAndManagePanel(false);
            return true;
        }
    };

    private final OnItemChildClickListener mFileItemChildClickListener = new OnItemChildClickListener() {
        @Override
        public void onItemChildClick(@NonNull BaseQuickAdapter<?, ?> baseQuickAdapter, View view, int position) {
            // Only the select button is registered as a child view in initAdapter, so other ids
            // fall through with no action.
            boolean isSelectMode = mListAdapter.isSelectMode;
            if (view.getId() == R.id.ibtn_select) {
                if (isSelectMode) {
                    // The checkbox is looked up through the adapter by position, because the
                    // clicked view here is the button, not the row.
                    CheckBox   cbSelect = (CheckBox) baseQuickAdapter.getViewByPosition(position, R.id.cb_select);
                    final OneFile oneFile = mFileList.get(position);
                    if (cbSelect.isChecked()) {
                        mSelectedList.remove(oneFile);
                    } else {
                        mSelectedList.add(oneFile);
                    }
                    //toggle select status.
                    cbSelect.toggle();
                    updateSelectPosition();
                    mListAdapter.notifyDataSetChanged();
                } else {
                    // Tapping the select button outside select mode acts like a long press and
                    // preselects this row.
                    setMultiModel(true, position);
                }

                updateSelectView();

                updateSelectAndManagePanel(false);
            }
        }
    };

    /*---------------------- File Item Listener:end --------------------*/
    /*---------------------- For Interface:begin --------------------*/

    private final FileManagePanel.OnFileManageListener mFileManageListener = new FileManagePanel.OnFileManageListener() {
        @RequiresApi(api = Build.VERSION_CODES.M)
        @Override
        public void onClick(View fromView, ArrayList<?> viewList, FileManageAction action) {
            // An empty selection shows a hint and returns before any manage work is built.
            if (EmptyUtils.isEmpty(viewList)) {
                ToastHelper.showToast(R.string.tip_select_file);
                return;
            }

            // The callback runs after the manage action finishes and picks the follow-up by
            // action; the success flag is not checked.
            OneFileManage fileManage = new OneFileManage(AudioDbDetailActivity.this, mLoginEliSt, false, (success, content) -> {
                switch (action) {
                    case ATTR:
                        break;
                    // DELETE falls through to RENAME: both show the loading view and reload from
                    // page 0.
                    case DELETE:

                    case RENAME:
                        showLoading(R.string.loading, true);
                        getOneFileList(0);
                        break;

                    // MOVE_IN reloads page 0 after a 3 second delay instead of at once.
                    case MOVE_IN:
                        new Handler().postDelayed(() -> {
                            getOneFileList(0);
                        }, 3 * 1000);
                        break;


                    // MOVE_OUT, SHARE and DOWNLOAD fall through to default: the list is not
                    // reloaded, but spinners stop and select mode ends.
                    case MOVE_OUT:

                    case SHARE:

                    case DOWNLOAD:
                    default:
                        notifyRefreshComplete();
                        setMultiModel(false, 0);
                        break;
                }
            });
            // MORE and BACK only redraw the panel, with the extra functions shown for MORE; every
            // other action is passed to the manager.
            switch (action) {
                case MORE:
                case BACK:
                    updateSelectAndManagePanel(action == FileManageAction.MORE/*showMore*/);
                    break;
                default:
                    fileManage.manage(action, (ArrayList<OneFile>) viewList);
                    break;
            }
        }

        @Override
        public void onDismiss() {
        }
    };

    /*---------------------- For Interface:end --------------------*/
    /*---------------------- For Network Method:begin --------------------*/

    final void getOneFileList(final int page) {
        // Both early checks end with the spinners stopped or a retry, so a refresh gesture never
        // hangs.
        if(isInvalidRefresh()){
            notifyRefreshComplete();
            return;
        }
        if(isNeedRefreshToken()){
            // While the token needs refreshing, the same page is asked for again every 2 seconds
            // until the check passes.
            new Handler().postDelayed(() -> {
                getOneFileList(page);
            }, 2*1000);
            return;
        }
        mLoginEliSt = LoginManage.getInstance().getLoginEliSt();
        if (mLoginEliSt == null) {
            notifyRefreshComplete();
            return;
        }

        if (mUserSettings == null) {
            mUserSettings = mLoginEliSt.getUserSettings();
        }

        ListDbOneDeviceApi listDbOneDeviceApi = new ListDbOneDeviceApi(mLoginEliSt, mFileType);
        listDbOneDeviceApi.setOnFileListListener(new ListDbOneDeviceApi.OnFileDBListListener() {
            @Override
            public void onStart(String cmdType) {

            }

            @Override
            public void onSuccess(String cmdType, OneFileType fileType, int total, int pages, int pageNum, ArrayList<OneFile> list) {
                // Page 0 starts a fresh result, so both lists are cleared; a later page only
                // appends.
                if (pageNum == 0) {
                    mFileList.clear();
                    mSelectedList.clear();
                }
                // An empty reply leaves mPage and mPages as they were, so load-more asks for the
                // same next page again.
                if (!EmptyUtils.isEmpty(list)) {
                    mFileList.addAll(list);
                    mPage = pageNum;
                    mPages = pages;
                }
                notifyRefreshComplete();
            }

            @Override
            public void onFailure(String cmdType, int errCode, String errMsg) {
                // A not-logged-in error refreshes the login credentials and retries the same page
                // after 2 seconds; other errors are reported once.
                if(errCode !=HttpErrorNo.ERR_ONE_NO_LOGIN){
                    // Refused or unresolvable connections show a dialog whose confirm button
                    // leaves for the device screen; other errors show a toast message.
                    if (errCode == HttpErrorNo.ERR_CONNECT_REFUSED||errCode == HttpErrorNo.ERR_UNABLE_HOST) {
                        new LenovoDialog.Builder(AudioDbDetailActivity.this)
                                .title(R.string.tips)
                                .content(R.string.request_connection_refused)
                                .neutral(R.string.confirm)
                                .onNeutral((dialogInterface, dialogAction) -> {
                                    dialogInterface.dismiss();
                                    gotoDeviceActivity(false);
                                }).show();
                    } else {
                        ToastHelper.showToast(HttpErrorNo.getDeviceMsg(errCode, errMsg));
                    }
                }else{
                    EliVtManage.getInstance().refreshEliVt();
                    new Handler().postDelayed(() -> {
                        getOneFileList(page);
                    }, 2*1000);
                }

                // Runs on every failure, including the retry path, so the spinners stop while the
                // retry waits.
                notifyRefreshComplete();
            }
        });
        // The order is read from the user settings on every request, which is how a choice in the
        // sort popup reaches the server.
        mOrderType = FileOrderType.getType(mUserSettings.getFileOrderType());
        listDbOneDeviceApi.setPageNum(100);
        listDbOneDeviceApi.setUuid(mCurBackupUuid);
        // An empty name is sent as "unknown"; a "#" name is sent unchanged, though the title shows
        // it as unknown.
        if (isArtist) {
            listDbOneDeviceApi.setArtist(!EmptyUtils.isEmpty(artist)? artist : "unknown");
        } else {
            listDbOneDeviceApi.setAlbumName(!EmptyUtils.isEmpty(albumName)? albumName : "unknown");
        }
        listDbOneDeviceApi.setOrder(mOrderType.toString());
        listDbOneDeviceApi.list(page);
    }

    /*---------------------- For Network Method:end --------------------*/

    private void initAdapter() {
        // mLoginEliSt must already be set, which onCreate does before initView.
        mListAdapter = new OneFileListAdapter(this, mLoginEliSt, mFileList, mSelectedList);
        mListAdapter.setCheckAble(true);
        mListAdapter.setOnItemClickListener(mFileItemClickListener);
        mListAdapter.setOnItemLongClickListener(mFileItemLongClickListener);

        mListAdapter.addChildClickViewIds(R.id.ibtn_select);
        mListAdapter.setOnItemChildClickListener(mFileItemChildClickListener);

        RecyclerView rvFileList = $(R.id.recycler_view);
        rvFileList.setLayoutManager(new RecyclerLinearLayoutManager(this));
        rvFileList.setAdapter(mListAdapter);
    }

    private void initEmptyLayout() {
        // Hidden at first; notifyRefreshComplete shows it when a load leaves the list empty.
        mEmptyLayout = $(R.id.layout_empty, View.GONE);
        mEmptyLayout.setEmptyImage(R.drawable.empty_audio);
        mEmptyLayout.setEmptyContent(R.string.txt_empty_audio);
    }

    private void initTitleLayout() {
        mTitleBackLayout = $(R.id.audio_title);
        // An empty or "#" name falls back to the unknown-artist or unknown-album text, for example
        // artist "#" shows the unknown-artist title.
        mTitleBackLayout.setTitle(isArtist?!EmptyUtils.isEmpty(artist)&&!"#".equals(artist) ? artist : getString(R.string.txt_unknow_artist): !EmptyUtils.isEmpty(albumName)&&!"#".equals(albumName) ? albumName : getString(R.string.txt_unknow_album) );

        mTitleBackLayout.setLeftTextVisible(false);
        mTitleBackLayout.setTransBtnVisible(View.GONE);
        mTitleBackLayout.setUploadBtnVisible(View.GONE);
        mTitleBackLayout.setArrowVisible(View.GONE);
        mTitleBackLayout.addBackClickListener(view -> {
            AudioDbDetailActivity.this.finish();
        });
        // Closing the title's select view deselects everything and hides the panel; its select
        // control selects or clears all files.
        mTitleBackLayout.setOnSelectListener(new TitleBackLayout.OnFileSelectListener() {

            @Override
            public void onDismiss() {
                doAll(false);
                showSelectAndOperatePanel(false);
            }

            @Override
            public void onSelect(boolean select) {
                doAll(select);
            }
        });

    }

    private void initView() {
        mPullRefreshLayout = $(R.id.layout_recycler_view, View.VISIBLE);

        mRefreshHeaderView = $(R.id.pull_refresh_header);
        // Pull-to-refresh waits 350 ms and then reloads from page 0, which clears both lists in
        // the reply handler.
        mRefreshHeaderView.setOnRefreshListener(view -> view.postDelayed(
                () -> getOneFileList(0), 350)
        );

        mRefreshFooterView = $(R.id.pull_load_more_footer);
        mRefreshFooterView.setOnLoadListener(view -> view.postDelayed(
                () -> {
                    // An empty selection leaves select mode before paging. Select mode is never
                    // turned on here.
                    setMultiModel(mListAdapter.isSelectMode && !mSelectedList.isEmpty(), 0);
                    // Pages are numbered from 0, so more can be loaded only while mPage is below
                    // mPages - 1. For example, with mPages = 3 the footer loads pages 1 and 2,
                    // then shows the all-loaded toast. mPage moves on only when the next page's
                    // reply has entries, so a failed or skipped request asks for the same page again.
                    if (mPage < mPages - 1) {
                        getOneFileList(mPage + 1);
                    } else {
                        ToastHelper.showToast(R.string.all_loaded);
                        mRefreshFooterView.stopLoad();
                    }
                },
                350)
        );

        ImageButton btnSort = $(R.id.ibtn_sort);
        btnSort.setOnClickListener(v -> showOrderPopView(v));

        // Title and empty layout are built before the adapter, and the manage panel last, since
        // its listener drives adapter-dependent calls.
        initTitleLayout();
        initEmptyLayout();
        initAdapter();

        showSearchLayout();

        mManagePanel = $(R.id.layout_operate_bottom_panel);
        mManagePanel.setOnOperateListener(mFileManageListener);
    }

    final void notifyRefreshComplete() {

        // Select mode cannot outlive an empty selection or an empty list: either case hides the
        // panel and drops the selection.
        if(mSelectedList.isEmpty()||mFileList.isEmpty()){
            showSelectAndOperatePanel(false);
            mSelectedList.clear();
        }

        // Either the empty layout or the list is visible, never both.
        if (mFileList.isEmpty()) {
            mEmptyLayout.setVisibility(View.VISIBLE);
            mPullRefreshLayout.setVisibility(View.GONE);
        } else {
            mEmptyLayout.setVisibility(View.GONE);
            mPullRefreshLayout.setVisibility(View.VISIBLE);
        }
        dismissLoading();
        // Counts are refreshed before the adapter redraw, then both refresh animations are stopped
        // whatever the load result was.
        mTitleBackLayout.updateCount(mFileList.size(), mSelectedList.size());
        mListAdapter.notifyDataSetChanged();
        mRefreshFooterView.stopLoad();
        mRefreshHeaderView.stopRefresh();
    }

    final void setMultiModel(boolean select, int startPos) {
        // Asking for the mode already in effect does nothing, so the preselected file is not lost
        // by a repeated call.
        if (mListAdapter.isSelectMode == select) {
            return;
        }

        // Entering select mode resets the selection to the single file at startPos, for example a
        // long press on row 4 leaves only that file selected; leaving ignores startPos.
        if (select) {
            updateSelectAndManagePanel(false);
            showSelectAndOperatePanel(true);
            mListAdapter.setSelectMode(true);
            mSelectedList.clear();
            mSelectedList.add(mFileList.get(startPos));
        } else {
            showSelectAndOperatePanel(false);
            mListAdapter.setSelectMode(false);
        }
        mListAdapter.notifyDataSetChanged();
    }

    private final int MOA_POP_MENU_ID_SORT = 1;

    private final int MOA_POP_MENU_ID_TIME_SORT = 2;

    private int selectedSortId;

    private void showOrderPopView(View v) {

        int   selectColor =ContextCompat.getColor(this,R.color.main_color);
        int   normalColor = ContextCompat.getColor(this, R.color.color_271C0C);
        if (mUserSettings == null) {
            return;
        }
        // Types 2 or 3 mark the time entry and 4 or 5 the size entry; any other value keeps the
        // entry marked by the previous popup.
        int sortType =  mUserSettings.getFileOrderType();

        if (sortType == 2 || sortType == 3) {
            selectedSortId = 2;
        } else if (sortType == 4 || sortType == 5) {
            selectedSortId = 1;
        }

        List<MenuItem> menuList = new ArrayList<>();
        if (selectedSortId == MOA_POP_MENU_ID_SORT) {
            // An even order type shows the ascending icon and label, an odd one the descending
            // ones.
            @DrawableRes int img = mUserSettings.getFileOrderType()%2 == 0 ? R.drawable.sort_asc : R.drawable.sort_desc;
            @StringRes int order = mUserSettings.getFileOrderType()%2 == 0 ? R.string.asc : R.string.desc;
            menuList.add(new MenuItem(img, order, MOA_POP_MENU_ID_SORT, getString(R.string.title_cmd_space_sort), selectColor,false,false));
        } else {
            menuList.add(new MenuItem(R.drawable.icon_sort_none, R.string.text_description_image, MOA_POP_MENU_ID_SORT, getString(R.string.title_cmd_space_sort),  normalColor,false,false));
        }

        if (selectedSortId == MOA_POP_MENU_ID_TIME_SORT) {
            @DrawableRes int img = mUserSettings.getFileOrderType()%2 == 0 ? R.drawable.sort_asc : R.drawable.sort_desc;
            @StringRes int order = mUserSettings.getFileOrderType()%2 == 0 ? R.string.asc : R.string.desc;
            menuList.add(new MenuItem(img, order, MOA_POP_MENU_ID_TIME_SORT, getString(R.string.title_cmd_time_sort), selectColor,false,false));
        } else {
            menuList.add(new MenuItem(R.drawable.icon_sort_none, R.string.text_description_image, MOA_POP_MENU_ID_TIME_SORT, getString(R.string.title_cmd_time_sort),  normalColor,false,false));
        }

        DropPopMenu dropPopMenu = new DropPopMenu(this);

        dropPopMenu.setTriangleIndicatorViewColor(0x0F000000);
        dropPopMenu.setBackgroundResource(R.drawable.bg_radius_5_white_shape_black6);

        dropPopMenu.setItemTextColor(0x0F271C0C);

        // Positions 0 and 1 match menu ids 1 and 2, hence position + 1.
        dropPopMenu.setOnItemClickListener((parent, view, position, id, menuItem) -> {
            selectedSortId=position+1;
            FileOrderType orderType = null;
            // Tapping a key flips it only when that key is already ascending; otherwise it becomes
            // ascending. For example TIME_ASC plus a tap on time gives TIME_DESC, and a tap on
            // size gives SIZE_ASC.
            switch (position) {
                case 0:
                    orderType = mOrderType == FileOrderType.SIZE_ASC ? FileOrderType.SIZE_DESC : FileOrderType.SIZE_ASC;
                    break;
                case 1:
                    orderType = mOrderType == FileOrderType.TIME_ASC ? FileOrderType.TIME_DESC : FileOrderType.TIME_ASC;
                    break;
                default:
                    break;
            }
            mOrderType = orderType;
            // The new order is stored in the login state's settings and in the database, then page
            // 0 is reloaded with it.
            mUserSettings.setFileOrderType(FileOrderType.getTypeInter(orderType));
            LoginManage.getInstance().getLoginEliSt().setUserSettings(mUserSettings);
            UserSettingDao.update(mUserSettings);
            getOneFileList(0);
        });

        dropPopMenu.setMenuList(menuList);

        dropPopMenu.show(v);

        // 阴影
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Resets the window alpha to fully opaque once the popup is shown.
        lp.alpha = 1.0f;
        getWindow().setAttributes(lp);
    }

    private void showSearchLayout() {
        RelativeLayout rlSearch = $(R.id.layout_search);
        rlSearch.setVisibility(View.VISIBLE);
        ClearEditText searchEdit = $(R.id.search_edit);
        searchEdit.setHint(R.string.hint_search_audio);
        // The search screen gets the audio type, an empty search path and the current uuid.
        searchEdit.setOnClickListener(v -> {
            Intent intent = new Intent(AudioDbDetailActivity.this, SearchActivity.class);
            intent.putExtra("type", mFileType);
            intent.putExtra("mSearchPath", "");
            intent.putExtra("uuid", mCurBackupUuid);
            startActivity(intent);
        });
    }

    private void showSelectAndOperatePanel(boolean show) {
        showSelectedView(show);
    }

    /**
     * Redraws both the title counter and the panel items from the current selection;
     * isMoreFunctions selects the panel's extended item set.
     */
    final void updateSelectAndManagePanel(boolean isMoreFunctions) {
        updateSelectBar(mFileList.size(), mSelectedList.size());
        updateManageBar(mFileType, mSelectedList, isMoreFunctions);
    }

    private void updateSelectPosition() {
        updateSelectAndManagePanel(false);
        mTitleBackLayout.updateCount(mFileList.size(), mSelectedList.size());
    }

    private void updateSelectView() {
        mTitleBackLayout.updateCount(mFileList.size(), mSelectedList.size());
    }

    /**
     * Selecting all copies every loaded file into the selection; deselecting empties it. Files on
     * pages not yet loaded are not included.
     */
    public void doAll(boolean flag){
        mSelectedList.clear();
        if(flag)
            mSelectedList.addAll(mFileList);
        mTitleBackLayout.updateCount(mFileList.size(), mSelectedList.size());
        mListAdapter.notifyDataSetChanged();
        updateSelectAndManagePanel(false);
    }

    @Override
    public void onBackPressed(){
        // The first back press closes the title's select view and clears the selection; the next,
        // if select mode is still on, hides the panel; only then does the screen close.
        if(mTitleBackLayout.isSelectView()){
            mTitleBackLayout.showSelectedView(false,true);
            mSelectedList.clear();
            return;
        }
        if(mListAdapter.isSelectMode){
            showSelectAndOperatePanel(false);
            return;
        }else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_db_detail);
        Intent intent = getIntent();
        if (intent != null) {
            // isArtist defaults to true when the extra is missing, so an intent without it is
            // treated as an artist view.
            isArtist = intent.getBooleanExtra("isArtist",true);
            artist = intent.getStringExtra("artistName");
            albumName = intent.getStringExtra("albumName");

            mCurBackupUuid = intent.getStringExtra("uuid");
        }
        // Read before initView because the adapter is built with it.
        mLoginEliSt = LoginManage.getInstance().getLoginEliSt();
        initView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen always ends select mode.
        setMultiModel(false, 0);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loads only while nothing is loaded, so coming back from another screen keeps the pages
        // already fetched.
        if (mFileList.isEmpty()) {
            showLoading(R.string.loading, true);
            getOneFileList(0);
        }
    }

    /**
     * 显示/隐藏 选择相关View
     * @param show true:显示
     */
    public void showSelectedView(final boolean show) {
        // Showing or hiding the title select view and the panel also sets the adapter's select
        // mode to the same value.
        if (show) {
            mTitleBackLayout.showSelectedView(true);
            mManagePanel.setVisibility(View.VISIBLE);
            mManagePanel.showPanel(true);
        } else {
            mTitleBackLayout.showSelectedView(false,false);
            mManagePanel.setVisibility(View.GONE);
            mManagePanel.hidePanel(true, false);
        }

        mListAdapter.setSelectMode(show);
    }

    /**
     * 更新操作按钮
     * @param showMore 是否显示更多功能
     */
    public void updateManageBar(OneFileType fileType, ArrayList<OneFile> selectList, boolean showMore) {
        // The listener is registered again on every update before the panel items are rebuilt for
        // the file type and selection.
        mManagePanel.setOnOperateListener(mFileManageListener);
        mManagePanel.updatePanelItems(fileType, showMore, selectList);
    }

    public void updateSelectBar(int total, int selected) {
        // Passes the loaded file count and the selected count to the title bar's counter.
        mTitleBackLayout.updateCount(total, selected);
    }
}
