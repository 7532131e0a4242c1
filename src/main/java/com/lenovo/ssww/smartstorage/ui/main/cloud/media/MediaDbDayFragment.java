/*
 * Shows a media backup's pictures or videos in a four-column grid grouped under day headers,
 * loading them page by page from the device database. getOneFileList requests a page through
 * ListDbOneDeviceApi. On success, page 0 resets every list, each page is appended to mFileList and
 * copied into mCurrentPageList, and notifyRefreshComplete then appends day headers and file
 * entries to mGridPhotoSectionList, which the adapter shares. Selection is kept in two parallel
 * lists, one of files and one of grid entries. The item listeners and setMultiModel change both
 * lists together and then refresh the activity's select bar and the bottom manage panel, whose
 * actions run through OneFileManage and can trigger a reload from page 0.
 */
package com.lenovo.ssww.smartstorage.ui.main.cloud.media;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.listener.OnItemChildClickListener;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.chad.library.adapter.base.listener.OnItemLongClickListener;
import com.lenovo.ssww.smartstorage.R;
import com.lenovo.ssww.smartstorage.constant.Constants;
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
 * The hosting activity must be a MediaActivity, because onCreateView casts getActivity() to it and
 * most methods dereference mMainActivity.
 */
public class MediaDbDayFragment extends Fragment {

    private static final String TAG = "MediaDbDayFragment";
    /**
     * Every file loaded so far across pages, in server order; its indices are passed to the viewer
     * when a file is opened.
     */
    final ArrayList<OneFile>mFileList=new ArrayList<>();
    final ArrayList<OneFile>mSelectedList=new ArrayList<>();
    /**
     * Holds only the most recent page result and is cleared before each one, so
     * notifyRefreshComplete groups only new files.
     */
    final ArrayList<OneFile>mCurrentPageList=new ArrayList<>();
    /**
     * The same list instance is given to the adapter, so changing it and calling
     * notifyDataSetChanged updates the grid.
     */
    final ArrayList<GridPhotoSection> mGridPhotoSectionList=new ArrayList<>();
    /**
     * Kept in step with mSelectedList, but it holds grid entries, which the adapter also receives.
     */
    final ArrayList<GridPhotoSection> mSelectedGridPhotoSectionList=new ArrayList<>();
    private OneGridPhotoAdapter mGridAdapter;

    /**
     * Assigned in onCreateView.
     */
    MediaActivity mMainActivity;

    private EmptyLayout mEmptyLayout;
    private FileManagePanel mManagePanel;

    private PullRefreshLayout mPullRefreshLayout;
    private NormalHeaderView mRefreshHeaderView;
    private NormalFooterView mRefreshFooterView;

    /**
     * mPage is the last page that returned files and mPages the page count the server reported;
     * with mPages 3, loading page 2 makes 2+1==3 and the footer then only shows the all-loaded
     * toast.
     */
    int mPage=0;
    int mPages=0;
    /**
     * Replaced by the activity's type in onCreateView.
     */
    private OneFileType mFileType=OneFileType.PICTURE;
    LoginEliSt mLoginEliSt =null;

    /**
     * Header cells are ignored. In select mode the tapped cell's checkbox decides the toggle: a
     * checked box removes the file and its entry, an unchecked one adds them. Otherwise the file
     * opens at its index in mFileList, so the viewer can page through every loaded file.
     */
    private final OnItemClickListener mFileItemClickListener = (adapter, view, position) -> {
        GridPhotoSection item=(GridPhotoSection) adapter.getItem(position );
        if(item.isHeader()){
            return;
        }
        if ( mGridAdapter.isSelectMode ) {
            final CheckBox cb_select = mMainActivity.$(view,R.id.cb_select);
            boolean isChecked = cb_select.isChecked();
            OneFile file=item.getOneFile();
            if ( isChecked ) {
                mSelectedList.remove( file );
                mSelectedGridPhotoSectionList.remove( item );
            } else {
                mSelectedList.add( file );
                mSelectedGridPhotoSectionList.add( item );
            }
            mGridAdapter.notifyDataSetChanged();
            updateSelectAndManagePanel(false);
        }else {
            FileUtils.openOneFile( mLoginEliSt,mMainActivity,mFileList.indexOf(item.getOneFile()) ,mFileList,mFileType);
        }
    };

