/*
 * Hosts the safe-box transfer screen: a title bar plus three tabs whose fragments show uploads,
 * downloads and device-side moves. Selecting a tab records mCurTabPosition and calls onResume on
 * the chosen fragment and onPause on the others, which is how BoxOtherFragment's polling starts
 * and pauses. The title bar's more button opens a command dialog built from the current tab's
 * fragment, or from a fixed list on the move tab. Upload and download commands are run on the
 * OneSpaceService taken from MyApplication in onCreate. Every touch event is also passed to the
 * registered MyTouchListener objects before normal dispatch.
 */
package com.lenovo.ssww.smartstorage.ui.trans.boxtrans;

import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.lenovo.ssww.smartstorage.MyApplication;
import com.lenovo.ssww.smartstorage.R;
import com.lenovo.ssww.smartstorage.db.dao.SafeBoxTransferDao;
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

public class BoxTransActivity extends MyBaseActivity {

    private static final String TAG = BoxTransActivity.class.getSimpleName();

    /**
     * 各标签的标题
     */
    private static final int[] TAB_ITEM_TITLE = {
        R.string.file_manage_upload,
        R.string.file_manage_download,
        R.string.file_manage_move,
    };

    /**
     * Command labels in menu order: stop, clear, retry failed, clear failed. The move tab shows
     * all four, and for the upload and download tabs the first label is compared with the first
     * item's text to choose between pause and resume.
     */
    private static final int[] TRANS_CONTROL_TITLE = {
        R.string.stop_transfer_tasks,
        R.string.clear_transfer_tasks,
        R.string.retry_failed_tasks,
        R.string.clear_failed_tasks
    };

    /**
     * Set in onCreate from MyApplication.getService(); the upload and download commands all call
     * it.
     */
    private OneSpaceService mTransferService = null;
    private CommonTabLayout mTabLayout;
    /**
     * Same order as TAB_ITEM_TITLE: 0 upload, 1 download, 2 move (BoxOtherFragment).
     */
    private final ArrayList<Fragment> mTabFragments = new ArrayList<>();

    /**
     * Public so BoxOtherFragment can read it; the select listener writes it before resuming a
     * fragment, so the move tab sees 2 when it asks to start polling.
     */
    public int mCurTabPosition = 0;

