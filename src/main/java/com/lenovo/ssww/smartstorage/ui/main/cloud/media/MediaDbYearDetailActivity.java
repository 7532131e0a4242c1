/*
 * Shows the pictures or videos of one year or one month in a four-column grid grouped under day
 * headers. It offers pull-to-refresh, load-more paging, and a multi-select mode that drives the
 * bottom management panel. The intent's "yearTimeLine" text sets the title and, through initTime,
 * a start and end time. getOneFileList sends that range, the media type and the uuid to
 * ListDbOneDeviceApi. Results arrive in FileListListener, which fills mFileList and
 * mCurrentPageList; notifyRefreshComplete then appends that page to mGridPhotoSectionList, the
 * list backing the adapter. A selection is held twice, as files in mSelectedList and as grid
 * entries in mSelectedGridPhotoSectionList, and the handlers below update both together.
 */
package com.lenovo.ssww.smartstorage.ui.main.cloud.media;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.CheckBox;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemChildClickListener;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.chad.library.adapter.base.listener.OnItemLongClickListener;
import com.lenovo.ssww.smartstorage.R;
import com.lenovo.ssww.smartstorage.model.LoginEliSt;
import com.lenovo.ssww.smartstorage.model.LoginManage;
import com.lenovo.ssww.smartstorage.model.adapter.OneGridPhotoAdapter;
import com.lenovo.ssww.smartstorage.model.deviceapi.api.file.ListDbOneDeviceApi;
import com.lenovo.ssww.smartstorage.model.deviceapi.bean.file.GridPhotoSection;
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

import java.util.ArrayList;
import java.util.Calendar;

/**
 * 媒体详情界面(所有视频/图片)*
 */
public class MediaDbYearDetailActivity extends MyBaseActivity
{
    private static final String TAG = MediaDbYearDetailActivity.class.getSimpleName();

    private TitleBackLayout mTitleBackLayout;
    private PullRefreshLayout mPullRefreshLayout;
    private NormalHeaderView mRefreshHeaderView;
    private NormalFooterView mRefreshFooterView;
    private FileManagePanel mManagePanel;
    private EmptyLayout mEmptyLayout;

    /** 所有文件列表，包括图片和视频*/
    final ArrayList<OneFile> mFileList = new ArrayList<>();
    /** 当前页的文件列表*/
    final ArrayList<OneFile> mCurrentPageList = new ArrayList<>();
    /** 选中的文件列表 */
    final ArrayList<OneFile> mSelectedList = new ArrayList<>();
    /** 总文件列表 */
    final ArrayList<GridPhotoSection> mGridPhotoSectionList = new ArrayList<>();
    /** 选中的文件列表 */
    final ArrayList<GridPhotoSection> mSelectedGridPhotoSectionList = new ArrayList<>();
    private OneGridPhotoAdapter mGridAdapter;

    /**
     * Read again at the start of each fetch; the adapter was given the value present when
     * initAdapter ran.
     */
    LoginEliSt mLoginEliSt = null;

    /**
     * Last page loaded and total page count, both written by FileListListener only when a
     * non-empty page arrives, so they stay 0 until then.
     */
    int mPage = 0;
    int mPages = 0;