    /**
     * Long presses on headers are consumed with no effect. Outside select mode the file selection
     * is cleared and setMultiModel enters select mode with the pressed entry already added. Inside
     * it, the press toggles like a tap. Returning true consumes the event.
     */
    private final OnItemLongClickListener mFileItemLongClickListener = (adapter, view, position) -> {
        GridPhotoSection gridPhotoSection=(GridPhotoSection) adapter.getItem(position);
        if(gridPhotoSection!=null){
            if(gridPhotoSection.isHeader()){
                return true;
            }
        }
        if ( ! mGridAdapter.isSelectMode ) {
            mSelectedList.clear();
            setMultiModel(true,position);
        } else {
            final CheckBox cb_select = mMainActivity.$(view,R.id.cb_select);
            boolean isChecked = cb_select.isChecked();
            OneFile temp=null;
            if(gridPhotoSection!=null)
            temp=gridPhotoSection.getOneFile();
            if ( isChecked ) {
                mSelectedList.remove( temp );
                mSelectedGridPhotoSectionList.remove(gridPhotoSection);
            } else {
                mSelectedList.add( temp );
                mSelectedGridPhotoSectionList.add(gridPhotoSection);
            }
            mGridAdapter.notifyDataSetChanged();
        }
        updateSelectAndManagePanel(false);
        return true;
    };

    /**
     * Reacts only to the select button. It reads the entry straight from mGridPhotoSectionList by
     * position, which matches the adapter because the adapter shares that list. Outside select
     * mode it enters select mode with that entry preselected.
     */
    private final OnItemChildClickListener mFileItemChildClickListener= (adapter, view, position) -> {
        if(view.getId()==R.id.ibtn_select){
            if ( mGridAdapter.isSelectMode ) {
                final CheckBox cb_select = mMainActivity.$(view,R.id.cb_select);
                boolean isChecked = cb_select.isChecked();
                if ( isChecked ) {
                    OneFile temp=mGridPhotoSectionList.get(position).getOneFile();
                    mSelectedList.remove(temp);
                    mSelectedGridPhotoSectionList.remove(mGridPhotoSectionList.get(position));
                } else {
                    OneFile temp=mGridPhotoSectionList.get(position).getOneFile();
                    mSelectedList.add( temp );
                    mSelectedGridPhotoSectionList.add( mGridPhotoSectionList.get(position));
                }
            } else {
                setMultiModel(true,position);
            }
            mGridAdapter.notifyDataSetChanged();
            updateSelectAndManagePanel(false);
        }
    };

    private void initAdapter(View view) {
        // The adapter receives both the section list and the selected-entry list by reference, so
        // later edits to them are what it draws.
        mGridAdapter=new OneGridPhotoAdapter(mMainActivity,mLoginEliSt,mGridPhotoSectionList,mSelectedGridPhotoSectionList);
        mGridAdapter.setOnItemClickListener(mFileItemClickListener);
        mGridAdapter.setOnItemLongClickListener(mFileItemLongClickListener);
        mGridAdapter.addChildClickViewIds(R.id.ibtn_select);
        mGridAdapter.setOnItemChildClickListener(mFileItemChildClickListener);
        mGridAdapter.setHasStableIds(true);
        final RecyclerView recyclerView = mMainActivity.$(view,R.id.recycler_view);
        recyclerView.setLayoutManager( new GridLayoutManager(mMainActivity, 4 ));
        recyclerView.setAdapter( mGridAdapter );
    }

    private void initEmptyLayout(View view) {
        // Starts hidden; notifyRefreshComplete shows it when no files are loaded.
        mEmptyLayout = mMainActivity.$(view,R.id.layout_empty, View.GONE);
        // Only pictures and videos get their own empty image and text; any other type keeps the
        // layout's defaults.
        switch ( mFileType ) {
            case PICTURE:
                mEmptyLayout.setEmptyImage(R.drawable.empty_pic);
                mEmptyLayout.setEmptyContent(R.string.txt_empty_pic);
                break;
            case VIDEO:
                mEmptyLayout.setEmptyContent(R.string.txt_empty_video);
                mEmptyLayout.setEmptyImage(R.drawable.empty_video);
                break;
            default:
                return;
        }
    }


