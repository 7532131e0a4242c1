/*
 * Base activity for the app's screens: it keeps each screen subscribed to service events,
 * connection results and network changes while resumed, and turns them into dialogs, stored-data
 * cleanup and navigation. onResume registers the service event listener, the connection listener
 * and the network-state listener, and onPause removes them, so only the foreground screen reacts.
 * Device calls first check the credential state with isInvalidRefresh and isNeedRefreshToken. The
 * camera path scans a QR invite code, looks it up and joins the device. The storage path runs
 * auth, then oauthLenovo, then doAccessToken, then getBackupInfo, passing login state through
 * LoginManage and the inherited mLoginEliSt.
 */
package com.lenovo.ssww.smartstorage.ui.base;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.OnPermissionPageCallback;
import com.hjq.permissions.Permission;
import com.hjq.permissions.XXPermissions;
import com.lenovo.ssww.smartstorage.MyApplication;
import com.lenovo.ssww.smartstorage.R;
import com.lenovo.ssww.smartstorage.constant.HttpErrorNo;
import com.lenovo.ssww.smartstorage.db.SharedPreferencesHelper;
import com.lenovo.ssww.smartstorage.db.bean.Device;
import com.lenovo.ssww.smartstorage.db.bean.OneServerUserInfo;
import com.lenovo.ssww.smartstorage.db.dao.BackupFileDao;
import com.lenovo.ssww.smartstorage.db.dao.DeviceInfoDao;
import com.lenovo.ssww.smartstorage.db.dao.SafeBoxTransferDao;
import com.lenovo.ssww.smartstorage.db.dao.TransferHistoryDao;
import com.lenovo.ssww.smartstorage.db.dao.UserInfoDao;
import com.lenovo.ssww.smartstorage.model.EliVtManage;
import com.lenovo.ssww.smartstorage.model.EventMsgManager;
import com.lenovo.ssww.smartstorage.model.LoginEliSt;
import com.lenovo.ssww.smartstorage.model.LoginManage;
import com.lenovo.ssww.smartstorage.model.deviceapi.api.AccessOneDeviceApi;
import com.lenovo.ssww.smartstorage.model.deviceapi.api.backup.GetBackUpInfoOneDeviceApi;
import com.lenovo.ssww.smartstorage.model.deviceapi.api.backup.SetBackUpInfoOneDeviceApi;
import com.lenovo.ssww.smartstorage.model.deviceapi.api.system.GetBatteryInfoOneDeviceApi;
import com.lenovo.ssww.smartstorage.model.eventbus.EventZenviVioMsg;
import com.lenovo.ssww.smartstorage.model.phone.LocalFileType;
import com.lenovo.ssww.smartstorage.model.serverapi.api.OneServerCodeJoinApi;
import com.lenovo.ssww.smartstorage.model.serverapi.api.OneServerGetInviteCodeApi;
import com.lenovo.ssww.smartstorage.model.serverapi.api.OneServerOauthLenovoApi;
import com.lenovo.ssww.smartstorage.net.EliNetHelper;
import com.lenovo.ssww.smartstorage.net.EliNetListener;
import com.lenovo.ssww.smartstorage.receiver.NetworkStateManager;
import com.lenovo.ssww.smartstorage.service.OneSpaceService;
import com.lenovo.ssww.smartstorage.ui.capture.CaptureActivity;
import com.lenovo.ssww.smartstorage.ui.local.UploadFileActivity;
import com.lenovo.ssww.smartstorage.ui.local.UploadPhotoActivity;
import com.lenovo.ssww.smartstorage.ui.main.backup.RemoveBackupRootActivity;
import com.lenovo.ssww.smartstorage.ui.start.DeviceListActivity;
import com.lenovo.ssww.smartstorage.ui.start.LoginActivity;
import com.lenovo.ssww.smartstorage.utils.ActivityCollector;
import com.lenovo.ssww.smartstorage.utils.EmptyUtils;
import com.lenovo.ssww.smartstorage.utils.FileUtils;
import com.lenovo.ssww.smartstorage.utils.ThreadPoolManager;
import com.lenovo.ssww.smartstorage.utils.Utils;
import com.lenovo.ssww.smartstorage.widget.WakeUpLoadingView;
import com.lenovo.ssww.smartstorage.widget.multilanguage.MultiLanguages;
import com.lenovo.ssww.smartstorage.widget.toast.ToastHelper;
import com.lenovo.ssww.smartstorage.widget.tools.dialog.baseDialog.DialogGravity;
import com.lenovo.ssww.smartstorage.widget.tools.dialog.lenovoDialog.LenovoDialog;

