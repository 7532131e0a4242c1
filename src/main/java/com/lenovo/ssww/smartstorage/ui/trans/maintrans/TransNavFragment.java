/*
 * Hosts a three-tab transfer screen (upload, download, backup) inside the main activity and offers
 * a dialog of bulk commands for the current tab. onCreateView inflates the layout, takes the host
 * activity and the shared service from the application, then builds the title bar and the tab
 * strip. Tab selection stores the position in the activity's mTransIndex and calls onStart on the
 * chosen child and onPause on the others; onStart reads that index back to reselect the tab. The
 * title's action button opens a dialog whose rows come from the upload or download fragment's
 * command list, or a fixed list, and whose callback sends the chosen row to pause, continue,
 * cancel, retry or clear calls on the service.
 */
package com.lenovo.ssww.smartstorage.ui.trans.maintrans;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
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
import com.lenovo.ssww.smartstorage.ui.MainActivity;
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

/**
 * @desc 桌面传输管理界面
 */
public class TransNavFragment extends Fragment{

    private static final String TAG = "TransNavFragment";
    //pin标签title
    private static final int[] TAB_ITEM_TITLE = new int[]{
            R.string.file_manage_upload,
            R.string.file_manage_download,
            R.string.nav_tab_backup};

    /**
     * Command titles in the order that dialog rows are dispatched: row 0 pause or continue, 1
     * cancel all, 2 retry failed, 3 clear failed. Entry 0 is also compared with the first row's
     * text to choose between pausing and continuing.
     */
    private static final int[] TRANS_CONTROL_TITLE = new int[]{
            R.string.stop_transfer_tasks,
            R.string.clear_transfer_tasks,
            R.string.retry_failed_tasks,
            R.string.clear_failed_tasks
    };

    private CommonTabLayout mTabLayout;
    /**
     * Set from the application in onCreateView; every command in the dialog callback goes through
     * this service.
     */
    private OneSpaceService mTransferService = null;

    /**
     * Cast in onCreateView, so hosting this fragment in another activity throws
     * ClassCastException. It finds views through its $ helper, keeps mTransIndex across restarts
     * and is the dialog's context.
     */
    private MainActivity mainActivity;