    private void initView(View view) {
        mPullRefreshLayout=mMainActivity.$(view,R.id.layout_recycler_view, View.VISIBLE);
        mRefreshHeaderView=mMainActivity.$(view,R.id.pull_refresh_header);
        // Pulling the header reloads from page 0 after a 350 ms delay.
        mRefreshHeaderView.setOnRefreshListener(refreshView ->
                refreshView.postDelayed(()->getOneFileList(0), 350 ));

        mRefreshFooterView=mMainActivity.$(view,R.id.pull_load_more_footer);
        mRefreshFooterView.setOnLoadListener(loadMoreView ->
                loadMoreView.postDelayed(()->{
                    if(mPage+1==mPages){
                        ToastHelper.showToast(R.string.all_loaded);
                        mRefreshFooterView.stopLoad();
                    }else {
                        // setMultiModel returns early when the mode already matches, so this ends
                        // select mode when nothing is selected and otherwise leaves it unchanged.
                        setMultiModel(!mSelectedList.isEmpty(),0);
                        getOneFileList(mPage+1);
                    }
                }, 350 ));

        initEmptyLayout(view);
        mManagePanel= mMainActivity.$(view,R.id.layout_operate_bottom_panel);
        initAdapter(view);
    }

    /**
     * Turns mCurrentPageList into grid entries appended after the existing ones, then syncs
     * selection, the empty state, the counters and the refresh widgets.
     */
    final void notifyRefreshComplete(){
         ArrayList<String> list=new ArrayList<>();
         int section=list.size();

        String dayTimeFormat = mMainActivity.getResources().getString(R.string.fmt_time_line_day);
        // Group the current page by day and assign each file its section index
        for(OneFile oneFile:mCurrentPageList){
            String time=FileUtils.formatTime(oneFile.getCtTime()*1000L,dayTimeFormat);
            if(mFileType==OneFileType.PICTURE){
                time= FileUtils.formatTime(oneFile.getStTime()*1000L,dayTimeFormat);
            }
            if(!list.contains(time)){
                list.add(time);
                oneFile.setSection(section);
                section++;
            }else {
                oneFile.setSection(list.indexOf(time));
            }
        }
        // Runs once per distinct day, adding that day's files in page order.
        for(int i=0,size0=list.size();i<size0;i++){
            // The first day's header is added to an empty grid, or when the first day differs
            // from the last file already in the grid. Otherwise files continue after that entry.
            if(mGridPhotoSectionList.isEmpty()
                    ||(i==0&&!mGridPhotoSectionList.get(mGridPhotoSectionList.size()-1).isHeader()
                    &&!list.get(0).equals(lastFileDay(dayTimeFormat)))){
                mGridPhotoSectionList.add(new GridPhotoSection(list.get(i)));
            }
            // The loop relies on the page being sorted newest first. With days A, A, B and i = 0,
            // both A files are added; at the B file the last entry is an A file, so header B
            // (list[1]) is added but the B file is skipped. With i = 1, the B file is then added
            // after that header.
            for(OneFile oneFile:mCurrentPageList){
                try {
                    // Insert the next day header when the day changes from the last added item
                    if(mFileType.equals(OneFileType.VIDEO)){
                        if(!mGridPhotoSectionList.get(mGridPhotoSectionList.size()-1).isHeader()
                                &&!FileUtils.formatTime(mGridPhotoSectionList.get(mGridPhotoSectionList.size()-1).getOneFile().getCtTime()*1000L,dayTimeFormat)
                                .equalsIgnoreCase(
                                FileUtils.formatTime(oneFile.getCtTime()*1000L,dayTimeFormat))){
                            if((i+1)<=(list.size()-1))
                            mGridPhotoSectionList.add(new GridPhotoSection(list.get(i+1)));
                        }
                    }else {
                        if(!mGridPhotoSectionList.get(mGridPhotoSectionList.size()-1).isHeader()
                                &&!FileUtils.formatTime(mGridPhotoSectionList.get(mGridPhotoSectionList.size()-1).getOneFile().getStTime()*1000L,dayTimeFormat)
                                .equalsIgnoreCase(
                                        FileUtils.formatTime(oneFile.getStTime()*1000L,dayTimeFormat))){
                            if((i+1)<=(list.size()-1))
                                mGridPhotoSectionList.add(new GridPhotoSection(list.get(i+1)));
                        }
                    }
                }catch (NullPointerException ignore){}
                if(oneFile.getSection()==i)
                    mGridPhotoSectionList.add(new GridPhotoSection( oneFile ));
            }
        }

        // After a page-0 reload has cleared the selection, this makes the grid leave select mode
        // and hides both panels.
        if ( mSelectedList.isEmpty()
                || mSelectedGridPhotoSectionList.isEmpty()){
            mSelectedList.clear();
            mSelectedGridPhotoSectionList.clear();
            setMultiModel(false,0);
            showSelectAndOperatePanel(false);
        }
        // The empty state checks every loaded file rather than the last page, so an empty later
        // page keeps the grid visible.
        if(EmptyUtils.isEmpty(mFileList)){
            mPullRefreshLayout.setVisibility(View.GONE);
            mEmptyLayout.setVisibility(View.VISIBLE);
        }else {
            mPullRefreshLayout.setVisibility(View.VISIBLE);
            mEmptyLayout.setVisibility(View.GONE);
        }
        updateSelectBar( mFileList.size(), mSelectedList.size() );
        mGridAdapter.notifyDataSetChanged();
        // Stops the loading dialog and both the header and footer animations, whichever of them
        // started the load.
        mMainActivity.dismissLoading();
        mRefreshFooterView.stopLoad();
        mRefreshHeaderView.stopRefresh();
    }

