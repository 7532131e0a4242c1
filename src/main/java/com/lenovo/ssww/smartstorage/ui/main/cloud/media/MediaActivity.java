/*
 * Builds the title bar, the four-tab strip and one fragment per tab, then switches fragments on
 * tab clicks by hiding the old one and showing or adding the new one. While resumed it fetches the
 * device's backup sources and, every two seconds, recounts transfers for the badge on the title's
 * transfer button. Choosing a source in the title's drop menu sets mCurBackupUuid and the title,
 * then reloads the current tab through updateData. The title's select bar and the back key are
 * routed to whichever fragment is current, by its type.
 */
package com.lenovo.ssww.smartstorage.ui.main.cloud.media;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.lenovo.ssww.smartstorage.MyApplication;
import com.lenovo.ssww.smartstorage.R;
import com.lenovo.ssww.smartstorage.constant.HttpErrorNo;
import com.lenovo.ssww.smartstorage.db.bean.TransferHistory;
import com.lenovo.ssww.smartstorage.db.dao.TransferHistoryDao;
import com.lenovo.ssww.smartstorage.model.LoginManage;
import com.lenovo.ssww.smartstorage.model.deviceapi.api.backup.GetBackUpUserListOneDeviceApi;
import com.lenovo.ssww.smartstorage.model.deviceapi.bean.backup.BackupUser;
import com.lenovo.ssww.smartstorage.model.deviceapi.bean.file.OneFileType;
import com.lenovo.ssww.smartstorage.model.deviceapi.bean.file.TabEntityTrans;
import com.lenovo.ssww.smartstorage.model.transfer.TransferException;
import com.lenovo.ssww.smartstorage.model.transfer.UploadElement;
import com.lenovo.ssww.smartstorage.service.OneSpaceService;
import com.lenovo.ssww.smartstorage.ui.base.MyBaseActivity;
import com.lenovo.ssww.smartstorage.ui.trans.othertrans.TransActivity;
import com.lenovo.ssww.smartstorage.utils.EmptyUtils;
import com.lenovo.ssww.smartstorage.utils.FastClickCheckUtil;
import com.lenovo.ssww.smartstorage.widget.BadgeView;
import com.lenovo.ssww.smartstorage.widget.TitleBackLayout;
import com.lenovo.ssww.smartstorage.widget.popmenu.DropPopMenu;
import com.lenovo.ssww.smartstorage.widget.popmenu.MenuItem;
import com.lenovo.ssww.smartstorage.widget.tablayout.CommonTabLayout;
import com.lenovo.ssww.smartstorage.widget.tablayout.listener.CustomTabEntity;
import com.lenovo.ssww.smartstorage.widget.tablayout.listener.OnTabSelectListener;
import com.lenovo.ssww.smartstorage.widget.toast.ToastHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Pictures or videos (extra "type") of the device in four tabs: all files, by day, by month and by
 * year. The title picks the backup source the tabs list, and carries the select bar of the tabs
 * and the transfer button with its badge.
 */
public class MediaActivity extends MyBaseActivity {

    /**
     * The order must match mFragmentList in initFragment, since one tab position indexes both.
     */
    private static final int[] TAB_ITEM_TITLE = new int[]{
            R.string.item_type_all,
            R.string.item_type_day,
            R.string.item_type_month,
            R.string.item_type_year,
    };

    /**
     * Kept when the starting intent carries no type.
     */
    private OneFileType mFileType = OneFileType.PICTURE;
    TitleBackLayout mTitleBackLayout;
    /**
     * Uuid of the chosen backup source; empty lists all sources.
     */
    String mCurBackupUuid = "";

    private final List<Fragment> mFragmentList = new ArrayList<>();
    private Fragment mCurNavFragment;
    /**
     * Kept in step with mCurNavFragment by changFragmentByIndex; updateData picks the fragment to
     * reload from it.
     */
    private int mCurPageIndex = 0;
    private int mainColor, textMainColor;

    private final ArrayList<BackupUser> mBackupUserList = new ArrayList<>();
    /**
     * A row number of the drop menu, not a user id: 1 is all devices and n >= 2 is
     * mBackupUserList.get(n - 2).
     */
    private int selectedBackupUserId = 1;

