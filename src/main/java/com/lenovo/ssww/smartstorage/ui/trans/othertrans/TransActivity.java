/*
 * Hosts the upload, download and backup transfer tabs in one frame and offers a title-bar menu
 * that sends pause, continue, clear and retry commands to the transfer service. onCreate must run
 * first: it takes the service from the application, then builds the title bar and tabs. Tab
 * switches and the activity's onStart and onPause call the shown fragment's lifecycle methods
 * directly, using the index kept in mTransIndex. Touch events go to every registered listener
 * before normal dispatch, and fragments register and unregister themselves through the public
 * methods at the end.
 */
package com.lenovo.ssww.smartstorage.ui.trans.othertrans;

import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.lenovo.ssww.smartstorage.MyApplication;
import com.lenovo.ssww.smartstorage.R;
import com.lenovo.ssww.smartstorage.db.dao.TransferHistoryDao;
import com.lenovo.ssww.smartstorage.model.LoginEliSt;
import com.lenovo.ssww.smartstorage.model.LoginManage;
import com.lenovo.ssww.smartstorage.model.deviceapi.bean.file.TabEntityTrans;
import com.lenovo.ssww.smartstorage.model.transfer.DownloadElement;
import com.lenovo.ssww.smartstorage.model.transfer.TransferState;
import com.lenovo.ssww.smartstorage.model.transfer.UploadElement;
import com.lenovo.ssww.smartstorage.service.OneSpaceService;
import com.lenovo.ssww.smartstorage.ui.base.MyBaseActivity;
import com.lenovo.ssww.smartstorage.utils.EmptyUtils;
import com.lenovo.ssww.smartstorage.widget.TitleBackLayout;
import com.lenovo.ssww.smartstorage.widget.tablayout.CommonTabLayout;
import com.lenovo.ssww.smartstorage.widget.tablayout.listener.CustomTabEntity;
import com.lenovo.ssww.smartstorage.widget.tablayout.listener.OnTabSelectListener;
import com.lenovo.ssww.smartstorage.widget.tools.dialog.baseDialog.DialogGravity;
import com.lenovo.ssww.smartstorage.widget.tools.dialog.baseDialog.ListItemGenerator;
import com.lenovo.ssww.smartstorage.widget.tools.dialog.taskManageDialog.TaskManageDialog;

import java.util.ArrayList;
import java.util.List;

public class TransActivity extends MyBaseActivity {
    private static final String TAG = "TransActivity";

    /**
     * 文件管理标签
     */
    private static final int[] TAB_ITEM_TITLE = {R.string.file_manage_upload,
            R.string.file_manage_download, R.string.nav_tab_backup};
    /**
     * 传输任务控制
     */
    private static final int[] TRANS_CONTROL_TITLE = {R.string.stop_transfer_tasks, R.string.clear_transfer_tasks, R.string.retry_failed_tasks, R.string.clear_failed_tasks};
    //tab布局
    private CommonTabLayout mTabLayout;
    //批量传输服务
    private OneSpaceService mTransferService = null;
    //tab各个子界面Fragment
    private final ArrayList<Fragment> mTabFragments = new ArrayList<>();
    /**
     * 当前显示的Fragment索引
     */
    public int mTransIndex = 1;