    /**
     * Only called when the last grid entry is a file; the short-circuit in the header condition
     * guarantees this.
     */
    private String lastFileDay(String dayTimeFormat){
        OneFile last=mGridPhotoSectionList.get(mGridPhotoSectionList.size()-1).getOneFile();
        long time=mFileType==OneFileType.PICTURE?last.getStTime():last.getCtTime();
        return FileUtils.formatTime(time*1000L,dayTimeFormat);
    }

    /**
     * isFullBar is true only for the MORE action, which expands the panel's item set.
     */
    final void updateSelectAndManagePanel( boolean isFullBar ) {
        updateSelectBar( mFileList.size(), mSelectedList.size() );
        updateManageBar( mFileType, mSelectedList, isFullBar );
    }

    protected void autoPullToRefresh() {
        // Reloads the current page mPage, not page 0, after 350 ms.
        new Handler().postDelayed(()->getOneFileList(mPage),350);
    }

    /**
     * Selecting all copies every loaded file and every grid entry, headers included, into the
     * selection lists; turning it off empties them.
     */
    public void doAll( boolean on ) {
        mSelectedList.clear();
        mSelectedGridPhotoSectionList.clear();
        if ( on ) {
            mSelectedList.addAll( mFileList );
            mSelectedGridPhotoSectionList.addAll( mGridPhotoSectionList );
        }
        mGridAdapter.selectAllItem( on );
        mGridAdapter.notifyDataSetChanged();
        mMainActivity.mTitleBackLayout.updateCount( mFileList.size(), mSelectedList.size() );
        updateSelectAndManagePanel( false );
    }

