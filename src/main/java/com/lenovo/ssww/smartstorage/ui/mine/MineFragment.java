/*
 * Builds the "Mine" tab. onCreateView inflates the layout, caches the login session and two text
 * colours, and wires five menu rows and the title header to open other screens. Data loads from
 * lifecycle callbacks: onResume fetches the server nickname, and onStart, only while
 * MainActivity's mCurPageIndex is 4, fetches the user count, disk usage and avatar and shows the
 * device name. Each fetch builds an API object, attaches a listener and fires the request, and the
 * listener writes into mTitleBackLayout or mUserNumberTv. While MainActivity reports that a token
 * refresh is needed, the disk-space, nickname and private-vault fetches retry after 2000 ms
 * instead of calling out.
 */
package com.lenovo.ssww.smartstorage.ui.mine;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.hjq.permissions.XXPermissions;
import com.lenovo.ssww.smartstorage.MyApplication;
import com.lenovo.ssww.smartstorage.R;
import com.lenovo.ssww.smartstorage.constant.HttpErrorNo;
import com.lenovo.ssww.smartstorage.constant.OneDeviceApi;
import com.lenovo.ssww.smartstorage.model.LoginEliSt;
import com.lenovo.ssww.smartstorage.model.LoginManage;
import com.lenovo.ssww.smartstorage.model.deviceapi.api.backup.GetBackUpInfoOneDeviceApi;
import com.lenovo.ssww.smartstorage.model.deviceapi.api.system.GetDiskSpaceOneDeviceApi;
import com.lenovo.ssww.smartstorage.model.deviceapi.api.user.GetUserInfoOneDeviceApi;
import com.lenovo.ssww.smartstorage.model.deviceapi.bean.user.OneUserInfo;
import com.lenovo.ssww.smartstorage.model.serverapi.api.OneServerGetSafePinApi;
import com.lenovo.ssww.smartstorage.model.serverapi.api.OneServerListUsersApi;
import com.lenovo.ssww.smartstorage.model.serverapi.api.OneServerUserInfoApi;
import com.lenovo.ssww.smartstorage.model.serverapi.bean.OneServerUserDevice;
import com.lenovo.ssww.smartstorage.service.OneSpaceService;
import com.lenovo.ssww.smartstorage.ui.MainActivity;
import com.lenovo.ssww.smartstorage.ui.main.cloud.safebox.BoxTerminalsManageActivity;
import com.lenovo.ssww.smartstorage.ui.main.cloud.safebox.SafeBoxPwdActivity;
import com.lenovo.ssww.smartstorage.ui.mine.about.AboutUsActivity;
import com.lenovo.ssww.smartstorage.ui.mine.accountmanage.AccountManageActivity;
import com.lenovo.ssww.smartstorage.ui.mine.appsetting.AppSettingActivity;
import com.lenovo.ssww.smartstorage.ui.mine.devicemanage.DeviceManageActivity;
import com.lenovo.ssww.smartstorage.ui.mine.usermanage.UserManageActivity;
import com.lenovo.ssww.smartstorage.utils.EmptyUtils;
import com.lenovo.ssww.smartstorage.utils.FastClickCheckUtil;
import com.lenovo.ssww.smartstorage.utils.Utils;
import com.lenovo.ssww.smartstorage.widget.TitleBackLayout;
import com.lenovo.ssww.smartstorage.widget.toast.ToastHelper;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * 底部导航Tab栏“我的”页面
 */
