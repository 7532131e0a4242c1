/*
 * Shows the device management screen for the logged-in device: it displays the device name and
 * sends taps to renaming, transfer, binding or logging off. Logging off opens a bottom menu whose
 * two choices both call deleteUser; the only difference is whether the backup path id goes with
 * the request. When the server reports success, the posted task waits 5000 ms. It then clears the
 * local transfer, backup and safe-box records for the current user and device, and tells the
 * service about the logout. mLoginEliSt is read once in onCreate before initViews, and both
 * initViews and onResume stop early when it is null, so without a login only the title bar is set
 * up.
 */
package com.lenovo.ssww.smartstorage.ui.mine.devicemanage;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lenovo.ssww.smartstorage.MyApplication;
import com.lenovo.ssww.smartstorage.R;
import com.lenovo.ssww.smartstorage.constant.Constants;
import com.lenovo.ssww.smartstorage.constant.HttpErrorNo;
import com.lenovo.ssww.smartstorage.db.dao.BackupFileDao;
import com.lenovo.ssww.smartstorage.db.dao.SafeBoxTransferDao;
import com.lenovo.ssww.smartstorage.db.dao.TransferHistoryDao;
import com.lenovo.ssww.smartstorage.model.LoginManage;
import com.lenovo.ssww.smartstorage.model.serverapi.api.OneServerDeleteUserApi;
import com.lenovo.ssww.smartstorage.service.OneSpaceService;
import com.lenovo.ssww.smartstorage.ui.base.MyBaseActivity;
import com.lenovo.ssww.smartstorage.ui.mine.UpdateNameActivity;
import com.lenovo.ssww.smartstorage.utils.DisplayUtil;
import com.lenovo.ssww.smartstorage.widget.TitleBackLayout;
import com.lenovo.ssww.smartstorage.widget.toast.ToastHelper;
import com.lenovo.ssww.smartstorage.widget.tools.base.BaseDialog;
import com.lenovo.ssww.smartstorage.widget.tools.dialog.MenuDialog;
import com.lenovo.ssww.smartstorage.widget.tools.dialog.lenovoDialog.LenovoDialog;

import java.util.ArrayList;
import java.util.List;

public class DeviceManageActivity extends MyBaseActivity implements View.OnClickListener {

    private static final String TAG = DeviceManageActivity.class.getSimpleName();
    /**
     * Reused for every request and cleared at the start of deleteUser, so it holds at most one id
     * and nothing from an earlier choice carries over.
     */
    private final ArrayList<String> delUuidList = new ArrayList<>();
    private TextView mDeviceName;

    /**
     * Builds and sends the delete-user request for the current server user; isClearUUID comes from
     * the menu position, false for the first item and true for the second.
     */
    private void deleteUser(boolean isClearUUID) {

        delUuidList.clear();
        // With true the backup path id is added; with false an empty list is sent.
        if (isClearUUID) {
            delUuidList.add(Constants.getBackupPathId());
        }
        LoginManage loginManage = LoginManage.getInstance();
        String sn = loginManage.getLoginEliSt().getDevice().getSn();
        // Without server user info there is no uid, so no request is made and no loading dialog
        // appears.
        if (loginManage.getOneServerUserInfo() == null) {
            return;
        }
        String uid = loginManage.getOneServerUserInfo().getUid();
        OneServerDeleteUserApi api = new OneServerDeleteUserApi(sn, uid, delUuidList);
        api.setDeleteUserListener(new OneServerDeleteUserApi.OnDeleteUserListener() {
            @Override
            public void onStart(String tag) {
                showLoading(R.string.loading_logoff, false);
            }

            @Override
            public void onSuccess(String tag) {

                // The loading dialog stays up through the 5000 ms delay, and the cleanup and the
                // dismissal both happen in the posted task.
                new Handler().postDelayed(() -> {

                    OneSpaceService oneSpaceService = MyApplication.getService();
                    // The local records are keyed by this int uid from the login user info, not by
                    // the String uid sent in the request, together with the device serial number.
                    int uid1 = loginManage.getLoginEliSt().getUserInfo().getUid();
                    String sn1 = loginManage.getLoginEliSt().getDevice().getSn();

                    // 接收到用户登出后立即清除用户相关的数据
                    TransferHistoryDao.clear(uid1, sn1);
                    BackupFileDao.clearBackupFile(uid1, sn1);
                    SafeBoxTransferDao.clear(uid1, sn1);

                    //通知注销，若当前在线，就地退出服务
                    oneSpaceService.notifyUserLogout();
                    dismissLoading();
                }, 5000);

            }

            @Override
            public void onFailure(String tag, int ecode, String message) {
                // On failure the dialog closes at once and the toast shows the text that
                // HttpErrorNo maps from the error code and server message.
                dismissLoading();
                ToastHelper.showToast(HttpErrorNo.getServerMsg(ecode, message));
            }
        });

        // The listener is attached before this call, so every callback from this request reaches
        // it.
        api.deleteUser();
    }