    /**
     * Finishes with an empty page and no request if the activity reports an invalid refresh or no
     * login is stored. Otherwise it requests pages of 200 files, newest first.
     */
    void getOneFileList(final int page) {
        if(mMainActivity!=null){
            if(mMainActivity.isInvalidRefresh()){
                mCurrentPageList.clear();
                notifyRefreshComplete();
            }else{
                // While a token refresh is pending, retries the same page every 2 s. Nothing
                // happens if the activity is gone.
                if(mMainActivity.isNeedRefreshToken()){
                    new Handler().postDelayed(()->getOneFileList(page),2000);
                }else {
                    mLoginEliSt= LoginManage.getInstance().getLoginEliSt();
                    if(mLoginEliSt==null){
                        mCurrentPageList.clear();
                        notifyRefreshComplete();
                    }else{
                        ListDbOneDeviceApi mListDbDeviceApi =new ListDbOneDeviceApi(mLoginEliSt ,mFileType);
                        mListDbDeviceApi.setOnFileListListener( new ListDbOneDeviceApi.OnFileDBListListener() {
                            @Override public void onStart( String url ) {
                            }
                            @Override
                            public void onSuccess( String url, OneFileType type, int total, int pages, int page, ArrayList<OneFile> list ) {
                                // Page 0 replaces all data and the selection; later pages append.
                                if(page==0){
                                    mFileList.clear();
                                    mSelectedList.clear();
                                    mGridPhotoSectionList.clear();
                                    mSelectedGridPhotoSectionList.clear();
                                }
                                mCurrentPageList.clear();
                                // mPage and mPages change only when files arrive, so an empty page
                                // leaves the footer's last-page check as it was.
                                if (!EmptyUtils.isEmpty(list)) {
                                    mCurrentPageList.addAll(list);
                                    mFileList.addAll(list);
                                    mPage=page;
                                    mPages=pages;
                                }
                                notifyRefreshComplete();
                            }
                            @Override
                            public void onFailure( String url, int errno, String msg ){
                                // The grid is finished with an empty page before the error is
                                // reported, so the loading state always ends.
                                if(page==0){
                                    mFileList.clear();
                                    mSelectedList.clear();
                                    mGridPhotoSectionList.clear();
                                    mSelectedGridPhotoSectionList.clear();
                                }
                                mCurrentPageList.clear();
                                notifyRefreshComplete();
                                switch ( errno ) {
                                    // A login error starts a credential refresh and retries the
                                    // same page after 2 s, with no toast.
                                    case HttpErrorNo.ERR_ONE_NO_LOGIN:
                                        EliVtManage.getInstance().refreshEliVt();
                                        new Handler().postDelayed(()->getOneFileList(page),2000 );
                                        return;
                                    case HttpErrorNo.ERR_CONNECT_REFUSED:
                                    case HttpErrorNo.ERR_UNABLE_HOST:
                                        // Connection errors show a dialog that can only be closed
                                        // with its button, and no toast follows.
                                        new LenovoDialog.Builder( mMainActivity )
                                                .title (R.string.tips)
                                                .content (R.string.request_connection_refused)
                                                .neutral (R.string.know)
                                                .setCancelable (false)
                                                .setTouchCancelable (false)
                                                .onNeutral ( (dialog, which) -> dialog.dismiss( ) )
                                                .show ( );
                                        return;
                                    default:
                                        break;
                                }
                                ToastHelper.showToast(HttpErrorNo.getDeviceMsg( errno, msg ));
                            }
                        });
                        mListDbDeviceApi.setPageNum(200);
                        if(mFileType.equals(OneFileType.VIDEO)){
                            // The sort field matches the time field used for grouping, which the
                            // day-header insertion relies on, since it adds a header only when the
                            // day changes.
                            mListDbDeviceApi.setOrder("cttime_desc");
                        }else {
                            mListDbDeviceApi.setOrder("sttime_desc");
                        }
                        // Limits the listing to the backup selected in the activity.
                        mListDbDeviceApi.setUuid(mMainActivity.mCurBackupUuid);
                        mListDbDeviceApi.list(page);
                    }
                }
            }
        }

    }

    /**
     * Consumes back presses to leave select mode and clear the selection; returns false so the
     * activity handles them otherwise.
     */
    public boolean onBackPressed() {
        if ( mGridAdapter.isSelectMode ) {
            mSelectedGridPhotoSectionList.clear();
            mSelectedList.clear();
            showSelectAndOperatePanel( false );
            setMultiModel( false, 0 );
            return true;
        }
        return false;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView=inflater.inflate(R.layout.fragment_media_db_day,container,false);
        mMainActivity=(MediaActivity)getActivity();
        if(mMainActivity!=null){
            // The file type must be set before initView, because initEmptyLayout switches on it.
            mFileType=mMainActivity.getFileType();
        }
        mLoginEliSt= LoginManage.getInstance().getLoginEliSt();
        initView(rootView);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen always exits select mode and clears the selection.
        setMultiModel(false ,0);
    }
    @Override public void onResume() {
        super.onResume();
        // Reloads only when no files or exactly one file are loaded; with two or more, the
        // existing grid is kept.
        if ( !mFileList.isEmpty() && mFileList.size() != 1){
            return;
        }
        mMainActivity.showLoading(R.string.loading,true);
        getOneFileList(0);
    }