public class MineFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = "MineFragment";

    /**
     * Set in onCreateView by casting getActivity(), so this fragment must be hosted by
     * MainActivity. Besides hosting, it supplies the view finder $, the storage permission request
     * and the isInvalidRefresh and isNeedRefreshToken checks that gate the fetches.
     */
    private MainActivity mMainActivity;

    /**
     * Re-read from LoginManage in onCreateView, initTitleLayout, onStart and onResume, so it
     * follows the current session. It is null when there is no login. onResume returns early on
     * null, but the onStart fetches use it directly, so they expect a logged-in session.
     */
    private LoginEliSt mLoginEliSt;

    private TitleBackLayout mTitleBackLayout;
    private TextView mUserNumberTv;

    /**
     * Holds the server nickname, or the account name when the nickname is empty. It is also
     * written back into LoginManage's server user info.
     */
    private String nickNameShow;

    /**
     * Resolved once in onCreateView. redColor marks disk usage of 90% or more, and textMainColor
     * is used for every other non-zero total.
     */
    private int redColor, textMainColor;

    /**
     * Built in getServerUserList from the list size plus a unit string; for example, 5 users gives
     * "5" followed by txt_peoples.
     */
    private String userNumberTxt = "";

    /**
     * The token retries of getUserInfo and getDiskSpace. Each is removed before it is posted, so
     * repeated resumes and starts keep at most one pending retry each. Both are removed in onStop,
     * and onStart and onResume post them again. onPause is not used: MainActivity's tab switch
     * calls it by hand and comes back through onStart only, which does not call getUserInfo.
     */
    private final Handler mRetryHandler = new Handler();
    /**
     * Bound once as fields so that removeCallbacks gets the same Runnable instance that was
     * posted. A new method reference created at each call would be a different object and would
     * not be removed.
     */
    private final Runnable mUserInfoRetry = this::getUserInfo;
    private final Runnable mDiskSpaceRetry = this::getDiskSpace;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_nav_mine, container, false);

        mLoginEliSt = LoginManage.getInstance().getLoginEliSt();

        // Every later fetch and view lookup goes through this reference, so it must be set before
        // initViews runs.
        mMainActivity = (MainActivity) getActivity();
        redColor = ContextCompat.getColor(mMainActivity, R.color.red);
        textMainColor = ContextCompat.getColor(mMainActivity, R.color.color_271C0C);

        initViews(view);

        return view;
    }

    @Override
    public void onClick(View v) {

        FastClickCheckUtil.check(v);

        switch (v.getId()) {
            case R.id.layout_device_manage://管理终端设备
                Intent deviceIntent = new Intent(getActivity(), DeviceManageActivity.class);
                startActivity(deviceIntent);
                break;

            case R.id.layout_user_manage://管理存储空间所有用户
                Intent userIntent = new Intent(getActivity(), UserManageActivity.class);
                startActivity(userIntent);
                break;
            case R.id.layout_box_pvt://私人金库模块
                // The vault needs the all-files storage permission. When it is missing, this asks
                // MainActivity to request it and returns without fetching the PIN, so the user has
                // to tap the row again after granting.
                if (!XXPermissions.isGranted(mMainActivity,
                        "android.permission.MANAGE_EXTERNAL_STORAGE")) {
                    mMainActivity.requestStoragePermission();
                    return;
                }
                getBoxPin();
                break;

            case R.id.layout_app_setting://软件设置
                Intent setIntent = new Intent(getActivity(), AppSettingActivity.class);
                startActivity(setIntent);
                break;

            case R.id.layout_about_us://关于我们
                Intent aboutIntent = new Intent(getActivity(), AboutUsActivity.class);
                startActivity(aboutIntent);
                break;
        }
    }

    /**
     * 初始化控件与事件
     */
    private void initViews(View rootView) {

        initTitleLayout(rootView);

        // The user-count label, later filled by getServerUserList.
        mUserNumberTv = mMainActivity.$(rootView, R.id.tv_users_number);

        // 管理终端设备
        RelativeLayout deviceManageLayout = mMainActivity.$(rootView, R.id.layout_device_manage);
        deviceManageLayout.setOnClickListener(this);

        // 管理存储空间所有用户
        RelativeLayout userManageLayout = mMainActivity.$(rootView, R.id.layout_user_manage);
        userManageLayout.setOnClickListener(this);

        // 私人金库
        RelativeLayout boxPvtLayout = mMainActivity.$(rootView, R.id.layout_box_pvt);
        boxPvtLayout.setOnClickListener(this);

        // 软件设置
        RelativeLayout appSettingLayout = mMainActivity.$(rootView, R.id.layout_app_setting);
        appSettingLayout.setOnClickListener(this);

        //关于我们
        RelativeLayout aboutUsLayout = mMainActivity.$(rootView, R.id.layout_about_us);
        aboutUsLayout.setOnClickListener(this);

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-read on every resume so a logout or login made on another screen is picked up. With
        // no session, the nickname fetch is skipped.
        mLoginEliSt = LoginManage.getInstance().getLoginEliSt();
        if (mLoginEliSt == null) {
            return;
        }
        getUserInfo();
    }

    @Override
    public void onStart() {
        super.onStart();

        mLoginEliSt = LoginManage.getInstance().getLoginEliSt();
        // The fetches run only when this page is the current tab, so an onStart while another tab
        // is shown refreshes nothing.
        if (mMainActivity.mCurPageIndex == 4) {//Tab栏“我的”页面中刷新数据
            getServerUserList();
            //获取存储容量
            getDiskSpace();
            //当前用户头像设置
            getUserAvatar();
            //获取设备名称
            mTitleBackLayout.setNameTvRes(mLoginEliSt.getDevice().getName());
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Clears pending token retries so that neither fetch fires while the fragment is stopped.
        mRetryHandler.removeCallbacks(mUserInfoRetry);
        mRetryHandler.removeCallbacks(mDiskSpaceRetry);
    }

    private void getBackupInfo() {
        GetBackUpInfoOneDeviceApi api = new GetBackUpInfoOneDeviceApi(mLoginEliSt);
        api.setOnRequestListener(new GetBackUpInfoOneDeviceApi.OnRequestListener() {
            @Override
            public void onStart(String taskId) {

            }

            @Override
            public void onSuccess(String taskId, String socId, String hostName) {

            }

            @Override
            public void onFailure(String taskId, int errorCode, String errorMsg) {
                if (errorCode != HttpErrorNo.ERR_ONE_NO_FOUND) {
                    ToastHelper.showToast(HttpErrorNo.getDeviceMsg(errorCode, errorMsg));
                }
            }
        });
        api.getInfo();
    }

    private void getServerUserList() {
        if (mLoginEliSt == null) {
            mLoginEliSt = LoginManage.getInstance().getLoginEliSt();
        }
        // Without server user info the list request is skipped and the label keeps its previous
        // text. The request is keyed by the device serial number from the session.
        if (LoginManage.getInstance().getOneServerUserInfo() == null) return;
        //获取用户列表
        OneServerListUsersApi api = new OneServerListUsersApi();
        api.setOnListUserListener(new OneServerListUsersApi.OnListUserListener() {

            @Override
            public void onStart(String taskId) {

            }

            @Override
            public void onSuccess(String taskId, ArrayList<OneServerUserDevice> users,
                                  JSONArray userJson)
            {
                if (users != null) {
                    // Zero or one user uses the singular unit and larger counts use the plural: 1
                    // gives "1" + txt_people, 3 gives "3" + txt_peoples. A null list shows
                    // txt_no_user instead of a count.
                    if (users.size() <= 1) {
                        userNumberTxt = String.valueOf(users.size()).concat(getString(R.string.txt_people));
                    }
                    else {
                        userNumberTxt = String.valueOf(users.size()).concat(getString(R.string.txt_peoples));
                    }
                }
                else {
                    userNumberTxt = getString(R.string.txt_no_user);
                }

                mUserNumberTv.setText(userNumberTxt);

            }

            // On failure the label keeps whatever it showed before.
            @Override
            public void onFailure(String taskId, int errorCode, String errorMsg) {
            }
        });
        api.list(mLoginEliSt.getDevice().getSn());

    }

    private void getBoxPin() {
        // When MainActivity reports isInvalidRefresh, the vault tap does nothing.
        if (mMainActivity.isInvalidRefresh()) {
            return;
        }
        if (mMainActivity.isNeedRefreshToken()) {
            // Retries after 2000 ms on a new Handler each time. These posts are not tied to
            // mRetryHandler, so onStop does not remove them, and each tap while a refresh is
            // pending queues its own retry.
            new Handler().postDelayed(this::getBoxPin, 2000);
            return;
        }

        // Reads the session fresh rather than using mLoginEliSt, and stops if there is none.
        LoginEliSt loginEliSt = LoginManage.getInstance().getLoginEliSt();
        if (loginEliSt == null) {
            return;
        }

        OneServerGetSafePinApi getPinApi = new OneServerGetSafePinApi();
        getPinApi.setListener(new OneServerGetSafePinApi.OnSafePinListener() {
            @Override
            public void onStart(String taskId) {

            }

            @Override
            public void onSuccess(String taskId, String salt, String token) {
                // An empty salt opens SafeBoxPwdActivity with salt "noPin". The not-found failure
                // below uses "needBuild", so SafeBoxPwdActivity can tell the two cases apart. A
                // non-empty salt goes straight to BoxTerminalsManageActivity.
                if (EmptyUtils.isEmpty(salt)) {
                    Intent intent = new Intent(mMainActivity, SafeBoxPwdActivity.class);
                    intent.putExtra("isInitialized", false);
                    intent.putExtra("salt", "noPin");
                    intent.putExtra("fromWhere", "safeBox");
                    startActivity(intent);
                    return;
                }
                // 可以进入私有空间
                Intent intent = new Intent(mMainActivity, BoxTerminalsManageActivity.class);
                startActivity(intent);
            }

            @Override
            public void onFailure(String taskId, int errorCode, String errorMsg) {
                //errorCode = -40004 时需要新建私人金库
                if (errorCode == HttpErrorNo.ERR_ONE_NO_FOUND) {
                    Intent intent = new Intent(mMainActivity, SafeBoxPwdActivity.class);
                    intent.putExtra("isInitialized", false);
                    intent.putExtra("salt", "needBuild");
                    intent.putExtra("fromWhere", "safeBox");
                    startActivity(intent);

                    return;
                }
                String msg = HttpErrorNo.getServerMsg(errorCode, errorMsg);
                ToastHelper.showToast(msg);
            }
        });
        getPinApi.getPin(loginEliSt.getDevice().getSn());

    }

    /**
     * 展示磁盘使用容量大小
     *
     * 若存储空间使用率达到90%，以红色显示告警提示tips_disk_space_not_enough，并停止所有备份任务
     */
    private void getDiskSpace() {
        if (mMainActivity.isInvalidRefresh()) {
            return;
        }
        if (mMainActivity.isNeedRefreshToken()) {
            // Removes any pending retry before posting, so repeated calls during a token refresh
            // keep at most one retry queued.
            mRetryHandler.removeCallbacks(mDiskSpaceRetry);
            mRetryHandler.postDelayed(mDiskSpaceRetry, 2000);
            return;
        }
        GetDiskSpaceOneDeviceApi api = new GetDiskSpaceOneDeviceApi(mLoginEliSt);
        api.setOnGetDiskSpaceListener(new GetDiskSpaceOneDeviceApi.OnGetDiskSpaceListener() {
            @Override
            public void onStart(String taskId) {

            }

            @Override
            public void onSuccess(String taskId, long spaceTotal, long spaceUsed, long spaceRemainder) {
                String spaceUsedMB = Utils.formatSize(spaceUsed);
                String spaceTotalMB = Utils.formatSize(spaceTotal);

                int progress;
                // A zero total shows tip_get_error with an empty bar. This branch also keeps the
                // percentage calculation below from dividing by zero.
                if (spaceTotal == 0) {
                    spaceTotalMB = getString(R.string.tip_get_error);
                    mTitleBackLayout.setSpaceTvRes(spaceTotalMB);
                    progress = 0;
                } else {
                    // Integer percent, truncated and multiplied before dividing: used 950 of 1000
                    // gives 95, which takes the red branch. Used 5 of 1000 gives 0, which is
                    // raised to 1 so the bar shows a sliver.
                    progress = (int) (spaceUsed * 100 / spaceTotal);
                    if (progress < 1) {
                        progress = 1;
                        mTitleBackLayout
                                .setSpaceTvRes(spaceUsedMB + " / " + spaceTotalMB);
                        mTitleBackLayout.setSpaceTvColor(textMainColor);
                    } else if (progress >= 90) {
                        mTitleBackLayout
                                .setSpaceTvRes(spaceUsedMB + " / " + spaceTotalMB
                                        + getString(R.string.tips_disk_space_not_enough));
                        mTitleBackLayout.setSpaceTvColor(redColor);
                        //空间不足时停止所有备份任务
                        OneSpaceService service = MyApplication.getService();
                        if (null != service) {
                            service.stopBackupVideo();
                            service.stopBackupAlbum();
                            service.stopBackupAudio();
                            service.stopBackupDoc();
                        }
                    } else {
                        mTitleBackLayout
                                .setSpaceTvRes(spaceUsedMB + " / " + spaceTotalMB);
                        mTitleBackLayout.setSpaceTvColor(textMainColor);
                    }
                }

                // Applied once after whichever branch ran, so the zero-total case clears the bar
                // to 0.
                mTitleBackLayout.setProgress(progress);

            }

            @Override
            public void onFailure(String taskId, int errorCode, String errorMsg) {
            }

        });
        api.getSpace();
    }

    private void getUserAvatar() {
        //当前用户信息(用于获取当前设备用户头像)
        GetUserInfoOneDeviceApi userInfoApi = new GetUserInfoOneDeviceApi(mLoginEliSt);
        userInfoApi.setOnGetUserInfoListener(new GetUserInfoOneDeviceApi.OnGetUserInfoListener() {
            @Override
            public void onStart(String taskId) {

            }

            @Override
            public void onSuccess(String taskId, ArrayList<OneUserInfo> userArray) {
                // Only the first user in the returned list is used. An empty list leaves the
                // current avatar unchanged, and an empty URL falls back to the bundled avatar_1.
                if (!EmptyUtils.isEmpty(userArray)) {
                    OneUserInfo user = userArray.get(0);
                    //当前用户头像url
                    String photoUrl = OneDeviceApi.getFileUrl(mLoginEliSt, user.getAvatar());

                    if (!EmptyUtils.isEmpty(photoUrl)) {
                        //设置当前用户头像
                        mTitleBackLayout.setUserPhoto(photoUrl);
                    } else {
                        mTitleBackLayout.setUserPhoto(true, R.drawable.avatar_1);
                    }
                }
            }

            @Override
            public void onFailure(String taskId, int errorCode, String errorMsg) {
            }

        });
        userInfoApi.getUser(false);
    }

    /**
     * Unlike getBoxPin and getDiskSpace, there is no isInvalidRefresh check. Retries continue for
     * as long as isNeedRefreshToken stays true, until onStop.
     */
    private void getUserInfo() {
        if (mMainActivity.isNeedRefreshToken()) {
            mRetryHandler.removeCallbacks(mUserInfoRetry);
            mRetryHandler.postDelayed(mUserInfoRetry, 2000);
            return;
        }
        //获取用户昵称显示
        OneServerUserInfoApi api = new OneServerUserInfoApi();
        api.setListener(new OneServerUserInfoApi.OnUserInfoListener() {
            @Override
            public void onStart(String taskId) {

            }

            @Override
            public void onSuccess(String taskId, String name, String email, String nickname) {

                // Prefers the nickname and falls back to the account name, which may itself be
                // empty.
                if (!EmptyUtils.isEmpty(nickname)) {
                    nickNameShow = nickname;
                } else {
                    nickNameShow = name;
                }
                // Writes the chosen name into LoginManage's shared server user info, so that
                // object must already exist when this success arrives.
                LoginManage.getInstance().getOneServerUserInfo().setNickname(nickNameShow);
                mTitleBackLayout.setPhoneTvRes(nickNameShow);
            }

            @Override
            public void onFailure(String taskId, int errorCode, String errorMsg) {

            }
        });
        api.getInfo();

    }

    private void initTitleLayout(View rootView) {
        // Configures the header as a profile card: back, upload and transfer buttons are hidden,
        // and a tap anywhere on it opens AccountManageActivity.
        mTitleBackLayout = mMainActivity.$(rootView, R.id.layout_title);
        mTitleBackLayout.setContentLayoutVisible(true);
        mTitleBackLayout.setLeftTextVisible(false);// 左上角返回按钮隐藏
        mTitleBackLayout.setBackBtnVisible(View.GONE);
        mTitleBackLayout.setUploadBtnVisible(View.GONE);
        mTitleBackLayout.setTurnIconVisible(View.VISIBLE);
        mTitleBackLayout.setTransBtnVisible(View.GONE);

        mTitleBackLayout.addLayoutListener(view -> {
            Intent accountIntent = new Intent(mMainActivity, AccountManageActivity.class);
            startActivity(accountIntent);
        });

        mLoginEliSt = LoginManage.getInstance().getLoginEliSt();
        // With no session the admin or normal-user label is never set, and the header keeps its
        // layout default.
        if (mLoginEliSt == null) {
            return;
        }

        //已成为管理员，显示管理员用户，否则显示普通用户
        String user = mLoginEliSt.isAdmin() ? getString(R.string.txt_admin) :
                getString(R.string.txt_normal_user);
        // Shows txt_admin when the session's isAdmin is true, otherwise txt_normal_user.
        mTitleBackLayout.setIsAdminTvRes(user);

    }

}
