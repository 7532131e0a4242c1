/*
 * Shows the app settings screen: two switches that save the signed-in user's transfer and backup
 * preferences through UserSettingDao, and a button that clears cached data after a confirm dialog.
 * The login record is read once in onCreate and shared by the switch listener, initViews and the
 * resume refresh. Each onResume re-syncs the download switch from the stored settings and reloads
 * the cache size label. The clean dialog then compares that label with "0 MB" to decide whether
 * anything needs deleting.
 */
package com.lenovo.ssww.smartstorage.ui.mine.appsetting;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.lenovo.ssww.smartstorage.R;
import com.lenovo.ssww.smartstorage.constant.Constants;
import com.lenovo.ssww.smartstorage.db.dao.UserSettingDao;
import com.lenovo.ssww.smartstorage.model.LoginEliSt;
import com.lenovo.ssww.smartstorage.model.LoginManage;
import com.lenovo.ssww.smartstorage.model.glide.GlideCatchUtil;
import com.lenovo.ssww.smartstorage.ui.base.MyBaseActivity;
import com.lenovo.ssww.smartstorage.widget.SwitchButton;
import com.lenovo.ssww.smartstorage.widget.TitleBackLayout;
import com.lenovo.ssww.smartstorage.widget.toast.ToastHelper;
import com.lenovo.ssww.smartstorage.widget.tools.dialog.lenovoDialog.LenovoDialog;

import java.io.File;

public class AppSettingActivity extends MyBaseActivity implements View.OnClickListener {

    private SwitchButton mDownloadSwitcher;
    private TextView mCacheSizeText;
    /**
     * Holds the backup switch's checked state; initViews seeds it from the stored only-on-Wi-Fi
     * flag, and the listener overwrites it on each tap.
     */
    private boolean isWifiBackup = true;
    private LoginEliSt mLoginEliSt;



