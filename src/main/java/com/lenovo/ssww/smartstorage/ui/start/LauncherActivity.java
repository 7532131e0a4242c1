/*
 * Decides at startup where the user goes: the privacy guide, the login screen, the device list,
 * the device screen or the main screen, after a signature check in non-debug builds. With a stored
 * user whose tokens are not about to lapse, it lists the account's devices from the server and
 * looks for one whose agora or m2m link sid matches the last used device. A matched agora device
 * is connected through EliNetHelper, and the connectSuccess callback supplies HTTP_PORT so
 * doLoginDevice can log in with the access token. After a successful device login the backup info
 * is read, which leads to the main screen, a default backup info, or the backup-root screen.
 * lastDevice, refreshCount and isNeedRefreshToken are shared across these callbacks and allow one
 * token refresh and retry each.
 */
package com.lenovo.ssww.smartstorage.ui.start;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.lenovo.ssww.smartstorage.MyApplication;
import com.lenovo.ssww.smartstorage.R;
import com.lenovo.ssww.smartstorage.constant.Constants;
import com.lenovo.ssww.smartstorage.constant.HttpErrorNo;
import com.lenovo.ssww.smartstorage.db.SharedPreferencesHelper;
import com.lenovo.ssww.smartstorage.db.bean.Device;
import com.lenovo.ssww.smartstorage.db.bean.DeviceInfo;
import com.lenovo.ssww.smartstorage.db.bean.Link;
import com.lenovo.ssww.smartstorage.db.bean.OneServerUserInfo;
import com.lenovo.ssww.smartstorage.db.dao.DeviceInfoDao;
import com.lenovo.ssww.smartstorage.db.dao.OneServerUserInfoDao;
import com.lenovo.ssww.smartstorage.model.EliVtManage;
import com.lenovo.ssww.smartstorage.model.LoginEliSt;
import com.lenovo.ssww.smartstorage.model.LoginManage;
import com.lenovo.ssww.smartstorage.model.deviceapi.api.AccessOneDeviceApi;
import com.lenovo.ssww.smartstorage.model.deviceapi.api.backup.GetBackUpInfoOneDeviceApi;
import com.lenovo.ssww.smartstorage.model.deviceapi.api.backup.SetBackUpInfoOneDeviceApi;
import com.lenovo.ssww.smartstorage.model.serverapi.api.OneServerListDeviceApi;
import com.lenovo.ssww.smartstorage.net.EliNetHelper;
import com.lenovo.ssww.smartstorage.net.EliNetListener;
import com.lenovo.ssww.smartstorage.receiver.NetworkStateManager;
import com.lenovo.ssww.smartstorage.service.OneSpaceService;
import com.lenovo.ssww.smartstorage.ui.MainActivity;
import com.lenovo.ssww.smartstorage.ui.base.MyBaseActivity;
import com.lenovo.ssww.smartstorage.ui.main.backup.RemoveBackupRootActivity;
import com.lenovo.ssww.smartstorage.utils.ActivityCollector;
import com.lenovo.ssww.smartstorage.utils.BackupPathIdUtil;
import com.lenovo.ssww.smartstorage.utils.EmptyUtils;
import com.lenovo.ssww.smartstorage.utils.RootUtil;
import com.lenovo.ssww.smartstorage.utils.SignCheck;
import com.lenovo.ssww.smartstorage.utils.ThreadPoolManager;
import com.lenovo.ssww.smartstorage.utils.Utils;
import com.lenovo.ssww.smartstorage.widget.WakeUpLoadingView;
import com.gyf.immersionbar.BarHide;
import com.gyf.immersionbar.ImmersionBar;
import com.lenovo.ssww.smartstorage.widget.toast.ToastHelper;
import com.lenovo.ssww.smartstorage.widget.tools.dialog.lenovoDialog.LenovoDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class LauncherActivity extends MyBaseActivity {
    private static final String TAG = LauncherActivity.class.getSimpleName();

    /**
     * Compared case-insensitively with the device login failure message; together with a second
     * literal in doLoginDevice it marks a rejected access token.
     */
    private static final String ERROR_TOKEN = "Http error: 401";
    /**
     * Starts as the locally stored last device in initData; doProxy replaces it with the matching
     * server-side device carrying the link's sid and domain, which connect and doLoginDevice then
     * read.
     */
    Device lastDevice;

    /**
     * Counts access-token refreshes made by getDevice; one refresh and retry is allowed before the
     * login-invalid dialog is shown.
     */
    int refreshCount;

    /**
     * Only warns with a toast when neither Wi-Fi nor cellular is available; added in onStart and
     * removed in onStop.
     */
    private final NetworkStateManager.OnNetworkStateChangedListener mNetworkListener = (isWifi, isCellular) -> {
        if (!isWifi && !isCellular) {
            ToastHelper.showToast(R.string.network_not_available);
        }
    };

    /**
     * Cleared after the first token refresh in doLoginDevice, so a second token failure goes to
     * the device list instead of retrying again.
     */
    boolean isNeedRefreshToken = true;

    /**
     * Returns true when SignCheck accepts the app against the expected fingerprint; otherwise
     * shows a dialog that can't be cancelled, whose neutral button exits the app, and returns
     * false so onStart skips init.
     */
    private boolean checkSign() {
        String sign = "81:0B:39:32:6F:E9:05:3B:EF:B0:74:7E:68:D6:19:DC:7A:8E:28:42:6F:0F:41:4F:AB:6F:EE:A6:C4:2F:15:C8";
        if (new SignCheck(this, sign).check()) {
            return true;
        }
        new LenovoDialog.Builder(this)
                .title(R.string.tips)
                .positive(R.string.confirm)
                .content(R.string.tips_check_sign)
                .neutral(R.string.know)
                .setCancelable(false)
                .setTouchCancelable(false)
                .onNeutral((dialog, which) -> MyApplication.exit())
                .show();
        return false;
    }

    /**
     * Builds the connection parameters from lastDevice, with a timeout of 45000 passed as a
     * string, and runs connect on the thread pool; the outcome arrives later through
     * eliNetListener's connectSuccess or connectFail.
     */
    private void connect() {
        Map<String, String> params = new HashMap<>();
        params.put("sid", lastDevice.getSid());
        params.put("port", lastDevice.getLocalPort());
        params.put("domain", lastDevice.getDomain());
        params.put("timeout", String.valueOf(45000));
        ThreadPoolManager.getInstance().executeTask(new Runnable() {
            @Override
            public void run() {
                EliNetHelper.getInstance().connect(params);
            }
        });
    }

    /**
     * Logs in to lastDevice with the stored access token; success saves the session and the last
     * user in LoginManage and continues with getInfo, and failure ends in the device list.
     */
    final void doLoginDevice() {
        String token = LoginManage.getInstance().getOneServerUserInfo().getAccessVt();
        AccessOneDeviceApi api = new AccessOneDeviceApi(token, lastDevice);
        api.setOnLoginListener(new AccessOneDeviceApi.OnAccessListener() {
            @Override
            public void onStart(String requestId) {
            }

            @Override
            public void onFailure(String requestId, int errorCode, String errorMsg) {
                // On a token error, refresh the token once and retry the login
                if ((errorMsg.equalsIgnoreCase(ERROR_TOKEN) || "Invalid access 'token'".equalsIgnoreCase(errorMsg)) && isNeedRefreshToken) {
                    // The refresh is not awaited: the retry is posted 1500 ms later on this
                    // thread's looper, and if the retry throws the device list is shown.
                    EliVtManage.getInstance().refreshEliVt();
                    isNeedRefreshToken = false;
                    new Handler().postDelayed(() -> {
                        try {
                            doLoginDevice();
                        } catch (Exception exception) {
                            gotoDeviceList();
                        }
                    }, 1500);
                } else {
                    gotoDeviceList();
                }
            }

            @Override
            public void onSuccess(String requestId, LoginEliSt loginEliSt) {
                // getInfo and setBackupInfo both build their requests from mLoginEliSt, so it must
                // be set before getInfo runs.
                mLoginEliSt = loginEliSt;
                LoginManage.getInstance().setLoginEliSt(loginEliSt);
                LoginManage.getInstance().setOneServerUserInfo(OneServerUserInfoDao.lastUser());
                getInfo();
            }
        });
        api.login();
    }

    /**
     * Adopts the server-side device that matched and copies the link's sid and domain onto it,
     * then shows the wake-up loading view. An agora device calls agora() and then connect; an m2m
     * device that is not agora skips the connection and opens the device screen; a device with
     * neither flag is connected directly.
     */
    final void doProxy(Device device, Link link) {
        lastDevice = device;
        lastDevice.setSid(link.getSid());
        lastDevice.setDomain(link.getDomain());
        mWakeupLoadingView.show(this, false);
        mWakeupLoadingView.updateTvRes(R.string.txt_mini_wakeup_tip);
        if (lastDevice.isAgora()) {
            EliNetHelper.getInstance().agora();
        } else if (lastDevice.isM2m()) {
            gotoDeviceActivity(false);
            return;
        }
        connect();
    }

    /**
     * Asks the server for the account's devices and looks for a link whose sid equals the sid
     * stored on lastDevice.
     */
    final void getDevice() {
        OneServerListDeviceApi api = new OneServerListDeviceApi();
        api.setOnListDeviceListener(new OneServerListDeviceApi.OnListDeviceListener() {
            @Override
            public void onStart(String requestId) {
            }

            @Override
            public void onFailure(String requestId, int errorCode, String errorMsg) {
                // An invalid-token failure triggers one refresh and a retry 3000 ms later; a
                // second such failure, with refreshCount already 1, shows loginInvalidDialog. Any
                // other failure opens the device screen.
                if (errorMsg.contains("Invalid access token")) {
                    if (refreshCount < 1) {
                        refreshCount++;
                        EliVtManage.getInstance().refreshEliVt();
                        new Handler().postDelayed(() -> getDevice(), 3000);
                        return;
                    }
                    loginInvalidDialog();
                    return;
                }
                gotoDeviceActivity(false);
            }

            @Override
            public void onSuccess(String requestId, ArrayList<DeviceInfo> deviceInfos) {
                if (EmptyUtils.isEmpty(deviceInfos)) {
                    gotoDeviceActivity(false);
                    return;
                }
                // Within each device the agora link is checked before the m2m link, and the first
                // device in list order that matches wins: with lastDevice sid S, a device whose
                // agora link sid is S is proxied even if a later device also has S. No match falls
                // through to gotoDeviceActivity.
                for (DeviceInfo deviceInfo : deviceInfos) {
                    Device device = deviceInfo.getDevice();
                    if (device.isAgora()) {
                        Link link = device.getAgoraLink();
                        if (link != null && link.getSid().equals(lastDevice.getSid())) {
                            doProxy(device, link);
                            return;
                        }
                    }
                    if (device.isM2m()) {
                        Link link = device.getM2mLink();
                        if (link != null && link.getSid().equals(lastDevice.getSid())) {
                            doProxy(device, link);
                            return;
                        }
                    }
                }
                gotoDeviceActivity(false);
            }
        });
        api.list();
    }

    /**
     * Reads the device's backup info using the session saved by doLoginDevice; success opens the
     * main screen.
     */
    final void getInfo() {
        GetBackUpInfoOneDeviceApi api = new GetBackUpInfoOneDeviceApi(mLoginEliSt);
        api.setOnRequestListener(new GetBackUpInfoOneDeviceApi.OnRequestListener() {
            @Override
            public void onStart(String requestId) {
            }

            @Override
            public void onSuccess(String requestId, String name, String displayName) {
                gotoMainActivity();
            }

            @Override
            public void onFailure(String requestId, int errorCode, String errorMsg) {
                if (errorCode == HttpErrorNo.ERR_REMOVE_BACKUP_ROOT) { // 备份根目录文件夹不存在
                    // This branch does not call finish itself, so the launcher stays below the
                    // backup-root screen.
                    Intent intent = new Intent(LauncherActivity.this, RemoveBackupRootActivity.class);
                    startActivity(intent);
                } else if (errorCode == HttpErrorNo.ERR_ONE_NO_FOUND) { // 无备份信息，需要设置一份默认的备份信息
                    setBackupInfo();
                } else {
                    ToastHelper.showToast(HttpErrorNo.getDeviceMsg(errorCode, errorMsg));
                    gotoDeviceActivity(false);
                }
            }
        });
        api.getInfo();
    }


    /**
     * Finishes the launcher so that back does not return to it.
     */
    private void gotoLoginActivity() {
        Intent intent = new Intent(LauncherActivity.this, LoginActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Dismisses the loading view first; if the application has no service the launcher just
     * finishes. Otherwise the service is told about the login and MainActivity starts with
     * NEW_TASK and CLEAR_TASK, which removes every activity below it in the task.
     */
    private void gotoMainActivity() {
        mWakeupLoadingView.dismiss();
        OneSpaceService oneSpaceService = MyApplication.getService();
        if (oneSpaceService == null) {
            finish();
            return;
        }
        oneSpaceService.notifyUserLogin();
        Intent intent = new Intent(LauncherActivity.this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Ignored once the activity is finishing; otherwise the check and the device login run on the
     * UI thread through runOnUiThread.
     */
    private void handleSuccess(Map<String, String> result) {
        if (isFinishing()) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A missing device, a null result or a result without the HTTP_PORT key all count
                // as a failed connection; otherwise that port is stored as lastDevice's LAN port
                // before logging in.
                if (lastDevice == null || result == null || !result.containsKey("HTTP_PORT")) {
                    gotoDeviceList();
                    return;
                }
                lastDevice.setLanPort(result.get("HTTP_PORT"));
                doLoginDevice();
            }
        });
    }

    /**
     * Added in onCreate and removed in onDestroy or gotoDeviceList; only connectSuccess and
     * connectFail act, and the other callbacks do nothing.
     */
    private final EliNetListener eliNetListener = new EliNetListener() {
        @Override
        public void reConnecting() {

        }

        @Override
        public void connecting() {

        }

        @Override
        public void connectSuccess(Map<String, String> data) {
            handleSuccess(data);
        }

        @Override
        public void connectFail(Map<String, String> data) {
            gotoDeviceList();
        }

        @Override
        public void disConnect(String devId) {
        }
    };

    /**
     * One shared instance from getInstance; shown in doProxy and dismissed by gotoMainActivity,
     * gotoDeviceList and onDestroy.
     */
    private final WakeUpLoadingView mWakeupLoadingView = WakeUpLoadingView.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launcher);
        // On a rooted device every collected activity is finished and setup stops here, so
        // eliNetListener is never added.
        if (RootUtil.isRooted()) {
            ActivityCollector.finishAll();
            return;
        }
        setNeedAddEliListener(false);
        // Full-screen splash: transparent status and navigation bars, both hidden.
        ImmersionBar.with(this).transparentBar().transparentNavigationBar().hideBar(BarHide.FLAG_HIDE_BAR).init();
        // Connection results reach this activity only through this listener, so it must be added
        // before connect can run.
        EliNetHelper.getInstance().addEliNetListener(eliNetListener);
    }

    @Override
    protected void onDestroy() {
        EliNetHelper.getInstance().removeEliNetListener(eliNetListener);
        if (mWakeupLoadingView != null) {
            if (mWakeupLoadingView.isShown()) {
                mWakeupLoadingView.dismiss();
            }
        }
        super.onDestroy();
    }

    /**
     * Runs on each onStart that passes the signature check. It sets the backup path id, then
     * either opens the privacy guide 1000 ms later and finishes the launcher while
     * isNeedPrivateGuide is true (its default when unset), or goes on to initData.
     */
    private void init() {
        Constants.BACKUP_PATH_ID = BackupPathIdUtil.builderId().getBackupPathId();
        if (SharedPreferencesHelper.get("isNeedPrivateGuide", true)) {
            new Handler().postDelayed(() -> {
                startActivity(new Intent(LauncherActivity.this, PrivacyActivity.class));
                finish();
            }, 1000);

        } else {
            initData();
        }
    }

    private void initData() {
        OneServerUserInfo oneServerUserInfo = OneServerUserInfoDao.lastUser();
        if (oneServerUserInfo != null) {
            OneServerUserInfoDao.insertOrUpdate(oneServerUserInfo);
            LoginManage.getInstance().setOneServerUserInfo(oneServerUserInfo);
            long expiredTime = oneServerUserInfo.getAccessVtTime();
            long refreshTime = oneServerUserInfo.getRefreshVtTime();
            // Takes the earlier of the access and refresh expiry times: access at T+2h and refresh
            // at T+1h gives T+1h, so the check below uses whichever lapses first.
            long time = expiredTime > refreshTime ? oneServerUserInfo.getRefreshVtTime() : expiredTime;
            long difference = time - System.currentTimeMillis();
            // Token expires within a minute: log in again
            if (difference <= 60 * 1000) {
                gotoLoginActivity();
                return;
            }
            // With no remembered device the device screen opens; otherwise the server's device
            // list is searched for it.
            lastDevice = DeviceInfoDao.lastDevice();
            if (lastDevice != null) {
                getDevice();
            } else {
                gotoDeviceActivity(false);
            }
        } else {
            gotoLoginActivity();
        }
    }

    @Override
    protected void onStart() {
        // Added before the signature check, so it stays registered until onStop even when
        // checkSign fails.
        NetworkStateManager.getInstance().addNetworkStateChangedListener(mNetworkListener);
        super.onStart();
        // The signature check is skipped in debug builds.
        if (!Utils.isDebug()) {
            if (!checkSign()) {
                return;
            }
        }
        init();
    }

    @Override
    public void onStop() {
        NetworkStateManager.getInstance().removeNetworkStateChangedListener(mNetworkListener);
        super.onStop();
    }

    /**
     * Writes a default backup info when the device has none; success opens the main screen, and
     * failure shows the error message and opens the device screen.
     */
    private void setBackupInfo() {
        SetBackUpInfoOneDeviceApi api = new SetBackUpInfoOneDeviceApi(mLoginEliSt);
        api.setOnRequestListener(new SetBackUpInfoOneDeviceApi.OnRequestListener() {
            @Override
            public void onStart(String requestId) {
            }

            @Override
            public void onSuccess(String requestId) {
                gotoMainActivity();
            }

            @Override
            public void onFailure(String requestId, int errorCode, String errorMsg) {
                ToastHelper.showToast(HttpErrorNo.getDeviceMsg(errorCode, errorMsg));
                gotoDeviceActivity(false);
            }
        });
        api.setInfo();
    }

    /**
     * Wrapped in runOnUiThread because it is called from connection and request callbacks; it also
     * detaches eliNetListener before leaving so later connection events are not handled here, and
     * it passes isChangeDevice as false.
     */
    public void gotoDeviceList() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mWakeupLoadingView.dismiss();
                EliNetHelper.getInstance().removeEliNetListener(eliNetListener);
                Intent intent = new Intent(LauncherActivity.this, DeviceListActivity.class);
                intent.putExtra("isChangeDevice", false);
                startActivity(intent);
                finish();
            }
        });
    }
}
