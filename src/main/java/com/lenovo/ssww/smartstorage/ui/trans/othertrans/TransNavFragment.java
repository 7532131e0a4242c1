/*
 * Shows three transfer tabs (upload, download and backup), each backed by a child fragment, and a
 * title-bar button that opens a task-management dialog. For the upload and download tabs, the
 * dialog items come from that tab's child fragment; the backup tab uses fixed labels. The chosen
 * item is sent to the shared OneSpaceService. Tab changes and this fragment's own onStart and
 * onPause call onStart and onPause on the children by hand. The host TransActivity's mTransIndex
 * is the shared record of which tab is active. onCreateView must run first, because it sets the
 * host, the service and the tab list that every other method uses.
 */
package com.lenovo.ssww.smartstorage.ui.trans.othertrans;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.lenovo.ssww.smartstorage.MyApplication;
import com.lenovo.ssww.smartstorage.R;
import com.lenovo.ssww.smartstorage.db.dao.TransferHistoryDao;
import com.lenovo.ssww.smartstorage.model.LoginEliSt;
import com.lenovo.ssww.smartstorage.model.LoginManage;
import com.lenovo.ssww.smartstorage.model.deviceapi.bean.file.TabEntityTrans;
import com.lenovo.ssww.smartstorage.model.transfer.DownloadElement;
import com.lenovo.ssww.smartstorage.model.transfer.UploadElement;
import com.lenovo.ssww.smartstorage.service.OneSpaceService;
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
 * 其他传输
 */
public class TransNavFragment extends Fragment {
    private static final String TAG = "TransNavFragment";

    /**
     * Order matters: index 0 is upload, 1 is download and 2 is backup. This matches mTabFragments
     * and the tab positions used in both switch blocks of the dialog.
     */
    private static final int[] TAB_ITEM_TITLE = {
            R.string.file_manage_upload,
            R.string.file_manage_download,
            R.string.nav_tab_backup
    };

    /**
     * The index of each label is the dialog position that the callback acts on (0 to 3). Index 0
     * is also compared with the first item's text to choose between pause and resume.
     */
    private final static int[] TRANS_CONTROL_TITLE = new int[]{
            R.string.stop_transfer_tasks,
            R.string.clear_transfer_tasks,
            R.string.retry_failed_tasks,
            R.string.clear_failed_tasks
    };
    /**
     * Set in onCreateView from getActivity(); it also holds mTransIndex, the remembered tab.
     */
    private TransActivity mainActivity;
    private CommonTabLayout mTabLayout;

    //  唯一服务类
    private OneSpaceService mTransferService=null;

    /**
     * Children in tab order, so a tab position can be used directly as an index into this list.
     */
    private final ArrayList<Fragment> mTabFragments = new ArrayList<>();