    private BadgeView mTransferBadgeView;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Reposts itself every 2000 ms; onResume starts it and onPause removes it, so it polls only
     * while the screen is resumed.
     */
    private final Runnable mRefreshTransfer = new Runnable() {
        @Override
        public void run() {
            refreshTransferList();
            mHandler.postDelayed(this, 2000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media);

        // A missing extra leaves the PICTURE default.
        OneFileType fileType = (OneFileType) getIntent().getSerializableExtra("type");
        if (fileType != null) {
            mFileType = fileType;
        }
        mainColor = ContextCompat.getColor(this, R.color.main_color);
        textMainColor = ContextCompat.getColor(this, R.color.color_271C0C);

        initTitleLayout();
        initTabLayout();
        initFragment();
    }

    public OneFileType getFileType() {
        return mFileType;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Sources are fetched again on every resume, so the next menu reflects changes made while
        // away.
        getBackupUser();
        // post rather than postDelayed, so the badge refreshes at once and then every two seconds.
        mHandler.post(mRefreshTransfer);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mHandler.removeCallbacks(mRefreshTransfer);
    }

    private void initTitleLayout() {
        mTitleBackLayout = $(R.id.layout_title);
        // The title bar anchors the tip popups of showTipView.
        mRootView = mTitleBackLayout;
        mTitleBackLayout.setTitle(R.string.txt_all_device);
        mTitleBackLayout.setLeftTextVisible(false);
        mTitleBackLayout.setTitleLineVisible(false);
        mTitleBackLayout.setArrowVisible(View.VISIBLE);
        mTitleBackLayout.setTransBtnVisible(View.VISIBLE);
        mTitleBackLayout.setShadowRadius(0);
        mTitleBackLayout.addBackClickListener(view -> finish());
        mTitleBackLayout.addTitleClickListener(view -> {
            FastClickCheckUtil.check(view);
            showBackupUserPopView(mTitleBackLayout);
        });
        mTitleBackLayout.addTransClickListener(view -> startActivity(new Intent(this, TransActivity.class)));
        // Select-all and dismiss from the title's select bar go to the current fragment; the
        // branches differ only in the cast.
        mTitleBackLayout.setOnSelectListener(new TitleBackLayout.OnFileSelectListener() {
            @Override
            public void onSelect(boolean isSelectedAll) {
                // The year tab lists years, not files, and has no select mode.
                if (mCurNavFragment instanceof MediaDbAllFragment) {
                    ((MediaDbAllFragment) mCurNavFragment).doAll(isSelectedAll);
                } else if (mCurNavFragment instanceof MediaDbDayFragment) {
                    ((MediaDbDayFragment) mCurNavFragment).doAll(isSelectedAll);
                } else if (mCurNavFragment instanceof MediaDbMonthFragment) {
                    ((MediaDbMonthFragment) mCurNavFragment).doAll(isSelectedAll);
                }
            }

            @Override
            public void onDismiss() {
                // Closing the title's select bar turns off select mode in the current tab.
                if (mCurNavFragment instanceof MediaDbAllFragment) {
                    ((MediaDbAllFragment) mCurNavFragment).setMultiModel(false, 0);
                } else if (mCurNavFragment instanceof MediaDbDayFragment) {
                    ((MediaDbDayFragment) mCurNavFragment).setMultiModel(false, 0);
                } else if (mCurNavFragment instanceof MediaDbMonthFragment) {
                    ((MediaDbMonthFragment) mCurNavFragment).setMultiModel(false, 0);
                }
            }
        });

        ImageView imgTrans = $(R.id.ibtn_title_trans);
        // Starts hidden at 0; refreshTransferList shows it once it counts any transfer.
        mTransferBadgeView = new BadgeView(this);
        mTransferBadgeView.setText("0");
        mTransferBadgeView.setBadgeGravity(Gravity.TOP | Gravity.RIGHT);
        mTransferBadgeView.setBadgeMargin(0, 0, 0, 0);
        // Attached to the title's transfer button, at its top-right corner.
        mTransferBadgeView.setTargetView(imgTrans);
        mTransferBadgeView.setTypeface(Typeface.DEFAULT);
        mTransferBadgeView.setVisibility(View.GONE);
    }

    private void initTabLayout() {
        ArrayList<CustomTabEntity> list = new ArrayList<>();
        for (int titleResId : TAB_ITEM_TITLE) {
            // One tab entry per title, in TAB_ITEM_TITLE order.
            list.add(new TabEntityTrans(getString(titleResId)));
        }
        CommonTabLayout tabLayout = $(R.id.tab_layout);
        tabLayout.setTabData(list);
        tabLayout.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelect(int position) {
                changFragmentByIndex(position);
            }

            // Tapping the tab already shown neither switches nor reloads.
            @Override
            public void onTabReselect(int position) {
            }
        });
    }

    /**
     * Fragments are kept in tab order, so the tab position indexes mFragmentList.
     */
    private void initFragment() {
        removeRestoredFragments(R.id.content);
        mFragmentList.add(new MediaDbAllFragment());
        mFragmentList.add(new MediaDbDayFragment());
        mFragmentList.add(new MediaDbMonthFragment());
        mFragmentList.add(new MediaDbYearFragment());
        // Tab 0 is added here rather than shown, so it loads itself and updateData is not called.
        changFragmentByIndex(0);
    }

    /**
     * Hides the current fragment and shows the target. A fragment added now loads itself when its
     * view is created; one shown again reloads, since the backup source may have changed meanwhile.
     * Hiding keeps the lifecycle, so onPause is called by hand to leave select mode.
     */
    private void changFragmentByIndex(int index) {
        Fragment to = mFragmentList.get(index);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Switching to the tab already shown skips the hide and onPause, and just reloads it.
        if (mCurNavFragment != null && to != mCurNavFragment) {
            mCurNavFragment.onPause();
            transaction.hide(mCurNavFragment);
        }
        mCurNavFragment = to;
        mCurPageIndex = index;
        // Captured once so the reload below follows the same show-or-add choice.
        boolean added = to.isAdded();
        if (added) {
            transaction.show(to);
        } else {
            transaction.add(R.id.content, to);
        }
        // Commits even after the state was saved, at the cost of the change being lost if the
        // activity is then restored.
        transaction.commitAllowingStateLoss();
        if (added) {
            updateData();
        }
    }

    private void updateData() {
        showLoading(R.string.loading, true);
        // Tabs 0 to 2 call getOneFileList(0) on their fragment and tab 3 calls getTimeLine; the
        // casts rely on the tab order of mFragmentList.
        switch (mCurPageIndex) {
            case 0:
                ((MediaDbAllFragment) mFragmentList.get(0)).getOneFileList(0);
                break;
            case 1:
                ((MediaDbDayFragment) mFragmentList.get(1)).getOneFileList(0);
                break;
            case 2:
                ((MediaDbMonthFragment) mFragmentList.get(2)).getOneFileList(0);
                break;
            case 3:
                ((MediaDbYearFragment) mFragmentList.get(3)).getTimeLine();
                break;
        }
    }

    private void refreshTransferList() {
        OneSpaceService service = MyApplication.getService();
        // With no service or no upload list the badge keeps its last value until the next tick.
        List<UploadElement> uploads = service == null ? null : service.getUploadList();
        if (uploads == null) {
            return;
        }
        // Downloads and uploads are counted together; for example, 3 downloads and 2 uploads give
        // 5 before history rows are added.
        int totalCount = service.getDownloadList().size() + uploads.size();

        // Read again each tick, so a changed session is picked up here.
        mLoginEliSt = LoginManage.getInstance().getLoginEliSt();
        if (mLoginEliSt != null && mLoginEliSt.getDevice() != null) {
            // The uid goes through intValue before it is widened to long.
            long uid = mLoginEliSt.getUserInfo().getUid().intValue();
            String sn = mLoginEliSt.getDevice().getSn();
            // Adds the history rows the query returns for this user and device with the arguments
            // fixed here; a null result counts as none.
            List<TransferHistory> historyList = TransferHistoryDao.all(uid, sn, 2, true, String.valueOf(TransferException.FILE_CHECK_EXCEPTION));
            totalCount += historyList != null ? historyList.size() : 0;
        }

        if (totalCount > 0) {
            // Capped text: 150 shows "99+", 7 shows "7".
            mTransferBadgeView.setText(totalCount > 99 ? "99+" : String.valueOf(totalCount));
            mTransferBadgeView.setVisibility(View.VISIBLE);
        } else {
            mTransferBadgeView.setVisibility(View.GONE);
        }
    }

    /**
     * Android backup sources of the device; iOS ones are left out.
     */
    private void getBackupUser() {
        ArrayList<String> clientNames = new ArrayList<>();
        clientNames.add("android");
        GetBackUpUserListOneDeviceApi api = new GetBackUpUserListOneDeviceApi(mLoginEliSt);
        api.setOnRequestListener(new GetBackUpUserListOneDeviceApi.OnRequestListener() {
            @Override
            public void onStart(String cmd) {
            }

            @Override
            public void onFailure(String cmd, int code, String msg) {
                ToastHelper.showToast(HttpErrorNo.getDeviceMsg(code, msg));
            }

            @Override
            public void onSuccess(String cmd, ArrayList<BackupUser> list) {
                // Cleared first so a refetch replaces the list; a null or empty result leaves it
                // empty, and the menu then shows only the header and all devices.
                mBackupUserList.clear();
                if (!EmptyUtils.isEmpty(list)) {
                    for (BackupUser entity : list) {
                        if (!"iOS".equals(entity.getClientName())) {
                            if (entity.getIsUserDelete() == 1) {
                                // A source deleted by its user stays in the list, with a suffix
                                // added to its name.
                                entity.setDisplayName(entity.getDisplayName() + getString(R.string.tips_user_delete));
                            }
                            mBackupUserList.add(entity);
                        }
                    }
                }
            }
        });
        api.setClientList(clientNames);
        api.getUserInfo();
    }

    /**
     * Rows: 0 is the header, 1 "all devices", and row i >= 2 is mBackupUserList.get(i - 2); the last
     * row has no line below it.
     */
    private void showBackupUserPopView(View v) {
        List<MenuItem> menuItemList = new ArrayList<>();
        menuItemList.add(new MenuItem(R.drawable.icon_sort_none, 0, getString(R.string.txt_select_check_device), textMainColor, true, false, true, false));
        // last is the highest row index; with 3 sources it is 4, giving row 1 for all devices and
        // rows 2 to 4 for sources 0 to 2.
        int last = mBackupUserList.size() + 1;
        for (int i = 1; i <= last; i++) {
            String name = i == 1 ? getString(R.string.txt_all_device) : mBackupUserList.get(i - 2).getDisplayName();
            boolean selected = selectedBackupUserId == i;
            // The i == 1 term keeps a line under all devices even when no sources follow and that
            // row is the last.
            menuItemList.add(new MenuItem(selected ? R.drawable.icon_sort_confirm : R.drawable.icon_sort_none, 0, name,
                    selected ? mainColor : textMainColor, true, false, i == 1 || i < last, false));
        }
        DropPopMenu dropPopMenu = new DropPopMenu(this);
        dropPopMenu.setTriangleIndicatorViewColor(0x0f000000);
        dropPopMenu.setBackgroundResource(R.drawable.bg_radius_5_white_shape_black6);
        dropPopMenu.setItemTextColor(0x0F271C0C);
        dropPopMenu.setOnItemClickListener((adapterView, view, i, l, menuItem) -> {
            // The header row keeps the previous choice.
            mTitleBackLayout.showSelectedView(false, true);
            // Even the header row reloads the current tab, with the source unchanged.
            if (i == 0) {
                updateData();
                return;
            }
            // The row number becomes the selection and maps back to a source as in the row layout;
            // for example, row 3 picks mBackupUserList.get(1).
            selectedBackupUserId = i;
            if (selectedBackupUserId == 1) {
                mCurBackupUuid = "";
                mTitleBackLayout.setTitle(R.string.txt_all_device);
            } else {
                BackupUser user = mBackupUserList.get(selectedBackupUserId - 2);
                mCurBackupUuid = user.getUuid();
                mTitleBackLayout.setTitle(user.getDisplayName());
            }
            updateData();
        });
        dropPopMenu.setMenuList(menuItemList, 12);
        dropPopMenu.show(v);
        // The window's alpha is set back to fully opaque after the menu is shown.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = 1f;
        getWindow().setAttributes(lp);
    }

    @Override
    public void onBackPressed() {
        // Back first leaves select mode (the title's dismiss reaches the fragment), then lets the
        // day or month tab handle it, and only then closes the screen.
        if (mTitleBackLayout.isSelectView()) {
            mTitleBackLayout.showSelectedView(false, true);
            return;
        }
        // Stays false on the all-files and year tabs, which get no back handling here.
        boolean handled = false;
        if (mCurNavFragment instanceof MediaDbDayFragment) {
            handled = ((MediaDbDayFragment) mCurNavFragment).onBackPressed();
        } else if (mCurNavFragment instanceof MediaDbMonthFragment) {
            handled = ((MediaDbMonthFragment) mCurNavFragment).onBackPressed();
        }
        if (!handled) {
            super.onBackPressed();
        }
    }
}
