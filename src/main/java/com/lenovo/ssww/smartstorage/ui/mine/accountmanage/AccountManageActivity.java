/*
 * Shows the logged-in account: nickname, admin or normal role, avatar and terminal name. Taps open
 * the avatar, terminal rename and ID screens, or a logout dialog. onCreate needs both the login
 * state and the server user info, and finishes without either. Each onResume fetches the avatar
 * and the terminal name again. Both fetches wait out a pending token refresh by reposting
 * themselves on mRetryHandler every 2000 ms, and onPause cancels them. Logout can first delete the
 * downloaded files, then calls doLoginOut.
 */
package com.lenovo.ssww.smartstorage.ui.mine.accountmanage;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;
import com.lenovo.ssww.smartstorage.R;
import com.lenovo.ssww.smartstorage.constant.HttpErrorNo;
import com.lenovo.ssww.smartstorage.constant.OneDeviceApi;
import com.lenovo.ssww.smartstorage.db.bean.OneServerUserInfo;
import com.lenovo.ssww.smartstorage.model.LoginEliSt;
import com.lenovo.ssww.smartstorage.model.LoginManage;
import com.lenovo.ssww.smartstorage.model.deviceapi.api.backup.GetBackUpInfoOneDeviceApi;
import com.lenovo.ssww.smartstorage.model.deviceapi.api.user.GetUserInfoOneDeviceApi;
import com.lenovo.ssww.smartstorage.model.deviceapi.bean.user.OneUserInfo;
import com.lenovo.ssww.smartstorage.model.phone.api.DeleteFileApi;
import com.lenovo.ssww.smartstorage.model.serverapi.api.OneServerUserInfoApi;
import com.lenovo.ssww.smartstorage.ui.base.MyBaseActivity;
import com.lenovo.ssww.smartstorage.ui.mine.UpdateNameActivity;
import com.lenovo.ssww.smartstorage.ui.mine.del.LenovoIDActivity;
import com.lenovo.ssww.smartstorage.utils.EmptyUtils;
import com.lenovo.ssww.smartstorage.widget.TitleBackLayout;
import com.lenovo.ssww.smartstorage.widget.toast.ToastHelper;
import com.lenovo.ssww.smartstorage.widget.tools.dialog.baseDialog.DialogGravity;
import com.lenovo.ssww.smartstorage.widget.tools.dialog.lenovoDialog.LenovoDialog;

import java.io.File;
import java.util.ArrayList;

public class AccountManageActivity extends MyBaseActivity implements View.OnClickListener {

    private TextView mTerminalNameTv;
    private TextView mAccountIdTv;

    /**
     * Read again from LoginManage before each request, so the screen always uses the current
     * login.
     */
    private LoginEliSt mLoginEliSt;

    private boolean isAdmin = false; // 是否是管理员
    /**
     * Null until initData succeeds, and passed to AvatarActivity as is, so an early tap sends
     * null.
     */
    private String avatarPath;
    private OneServerUserInfo serverUserInfo;
    private ImageView mAccountIconIv;
    /**
     * Built while the activity is created, so it posts to the main thread, where the views can be
     * updated.
     */
    private final Handler mRetryHandler = new Handler();
    /**
     * The retry actions are kept as fixed Runnable fields because removeCallbacks finds a posted
     * Runnable only by the same instance. A new method reference each time could not be cancelled.
     */
    private final Runnable mTerminalInfoRetry = this::getTerminalInfo;
    private final Runnable mInitDataRetry = this::initData;

    /**
     * 判断是否登陆
     *
     * @return true 登陆 false 未登陆
     */
    private boolean isLogin() {
        // When not logged in, shows a "please log in" toast before returning false, so callers
        // need no message of their own.
        if (LoginManage.getInstance().isLogin()) {
            return true;
        } else {
            ToastHelper.showToast(R.string.please_login_first);
            return false;
        }
    }

    /**
     * While a token refresh is pending, this retries every 2000 ms on mRetryHandler until
     * isNeedRefreshToken returns false or the activity pauses.
     */
    private void getTerminalInfo() {
        if (isNeedRefreshToken()) {
            // Removing first keeps at most one retry queued, even if onResume runs while an
            // earlier retry is still waiting.
            mRetryHandler.removeCallbacks(mTerminalInfoRetry);
            mRetryHandler.postDelayed(mTerminalInfoRetry, 2000);
            return;
        }
        mLoginEliSt = LoginManage.getInstance().getLoginEliSt();
        if (mLoginEliSt == null) {
            return;
        }
        GetBackUpInfoOneDeviceApi infoOneDeviceApi = new GetBackUpInfoOneDeviceApi(mLoginEliSt);
        infoOneDeviceApi.setOnRequestListener(new GetBackUpInfoOneDeviceApi.OnRequestListener() {
            @Override
            public void onStart(String deviceId) {

            }

            @Override
            public void onSuccess(String deviceId, String clientName, String terminalName) {
                // Shows the terminal name from the backup-info response.
                mTerminalNameTv.setText(terminalName);
            }

            @Override
            public void onFailure(String deviceId, int errorNo, String msg) {
                // A "not found" error is ignored silently, and any other failure is shown as a
                // toast.
                if (errorNo != HttpErrorNo.ERR_ONE_NO_FOUND){
                    ToastHelper.showToast(HttpErrorNo.getDeviceMsg(errorNo,msg));
                }
            }
        });
        infoOneDeviceApi.getInfo();
    }