import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class MyBaseActivity extends BaseActivity {
    private static final String TAG = "MyBaseActivity";
    /**
     * Holds the last "status" value from an action-4 event and starts at 1; a missing key keeps
     * the previous value.
     */
    int removeBackupStatus = 1;
    public boolean isBackgroundCome = false;
    /**
     * These three values are stored by gotoUploadActivity and later copied into the upload intent
     * by gotoType.
     */
    private boolean isFromBoxPage;
    private boolean isFromPcSharePage;
    private String curPath;
    /**
     * Kept so showGotoDeviceActivityDialog can skip building a second copy while one is still
     * showing.
     */
    private LenovoDialog offlineDialog;
    /**
     * Set true by reConnect and cleared by handleSuccess and handleFail. handleFail only shows its
     * toast while this is true, so failures that this screen's reconnect did not start stay
     * silent.
     */
    private boolean isAutoConnect;
    /**
     * Checked only in addMsgListener; removeMsgListener removes the listener whatever this holds.
     */
    private boolean needAddListener = true;
    /**
     * Read in both onResume and onPause, so the same value controls adding and removing the
     * connection and network listeners.
     */
    private boolean needAddEliListener = true;
    /**
     * Read only in onCreate, so setEventMsgListener has an effect only if it runs before this
     * class's onCreate.
     */
    private boolean needEventBusListener = false;
    /**
     * Filled from the QR scan result in onActivityResult, then read by getJoinDeviceName and
     * doJoin.
     */
    private String inviteCode;
    /**
     * The service calls these callbacks, and each action is posted with runOnUiThread because
     * every branch shows a dialog or starts an activity.
     */
    private final EventMsgManager.OnEventMsgListener eventMsgListener = new EventMsgManager.OnEventMsgListener() {
        @Override
        public void onEventMsg(JSONObject json) {
        }

        @Override
        public void onEventAction(int pAction) {
            // Action codes: 0 handles a logout, 1 an unbound user after deleting the stored device
            // and user, 2 a deleted client, 5 a server logout, 6 goes straight to the device list,
            // and 7 offers to exit. Other codes are ignored here; 3 and 4 arrive through the JSON
            // overload.
            runOnUiThread(() -> {
                switch (pAction) {
                    case 0:
                        checkUserStatus(true);
                        break;
                    case 1:
                        //删除设备信息和用户信息后跳转设备列表
                        DeviceInfoDao.delete();
                        UserInfoDao.deleteUser();
                        checkUserStatus(false);
                        break;
                    case 2:
                        checkClientStatus();
                        break;
                    case 5:
                        showServerLogoutDialog();
                        break;
                    case 6:
                        gotoDeviceActivity(false);
                        break;
                    case 7:
                        showExitDialog();
                        break;
                    default:
                        break;
                }
            });
        }

        @Override
        public void onEventAction(int pAction, final JSONObject dataObj) {
            runOnUiThread(() -> {
                switch (pAction) {
                    case 3:
                        // 电量变化
                        try {
                            // Both keys must be present, or the event does nothing. A cordon of -1
                            // turns the warning off. For example, with cordon 20, capacity 15 and
                            // showLowPower true, the dialog opens and showLowPowerDialog sets the
                            // flag false. A later capacity of 21 sets the flag back to true, so
                            // the next drop warns again.
                            if (dataObj.has("cordon") && dataObj.has("capacity")) {
                                int cordon = dataObj.getInt("cordon");
                                int capacity = dataObj.getInt("capacity");
                                if (SharedPreferencesHelper.get("showLowPower", true) && cordon != -1 && capacity <= cordon) {
                                    showLowPowerDialog(cordon);
                                } else if (mLowPowerDialog != null && mLowPowerDialog.getDialog().isShowing() && cordon == -1) {
                                    mLowPowerDialog.dismiss();
                                }
                                if (cordon == -1 || capacity > cordon) {
                                    SharedPreferencesHelper.put("showLowPower", true);
                                }
                            }
                        } catch (JSONException e) {
                            // 数据格式错误时忽略
                        }
                        break;

                    case 4:
                        // 备份状态变化
                        try {
                            if (dataObj.has("status")) {
                                // Status 0 or 1 opens the backup-root removal screen. Any other
                                // value is only stored.
                                removeBackupStatus = dataObj.getInt("status");
                                if(removeBackupStatus == 0 || removeBackupStatus == 1) {
                                    Intent intent = new Intent(MyBaseActivity.this, RemoveBackupRootActivity.class);
                                    startActivity(intent);
                                }
                            }
                        } catch (JSONException e) {
                            // 数据格式错误时忽略
                        }
                        break;
                }
            });
        }
    };
    /**
     * Shared by showLowPowerDialog, getBatteryInfo and the action-3 handler, so at most one
     * low-power dialog is open and the handler can close it.
     */
    LenovoDialog mLowPowerDialog;
    /**
     * Only connection success and failure are acted on. The other callbacks are left empty.
     */
    private final EliNetListener eliNetListener = new EliNetListener() {
        @Override
        public void connecting() {
        }

        @Override
        public void connectSuccess(final Map<String, String> portMap) {
            handleSuccess(portMap);
        }

        @Override
        public void connectFail(final Map<String, String> portMap) {
            handleFail();
        }

        @Override
        public void reConnecting() {

        }

        @Override
        public void disConnect(String error) {
        }
    };
    /**
     * A shared instance: reConnect sets its text, and handleSuccess and handleFail dismiss it.
     */
    private final WakeUpLoadingView mWakeupLoadingView = WakeUpLoadingView.getInstance();
    private final NetworkStateManager.OnNetworkStateChangedListener mNetworkListener = new NetworkStateManager.OnNetworkStateChangedListener() {
        @Override
        public void onChanged(boolean pIsWifi, boolean pIsCellular) {
            // Reconnects only when some network is available and the connection helper reports it
            // is not connected. For example, Wi-Fi coming back while connected does nothing.
            if ((pIsWifi || pIsCellular) && !EliNetHelper.getInstance().isConnected()) {
                reConnect();
            }
        }
    };

    public void addMsgListener() {
        // Registers only when a logged-in user, needAddListener and the running service are all
        // present; otherwise it returns silently.
        LoginEliSt loginEliSt = LoginManage.getInstance().getLoginEliSt();
        if (loginEliSt == null || loginEliSt.getUserInfo() == null || !needAddListener) {
            return;
        }
        OneSpaceService service = MyApplication.getService();
        if (service == null) {
            return;
        }
        service.addOnEventMsgListener(eventMsgListener);
    }

    public void removeMsgListener() {
        // Needs the same user and service checks as addMsgListener, so it can be a no-op when the
        // user was cleared in between.
        LoginEliSt loginEliSt = LoginManage.getInstance().getLoginEliSt();
        if (loginEliSt == null || loginEliSt.getUserInfo() == null) {
            return;
        }
        OneSpaceService service = MyApplication.getService();
        if (service == null) {
            return;
        }
        service.removeOnEventMsgListener(eventMsgListener);
    }

    /**
     * 语言切换，这里必须调用MultiLanguages.attach(newBase)才能实现语言更新
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(MultiLanguages.attach(newBase));
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // While the media popup exists, every touch is swallowed before reaching any view of the
        // screen.
        if (FileUtils.mediaPopWindow != null) {
            return false;
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * 退出登录
     */
    public void doLoginOut() {
        // Order matters: the service (or, without it, the credential manager directly) is told
        // first, then login state and the connection are torn down. After that the login screen
        // starts in a cleared task, and this and all collected activities are finished.
        OneSpaceService service = MyApplication.getService();
        if (service != null) {
            service.notifyUserLogout();
        } else {
            EliVtManage.getInstance().stop();
        }
        LoginManage.getInstance().logout();
        EliNetHelper.getInstance().destory();
        Intent intent = new Intent(this, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
        ActivityCollector.finishAll();
    }

    @Override
    public void finish() {
        super.finish();
        // Closes the re-login dialog so it is not left attached to an activity that is going away.
        if (mLoginInvalidDialog != null && mLoginInvalidDialog.getDialog().isShowing()) {
            mLoginInvalidDialog.dismiss();
        }
        // Applies the slide-out animation to every finish made by subclasses.
        overridePendingTransition(R.anim.slide_nav_in_from_left, R.anim.slide_nav_out_to_right);
    }

    /**
     * 获取电量信息
     */
    public void getBatteryInfo() {
        // Resetting the flag first lets a fresh query warn again even if an earlier warning was
        // dismissed. The method stops if a re-login is needed. It retries every 2000 ms while the
        // token is near expiry, on a Handler bound to the calling thread's Looper.
        SharedPreferencesHelper.put("showLowPower", true);
        mLoginEliSt = LoginManage.getInstance().getLoginEliSt();
        if (isInvalidRefresh()) {
            return;
        }
        if (isNeedRefreshToken()) {
            new Handler().postDelayed(this::getBatteryInfo, 2000);
            return;
        }
        GetBatteryInfoOneDeviceApi api = new GetBatteryInfoOneDeviceApi(mLoginEliSt);
        api.setOnGetBatteryInfoListener(new GetBatteryInfoOneDeviceApi.OnGetBatteryInfoListener() {
            @Override
            public void onStart(String pTag) {

            }

            @Override
            public void onSuccess(String pTag, int cordon, int capacity) {
                // Same threshold test as the action-3 event, but without the branch that closes an
                // open dialog.
                if (SharedPreferencesHelper.get("showLowPower", true) && cordon != -1 && capacity <= cordon) {
                    showLowPowerDialog(cordon);
                }
            }

            @Override
            public void onFailure(String pTag, int errorno, String strMsg) {

            }
        });
        api.getBatteryInfo();
    }

    public void gotoDeviceActivity(boolean isChangeDevice) {
        Intent intent = new Intent(this, DeviceListActivity.class);
        // Without isChangeDevice, the device list replaces the whole task and every collected
        // activity is finished. With it, the list is stacked on the current screen.
        if (!isChangeDevice) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        intent.putExtra("isChangeDevice", isChangeDevice);
        startActivity(intent);
        if (!isChangeDevice) {
            ActivityCollector.finishAll();
        }
    }

    public void gotoQrActivity() {
        // Without camera permission this shows an explanation dialog that leads to the request.
        // The request's grant callback does nothing, so the caller has to invoke this again to
        // open the scanner.
        if (!XXPermissions.isGranted(this, Permission.CAMERA)) {
            showRequestCameraPermissionDialog();
            return;
        }
        Intent intent = new Intent(this, CaptureActivity.class);
        intent.putExtra("title", getString(R.string.upload_type_qr));
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 102 is the one onActivityResult reads as a scan result.
        startActivityForResult(intent, 102);
    }

    public void gotoUploadActivity(LocalFileType localFileType, boolean isFromBoxPage, boolean isFromPcSharePage, String curPath) {
        // The arguments are stored before the permission check. The grant path in
        // requestStoragePermission runs auth rather than gotoType, so the upload screen opens only
        // on a later call made with permission held.
        this.isFromBoxPage = isFromBoxPage;
        this.isFromPcSharePage = isFromPcSharePage;
        this.curPath = curPath;
        if (!XXPermissions.isGranted(this, Permission.MANAGE_EXTERNAL_STORAGE)) {
            requestStoragePermission();
            return;
        }
        // The backup-info request is fired without waiting, and the upload screen opens at once.
        getBackupInfo();
        gotoType(localFileType);
    }

    /**
     * 判断凭证是否已失效，失效时提示重新登录
     */
    public boolean isInvalidRefresh() {
        //如果需要登出
        if (EliVtManage.getInstance().isNeedLogOut()) {
            // Shows the re-login dialog as a side effect, so callers only need to stop when this
            // returns true.
            loginInvalidDialog();
            return true;
        }
        return false;
    }

    /**
     * 判断是否需要刷新token
     */
    public boolean isNeedRefreshToken() {
        OneServerUserInfo userInfo = LoginManage.getInstance().getOneServerUserInfo();
        if (userInfo != null) {
            long refreshVtTime;
            long accessVtTime = userInfo.getAccessVtTime();
            // Uses whichever expiry is earlier. For example, access at now+90000 ms and refresh at
            // now+30000 ms gives 30000 ms left, which is within the 60000 ms margin, so a refresh
            // starts and this returns true.
            refreshVtTime = accessVtTime > userInfo.getRefreshVtTime() ? userInfo.getRefreshVtTime() : accessVtTime;
            long time = refreshVtTime - System.currentTimeMillis();
            if (time <= 1 * 60 * 1000) {
                EliVtManage.getInstance().refreshEliVt();
                return true;
            }
            return false;
        } else {
            // Without server user info a refresh is started and the caller is told to wait.
            EliVtManage.getInstance().refreshEliVt();
            return true;
        }
    }

    /**
     * Kept so loginInvalidDialog avoids duplicates and finish can dismiss it.
     */
    private LenovoDialog mLoginInvalidDialog;

    public void loginInvalidDialog() {
        //提示重新登录
        if (mLoginInvalidDialog != null && mLoginInvalidDialog.getDialog().isShowing()) {
            return;
        }
        if (isFinishing()) {
            return;
        }
        mLoginInvalidDialog = new LenovoDialog.Builder(this)
                .title(R.string.tips)
                .content(R.string.tip_login_again)
                .neutral(R.string.know)
                .onNeutral((dialog, action) -> {
                    dialog.dismiss();
                    runOnUiThread(() -> showLoading(R.string.loading_logout));
                    doLoginOut();
                }).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results that carry data are handled.
        if (resultCode == RESULT_OK && data != null) {
            switch (requestCode) {
                case 102://二维码返回
                    inviteCode = data.getStringExtra("inviteCode");
                    getJoinDeviceName();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering here lets ActivityCollector.finishAll close this screen during logout or
        // device-list navigation.
        ActivityCollector.addActivity(this);
        if (needEventBusListener) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The popup player is closed with the screen that hosted it.
        FileUtils.exitPlayerPopWindow();
        if (EventBus.getDefault().isRegistered(this)) {
            //需要将所有的EventBus广播事件回收，防止其他页面收到意外留存事件，导致异常
            EventBus.getDefault().removeAllStickyEvents();
            EventBus.getDefault().unregister(this);
        }
        ActivityCollector.removeActivity(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back first closes an active player or popup. super.onKeyDown is skipped, so the
            // default back handling does not start for that press.
            if (FileUtils.mMediaPlayerHelper != null || FileUtils.mediaPopWindow != null) {
                FileUtils.exitPlayerPopWindow();
                return false;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Removes the fragments that a re-created activity got back in the container, so that the
     * screen's own fragments are not added on top of them.
     */
    protected void removeRestoredFragments(int containerId) {
        // Every restored fragment whose container id matches is removed.
        // commitNowAllowingStateLoss applies the removal at once, before the caller adds its own
        // fragments, even after state was saved.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        for (Fragment restored : getSupportFragmentManager().getFragments()) {
            if (restored.getId() == containerId) {
                transaction.remove(restored);
            }
        }
        transaction.commitNowAllowingStateLoss();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Undoes each registration made in onResume, so a paused screen gets no events.
        removeMsgListener();
        if (needAddEliListener) {
            EliNetHelper.getInstance().removeEliNetListener(eliNetListener);
            NetworkStateManager.getInstance().removeNetworkStateChangedListener(mNetworkListener);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        addMsgListener();
        if (needAddEliListener) {
            EliNetHelper.getInstance().addEliNetListener(eliNetListener);
            NetworkStateManager.getInstance().addNetworkStateChangedListener(mNetworkListener);
            // Coming back to a disconnected screen starts a reconnect right away.
            if (!EliNetHelper.getInstance().isConnected()) {
                reConnect();
            }
        }
    }

    public void requestCameraPermission() {
        XXPermissions.with(this)
                .permission(Permission.CAMERA)
                .request(new OnPermissionCallback() {
                    @Override
                    public void onGranted(@NonNull List<String> permissions, boolean allGranted) {
                    }

                    @Override
                    public void onDenied(@NonNull List<String> permissions, boolean never) {
                        // Only a permanent denial shows the settings dialog. A one-time denial
                        // ends silently.
                        if (never) {
                            showCameraPermissionDenyDialog();
                        }
                    }
                });
    }

    public void requestStoragePermission() {
        XXPermissions.with(this)
                .permission(Permission.MANAGE_EXTERNAL_STORAGE)
                .request(new OnPermissionCallback() {
                    @Override
                    public void onGranted(@NonNull List<String> permissions, boolean allGranted) {
                        // A full grant shows a non-cancelable loading view and starts the login
                        // chain in auth.
                        if (allGranted) {
                            showLoading(R.string.loading, false);
                            auth();
                        }
                    }

                    @Override
                    public void onDenied(@NonNull List<String> permissions, boolean never) {
                        if (never) {
                            showStoragePermissionDenyDialog();
                        }
                    }
                });
    }

    /**
     * Despite its name, this sets the EventBus registration flag read in onCreate.
     */
    public void setEventMsgListener(boolean needEventListener) {
        this.needEventBusListener = needEventListener;
    }

    public void setNeedAddEliListener(boolean needEliListener) {
        this.needAddEliListener = needEliListener;
    }

    public void setNeedAddListener(boolean needListener) {
        this.needAddListener = needListener;
    }

    public void showBigFileDownloadDialog() {
        // Closable only by its button, not by back or an outside touch.
        new LenovoDialog.Builder(this)
                .title(R.string.tips)
                .content(R.string.tips_download_big_file)
                .neutral(R.string.know)
                .setCancelable(false)
                .setTouchCancelable(false)
                .onNeutral((dialog, action) -> dialog.dismiss())
                .show();
    }

    //显示跳转拍照界面的拒绝弹框
    public void showCameraPermissionDenyDialog() {
        new LenovoDialog.Builder(this)
                .title(R.string.permission_denied)
                .content(R.string.permission_denied_camera)
                .positive(R.string.txt_setting)
                .setCancelable(false)
                .setTouchCancelable(false)
                .onPositive((dialog, which) -> XXPermissions.startPermissionActivity(MyBaseActivity.this, Permission.CAMERA))
                .negative(R.string.cancel)
                .onNegative((dialog, which) -> dialog.dismiss())
                .show();
    }

    public void showFileDownloadDialog() {
        // Closable only by its button, not by back or an outside touch.
        new LenovoDialog.Builder(this)
                .title(R.string.tips)
                .content(R.string.tips_download_video)
                .neutral(R.string.know)
                .setCancelable(false)
                .setTouchCancelable(false)
                .onNeutral((dialog, action) -> dialog.dismiss())
                .show();
    }

    public void showGotoDeviceActivityDialog(int res) {
        // Skipped while a copy is showing or when this screen is not in the foreground. However
        // the dialog closes, the dismiss listener goes to the device list.
        if (offlineDialog != null && offlineDialog.getDialog().isShowing() || !ActivityCollector.isForeground(MyBaseActivity.this)) {
            return;
        }
        offlineDialog = new LenovoDialog.Builder(this)
                .title(R.string.tips)
                .content(res)
                .neutral(R.string.know)
                .onNeutral((dialog, action) -> {
                    dialog.dismiss();
                })
                .dismissListener(dialog -> gotoDeviceActivity(false))
                .show();
    }

    public void showLowPowerDialog(int limit) {
        if (mLowPowerDialog != null && mLowPowerDialog.getDialog().isShowing()) {
            return;
        }
        // A limit of 0 is treated as having no threshold.
        if (limit == 0) {
            return;
        }
        // The flag is cleared before the dialog shows, so later battery events do not reopen it
        // until the flag is reset. The limit fills the format string, for example 20.
        SharedPreferencesHelper.put("showLowPower", false);
        String string = getResources().getString(R.string.tips_low_power);
        string = String.format(string, limit);
        mLowPowerDialog = new LenovoDialog.Builder(this)
                .content(string)
                .neutral(R.string.know)
                .showPreContentIv(true)
                .contentGravity(DialogGravity.LEFT)
                .setCancelable(false)
                .setTouchCancelable(false)
                .onNeutral((dialog, action) -> dialog.dismiss())
                .show();
    }

    public void showRequestCameraPermissionDialog() {
        new LenovoDialog.Builder(this)
                .title(R.string.tips_request_camera)
                .content(R.string.tips_request_camera_content)
                .neutral(R.string.know)
                .setCancelable(false)
                .setTouchCancelable(false)
                .onNeutral((dialog, action) -> dialog.dismiss())
                .dismissListener(dialog -> {
                    dialog.dismiss();
                    requestCameraPermission();
                })
                .show();
    }

    public void showStoragePermissionDenyDialog() {
        new LenovoDialog.Builder(this)
                .title(R.string.permission_denied)
                .content(R.string.permission_denied_storage)
                .positive(R.string.txt_setting)
                .setCancelable(false)
                .setTouchCancelable(false)
                .onPositive((dialog, which) -> XXPermissions.startPermissionActivity(MyBaseActivity.this, Permission.MANAGE_EXTERNAL_STORAGE, new OnPermissionPageCallback() {
                    @Override
                    public void onGranted() {
                        showLoading(R.string.loading, false);
                        auth();
                    }
                }))
                .negative(R.string.cancel)
                .onNegative((dialog, which) -> dialog.dismiss())
                .show();
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void Event(EventZenviVioMsg event) {
    }

    /**
     * 显示退出app dialog
     */
    final void showExitDialog() {
        // Offers a single button that exits the app.
        new LenovoDialog.Builder(this)
                .title(R.string.tips)
                .content(R.string.err_server)
                .neutral(R.string.txt_logout_app)
                .setCancelable(false)
                .setTouchCancelable(false)
                .onNeutral((dialog, action) -> {
                    dialog.dismiss();
                    //退出app
                    MyApplication.exit();
                })
                .show();
    }

    //显示解绑弹框
    final void checkUserStatus(boolean isLogout) {
        // The service is told about the user change before local records are cleared.
        OneSpaceService service = MyApplication.getService();
        if (service != null) {
            service.changeUser();
        }
        // Transfer history, backup files and safe-box transfers are cleared for this uid and
        // device serial. The clear is skipped if mLoginEliSt lacks a user or device.
        if (mLoginEliSt != null && mLoginEliSt.getUserInfo() != null && mLoginEliSt.getDevice() != null) {
            int uid = mLoginEliSt.getUserInfo().getUid();
            String sn = mLoginEliSt.getDevice().getSn();
            TransferHistoryDao.clear((long) uid, sn);
            BackupFileDao.clearBackupFile((long) uid, sn);
            SafeBoxTransferDao.clear((long) uid, sn);
        }
        EliNetHelper.getInstance().destory();
        new LenovoDialog.Builder(this)
                .title(R.string.tips)
                .content(isLogout ? R.string.logoff_device_success : R.string.tips_unbind_user_success)
                .neutral(R.string.confirm)
                .setCancelable(false)
                .setTouchCancelable(false)
                .onNeutral((dialog, action) -> {
                    dialog.dismiss();
                    // The event channel is closed before navigating. A logout goes to the login
                    // screen; an unbind goes to the device list.
                    EventMsgManager.getInstance().close();
                    if (isLogout) {
                        doLoginOut();
                        return;
                    }
                    gotoDeviceActivity(false);
                }).show();
    }

    /**
     * 自动登录
     */
    final void auth() {
        // After starting a token refresh, this waits a fixed 1500 ms and then reads the access
        // token. An empty token logs out; otherwise the chain continues with oauthLenovo.
        EliVtManage.getInstance().refreshEliVt();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                OneServerUserInfo serverInfo = LoginManage.getInstance().getOneServerUserInfo();
                if (serverInfo != null && !EmptyUtils.isEmpty(serverInfo.getAccessVt())){
                    oauthLenovo(serverInfo.getAccessVt());
                }else {
                    dismissLoading();
                    doLoginOut();
                }
            }
        }, 1500);

    }

    /**
     * 请求设备凭证接口
     */
    private void doAccessToken(String accessVt) {
        // Requires LoginManage to hold login state with a device, because getLoginEliSt() is used
        // without a null check.
        Device device = LoginManage.getInstance().getLoginEliSt().getDevice();
        AccessOneDeviceApi api = new AccessOneDeviceApi(
                accessVt, device);
        api.setOnLoginListener(new AccessOneDeviceApi.OnAccessListener() {

            @Override
            public void onStart(String pTag) {

            }

            @Override
            public void onSuccess(String pTag, LoginEliSt loginEliSt) {
                dismissLoading();
                // The new login state is stored before getBackupInfo, which reads it from
                // LoginManage.
                LoginManage.getInstance().setLoginEliSt(loginEliSt);
                getBackupInfo();
            }

            @Override
            public void onFailure(String pTag, int pErrno, String pErrmsg) {
                dismissLoading();
                ToastHelper.showToast(HttpErrorNo.getDeviceMsg(pErrno, pErrmsg));
            }

        });
        api.login();
    }

    private void getBackupInfo() {
        GetBackUpInfoOneDeviceApi api = new GetBackUpInfoOneDeviceApi(LoginManage.getInstance().getLoginEliSt());
        api.setOnRequestListener(new GetBackUpInfoOneDeviceApi.OnRequestListener() {

            @Override
            public void onStart(String pTag) {

            }

            @Override
            public void onSuccess(String pTag, String name, String displayName) {

            }

            @Override
            public void onFailure(String pTag, int pErrno, String pErrMsg) {
                // Only a not-found error leads to creating the backup info. Success and other
                // errors are ignored.
                if (pErrno == HttpErrorNo.ERR_ONE_NO_FOUND) {
                    setBackupInfo();
                }
            }
        });
        api.getInfo();
    }

    private void setBackupInfo() {
        // Creation is skipped without storage permission, and its results are ignored.
        if (!Utils.checkStoragePermission()) {
            return;
        }
        SetBackUpInfoOneDeviceApi api = new SetBackUpInfoOneDeviceApi(LoginManage.getInstance().getLoginEliSt());
        api.setOnRequestListener(new SetBackUpInfoOneDeviceApi.OnRequestListener() {

            @Override
            public void onStart(String pTag) {

            }

            @Override
            public void onSuccess(String pTag) {

            }

            @Override
            public void onFailure(String pTag, int pErrno, String pErrmsg) {

            }
        });
        api.setInfo();
    }

    final void checkClientStatus() {
        // Same cleanup as checkUserStatus, but without notifying the service, and it ends on the
        // device list.
        if (mLoginEliSt != null && mLoginEliSt.getUserInfo() != null && mLoginEliSt.getDevice() != null) {
            int uid = mLoginEliSt.getUserInfo().getUid();
            String sn = mLoginEliSt.getDevice().getSn();
            TransferHistoryDao.clear((long) uid, sn);
            BackupFileDao.clearBackupFile((long) uid, sn);
            SafeBoxTransferDao.clear((long) uid, sn);
        }
        EliNetHelper.getInstance().destory();
        new LenovoDialog.Builder(this)
                .title(R.string.tips)
                .content(R.string.delete_client_success)
                .neutral(R.string.confirm)
                .setCancelable(false)
                .setTouchCancelable(false)
                .onNeutral((dialog, action) -> {
                    dialog.dismiss();
                    EventMsgManager.getInstance().close();
                    gotoDeviceActivity(false);
                }).show();
    }

    private void getJoinDeviceName() {
        // An empty code shows an invalid-code toast. A code containing "?sig=" is rejected with
        // the limit message before any request.
        if (EmptyUtils.isEmpty(inviteCode)) {
            ToastHelper.showToast(R.string.tip_invite_code_invalid1);
            return;
        }
        if (inviteCode.contains("?sig=")) {
            ToastHelper.showToast(R.string.tip1_invite_limit);
            return;
        }
        OneServerGetInviteCodeApi api = new OneServerGetInviteCodeApi();
        api.getInviteCodeListener(new OneServerGetInviteCodeApi.OnGetInviteCodeListener() {
            @Override
            public void onStart(String pTag) {

            }

            @Override
            public void onSuccess(String pTag, String deviceName) {
                showJoinDialog(deviceName);
            }

            @Override
            public void onFailure(String pTag, int pErrno, String pErrmsg) {
                // A used or unused code gets a dismissible dialog; any other error is shown as a
                // server message toast.
                if (pErrno == HttpErrorNo.ERR_ONE_SERVER_CODE_USED_UNUSED) {
                    new LenovoDialog.Builder(MyBaseActivity.this)
                            .setCancelable(true)
                            .title(R.string.tips)
                            .content(R.string.tip_invite_code_invalid)
                            .neutral(R.string.know)
                            .onNeutral((dialog, action) -> dialog.dismiss())
                            .show();
                } else {
                    ToastHelper.showToast(HttpErrorNo.getServerMsg(pErrno, pErrmsg));
                }
            }
        });
        api.getInviteCode(inviteCode);
    }

    private void handleFail() {
        // isAutoConnect is read before posting, so only a failure that reConnect started shows the
        // toast.
        if (isFinishing()) {
            return;
        }
        if (!isAutoConnect) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                isAutoConnect = false;
                mWakeupLoadingView.dismiss();
                ToastHelper.showToast(R.string.tips_device_stop_connect);
            }
        });
    }

    private void handleSuccess(final Map<String, String> portMap) {
        // Listener callbacks may come from any thread, so the work is posted to the UI thread.
        if (isFinishing()) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                isAutoConnect = false;
                mWakeupLoadingView.dismiss();
                LoginEliSt loginEliSt = LoginManage.getInstance().getLoginEliSt();
                // isAutoConnect is already false here, so these handleFail calls return at once
                // and only the loading view closes.
                if (loginEliSt == null) {
                    handleFail();
                    return;
                }
                String lanPort;
                Device device = loginEliSt.getDevice();
                if (device != null && portMap != null && portMap.containsKey("HTTP_PORT")) {
                    lanPort = portMap.get("HTTP_PORT");
                } else {
                    handleFail();
                    return;
                }
                // The port must be numeric, since Integer.parseInt is applied to it. For example,
                // HTTP_PORT "8080" posts a sticky EventZenviVioMsg(-1, 8080, -1), which screens
                // registered later also receive.
                device.setLanPort(lanPort);
                EventBus.getDefault().postSticky(new EventZenviVioMsg(-1, Integer.parseInt(device.getLanPort()), -1));
            }
        });
    }

    //委托token登录one server账号
    private void oauthLenovo(final String vt) {
        OneServerOauthLenovoApi oauth = new OneServerOauthLenovoApi(vt);
        oauth.setOnListener(new OneServerOauthLenovoApi.OnServerOauthLenovoListener() {
            @Override
            public void onStart(String pTag) {

            }

            @Override
            public void onSuccess(String pTag, OneServerUserInfo userInfo) {
                // The returned user info is not used; the same token is passed on to get device
                // access.
                doAccessToken(vt);
            }

            @Override
            public void onFailure(String pTag, int pErrno, String pErrMsg) {
                dismissLoading();
                ToastHelper.showToast(HttpErrorNo.getServerMsg(pErrno, pErrMsg));
            }
        });
        oauth.oauthLenovo();
    }

    private void gotoType(LocalFileType localFileType) {
        Intent intent = new Intent();
        // PICTURE opens the photo uploader. AUDIO, VIDEO, DOC, PRIVATE and SAFEBOX open the file
        // uploader.
        switch (localFileType) {
            case PICTURE:
                intent = new Intent(this, UploadPhotoActivity.class);
                break;
            case AUDIO:
            case VIDEO:
            case DOC:
            case PRIVATE:
            case SAFEBOX:
                intent = new Intent(this, UploadFileActivity.class);
                break;
            default:
                break;
        }
        intent.putExtra("localFileType", localFileType);
        intent.putExtra("isFromBoxPage", isFromBoxPage);
        // The share-page flag and path travel under the keys "isFromPublicPage" and
        // "publicToPath".
        intent.putExtra("isFromPublicPage", isFromPcSharePage);
        intent.putExtra("publicToPath", curPath);
        startActivity(intent);
    }

    //显示申请加入设备弹框
    private void showJoinDialog(String deviceName) {
        new LenovoDialog.Builder(this)
                .title(R.string.tip_confirm_add_user)
                .positive(R.string.confirm)//确定
                .content(deviceName)// 设备名称
                .onPositive((dialog, which) -> {
                    dialog.dismiss();
                    doJoin(); // 申请加入设备
                })
                .negative(R.string.cancel)//取消
                .onNegative((dialog, which) -> {
                    dialog.dismiss();
                })
                .setCancelable(false)
                .setTouchCancelable(false)
                .show();
    }

    private void showServerLogoutDialog() {
        new LenovoDialog.Builder(this)
                .title(R.string.tips)
                .content(R.string.tips_server_client_logout)
                .neutral(R.string.confirm)
                .setCancelable(false)
                .setTouchCancelable(false)
                .onNeutral((dialog, action) -> {
                    dialog.dismiss();
                    // Shows the logout loading view, then replaces the task with the device list.
                    runOnUiThread(() -> showLoading(R.string.loading_logout));
                    gotoDeviceActivity(false);
                })
                .show();
    }

    //申请加入设备
    private void doJoin() {
        if (EmptyUtils.isEmpty(inviteCode)) {
            ToastHelper.showToast(R.string.tip1_invite_limit);
            return;
        }
        // Loading is shown here and again in onStart. On success the device list replaces the
        // task, so the new binding is shown.
        showLoading(R.string.pre_loading_bind);
        OneServerCodeJoinApi joinApi = new OneServerCodeJoinApi();
        joinApi.setJoinListener(new OneServerCodeJoinApi.OnJoinListener() {
            @Override
            public void onStart(String pTag) {
                showLoading(R.string.pre_loading_bind);
            }

            @Override
            public void onSuccess(String pTag) {
                dismissLoading();
                ToastHelper.showToast(getString(R.string.pre_bind_success));
                gotoDeviceActivity(false);
            }

            @Override
            public void onFailure(String pTag, int pErrno, String pErrmsg) {
                dismissLoading();
                ToastHelper.showToast(HttpErrorNo.getServerMsg(pErrno, pErrmsg));
            }
        });
        joinApi.join(inviteCode);
    }

    private void reConnect() {
        if (isFinishing()) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The flag is set on the UI thread before the reconnect starts, so the failure
                // handling sees it. The reconnect itself runs on a pool thread to keep network
                // work off the main thread.
                isAutoConnect = true;
                mWakeupLoadingView.updateTvRes(R.string.txt_mini_wakeup_tip);
                ThreadPoolManager.getInstance().executeTask(() -> EliNetHelper.getInstance().reConnect());
            }
        });
    }
}