    /**
     * tab栏初始化(文件上传、文件下载和自动上传)
     */
    private void initTabLayout(){
        ArrayList<CustomTabEntity> tabs = new ArrayList<>();
        //设置tab文字
        for (int strId : TAB_ITEM_TITLE) {
            // Titles are added in TAB_ITEM_TITLE order, so title i labels fragment i added below.
            tabs.add(new TabEntityTrans(getString(strId)));
        }
        //Fragment
        UploadFragment uploadFragment = new UploadFragment();
        DownloadFragment downloadFragment = new DownloadFragment();
        BackupFragment backupFragment = new BackupFragment();
        // Order matters: the dialog code casts index 0 to UploadFragment and index 1 to
        // DownloadFragment, so reordering these adds breaks those casts.
        mTabFragments.add(uploadFragment);
        mTabFragments.add(downloadFragment);
        mTabFragments.add(backupFragment);
        mTabLayout = $(R.id.tab_layout);
        // Runs before setTabData attaches the new fragment instances to the same container id.
        removeRestoredFragments(R.id.frame_layout_transfer);
        mTabLayout.setTabData(tabs, this, R.id.frame_layout_transfer, mTabFragments);
        mTabLayout.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelect(int position) {
                // Stored first because the loop below and the activity's onStart and onPause read
                // it.
                mTransIndex = position;
                //调用Fragment的onResume()
                mTabFragments.get(mTransIndex).onResume();
                // Each tab other than the selected one gets onPause, and the selected one gets
                // onStart. For example, selecting 2 calls onResume on the backup fragment, onPause
                // on the upload and download fragments, then onStart on backup.
                for (int i = 0; i < mTabFragments.size(); i++) {
                    if(i != mTransIndex){
                        mTabFragments.get(i).onPause();
                    }else{
                        mTabFragments.get(i).onStart();
                        mTabLayout.setCurrentTab(i);
                    }
                }
            }

            @Override
            public void onTabReselect(int position) {
                // Reselecting only records the index and triggers no lifecycle calls.
                mTransIndex = position;
            }
        });
    }

    /**
     * 标题栏初始化
     */
    private void initTitleLayout(){
        TitleBackLayout titleLayout = findViewById(R.id.layout_title);
        titleLayout.setShadowRadius(0);
        titleLayout.addBackClickListener(view -> TransActivity.this.finish());
        titleLayout.setLeftTextVisible(false);
        titleLayout.setUploadBtnVisible(View.GONE);
        titleLayout.setTransBtnVisible(View.VISIBLE);
        titleLayout.setTransButtonRes(R.drawable.icon_trans_more);
        titleLayout.setTransButtonDesc(R.string.text_desc_more_opt);
        titleLayout.setTitle(R.string.title_cmd_trans);
        // The more-options button opens the task control dialog for whichever tab is shown.
        titleLayout.addTransClickListener(v -> showControlTaskDialog());
    }

    private void initView(){
        initTitleLayout();
        initTabLayout();
    }

    /**
     * 显示传输任务控制选项
     */
    private void showControlTaskDialog(){
        // Read from the tab layout and captured as final, so the callback acts on the tab that was
        // shown when the dialog opened, even if the tab changes later.
        final int tab = mTabLayout.getCurrentTab();
        final List<ListItemGenerator> generators = new ArrayList<>();
        switch (tab){
            case 0:
                UploadFragment uploadFragment = (UploadFragment) mTabFragments.get(0);
                generators.addAll(uploadFragment.getCmdList());
                break;
            case 1:
                DownloadFragment downloadFragment = (DownloadFragment) mTabFragments.get(1);
                generators.addAll(downloadFragment.getCmdList());
                break;
            default:
                // Tabs other than upload and download get the four fixed control titles, all in
                // the same grey colour.
                generators.add(new ListItemGenerator(getString(TRANS_CONTROL_TITLE[0]), R.color.color_707070, false));
                generators.add(new ListItemGenerator(getString(TRANS_CONTROL_TITLE[1]), R.color.color_707070, false));
                generators.add(new ListItemGenerator(getString(TRANS_CONTROL_TITLE[2]), R.color.color_707070, false));
                generators.add(new ListItemGenerator(getString(TRANS_CONTROL_TITLE[3]), R.color.color_707070, false));
                break;
        }
        new TaskManageDialog.Builder(this)
                .itemsCuston(generators)
                .neutralColorRes(R.color.selector_orange_to_white)
                .itemsGravity(DialogGravity.CENTER)
                .itemsCallback((dialog, view, which, value) -> {
                    // The dialog closes before the chosen command runs.
                    dialog.dismiss();
                    switch (tab){
                        case 0://文件上传
                            // which indexes the items built above: 0 toggles pause or continue, 1
                            // clears all, 2 retries failed tasks, and any index of 3 or more
                            // clears failed tasks.
                            switch (which){
                                case 0://继续、暂停上传
                                    String pauseTitle = TransActivity.this.getString(TRANS_CONTROL_TITLE[0]);
                                    // The action depends on the first item's label. If it reads as
                                    // the stop text, uploads are paused; any other text continues
                                    // them.
                                    if (pauseTitle.equals(generators.get(0).getDisplayValue())) {
                                        mTransferService.pauseUpload();
                                    }else {
                                        mTransferService.continueUpload();
                                    }
                                    break;
                                case 1://清除所有上传
                                    mTransferService.clearUpload();
                                    break;
                                case 2://重试失败的上传
                                    mTransferService.retryUpload();
                                    break;
                                default://清除失败的上传
                                    // Taken before clearErrorUpload runs, and this same list
                                    // reference is what the delayed task walks.
                                    List<UploadElement> errUploadList = mTransferService.getUploadList();
                                    LoginEliSt loginEliSt = LoginManage.getInstance().getLoginEliSt();
                                    //清除本地数据库中的历史记录
                                    if (!EmptyUtils.isEmpty(errUploadList) && loginEliSt != null) {
                                        // uid and sn are read now, so the delayed removal uses the
                                        // login that was current when the item was tapped.
                                        long uid = loginEliSt.getUserInfo().getUid();
                                        String sn = loginEliSt.getDevice().getSn();
                                        //延迟清除历史记录
                                        new Handler().postDelayed(() -> {
                                            for (UploadElement upload : errUploadList) {
                                                // Skips null and non-FAILED entries, so history is
                                                // removed only for failed uploads, matched by uid,
                                                // device sn, source path and target path.
                                                if (upload == null || upload.getState() != TransferState.FAILED) {
                                                    continue;
                                                }
                                                //清除本地数据库中失败的上传记录
                                                TransferHistoryDao.remove(uid, sn, upload.getSrcPath(), upload.getToPath());
                                            }
                                        }, 2000);
                                    }
                                    mTransferService.clearErrorUpload();
                                    break;
                            }
                            break;
                        case 1://文件下载
                            switch (which){
                                case 0://继续、暂停下载
                                    String pauseTitle = TransActivity.this.getString(TRANS_CONTROL_TITLE[0]);
                                    // Same label test as for uploads, applied to downloads.
                                    if (pauseTitle.equals(generators.get(0).getDisplayValue())) {
                                        mTransferService.pauseDownload();
                                    }else {
                                        mTransferService.continueDownload();
                                    }
                                    break;
                                case 1://清除所有下载
                                    mTransferService.clearDownload();
                                    break;
                                case 2://重试失败的下载
                                    mTransferService.retryDownload();
                                    break;
                                default://清除失败的下载
                                    // Follows the same order as the upload case: list and login
                                    // are read now, history rows for FAILED entries are removed
                                    // after 2000 ms, and the service clears failed downloads at
                                    // once.
                                    List<DownloadElement> errDownloadList = mTransferService.getDownloadList();
                                    LoginEliSt userInfo = LoginManage.getInstance().getLoginEliSt();
                                    //清除本地数据库中的历史记录
                                    if (!EmptyUtils.isEmpty(errDownloadList) && userInfo != null) {
                                        long uid = userInfo.getUserInfo().getUid();
                                        String sn = userInfo.getDevice().getSn();
                                        //延迟清除历史记录
                                        new Handler().postDelayed(() -> {
                                            for (DownloadElement e : errDownloadList) {
                                                if (e == null || e.getState() != TransferState.FAILED) {
                                                    continue;
                                                }
                                                //清除本地数据库中失败的下载记录
                                                TransferHistoryDao.remove(uid, sn, e.getSrcPath(), e.getToPath());
                                            }
                                        }, 2000);
                                    }
                                    mTransferService.clearErrorDownload();
                                    break;
                            }
                            break;
                    }

                }).neutral(R.string.cancel)
                .onNeutral((dialog, which) -> dialog.dismiss())
                .show();
    }

    /**
     * 将触摸事件分发给已注册的监听
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Listener return values are ignored, and the event is always passed on to super. A
        // listener that registers or unregisters from inside onTouchEvent changes the list during
        // this for-each loop, which makes ArrayList throw ConcurrentModificationException.
        for (MyTouchListener listener : myTouchListeners) {
            listener.onTouchEvent(ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tansfer);
        // Must be set before initView. The dialog callbacks call the service without a null check.
        mTransferService = MyApplication.getService();
        initView();
    }

    @Override
    public void onPause() {
        super.onPause();
        //暂停显示的Fragment
        for (int i = 0; i < mTabFragments.size(); i++) {
            if (mTransIndex == i) {
                mTabFragments.get(i).onPause();
                break;
            }
        }
    }

    @Override
    public void onResume() {
        // Fragments get no manual onResume here; that happens only on tab selection.
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        //重启显示的Fragment
        for (int i = 0; i < mTabFragments.size(); i++) {
            if (mTransIndex == i) {
                mTabFragments.get(i).onStart();
                mTabLayout.setCurrentTab(i);
                break;
            }
        }
    }

    /************************************处理传输控制按钮的拖动***************************************/

    // 传输页面接收touch事件
    private ArrayList<MyTouchListener> myTouchListeners = new ArrayList<>();

    /**
     * Lets fragments watch raw touch events for the activity, such as dragging the transfer
     * control button.
     */
    public interface MyTouchListener {
        boolean onTouchEvent(MotionEvent ev);
    }

    // 提供给Fragment注册的方法
    public void registerMyTouchListener(MyTouchListener listener) {
        // Duplicates are not checked, so a listener added twice is called twice per event.
        myTouchListeners.add(listener);
    }

    // 提供给Fragment取消注册的方法
    public void unRegisterMyTouchListener(MyTouchListener listener) {
        // ArrayList.remove drops only the first matching entry, so a listener added twice needs
        // two calls to be removed fully.
        myTouchListeners.remove(listener);
    }

}