    private void getUserInfo() {
        if (isNeedRefreshToken()) {
            new Handler().postDelayed(this::getUserInfo, 2000);
            return;
        }
        OneServerUserInfoApi serverUserInfoApi = new OneServerUserInfoApi();
        serverUserInfoApi.setListener(new OneServerUserInfoApi.OnUserInfoListener() {
            @Override
            public void onStart(String deviceId) {

            }

            @Override
            public void onSuccess(String deviceId, String userName, String email, String nickName) {
                String value = EmptyUtils.isEmpty(nickName) ? userName : nickName;
                mAccountIdTv.setText(value);

            }

            @Override
            public void onFailure(String deviceId, int errNo, String msg) {
            }
        });
        serverUserInfoApi.getInfo();
    }

    private void initData() {
        // Uses the same cancellable 2000 ms retry as getTerminalInfo while a token refresh is
        // pending.
        if (isNeedRefreshToken()) {
            mRetryHandler.removeCallbacks(mInitDataRetry);
            mRetryHandler.postDelayed(mInitDataRetry, 2000);
            return;
        }
        mLoginEliSt = LoginManage.getInstance().getLoginEliSt();
        if (mLoginEliSt == null) {
            return;
        }
        GetUserInfoOneDeviceApi oneDeviceApi = new GetUserInfoOneDeviceApi(mLoginEliSt);
        oneDeviceApi.setOnGetUserInfoListener(new GetUserInfoOneDeviceApi.OnGetUserInfoListener() {

            @Override
            public void onStart(String deviceId) {

            }

            @Override
            public void onSuccess(String deviceId, ArrayList<OneUserInfo> userInfos) {
                // An empty or null list changes nothing, and only the first user entry is used for
                // the avatar.
                if (!EmptyUtils.isEmpty(userInfos)) {
                    avatarPath = OneDeviceApi.getFileUrl(mLoginEliSt, userInfos.get(0).getAvatar());
                    // When no file URL can be built, avatarPath becomes "avatar_1.png", which is
                    // passed on to AvatarActivity, and the bundled default avatar is shown.
                    if (EmptyUtils.isEmpty(avatarPath)) {
                        avatarPath = "avatar_1.png";
                        // Glide refuses to start a load for a destroyed activity, so the callback
                        // stops if the screen closed while the request was running.
                        if (isFinishing() || isDestroyed()) {
                            return;
                        }
                        Glide.with(AccountManageActivity.this)
                                .load(R.drawable.avatar_1)
                                .apply(RequestOptions.bitmapTransform(new CircleCrop()).
                                        error(R.drawable.avatar_1).diskCacheStrategy(DiskCacheStrategy.ALL))
                                .into(mAccountIconIv);
                        return;
                    }
                    if (isFinishing() || isDestroyed()) {
                        return;
                    }
                    // Draws the server avatar as a circle and falls back to the default drawable
                    // if the image fails to load.
                    Glide.with(AccountManageActivity.this)
                            .load(avatarPath)
                            .apply(RequestOptions.bitmapTransform(new CircleCrop()).
                                    error(R.drawable.avatar_1).diskCacheStrategy(DiskCacheStrategy.ALL))
                            .into(mAccountIconIv);
                }
            }

            @Override
            public void onFailure(String deviceId, int errorNo, String msg) {
                ToastHelper.showToast(HttpErrorNo.getDeviceMsg(errorNo,msg));
            }
        });
        oneDeviceApi.getUser(false);
    }

    private void initTitleLayout() {
        TitleBackLayout titleLayout = $(R.id.layout_title);
        titleLayout.setTitle(R.string.account_info);
        titleLayout.addBackClickListener(v -> finish());
        mRootView = titleLayout;
        titleLayout.setLeftTextVisible(false);
        titleLayout.setUploadBtnVisible(View.GONE);
        titleLayout.setTransBtnVisible(View.INVISIBLE);
        titleLayout.setTransButtonRes(R.drawable.nav_back_black);
    }