    /**
     * Child fragments by tab position: 0 upload, 1 download, 2 backup. This order must match
     * TAB_ITEM_TITLE and the casts in showControlTaskDialog. It is empty until initTabLayout runs,
     * so onStart does nothing before then.
     */
    private final ArrayList<Fragment> mTabFragments = new ArrayList<Fragment>();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment system adds the returned view to the
        // container itself.
        View root = inflater.inflate(R.layout.activity_tansfer, container, false);
        // Must be set before initViews, because both init methods read mainActivity.
        mainActivity = (MainActivity) getActivity();
        mTransferService = MyApplication.getService();
        initViews(root);
        return root;
    }

    /**
     * Makes one tab entity per title and fresh child instances. The list is cleared first so that
     * a second onCreateView replaces the children instead of appending to them.
     */
    private void initTabLayout(View root){
        ArrayList<CustomTabEntity> tabEntities = new ArrayList<CustomTabEntity>();
        for (int title : TAB_ITEM_TITLE) {
            tabEntities.add(new TabEntityTrans(getString(title)));
        }

        UploadFragment uploadFragment = new UploadFragment();
        DownloadFragment downloadFragment = new DownloadFragment();
        BackupFragment backupFragment = new BackupFragment();

        mTabFragments.clear();
        mTabFragments.add(uploadFragment);
        mTabFragments.add(downloadFragment);
        mTabFragments.add(backupFragment);

        mTabLayout = mainActivity.$(root, R.id.tab_layout);
        // Passes titles, activity, container id and children together; the position of each title
        // must line up with the fragment at the same index.
        mTabLayout.setTabData(tabEntities, mainActivity, R.id.frame_layout_transfer, mTabFragments);
        mTabLayout.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelect(int position) {
                // Recorded on the activity so that onStart can reselect this tab after the
                // fragment restarts.
                mainActivity.mTransIndex = position;
                // The selected child gets onStart and every other child gets onPause; for example,
                // choosing position 1 starts the download child and pauses the upload and backup
                // children.
                mTabFragments.get(position).onStart();
                for (int i = 0; i < mTabFragments.size(); i++) {
                    if (i != position){
                        mTabFragments.get(i).onPause();
                    }
                }
            }

            @Override
            public void onTabReselect(int position) {
                // Same start and pause sequence as a new selection, but mTransIndex is left alone
                // because the position has not changed.
                mTabFragments.get(position).onStart();
                for (int i = 0; i < mTabFragments.size(); i++) {
                    if (i != position){
                        mTabFragments.get(i).onPause();
                    }
                }
            }
        });
    }

    /**
     * The transfer button shows the more icon and is the only route to showControlTaskDialog. The
     * back listener finishes the host activity.
     */
    private void initTitleLayout(View root){
        TitleBackLayout layoutTitle = mainActivity.$(root, R.id.layout_title);
        layoutTitle.setShadowRadius(0);
        layoutTitle.addBackClickListener(view -> mainActivity.finish());
        layoutTitle.setLeftTextVisible(false);
        layoutTitle.setUploadBtnVisible(View.GONE);
        layoutTitle.setTransBtnVisible(View.VISIBLE);
        layoutTitle.setTransButtonRes(R.drawable.icon_trans_more);
        layoutTitle.setBackBtnRes(R.drawable.icon_trans_more);
        layoutTitle.setBackBtnVisible(View.INVISIBLE);
        layoutTitle.setTransButtonDesc(R.string.text_desc_more_opt);
        layoutTitle.setTitle(R.string.title_cmd_trans);//文件传输
        layoutTitle.setTitleLineVisible(false);
        layoutTitle.addTransClickListener(v -> showControlTaskDialog());
    }

    private void initViews(View root) {
        initTitleLayout(root);
        initTabLayout(root);
    }

    /**
     * Builds the rows from the current tab. Tabs 0 and 1 take their fragment's getCmdList. Any
     * other tab gets the four fixed titles, and idx is forced to 100 so that the callback does
     * nothing. For example, on the backup tab idx 2 becomes 100 and any row only dismisses.
     */
    private void showControlTaskDialog() {
        int idx = mTabLayout.getCurrentTab();
        List<ListItemGenerator> itemList = new ArrayList<>();
        switch (idx) {
            case 0://上传
                // Cast is valid only while mTabFragments keeps the order set in initTabLayout.
                UploadFragment fragmentUpload = (UploadFragment) mTabFragments.get(0);
                itemList.addAll(fragmentUpload.getCmdList());
                break;
            case 1://下载
                DownloadFragment fragmentDownload = (DownloadFragment) mTabFragments.get(1);
                itemList.addAll(fragmentDownload.getCmdList());
                break;
            default:
                itemList.add(new ListItemGenerator(getString(TRANS_CONTROL_TITLE[0]), R.color.color_707070, false));
                itemList.add(new ListItemGenerator(getString(TRANS_CONTROL_TITLE[1]), R.color.color_707070, false));
                itemList.add(new ListItemGenerator(getString(TRANS_CONTROL_TITLE[2]), R.color.color_707070, false));
                itemList.add(new ListItemGenerator(getString(TRANS_CONTROL_TITLE[3]), R.color.color_707070, false));
                idx = 100;
                break;
        }

        // idx is reassigned in the default case, so the lambda needs this effectively final copy.
        int finalIdx = idx;
        new TaskManageDialog.Builder(mainActivity)
                .itemsCuston(itemList)
                .neutralColorRes(R.color.selector_orange_to_white)
                .itemsGravity(DialogGravity.CENTER)
                .itemsCallback((dialog, view, which, text) -> {
                    // The dialog closes before the command runs, whichever row was picked.
                    dialog.dismiss();
                    //0 暂停全部上传/继续全部上传
                    //1 取消全部上传任务
                    //2 重试全部已停止上传任务
                    //3 清除全部已停止上传任务
                    switch (finalIdx){
                        case 0:
                            switch (which){
                                case 0:
                                    // The first row's text acts as a toggle. If it reads as the
                                    // stop title, uploads are paused; any other text continues
                                    // them.
                                    if (getString(TRANS_CONTROL_TITLE[0]).equals(itemList.get(0).getDisplayValue())) {
                                        mTransferService.pauseUpload();
                                    }else {
                                        mTransferService.continueUpload();
                                    }
                                    break;
                                case 1:
                                    mTransferService.clearUpload();
                                    break;
                                case 2:
                                    mTransferService.retryUpload();
                                    break;
                                default:
                                    // The list is fetched before clearErrorUpload is called. The
                                    // delayed task walks this same reference and removes the
                                    // records of its failed elements only.
                                    List<UploadElement> uploadList = mTransferService.getUploadList();
                                    // uid and sn key the history records. If there is no login or
                                    // the list is empty, history removal is skipped, but
                                    // clearErrorUpload below still runs.
                                    LoginEliSt loginEliSt = LoginManage.getInstance().getLoginEliSt();
                                    if (!EmptyUtils.isEmpty(uploadList) && loginEliSt != null) {
                                        long uid = loginEliSt.getUserInfo().getUid();
                                        String sn = loginEliSt.getDevice().getSn();
                                        Handler handler = new Handler();
                                        // A no-argument Handler posts to the current thread's
                                        // looper, so the loop runs on this thread 2000 ms later.
                                        // Null entries and entries not in FAILED state are
                                        // skipped, and each remaining record is removed by uid,
                                        // sn, source path and target path.
                                        handler.postDelayed(() -> {
                                            for (UploadElement upload : uploadList) {
                                                if (upload == null || upload.getState() != TransferState.FAILED) {
                                                    continue;
                                                }
                                                TransferHistoryDao.remove(uid, sn, upload.getSrcPath(), upload.getToPath());
                                            }
                                        }, 2000);
                                    }
                                    // Runs at once, before the delayed history cleanup.
                                    mTransferService.clearErrorUpload();
                                    break;
                            }
                            break;
                        case 1:
                            switch (which){
                                case 0:
                                    // Same toggle as for uploads: the stop title pauses downloads,
                                    // and any other text continues them.
                                    if (getString(TRANS_CONTROL_TITLE[0]).equals(itemList.get(0).getDisplayValue())) {
                                        mTransferService.pauseDownload();
                                    }else {
                                        mTransferService.continueDownload();
                                    }
                                    break;
                                case 1:
                                    mTransferService.clearDownload();
                                    break;
                                case 2:
                                    mTransferService.retryDownload();
                                    break;
                                default:
                                    List<DownloadElement> downloadList = mTransferService.getDownloadList();
                                    // Mirrors the upload branch. History removal needs both a
                                    // non-empty list and a login, while clearErrorDownload runs in
                                    // any case.
                                    LoginEliSt loginEliSt = LoginManage.getInstance().getLoginEliSt();
                                    if (!EmptyUtils.isEmpty(downloadList) && loginEliSt != null) {
                                        long uid = loginEliSt.getUserInfo().getUid();
                                        String sn = loginEliSt.getDevice().getSn();
                                        Handler handler = new Handler();
                                        // After 2000 ms, removes history only for non-null
                                        // download entries still in FAILED state, keyed by uid,
                                        // sn, source and target path.
                                        handler.postDelayed(() -> {
                                            for (DownloadElement download : downloadList) {
                                                if (download == null || download.getState() != TransferState.FAILED) {
                                                    continue;
                                                }
                                                TransferHistoryDao.remove(uid, sn, download.getSrcPath(), download.getToPath());
                                            }
                                        }, 2000);
                                    }
                                    mTransferService.clearErrorDownload();
                                    break;
                            }
                            break;
                        // Backup-tab marker from the default case: the dialog has already been
                        // dismissed and nothing else happens.
                        case 100:
                        default:
                            break;
                    }
                })
                .neutral(R.string.cancel)
                .onNeutral((dialog, which) -> dialog.dismiss())
                .show();
    }

    @Override
    public void onStart(){
        super.onStart();
        for (int i = 0; i < mTabFragments.size(); i++) {
            if (mainActivity.mTransIndex == i) {
                mTabFragments.get(i).onStart();
                mTabLayout.setCurrentTab(i);
                return;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        // Only delegates to super. Children are paused here only through tab switches, not when
        // this fragment pauses.
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