    private void initTabLayout(View view) {
        ArrayList<CustomTabEntity> mTabEntities = new ArrayList<>();
        for (int title : TAB_ITEM_TITLE)
            mTabEntities.add(new TabEntityTrans(getString(title)));

        UploadFragment uploadFragment = new UploadFragment();
        DownloadFragment downloadFragment = new DownloadFragment();
        BackupFragment backupFragment = new BackupFragment();

        // Cleared before refilling, so a recreated view keeps exactly three children at indexes 0
        // to 2.
        mTabFragments.clear();
        mTabFragments.add(uploadFragment);
        mTabFragments.add(downloadFragment);
        mTabFragments.add(backupFragment);

        mTabLayout = mainActivity.$(view, R.id.tab_layout);
        mTabLayout.setTabData(mTabEntities, mainActivity, R.id.frame_layout_transfer, mTabFragments);
        mTabLayout.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelect(int position) {
                // Stores the position on the host so that onStart and onPause can later find the
                // visible child.
                mainActivity.mTransIndex = position;
                // Lifecycle calls are made directly: the selected child gets onStart and each
                // other child gets onPause. For example, selecting 1 starts the download child and
                // pauses children 0 and 2.
                mTabFragments.get(position).onStart();
                for (int i = 0, len = mTabFragments.size(); i < len; i++) {
                    if (i == position) continue;
                    mTabFragments.get(i).onPause();
                }
            }

            @Override
            public void onTabReselect(int position) {
                // Reselecting only updates the stored index; no child lifecycle method is called.
                mainActivity.mTransIndex = position;
            }
        });
    }

    /**
     * 初始化标题
     *
     * @param view
     */
    private void initTitleLayout(View view) {
        TitleBackLayout titleLayout = mainActivity.$(view, R.id.layout_title);
        titleLayout.setBackVisible(false);
        titleLayout.setShadowRadius(0);
        titleLayout.addBackClickListener(view1 -> mainActivity.finish());
        titleLayout.setLeftTextVisible(false);
        titleLayout.setUploadBtnVisible(View.GONE);
        titleLayout.setTransBtnVisible(View.VISIBLE);
        titleLayout.setTransButtonRes(R.drawable.icon_trans_more);
        titleLayout.setTransButtonDesc(R.string.text_desc_more_opt);
        titleLayout.setTitle(R.string.title_cmd_trans);
        titleLayout.setTitleLineVisible(false);
        // The "more" button opens the dialog for whichever tab is current.
        titleLayout.addTransClickListener(view1 -> showControlTaskDialog());
    }

    private void initViews(View view) {
        initTitleLayout(view);
        initTabLayout(view);
    }

    /**
     * 传输任务操作对话框
     */
    private void showControlTaskDialog() {
        // Read once; the callback's lambda uses this same value, so the action matches the tab the
        // dialog was opened from.
        int current = mTabLayout.getCurrentTab();
        ArrayList<ListItemGenerator> listItemContents = new ArrayList<>();
        switch (current) {
            case 0:
                //  上传
                UploadFragment uploadFragment = (UploadFragment) mTabFragments.get(0);
                // The upload and download items come from the child fragment. Their order must
                // match positions 0 to 3 in the callback below.
                listItemContents.addAll(uploadFragment.getCmdList());
                break;
            case 1:
                //  下载
                DownloadFragment downloadFragment = (DownloadFragment) mTabFragments.get(1);
                listItemContents.addAll(downloadFragment.getCmdList());
                break;
            default:
                //  备份
                listItemContents.add(new ListItemGenerator(getString(TRANS_CONTROL_TITLE[0]), R.color.black30, false));
                listItemContents.add(new ListItemGenerator(getString(TRANS_CONTROL_TITLE[1]), R.color.black30, false));
                listItemContents.add(new ListItemGenerator(getString(TRANS_CONTROL_TITLE[2]), R.color.black30, false));
                listItemContents.add(new ListItemGenerator(getString(TRANS_CONTROL_TITLE[3]), R.color.black30, false));
                break;
        }
        new TaskManageDialog.Builder(mainActivity)
                .itemsCuston(listItemContents)
                .neutralColorRes(R.color.selector_orange_to_white)
                .itemsGravity(DialogGravity.CENTER)
                .itemsCallback((dialog, view, position, itemString) -> {
                    // The dialog is closed before the action runs.
                    dialog.dismiss();
                    switch (current) {
                        case 0:
                            // 上传
                            switch (position) {
                                case 0:
                                    int pauseResumeIndex = 0;
                                    // Item 0 toggles. If its text equals the stop-transfer label,
                                    // uploads are paused; any other text resumes them.
                                    if (getString(TRANS_CONTROL_TITLE[pauseResumeIndex]).
                                            equals(listItemContents.get(pauseResumeIndex).
                                                    getDisplayValue())) {
                                        //  文案是点击暂停
                                        mTransferService.pauseUpload();
                                    } else {
                                        mTransferService.continueUpload();
                                    }
                                    break;
                                case 1:
                                    //  清空上传任务
                                    mTransferService.clearUpload();
                                    break;
                                case 2:
                                    //  重试失败任务
                                    mTransferService.retryUpload();
                                    break;
                                case 3:
                                    //  清空失败任务
                                    List<UploadElement> uploadList = mTransferService.getUploadList();
                                    LoginEliSt loginEliSt = LoginManage.getInstance().getLoginEliSt();
                                    // Skipped when the list is empty or no one is logged in.
                                    // clearErrorUpload below still runs in either case.
                                    if (!EmptyUtils.isEmpty(uploadList)&&loginEliSt!=null) {
                                        long uid = loginEliSt.getUserInfo().getUid().intValue();
                                        String sn = loginEliSt.getDevice().getSn();
                                        new Handler().postDelayed(() -> {
                                            // 清除失败记录
                                            for (UploadElement uploadElement : uploadList) {
                                                if (uploadElement == null) {
                                                    continue;
                                                }
                                                TransferHistoryDao.remove(uid, sn, uploadElement.getSrcPath(), uploadElement.getToPath());
                                            }
                                        }, 2000);
                                    }


                                    // Runs at once, before the delayed history removal.
                                    mTransferService.clearErrorUpload();
                                    break;
                            }
                            break;
                        case 1:
                            //  下载
                            switch (position) {
                                case 0:
                                    // Same pause/resume test as for uploads, applied to downloads.
                                    int pauseResumeIndex = 0;
                                    if (getString(TRANS_CONTROL_TITLE[pauseResumeIndex]).
                                            equals(listItemContents.get(pauseResumeIndex).
                                                    getDisplayValue())) {
                                        //  文案是点击暂停
                                        mTransferService.pauseDownload();

                                    } else {
                                        mTransferService.continueDownload();
                                    }
                                    break;
                                case 1:
                                    //  清空下载任务
                                    mTransferService.clearDownload();
                                    break;
                                case 2:
                                    //  重试失败任务
                                    mTransferService.retryDownload();
                                    break;
                                case 3:
                                    //  清空失败任务
                                    List<DownloadElement> downloadList = mTransferService.getDownloadList();
                                    LoginEliSt loginEliSt = LoginManage.getInstance().getLoginEliSt();
                                    if (!EmptyUtils.isEmpty(downloadList)&&loginEliSt!=null) {
                                        long uid = loginEliSt.getUserInfo().getUid().intValue();
                                        String sn = loginEliSt.getDevice().getSn();
                                        new Handler().postDelayed(() -> {
                                            for (DownloadElement downloadElement : downloadList) {
                                                // 清除失败记录
                                                if(downloadElement==null){
                                                    continue;
                                                }
                                                TransferHistoryDao.remove(uid,sn,downloadElement.getSrcPath(),downloadElement.getToPath());
                                            }
                                        }, 2000);
                                    }
                                    mTransferService.clearErrorDownload();
                                    break;
                            }
                            break;
                        // The backup tab and any other position take no action.
                        default:
                            break;
                    }
                })
                .neutral(R.string.cancel)
                .onNeutral((dia, which) -> dia.dismiss())
                .show();

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.activity_tansfer, container, false);
        // The cast needs the host to be a TransActivity. The host and the service are set before
        // initViews because the dialog and the tab listener use them.
        mainActivity = (TransActivity) getActivity();
        mTransferService = MyApplication.getService();
        initViews(fragmentView);
        return fragmentView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses only the child at mTransIndex. If that index is outside 0 to 2, no child is
        // paused.
        for (int i = 0, len = mTabFragments.size(); i < len; i++) {
            if (mainActivity.mTransIndex == i) {
                mTabFragments.get(i).onPause();
                break;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Restarts the child at mTransIndex and selects its tab, so the tab bar matches the
        // remembered tab. onStart comes after onCreateView, so mTabLayout is already set.
        for (int i = 0, len = mTabFragments.size(); i < len; i++) {
            if (mainActivity.mTransIndex == i) {
                mTabFragments.get(i).onStart();
                mTabLayout.setCurrentTab(i);
                break;
            }
        }
    }
}