    private void initTitleLayout() {
        TitleBackLayout mTitleBarLayout = $(R.id.layout_title);
        mTitleBarLayout.setNameSize(DisplayUtil.dip2px(16));
        mTitleBarLayout.setTitle(R.string.mine_device_manage);
        mTitleBarLayout.addBackClickListener(v -> finish());
        mRootView = mTitleBarLayout;
        mTitleBarLayout.setLeftTextVisible(false);
        // INVISIBLE keeps the button's space in the title bar, unlike GONE.
        mTitleBarLayout.setTransBtnVisible(View.INVISIBLE);
        mTitleBarLayout.setTransButtonRes(R.drawable.nav_back_black);
    }

    private void initViews() {
        initTitleLayout();

        // The title bar is set up even without a login; the rows below get no listeners, and
        // mDeviceName stays unset.
        if (mLoginEliSt == null) {
            return;
        }
        mDeviceName = $(R.id.tv_device_name);

        RelativeLayout deviceRenameLay = $(R.id.layout_device_rename);
        deviceRenameLay.setOnClickListener(this);

        LinearLayout mLogoutLay = $(R.id.layout_login_out);
        mLogoutLay.setOnClickListener(this);
        // Admins do not see the log-off row, so only non-admin users can remove themselves from
        // the device here.
        if (mLoginEliSt.isAdmin()) {
            mLogoutLay.setVisibility(View.GONE);
        } else {
            mLogoutLay.setVisibility(View.VISIBLE);
        }


        RelativeLayout tansLay = $(R.id.layout_device_trans);
        tansLay.setOnClickListener(this);

        RelativeLayout bindDeviceLay = $(R.id.layout_device_bind);
        bindDeviceLay.setOnClickListener(this);

    }

    @Override
    public void finish() {
        super.finish();
        // Every close that goes through finish, including the title bar back click, plays the
        // slide-to-right animation.
        overridePendingTransition(R.anim.slide_nav_in_from_left, R.anim.slide_nav_out_to_right);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.layout_device_rename) {
            // Renaming needs both a login and an admin login; any other case, including no login
            // at all, gets the admin-only dialog.
            if (LoginManage.getInstance().isLogin() && mLoginEliSt.isAdmin()) {

                Intent intent = new Intent(this, UpdateNameActivity.class);
                intent.putExtra("nameType", "deviceName");
                startActivity(intent);

            } else {
                showAdminDialog();
            }
        } else if (id == R.id.layout_device_trans) {
            if (isLogin()) {
                gotoDeviceActivity(true);
            }
        } else if (id == R.id.layout_device_bind) {
            // Binding is the only row that opens without a login check.
            gotoQrActivity();
        } else if (id == R.id.layout_login_out) {
            if (isLogin()) {
                showDeleteUserDialog();
            }
        }
    }

    /**
     * 检查是否已登录，未登录时提示
     *
     * @return 是否已登录
     */
    private boolean isLogin() {
        // onClick uses this as a guard; when it returns false the toast is the only feedback.
        if (LoginManage.getInstance().isLogin()) {
            return true;
        }

        ToastHelper.showToast(R.string.please_login_first);
        return false;
    }

    private void showAdminDialog() {
        new LenovoDialog.Builder(this).
                title(R.string.tips).
                content(R.string.please_login_with_admin).
                neutral(R.string.confirm).
                onNeutral((dialog, which) -> dialog.dismiss())
                .show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read before initViews because initViews and onResume decide from this field whether to
        // touch the device views.
        mLoginEliSt = LoginManage.getInstance().getLoginEliSt();
        setContentView(R.layout.activity_setting_device_manage);

        initViews();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    //显示用户登出提示
    private void showDeleteUserDialog() {
        // The device name is formatted into the log-off prompt used as the menu title.
        String sb = String.format(getString(R.string.txt_logoff_tips), mLoginEliSt.getDevice().getName());

        // The order of these two entries fixes the positions that onSelected maps to
        // deleteUser(false) and deleteUser(true).
        List<String> data = new ArrayList<>();
        data.add(getResources().getString(R.string.txt_logoff_tips1));
        data.add(getResources().getString(R.string.txt_logoff_tips2));

        new MenuDialog.Builder(this)
                .setTitle(sb).setGravity(Gravity.BOTTOM)
                .setTxtListGravity(Gravity.CENTER)
                .setTxtListColor(R.color.red)
                .setTitleTxtStyle(12, R.color.color_271C0C, false)
                .setList(data)
                .setListener(new MenuDialog.OnListener<String>() {
                    @Override
                    public void onSelected(BaseDialog dialog, int position, String str) {
                        // Position 0 logs off without the backup id, and position 1 sends it; any
                        // other position does nothing.
                        switch (position) {
                            case 0: {
                                deleteUser(false);
                                break;
                            }
                            case 1: {
                                deleteUser(true);
                                break;
                            }
                        }
                    }

                    @Override
                    public void onCancel(BaseDialog dialog) {

                    }
                }).setAnimStyle(R.style.BottomAnimStyle).show();

    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mLoginEliSt == null) {
            return;
        }
        // mDeviceName is assigned in initViews only when mLoginEliSt is non-null, and the same
        // field is checked above, so the name is only set on an assigned view; it is re-read on
        // each return to this screen.
        mDeviceName.setText(mLoginEliSt.getDevice().getName());
    }

}