    /** 文件类型 */
    private OneFileType mFileType = OneFileType.PICTURE;
    private String mCurUuid = "";
    /**
     * Bounds of the shown period in epoch milliseconds, set by initTime; both stay 0 if the title
     * does not split into one or two parts.
     */
    private long startTime, endTime;
    private String titleTxt;
    /**
     * Carries only the token-refresh retries, so onPause can cancel all of them at once.
     */
    private final Handler mRetryHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pic_db_year_detail);

        mLoginEliSt = LoginManage.getInstance().getLoginEliSt();

        //初始化标题栏
        initView();
        // onResume runs right after onCreate and also lists page 0, so a first start sends the
        // request twice.
        getOneFileList(0);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Leaving the screen ends multi-select, and removing the queued retries keeps a paused
        // screen from fetching.
        setMultiModel(false, 0);
        mRetryHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Every return to the screen reloads from page 0, which drops any pages added by
        // load-more.
        getOneFileList(0);
    }

    /**
     * Sends one page request; the answer comes back later through FileListListener, which calls
     * notifyRefreshComplete. Page 0 replaces the loaded content, and a higher page is appended to
     * it.
     */
    final void getOneFileList(final int page)
    {
        // When isInvalidRefresh reports true, an empty page is notified so the loading dialog and
        // the pull indicators still stop.
        if (isInvalidRefresh()){
            mCurrentPageList.clear();
            notifyRefreshComplete();
            return;
        }

        // While a token refresh is needed, the same page is retried every 2000 ms until
        // isNeedRefreshToken turns false or onPause clears the handler.
        if (isNeedRefreshToken()){
            mRetryHandler.postDelayed(() -> {
                getOneFileList(page);
            }, 2000L);
            return;
        }

        mLoginEliSt = LoginManage.getInstance().getLoginEliSt();
        // Without a login the outcome is handled like an empty page, so the indicators stop and
        // the empty-view check still runs.
        if (mLoginEliSt == null){
            mCurrentPageList.clear();
            notifyRefreshComplete();
            return;
        }
        ListDbOneDeviceApi listOneDeviceApi = new ListDbOneDeviceApi(mLoginEliSt, mFileType);

        listOneDeviceApi.setOnFileListListener(new FileListListener(this, page));
        listOneDeviceApi.setUuid(mCurUuid);
        // Videos are ordered and filtered by cttime and every other type by sttime; dividing by
        // 1000 turns initTime's milliseconds into seconds, the same unit the OneFile times use.
        if (mFileType.equals(OneFileType.VIDEO)){
            listOneDeviceApi.setOrder("cttime_desc");
            listOneDeviceApi.setCtTime(startTime/1000,endTime/1000);
        } else {
            listOneDeviceApi.setOrder("sttime_desc");
            listOneDeviceApi.setStTime(startTime/1000, endTime/1000);
        }
		
        listOneDeviceApi.list(page);
    }

    private void initAdapter()
    {
        // The adapter is handed the activity's own section lists; this class only clears and
        // refills them, never reassigns them, and calls notifyDataSetChanged after each change.
        mGridAdapter = new OneGridPhotoAdapter(this, mLoginEliSt, mGridPhotoSectionList, mSelectedGridPhotoSectionList);
        
        mGridAdapter.setOnItemClickListener(mFileItemClickListener);
        mGridAdapter.setOnItemLongClickListener(mFileItemLongClickListener);
        // Only the select button inside an item raises child clicks, handled by
        // mFileItemChildClickListener.
        mGridAdapter.addChildClickViewIds(R.id.ibtn_select);
        mGridAdapter.setOnItemChildClickListener(mFileItemChildClickListener);

        RecyclerView recyclerView = $(R.id.recycler_view);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this,4);
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setAdapter(mGridAdapter);
    }

    private void initEmptyLayout() {
        mEmptyLayout =  $(R.id.layout_empty, View.GONE);
        switch (mFileType) {
            case VIDEO:
                mEmptyLayout.setEmptyContent(R.string.txt_empty_video);
                mEmptyLayout.setEmptyImage(R.drawable.empty_video);
                break;
            case PICTURE:
                mEmptyLayout.setEmptyContent(R.string.txt_empty_pic);
                mEmptyLayout.setEmptyImage(R.drawable.empty_pic);
                break;
            default:
                break;
        }
    }

    /**
     * Turns titleTxt into a range that starts at the beginning of the period and ends at the first
     * day of the next one: "2020-12" gives 1 Dec 2020 to 1 Jan 2021, and "2020" gives 1 Jan 2020
     * to 1 Jan 2021. A part that is not a number throws NumberFormatException.
     */
    private void initTime(){
        int year, month;
        String s[] = titleTxt.split("-");
        if (s.length == 2 ){    //"year-month"
            year = Integer.parseInt(s[0]);
            month = Integer.parseInt(s[1]);
            //Calendar获取当前时间
            Calendar calendar = Calendar.getInstance();
            //year代表年份，month代表月份,day代表某月的第一天
            month = month -1;   //月份范围：1-12 Calendar范围0-11
            calendar.set(year,month,1,0,0,0);
            //获取总毫秒
            startTime = calendar.getTime().getTime();
            // Example "2020-12": month is 11 after the shift above, so the end moves to year 2021,
            // month 0.
            if (month == 11){
                year = year+1;
                month = 0;
            }
            else {
                month = month + 1;
            }
            calendar.set(year,month,1,0,0,0);
            //获取总毫秒
            endTime = calendar.getTime().getTime();
        }
        else if (s.length == 1){    //"year"
            year = Integer.parseInt(s[0]);
            //Calendar获取当前时间
            Calendar calendar = Calendar.getInstance();
            //year代表年份，month代表月份,day代表某月的第一天
            calendar.set(year,0,1,0,0,0);
            //获取总毫秒
            startTime = calendar.getTime().getTime();
            calendar.set(year + 1,0,1,0,0,0);
            //获取总毫秒
            endTime = calendar.getTime().getTime();
        }
    }

    private void initView()
    {
        Intent intent = getIntent();
        String title = getString(R.string.unknown_photo_date);
        if (intent != null) {
            mCurUuid = intent.getStringExtra("uuid");
            titleTxt = intent.getStringExtra("yearTimeLine");
            title = titleTxt;
            if (title.contains("1970")){
                title = getString(R.string.unknown_photo_date);
            }
            else {
                title = title + getString(R.string.common_year);
            }
            // Without a "type" extra the screen keeps PICTURE, and the empty layout and ordering
            // follow that.
            OneFileType fileType = (OneFileType) intent.getSerializableExtra("type");
            if (fileType != null) {
                mFileType = fileType;
            }
            // Runs after mFileType is known, because getOneFileList needs both the type and the
            // time range.
            initTime();
        }

        mPullRefreshLayout = $(R.id.layout_recycler_view, View.VISIBLE);
        mRefreshHeaderView = $(R.id.pull_refresh_header);
        mRefreshHeaderView.setOnRefreshListener(headerView ->
                headerView.postDelayed(() -> getOneFileList(0), 350));

        mRefreshFooterView = $(R.id.pull_load_more_footer);
        mRefreshFooterView.setOnLoadListener(footerView
                -> footerView.postDelayed(() -> {
            // With mPage 2 and mPages 3 the last page is already shown, so the footer stops and
            // shows a toast. While both are still 0 the test is false, so page 1 is requested.
            if (mPage+1 == mPages) {
                ToastHelper.showToast(R.string.all_loaded);
                mRefreshFooterView.stopLoad();
            } else {
                // setMultiModel does nothing when select mode already matches whether anything is
                // selected.
                setMultiModel(!mSelectedList.isEmpty(), 0);

                getOneFileList(mPage + 1);
            }
        }, 350));

        mManagePanel = $(R.id.layout_operate_bottom_panel);

        mTitleBackLayout = $(R.id.layout_title);
        mRootView = mTitleBackLayout;
        mTitleBackLayout.setTitle(title);
        mTitleBackLayout.setOnClickBack(this);
        // The title bar's dismiss clears the selection and closes the select view; select-all
        // switches between every loaded file and none.
        mTitleBackLayout.setOnSelectListener(new TitleBackLayout.OnFileSelectListener() {

            @Override
            public void onDismiss() {
                doAll(false);
                showSelectedView(false);
            }

            @Override
            public void onSelect(boolean isAll) {
                doAll(isAll);
            }
        });
        initEmptyLayout();
        initAdapter();
    }

    /** 更新刷新list */
    final void notifyRefreshComplete()
    {
        //根据拍摄时间分组
        ArrayList<String> timeList = new ArrayList<>();
        String fmtTimeLine = getResources().getString(R.string.fmt_time_line_day);
        // The first pass gives each file the index of its day in timeList, in order of first
        // appearance: days A, A, B, A give sections 0, 0, 1, 0.
        int section = 0;
        for (OneFile oneFile: mCurrentPageList){
            String time = FileUtils.formatTime(oneFile.getCtTime() * 1000L, fmtTimeLine);
            // Pictures group by sttime and other types by cttime; both are in seconds, hence the *
            // 1000L.
            if (mFileType == OneFileType.PICTURE){
                time = FileUtils.formatTime(oneFile.getStTime() * 1000L, fmtTimeLine);
            }
            if (!timeList.contains(time)){
                timeList.add(time);
                oneFile.setSection(section);
                section++;
            } else {
                int position = timeList.indexOf(time);
                oneFile.setSection(position);
            }
        }

        //更新adapter的列表
        for (int i = 0; i < timeList.size(); i++) {
            // The first day's header is added when the list is empty, or on a later page when the
            // last entry is on another day. A file on the same day continues that group.
            if (mGridPhotoSectionList.isEmpty()){
                mGridPhotoSectionList.add(new GridPhotoSection(timeList.get(i)));
            } else if (i == 0) {
                GridPhotoSection lastSection = mGridPhotoSectionList.get(mGridPhotoSectionList.size()-1);
                if (!lastSection.isHeader() && lastSection.getOneFile() != null) {
                    OneFile lastFile = lastSection.getOneFile();
                    long lastTime = (mFileType == OneFileType.PICTURE) ? lastFile.getStTime() : lastFile.getCtTime();
                    if (!FileUtils.formatTime(lastTime * 1000L, fmtTimeLine).equalsIgnoreCase(timeList.get(0))) {
                        mGridPhotoSectionList.add(new GridPhotoSection(timeList.get(0)));
                    }
                }
            }
            // For each day index i the whole page is scanned and the files whose section is i are
            // appended. For a page sorted A, A, B this gives header A, a, a, header B, b.
            for (OneFile oneFile: mCurrentPageList){
                try{
                    if (mFileType.equals(OneFileType.VIDEO)){
                        // A header for day i+1 is added when the last grid entry is a file from a
                        // different day than the file being scanned. An entry without a file
                        // throws NullPointerException, which is caught, so no header is added
                        // then.
                        if ((!mGridPhotoSectionList.get(mGridPhotoSectionList.size()-1).isHeader()) &&
                                (!FileUtils.formatTime(mGridPhotoSectionList.get(mGridPhotoSectionList.size()-1).getOneFile().getCtTime() * 1000L, fmtTimeLine).equalsIgnoreCase(FileUtils.formatTime(oneFile.getCtTime() * 1000L, fmtTimeLine)))) {
                            // No header is added past this page's last day; the first day of the
                            // next page is handled by the i == 0 branch above.
                            if (i+1 <= timeList.size()-1){
                                mGridPhotoSectionList.add(new GridPhotoSection(timeList.get(i+1)));
                            }
                        }
                    } else {
                        if ((!mGridPhotoSectionList.get(mGridPhotoSectionList.size()-1).isHeader()) &&
                                (!FileUtils.formatTime(mGridPhotoSectionList.get(mGridPhotoSectionList.size()-1).getOneFile().getStTime() * 1000L, fmtTimeLine).equalsIgnoreCase(FileUtils.formatTime(oneFile.getStTime() * 1000L, fmtTimeLine)))) {
                            if (i+1 <= timeList.size()-1){
                                mGridPhotoSectionList.add(new GridPhotoSection(timeList.get(i+1)));
                            }
                        }
                    }
                }catch (NullPointerException e){
                }
                // Files are added by section index, so files of one day follow each other even
                // when the page mixes days.
                if (oneFile.getSection() == i) {
                    mGridPhotoSectionList.add(new GridPhotoSection(oneFile));
                }
            }
        }

        // If either selection list is empty, both are cleared and select mode and both panels are
        // turned off.
        if (mSelectedList.isEmpty() || mSelectedGridPhotoSectionList.isEmpty()) {
            mSelectedList.clear();
            mSelectedGridPhotoSectionList.clear();
            setMultiModel(false, 0);
            showSelectAndOperatePanel(false);
        }

        // Emptiness is judged on mFileList, which holds all loaded pages, so an empty later page
        // keeps the grid visible.
        if (EmptyUtils.isEmpty(mFileList)) {
            mPullRefreshLayout.setVisibility(View.GONE);
            mEmptyLayout.setVisibility(View.VISIBLE);
        } else {
            mPullRefreshLayout.setVisibility(View.VISIBLE);
            mEmptyLayout.setVisibility(View.GONE);
        }

        mGridAdapter.notifyDataSetChanged();
        mTitleBackLayout.updateCount(mFileList.size(), mSelectedList.size());
        dismissLoading();
        // Both header and footer are stopped, so whichever one started the request ends its
        // animation.
        mRefreshHeaderView.stopRefresh();
        mRefreshFooterView.stopLoad();
    }

    /**
     * In select mode a tap toggles the item, taking the checkbox's current state as the old value
     * and updating both selection lists. Otherwise the file opens at its index in mFileList,
     * passed along with the whole list.
     */
    private final OnItemClickListener mFileItemClickListener = new OnItemClickListener()
    {
        @Override
        public void onItemClick(BaseQuickAdapter adapter, @NonNull View view, int position)
        {
            GridPhotoSection gridPhotoSection = (GridPhotoSection) adapter.getItem(position);
            if (gridPhotoSection != null && gridPhotoSection.isHeader()){
                return;
            }

            if (mGridAdapter.isSelectMode) {
                boolean isSelected = ((CheckBox) $(view, R.id.cb_select)).isChecked();
                OneFile oneFile = gridPhotoSection.getOneFile();
                if (isSelected) {
                    mSelectedList.remove(oneFile);
                    mSelectedGridPhotoSectionList.remove(gridPhotoSection);
                } else {
                    mSelectedList.add(oneFile);
                    mSelectedGridPhotoSectionList.add(gridPhotoSection);
                }
                updateSelectPosition();
                mGridAdapter.notifyDataSetChanged();
            } else {
                FileUtils.openOneFile(mLoginEliSt, MediaDbYearDetailActivity.this,
                        mFileList.indexOf(gridPhotoSection.getOneFile()), mFileList, mFileType);
            }
        }
    };

    private final OnItemLongClickListener mFileItemLongClickListener = new OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(BaseQuickAdapter adapter, @NonNull View view, int position) {
            GridPhotoSection gridPhotoSection = (GridPhotoSection) adapter.getItem(position);
            // A long press on a header is consumed and does nothing.
            if (gridPhotoSection.isHeader()) return true;
            if (!mGridAdapter.isSelectMode) {
                // The first long press enters multi-select with this item as the first selection.
                // Later long presses toggle the item like a tap and also reset the panel to its
                // basic items.
                setMultiModel(true, position);
            } else {
                boolean isSelected = ((CheckBox) $(view, R.id.cb_select)).isChecked();
                OneFile oneFile = gridPhotoSection.getOneFile();
                if (isSelected) {
                    mSelectedList.remove(oneFile);
                    mSelectedGridPhotoSectionList.remove(gridPhotoSection);
                } else {
                    mSelectedList.add(oneFile);
                    mSelectedGridPhotoSectionList.add(gridPhotoSection);
                }
                updateSelectPosition();
                updateSelectAndManagePanel(false);
                mGridAdapter.notifyDataSetChanged();
            }
            updateSelectView();
            return true;
        }
    };

    /**
     * Returns false and changes nothing when the adapter is already in the requested mode.
     * Entering adds the entry at position in mGridPhotoSectionList to both selections.
     */
    final boolean setMultiModel(boolean multi, int position) {
        if (mGridAdapter.isSelectMode == multi) return false;
        if (multi) {
            updateSelectAndManagePanel(false);
            showSelectAndOperatePanel(true);
            mGridAdapter.setSelectMode(true);
            mSelectedList.add(mGridPhotoSectionList.get(position).getOneFile());
            mSelectedGridPhotoSectionList.add(mGridPhotoSectionList.get(position));
        } else {
            showSelectAndOperatePanel(false);
            mGridAdapter.setSelectMode(false);
        }
        mGridAdapter.notifyDataSetChanged();
        return true;
    }

    /**
     * Couples the title select view with the bottom panel; showSelectedView also sets the
     * adapter's select mode to match.
     */
    private void showSelectAndOperatePanel(boolean show) {
        showSelectedView(show);
        if (show) {
            mManagePanel.showPanel(true);
        } else {
            mManagePanel.hidePanel(false, true);
        }
    }


    private final OnItemChildClickListener mFileItemChildClickListener = new OnItemChildClickListener() {
        @Override
        public void onItemChildClick(@NonNull BaseQuickAdapter adapter, View view, int position) {
            // Tapping the select button outside select mode selects that item and shows the select
            // view, which turns adapter select mode on.
            if (view.getId() == R.id.ibtn_select && !mGridAdapter.isSelectMode) {
                showSelectedView(true);
                mSelectedList.add(mGridPhotoSectionList.get(position).getOneFile());
                mSelectedGridPhotoSectionList.add(mGridPhotoSectionList.get(position));
                updateSelectView();
            }
        }
    };

    /**
     * A single listener instance is kept, and updateSelectAndManagePanel attaches it again each
     * time the panel items are rebuilt.
     */
    private final FileManagePanel.OnFileManageListener mFileManageListener = new FileManageListener( this );

    /**
     * more = true shows the extended item set (after MORE); false shows the basic set (after BACK
     * and on selection changes).
     */
    final void updateSelectAndManagePanel(boolean more) {
        mManagePanel.setOnOperateListener(mFileManageListener);
        mManagePanel.updatePanelItems(mFileType, more, mSelectedList);
    }

    private void updateSelectPosition() {
        updateSelectAndManagePanel(false);
        mTitleBackLayout.updateCount(mFileList.size(), mSelectedList.size());
    }

    private void updateSelectView() {
        mManagePanel.updatePanelItems(mFileType, false, mSelectedList);
        mTitleBackLayout.updateCount(mFileList.size(), mSelectedList.size());
    }

    protected void autoPullToRefresh() {
        // Re-requests the last loaded page, mPage, rather than page 0, after 350 ms.
        new Handler().postDelayed(() -> getOneFileList(mPage), 350);
    }

    public void doAll(boolean all) {
        mSelectedList.clear();
        mSelectedGridPhotoSectionList.clear();
        if (all) {
            // Select-all copies every grid entry into mSelectedGridPhotoSectionList, headers
            // included, while mSelectedList receives only files.
            mSelectedList.addAll(mFileList);
            mSelectedGridPhotoSectionList.addAll(mGridPhotoSectionList);
        }

        mTitleBackLayout.updateCount(mFileList.size(), mSelectedList.size());
        mGridAdapter.notifyDataSetChanged();
        updateSelectAndManagePanel(false);
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_nav_in_from_left, R.anim.slide_nav_out_to_right);
    }

    @Override
    public void onBackPressed()
    {
        // Back first closes the select view, then leaves select mode, and only after that closes
        // the screen.
        if(mTitleBackLayout.isSelectView()){
            mTitleBackLayout.showSelectedView(false, true);
            mSelectedList.clear();
        }else if (mGridAdapter.isSelectMode) {
            showSelectAndOperatePanel(false);
        }else{
            finish();
        }
    }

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
        // The adapter's select mode follows the select view, so hiding the view also ends
        // multi-select in the grid.
        mGridAdapter.setSelectMode(show);
    }
}