    private void initViews() {
        initTitleLayout();
        mTerminalNameTv = $(R.id.tv_terminal_name);

        mAccountIdTv = $(R.id.tv_account_id);
        // onCreate has already checked that serverUserInfo is non-null, so the nickname shows
        // before any network call.
        mAccountIdTv.setText(serverUserInfo.getNickname());
        RelativeLayout mLayoutAccountIcon = $(R.id.layout_account_icon);
        mLayoutAccountIcon.setOnClickListener(this);
        TextView mLayoutAccountLogout = $(R.id.layout_account_logout);
        mLayoutAccountLogout.setOnClickListener(this);

        // isAdmin is set in onCreate from the login state before initViews runs.
        String authStr = getString(isAdmin ? R.string.txt_admin : R.string.txt_normal_user);
        TextView mAccountAuthTv = $(R.id.tv_account_auth);
        mAccountAuthTv.setText(authStr);

        mAccountIconIv = $(R.id.iv_account_icon);

        RelativeLayout mTerminalLayout = $(R.id.layout_terminal);
        mTerminalLayout.setOnClickListener(v -> {
            Intent intent = new Intent(this, UpdateNameActivity.class);
            // The "nameType" value "terminalName" tells UpdateNameActivity which name to edit.
            intent.putExtra("nameType", "terminalName");
            startActivity(intent);
        });

        RelativeLayout mIdLayout = $(R.id.layout_id);
        mIdLayout.setOnClickListener(v -> {
            Intent intent = new Intent(this, LenovoIDActivity.class);
            startActivity(intent);
        });
    }

    private void loginOutDialog() {
        // The dialog text is the confirmation and the warning on two lines.
        String message = getResources().getString(R.string.confirm_logout) + "\n" + getResources().getString(R.string.warning_logout);
        new LenovoDialog.Builder(this)
                .title(R.string.txt_account_logout)
                .content(message)
                .contentGravity(DialogGravity.LEFT)
                .checkBox(true)
                .setCheckBoxContent(R.string.txt_delete_download)
                .checkCallback((dialog, isCheck) -> isDeleteDownload = isCheck)
                .positive(R.string.confirm)
                .onPositive((dialog, which) -> {
                    dialog.dismiss();
                    // Deletes only plain files directly inside the download folder; subfolders are
                    // left alone. The "Files" subfolder is then handed to DeleteFileApi. For
                    // example, with a download path of D, the files in D are removed and
                    // "D/Files/" is passed on.
                    if (isDeleteDownload) {
                        String path = mLoginEliSt.getDownloadPath();
                        File file = new File(path);
                        if (file.exists()) {
                            File[] files = file.listFiles();
                            if (files != null && files.length > 0) {
                                for (File child : files) {
                                    if (child.isFile()) {
                                        File deleteFile = new File(child.getAbsolutePath());
                                        deleteFile.delete();
                                    }
                                }
                            }
                        }
                        String filesPath = mLoginEliSt.getDownloadPath() + "/Files/";
                        DeleteFileApi deleteFileApi = new DeleteFileApi();
                        deleteFileApi.delete(new File(filesPath));
                    }
                    // Logout runs whether or not files were deleted.
                    doLoginOut();
                })
                .negative(R.string.cancel)
                .onNegative((dialog, which) -> dialog.dismiss())
                .show();
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_nav_in_from_left, R.anim.slide_nav_out_to_right);
    }

    //是否删除下载文件
    boolean isDeleteDownload = true;

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.layout_account_icon) {
            // The avatar screen opens only for a logged-in user, and otherwise isLogin shows a
            // toast.
            if (isLogin()) {
                Intent intent = new Intent(this, AvatarActivity.class);
                intent.putExtra("avatarPath", avatarPath);
                startActivity(intent);
            }

        } else if (id == R.id.layout_account_logout) {

            loginOutDialog();

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_account_manage);
        mLoginEliSt = LoginManage.getInstance().getLoginEliSt();
        serverUserInfo = LoginManage.getInstance().getOneServerUserInfo();
        // Both the login state and the server user info are needed by initViews, so the screen
        // closes without them.
        if (mLoginEliSt == null || serverUserInfo == null) {
            finish();
            return;
        }
        isAdmin = mLoginEliSt.isAdmin();
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the terminal name is fetched again after returning from the
        // rename screen.
        initData();
        getTerminalInfo();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancels any queued token-refresh retries so they don't fire while the screen is in the
        // background. The next onResume starts them again if still needed.
        mRetryHandler.removeCallbacks(mTerminalInfoRetry);
        mRetryHandler.removeCallbacks(mInitDataRetry);
    }
}