    protected void setDataClear()
    {
        mSelectedList.clear();
        mSelectedGridPhotoSectionList.clear();
    }
    /**
     * Returns false and does nothing if the adapter is already in the requested mode. Turning it
     * on adds the entry at position in mGridPhotoSectionList to both selection lists, after the
     * panels have already been updated, so callers refresh the counts again. Turning it off clears
     * both lists and hides the panels.
     */
    public boolean setMultiModel( boolean on,int position) {
        if ( mGridAdapter.isSelectMode == on ) {
            return false;
        }
        if ( on ) {
            updateSelectAndManagePanel (false);
            showSelectAndOperatePanel( true );
            mGridAdapter.setSelectMode( true );
            mSelectedList.add(mGridPhotoSectionList.get(position).getOneFile());
            mSelectedGridPhotoSectionList.add(mGridPhotoSectionList.get(position));
        } else {
            setDataClear();
            showSelectAndOperatePanel( false );
            mGridAdapter.setSelectMode( false );
        }
        mGridAdapter.notifyDataSetChanged();
        return true;
    }


    public void showManageBar( boolean on ) {
        if ( on ) {
            mManagePanel.showPanel( true );
        } else {
            mManagePanel.hidePanel( true ,false);
        }
    }
    public void showSelectAndOperatePanel( boolean on ) {
        if ( on ) {
            showManageBar( true );
            showSelectBar( true );
        } else {
            showManageBar( false );
            showSelectBar( false );
        }
    }
    public void showSelectBar( boolean on ) {
        mMainActivity.mTitleBackLayout.showSelectedView( on ,false);
    }
    public void updateManageBar(OneFileType type, ArrayList<OneFile> selected, boolean isFullBar) {
        // The listener is set again on each update, before the panel rebuilds its items for the
        // type and selection.
        mManagePanel.setOnOperateListener(mFileManageListener);
        mManagePanel.updatePanelItems(type,isFullBar,selected);
    }

    public void updateSelectBar( int total, int selected ) {
        mMainActivity.mTitleBackLayout.updateCount( total, selected );
    }

    /**
     * Splits the selected files into those whose uuid equals the backup path id and all others,
     * rebuilding both lists on every click. An empty selection shows a hint and stops. MORE and
     * BACK only expand or collapse the panel; any other action runs through OneFileManage on the
     * panel's popItemList. When OneFileManage reports back, rename and delete reload page 0 at
     * once, move-in reloads after 3 s, attributes change nothing, and every other action leaves
     * select mode.
     */
    private final FileManagePanel.OnFileManageListener mFileManageListener = new FileManagePanel.OnFileManageListener() {
        @Override
        public void onClick( View view, ArrayList<?> popItemList, FileManageAction action ) {
            mySelectedList.clear();
            otherSelectedList.clear();
            for (OneFile oneFile:mSelectedList
                 ) {
                if(oneFile.getUuid().equals(Constants.getBackupPathId())){
                    mySelectedList.add(oneFile);
                }else {
                    otherSelectedList.add(oneFile);
                }
            }
            if (EmptyUtils.isEmpty(mSelectedList)){
                ToastHelper.showToast(R.string.tip_select_file);
                return;
            }
            OneFileManage oneFileManage=new OneFileManage(mMainActivity, mLoginEliSt, false, (isSucceed, msg) -> {
                switch (action) {
                    case RENAME:
                    case DELETE:
                        getOneFileList(0);
                        break;
                    case MOVE_IN:
                        new Handler().postDelayed(()->getOneFileList(0), 3000);
                        break;
                    case ATTR:
                        break;
                    default:
                        setMultiModel( false,0 );
                        break;
                }
            });
            switch (action) {
                case MORE:
                    updateSelectAndManagePanel( true );
                    break;
                case BACK:
                    updateSelectAndManagePanel( false );
                    break;
                default:
                    oneFileManage.manage(action, (ArrayList<OneFile>) popItemList);
                    break;
            }
        }
        @Override
        public void onDismiss() {
        }
    };


    /**
     * Rebuilt from mSelectedList on each manage-panel click.
     */
    final ArrayList<OneFile>mySelectedList=new ArrayList<>();
    final ArrayList<OneFile>otherSelectedList=new ArrayList<>();

}