    private void initTabLayout() {
        ArrayList<CustomTabEntity> tabEntities = new ArrayList<>();
        for (int title : TAB_ITEM_TITLE) {
            tabEntities.add(new TabEntityTrans(getString(title)));
        }

        mTabFragments.add(new BoxUploadFragment());
        mTabFragments.add(new BoxDownloadFragment());
        mTabFragments.add(new BoxOtherFragment());

        mTabLayout = findViewById(R.id.tab_layout);
        removeRestoredFragments(R.id.frame_layout_transfer);
        mTabLayout.setTabData(tabEntities, this, R.id.frame_layout_transfer, mTabFragments);
        mTabLayout.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelect(int position) {
                mCurTabPosition = position;
                // Fragment lifecycle callbacks are called directly here: the selected tab is
                // resumed and each other tab paused. Example: selecting tab 2 resumes
                // BoxOtherFragment's polling and pauses tabs 0 and 1.
                mTabFragments.get(position).onResume();
                for (int i = 0; i < mTabFragments.size(); i++) {
                    if (i != position) {
                        mTabFragments.get(i).onPause();
                    }
                }
            }

            @Override
            public void onTabReselect(int position) {
                // Reselecting a tab only records the index; no fragment is resumed or paused.
                mCurTabPosition = position;
            }
        });
    }

    private void initTitleLayout() {
        TitleBackLayout titleBackLayout = findViewById(R.id.layout_title);
        titleBackLayout.setShadowRadius(0);
        titleBackLayout.addBackClickListener(v -> finish());

        titleBackLayout.setLeftTextVisible(false);
        titleBackLayout.setUploadBtnVisible(View.GONE);
        titleBackLayout.setTransBtnVisible(View.VISIBLE);
        titleBackLayout.setTitleLineVisible(false);
        titleBackLayout.setTransButtonRes(R.drawable.icon_trans_more);
        titleBackLayout.setTransButtonDesc(R.string.text_desc_more_opt);
        titleBackLayout.setTitle(R.string.title_cmd_safebox_trans);
        titleBackLayout.addTransClickListener(v -> showControlTaskDialog());
    }

    private void initView() {
        initTabLayout();
        initTitleLayout();
    }

    /**
     * Items reflect the tab shown when the dialog opens; the callback switches on that captured
     * tabIndex and the tapped position, so changing tabs while the dialog is open does not change
     * which command runs.
     */
    private void showControlTaskDialog() {
        // 选择指令
        int tabIndex = mTabLayout.getCurrentTab();
        List<ListItemGenerator> tabItems = new ArrayList<>();
        // Tabs 0 and 1 take their items from their fragment's getCmdList; any other index, which
        // here is the move tab, gets the four fixed labels in gray.
        switch (tabIndex) {
            case 0:
                BoxUploadFragment uploadFragment = (BoxUploadFragment)mTabFragments.get(0);
                tabItems.addAll(uploadFragment.getCmdList());
                break;
            case 1:
                BoxDownloadFragment downloadFragment = (BoxDownloadFragment)mTabFragments.get(1);
                tabItems.addAll(downloadFragment.getCmdList());
                break;
            default:
                int[] moveTransTitles = BoxTransActivity.TRANS_CONTROL_TITLE;
                tabItems.add(new ListItemGenerator(getString(moveTransTitles[0]), R.color.color_707070, false));
                tabItems.add(new ListItemGenerator(getString(moveTransTitles[1]), R.color.color_707070, false));
                tabItems.add(new ListItemGenerator(getString(moveTransTitles[2]), R.color.color_707070, false));
                tabItems.add(new ListItemGenerator(getString(moveTransTitles[3]), R.color.color_707070, false));
                break;
        }


        new TaskManageDialog.Builder(this)
            .itemsCuston(tabItems)
            .itemsGravity(DialogGravity.CENTER)
            .itemsCallback((dialog, itemView, position, text) -> {
                dialog.dismiss();
                switch (tabIndex) {
                    case 0:
                        switch (position) {
                            case 0:
                                // If the first item currently reads the stop label, tapping it
                                // pauses uploads; any other text there is taken as resume.
                                if (getString(TRANS_CONTROL_TITLE[0]).equals(tabItems.get(0).getDisplayValue())) {
                                    // 0 -> pause
                                    mTransferService.pauseBoxUpload();
                                } else {
                                    // 0 -> resume
                                    mTransferService.continueBoxUpload();
                                }
                                break;
                            case 1:
                                // 清空上传队列
                                mTransferService.clearBoxUpload();
                                break;

                            case 2:
                                mTransferService.retryBoxUpload();
                                break;
                            default:
                                // Clear failed: the upload list is read before clearBoxErrorUpload
                                // runs. Two seconds later, for each element of that list whose
                                // state is FAILED, the stored safe-box transfer record is removed
                                // by user id, device serial, source and target path.
                                List<UploadElement> uploadElements = mTransferService.getBoxUploadList();
                                LoginEliSt loginEliSt = LoginManage.getInstance().getLoginEliSt();
                                if (!EmptyUtils.isEmpty(uploadElements) && loginEliSt != null) {
                                    // The uid is narrowed to int and then widened to long for the
                                    // DAO call.
                                    final long uid = loginEliSt.getUserInfo().getUid().intValue();
                                    final String sn = loginEliSt.getDevice().getSn();
                                    // Posted to the looper of the thread running this callback;
                                    // clearBoxErrorUpload below runs before it.
                                    new Handler().postDelayed(() -> {
                                        for (UploadElement element: uploadElements) {
                                            if (element == null || element.getState() != TransferState.FAILED) {
                                                continue;
                                            }
                                            SafeBoxTransferDao.remove(uid,sn,element.getSrcPath(),element.getToPath());
                                        }
                                    }, 2000);

                                }
                                mTransferService.clearBoxErrorUpload();
                                break;
                        }
                        break;
                    case 1:
                        switch (position) {
                            case 0:
                                // Same test as the upload tab: the stop label pauses downloads,
                                // any other text resumes them.
                                if (getString(TRANS_CONTROL_TITLE[0]).equals(tabItems.get(0).getDisplayValue())) {
                                    // 0 -> pause
                                    mTransferService.pauseBoxDownload();
                                } else {
                                    // 0 -> resume
                                    mTransferService.continueBoxDownload();
                                }
                                break;
                            case 1:
                                // 清空下载队列
                                mTransferService.clearBoxDownload();
                                break;

                            case 2:
                                mTransferService.retryBoxDownload();
                                break;
                            default:
                                // Same clear-failed flow as uploads: records of elements in the
                                // FAILED state are removed two seconds later, and
                                // clearBoxErrorDownload runs immediately.
                                List<DownloadElement> downloadElements = mTransferService.getBoxDownloadList();
                                LoginEliSt loginEliSt = LoginManage.getInstance().getLoginEliSt();
                                if (!EmptyUtils.isEmpty(downloadElements) && loginEliSt != null) {
                                    final long uid = loginEliSt.getUserInfo().getUid().intValue();
                                    final String sn = loginEliSt.getDevice().getSn();
                                    new Handler().postDelayed(() -> {
                                        for (DownloadElement element: downloadElements) {
                                            if (element == null || element.getState() != TransferState.FAILED) {
                                                continue;
                                            }
                                            SafeBoxTransferDao.remove(uid,sn,element.getSrcPath(),element.getToPath());
                                        }
                                    }, 2000);

                                }
                                mTransferService.clearBoxErrorDownload();
                                break;
                        }
                        break;
                    // Move-tab commands trigger no action; only the dialog is closed.
                    case 2:
                    default:
                        break;
                }

            })
            .neutral(R.string.cancel)
            .neutralColorRes(R.color.selector_orange_to_white)
            .onNeutral((dialog, which) -> dialog.dismiss())
            .show();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tansfer);
        // Read before initView so the dialog callbacks set up there can reach the service.
        mTransferService = MyApplication.getService();
        initView();
    }

    /**
     * Touch observers, called in registration order; a listener registered twice is called twice.
     */
    private final ArrayList<MyTouchListener> myTouchListeners = new ArrayList<>();

    public void registerMyTouchListener(MyTouchListener listener) {
        myTouchListeners.add(listener);
    }

    public void unRegisterMyTouchListener( MyTouchListener listener) {
        // Removes one registration of the listener; a listener that was never added is ignored.
        myTouchListeners.remove(listener);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Each listener sees the event before the view hierarchy does; their boolean results are
        // ignored, so no listener can stop normal dispatch.
        for (MyTouchListener listener : myTouchListeners) {
            listener.onTouchEvent(ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Callback that dispatchTouchEvent calls for every touch event; its return value is not read
     * there.
     */
    public interface MyTouchListener {
        boolean onTouchEvent(MotionEvent event);
    }
}