    private final CompoundButton.OnCheckedChangeListener mListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // The isPressed check saves only changes made by a user tap, so values set in code,
            // such as in setCurrentUserInfo, are not written back; nothing is saved while no login
            // record was captured.
            if (buttonView.isPressed() && mLoginEliSt != null) {
                if (buttonView.getId() == R.id.switch_download) {
                    // The stored flag is the inverse of the switch: checked means no prompt before
                    // transfers off Wi-Fi, so checking stores false.
                    mLoginEliSt.getUserSettings().setIsTipTransferNotWifi(!isChecked);
                    UserSettingDao.update(mLoginEliSt.getUserSettings());
                } else if (buttonView.getId() == R.id.switch_backup_net) {
                    isWifiBackup = isChecked;
                    // Also inverted: a checked switch stores false for album backup only on Wi-Fi,
                    // matching the negation initViews uses when it sets the switch.
                    mLoginEliSt.getUserSettings().setIsBackupAlbumOnlyWifi(!isWifiBackup);
                    UserSettingDao.update(mLoginEliSt.getUserSettings());
                }
            }
        }
    };

    private void getCacheSize() {
        String cache_size = GlideCatchUtil.getInstance().getCacheSize();
        // Turns the zero result into the same "0 MB" text that the clean dialog tests against, so
        // an empty cache skips deletion.
        if ("0.0 Byte".equals(cache_size))
            cache_size = "0 MB";
        mCacheSizeText.setText(cache_size);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_of_app);

        mLoginEliSt = LoginManage.getInstance().getLoginEliSt();
        initViews();
    }

    @Override
    public void finish() {
        // The transition is set after super.finish, so the closing screen slides out to the right.
        super.finish();

        overridePendingTransition(R.anim.slide_nav_in_from_left,R.anim.slide_nav_out_to_right);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, not just on creation, so values changed elsewhere show when the
        // user returns.
        setCurrentUserInfo();
        getCacheSize();
    }

    private void initViews() {
        initTitleLayout();

        TextView btnCleanCache = $(R.id.btn_app_setting_clean_cache);
        btnCleanCache.setOnClickListener(this);

        mDownloadSwitcher = $(R.id.switch_download);
        mDownloadSwitcher.setOnCheckedChangeListener(mListener);
        mCacheSizeText = $(R.id.cache_size);
        SwitchButton switchBackUp = $(R.id.switch_backup_net);
        // Without a login record the backup switch keeps its layout default and isWifiBackup stays
        // true.
        if (mLoginEliSt !=null){
            isWifiBackup = mLoginEliSt.getUserSettings().getIsBackupAlbumOnlyWifi();
            switchBackUp.setChecked(!isWifiBackup);
        }
        switchBackUp.setOnCheckedChangeListener(mListener);
    }

    /**
     * toastLimit decides whether a refusal also shows the please-login toast; the resume refresh
     * passes false to stay silent, and the clean button passes true.
     */
    private boolean isLogin(boolean toastLimit) {
        if (LoginManage.getInstance().isLogin()) {
            return true;
        } else {
            if (toastLimit) {
                ToastHelper.showToast(R.string.please_login_first);
            }
            return false;
        }
    }

    /**
     * 同步当前账户信息
     */
    private void setCurrentUserInfo() {
        // When signed out, the download switch is left as it was.
        if (isLogin(false)) {
            mDownloadSwitcher.setEnabled(true);
            boolean isDownLoad=!(mLoginEliSt.getUserSettings().getIsTipTransferNotWifi());
            mDownloadSwitcher.setChecked(isDownLoad);
        }
    }


    private void initTitleLayout() {
        TitleBackLayout titleLayout = $(R.id.layout_title);
        titleLayout.setTitle(R.string.txt_setting);
        titleLayout.addBackClickListener(view -> finish());
        mRootView=titleLayout;
        titleLayout.setLeftTextVisible(false);
        titleLayout.setTransBtnVisible(View.INVISIBLE);
        titleLayout.setTransButtonRes(R.drawable.nav_back_black);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_app_setting_clean_cache) {
            if (isLogin(true)) {
                showCleanCacheDialog();
            }
        }
    }

    @SuppressLint("SetTextI18n")
    private void showCleanCacheDialog() {
        new LenovoDialog.Builder(this)
                .title(R.string.txt_sure_clean_cash)
                .positive(R.string.confirm)
                .negative(R.string.cancel)
                .onNegative((dialog, which1) -> dialog.dismiss())
                .onPositive((dialog, which) -> {
            // Deletion runs only when the shown size is not "0 MB"; the dismiss, the success toast
            // and the label reset below happen either way.
            if (!"0 MB".contentEquals(mCacheSizeText.getText())) {
                GlideCatchUtil.getInstance().clearCacheDiskSelf();
                GlideCatchUtil.getInstance().clearCacheMemory();

                String pathname = LoginManage.getInstance().getLoginEliSt().getDownloadPath();
                File fileDb = new File(pathname);
                if (fileDb.exists()) {
                    File[] files = fileDb.listFiles();
                    if (files != null && files.length >= 1) {
                        for (File file : files) {
                            String fileName = file.getName();
                            boolean isFile = file.isFile();
                            // Only plain files whose names start with a dot are deleted, so
                            // ".part1" goes but "movie.mp4" and dot-named folders stay.
                            boolean isTempFile = fileName.startsWith(".");
                            if (isFile & isTempFile) {
                                File dbFile = new File(file.getAbsolutePath());
                                dbFile.delete();
                            }
                        }
                    }
                }

                //清除sd卡的缓存
                final String cacheDir = Constants.getSdPath() + "/cache";
                File dir = new File(cacheDir);
                if (dir.exists() && dir.isDirectory()) {
                    File[] files = dir.listFiles();
                    // listFiles returns null when the directory cannot be read, and this check
                    // guards against that; File.delete removes files and empty subfolders only.
                    if (files != null) {
                        for (File file : files) {
                            file.delete();
                        }
                    }
                }
            }

            dialog.dismiss();
            ToastHelper.showToast(getString(R.string.tips_clear_success));
            // Sets the label directly rather than measuring again, using the zero text that
            // getCacheSize produces.
            mCacheSizeText.setText("0 MB");
        }).show();
    }
}
