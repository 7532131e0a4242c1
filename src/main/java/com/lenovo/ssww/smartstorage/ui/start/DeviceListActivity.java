/*
 * Lists the user's storage devices, lets them pick one, and carries the pick through connect,
 * device login and backup setup before opening MainActivity. Every resume fetches the list from
 * the server into mDeviceLists and shows either the list or an empty layout. Tapping an item's
 * login button stores the device in oneDevice, then doProxy fills in link data and starts a
 * background connect through EliNetHelper. The result comes back on eliNetListener, and success
 * chains doAccessDevice, getInfo, possibly setBackupInfo, and finally gotoMainActivity. Opened
 * with the "isChangeDevice" extra, the screen switches devices instead: back simply finishes,
 * adding is hidden, and a pick needs confirming.
 */
package com.lenovo.ssww.smartstorage.ui.start;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lenovo.ssww.smartstorage.MyApplication;
import com.lenovo.ssww.smartstorage.R;
import com.lenovo.ssww.smartstorage.constant.HttpErrorNo;
import com.lenovo.ssww.smartstorage.db.SharedPreferencesHelper;
import com.lenovo.ssww.smartstorage.db.bean.Device;
import com.lenovo.ssww.smartstorage.db.bean.DeviceInfo;
import com.lenovo.ssww.smartstorage.db.bean.Link;
import com.lenovo.ssww.smartstorage.db.dao.OneServerUserInfoDao;
import com.lenovo.ssww.smartstorage.model.LoginEliSt;
import com.lenovo.ssww.smartstorage.model.LoginManage;
import com.lenovo.ssww.smartstorage.model.adapter.DeviceListAdapter;
import com.lenovo.ssww.smartstorage.model.deviceapi.api.AccessOneDeviceApi;
import com.lenovo.ssww.smartstorage.model.deviceapi.api.backup.GetBackUpInfoOneDeviceApi;
import com.lenovo.ssww.smartstorage.model.deviceapi.api.backup.SetBackUpInfoOneDeviceApi;
import com.lenovo.ssww.smartstorage.model.serverapi.api.OneServerListDeviceApi;
import com.lenovo.ssww.smartstorage.net.EliNetHelper;
import com.lenovo.ssww.smartstorage.net.EliNetListener;
import com.lenovo.ssww.smartstorage.service.OneSpaceService;
import com.lenovo.ssww.smartstorage.ui.MainActivity;
import com.lenovo.ssww.smartstorage.ui.base.MyBaseActivity;
import com.lenovo.ssww.smartstorage.ui.main.backup.RemoveBackupRootActivity;
import com.lenovo.ssww.smartstorage.utils.EmptyUtils;
import com.lenovo.ssww.smartstorage.utils.FastClickCheckUtil;
import com.lenovo.ssww.smartstorage.utils.ThreadPoolManager;
import com.lenovo.ssww.smartstorage.utils.Utils;
import com.lenovo.ssww.smartstorage.widget.TitleBackLayout;
import com.lenovo.ssww.smartstorage.widget.WakeUpLoadingView;
import com.lenovo.ssww.smartstorage.widget.pullrefreshview.layout.PullRefreshLayout;
import com.lenovo.ssww.smartstorage.widget.refresh.NormalHeaderView;
import com.lenovo.ssww.smartstorage.widget.toast.ToastHelper;
import com.lenovo.ssww.smartstorage.widget.tools.dialog.lenovoDialog.LenovoDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DeviceListActivity extends MyBaseActivity implements View.OnClickListener {

    private static final String TAG = "DeviceListActivity";


    /**
     * The list is final, so the instance given to the adapter is never replaced; getDevice clears
     * and refills it in place and checkIsEmpty tells the adapter to redraw.
     */
    private final ArrayList<Device> mDeviceLists = new ArrayList<>();
    private LinearLayout mEmptyLayout;
    private PullRefreshLayout mPullRefreshLayout;
    private NormalHeaderView mRefreshHeaderView;
    private TextView mBtnAddDevice;

    private DeviceListAdapter mAdapter;
    /**
     * Read once from the launching intent in initViews before the title and adapter are set up, so
     * the mode cannot change while the screen is open.
     */
    private boolean isChangeDevice = false;
    /**
     * The device picked last; doProxy, setDeviceInfo, connect and handleSuccess all read it, so a
     * new pick replaces the target of any connect still in flight.
     */
    private Device oneDevice;

    /**
     * Shared loading view taken from getInstance; shown in doProxy and dismissed on every failure
     * path, in gotoMainActivity and in onDestroy.
     */
    private final WakeUpLoadingView mWakeupLoadingView = WakeUpLoadingView.getInstance();

    private final Handler mRetryHandler = new Handler();
    /**
     * Held as one Runnable instance so removeCallbacks can match and cancel the retry that
     * getDevice posts.
     */
    private final Runnable mGetDeviceRunnable = this::getDevice;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setNeedAddListener(false);
        setNeedAddEliListener(false);
        setContentView(R.layout.activity_device_list);
        initViews();
        SharedPreferencesHelper.put("isNeedCheckClick", true);
        EliNetHelper.getInstance().addEliNetListener(eliNetListener);
    }

    @Override
    protected void onDestroy() {
        EliNetHelper.getInstance().removeEliNetListener(eliNetListener);
        // Drops a pending token-wait retry so getDevice cannot run after the activity is gone; the
        // network listener is removed first so connect results stop arriving.
        mRetryHandler.removeCallbacks(mGetDeviceRunnable);
        if (mWakeupLoadingView != null && mWakeupLoadingView.isShown()) {
            mWakeupLoadingView.dismiss();
        }
        dismissLoading();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the foreground, including first start, so the list is refetched
        // after leaving and coming back.
        getDevice();
    }

    /**
     * Called from both the success and failure callbacks of the list request, so the loading
     * dialog and the pull-refresh header are stopped either way. Skipped while finishing so views
     * of a closing screen are not touched.
     */
    private void checkIsEmpty() {
        if (isFinishing())
            return;
        if (EmptyUtils.isEmpty(mDeviceLists)) {
            mEmptyLayout.setVisibility(View.VISIBLE);
            mPullRefreshLayout.setVisibility(View.GONE);
        } else {
            mEmptyLayout.setVisibility(View.GONE);
            mPullRefreshLayout.setVisibility(View.VISIBLE);
        }
        dismissLoading();
        mAdapter.notifyDataSetChanged();
        mRefreshHeaderView.stopRefresh();
    }


    @Override
    public void onBackPressed() {
        doBackAction();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.ibtn_back) {
            doBackAction();
        } else if (id == R.id.layout_add_device) {
            gotoQrActivity();
        }
    }

    /**
     * In change-device mode the user already has a session, so back only closes this screen;
     * otherwise leaving means logging out, so a confirmation is shown.
     */
    private void doBackAction() {
        if (isChangeDevice)
            finish();
        else
            loginOutDialog();
    }

    private void getDevice() {
        // While a token refresh is due, the request is retried every 2000 ms until
        // isNeedRefreshToken turns false. Removing first keeps at most one retry queued even if
        // onResume and a pull-refresh both call in.
        if (isNeedRefreshToken()) {
            mRetryHandler.removeCallbacks(mGetDeviceRunnable);
            mRetryHandler.postDelayed(mGetDeviceRunnable, 2000);
            return;
        }
        OneServerListDeviceApi serverListDeviceApi = new OneServerListDeviceApi();
        serverListDeviceApi.setOnListDeviceListener(new OneServerListDeviceApi.OnListDeviceListener() {
            @Override
            public void onStart(String tag) {
                showLoading(R.string.device_getting_list);
            }

            @Override
            public void onSuccess(String tag, ArrayList<DeviceInfo> deviceInfos) {
                mDeviceLists.clear();
                if (!EmptyUtils.isEmpty(deviceInfos)) {
                    // Passes the serial of the device the current session uses, when there is one,
                    // to the adapter before the rows are rebuilt.
                    if (mLoginEliSt != null && mLoginEliSt.getDevice() != null)
                        mAdapter.setmCurDeviceSn(mLoginEliSt.getDevice().getSn());
                    for (DeviceInfo deviceInfo : deviceInfos) {
                        Device device = deviceInfo.getDevice();
                        mDeviceLists.add(device);
                    }
                }
                checkIsEmpty();
            }

            @Override
            public void onFailure(String tag, int errorCode, String msg) {
                // The view state is reset before deciding which message to show.
                checkIsEmpty();
                // An expired token is recognised by this text in the message and gets the
                // login-invalid dialog; any other error is turned into a toast by error code.
                if (msg.contains("Invalid access token")) {
                    DeviceListActivity.this.loginInvalidDialog();
                } else {
                    ToastHelper.showToast(HttpErrorNo.getDeviceMsg(errorCode, msg));
                }
            }
        });
        serverListDeviceApi.list();
    }

    /**
     * Last step of a successful device login. The server user is reloaded from the last stored
     * user, and a logged-in state is announced to the app service first; if that service is null
     * the method returns without opening MainActivity.
     */
    private void gotoMainActivity() {
        dismissLoading();
        mWakeupLoadingView.dismiss();
        LoginManage loginManage = LoginManage.getInstance();
        loginManage.setOneServerUserInfo(OneServerUserInfoDao.lastUser());
        if (loginManage.isLogin()) {
            OneSpaceService service = MyApplication.getService();
            if (service == null) {
                return;
            }
            service.notifyUserLogin();
        }
        Intent intent = new Intent(this, MainActivity.class);
        // NEW_TASK with CLEAR_TASK makes MainActivity the only activity left, so back from it
        // cannot return here.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }


    /**
     * Reads the device's backup settings with the session stored by doAccessDevice. Found settings
     * go straight to MainActivity; ERR_ONE_NO_FOUND triggers setBackupInfo; ERR_REMOVE_BACKUP_ROOT
     * opens RemoveBackupRootActivity; any other code is shown as a toast and the user stays here.
     */
    private void getInfo() {
        GetBackUpInfoOneDeviceApi backUpInfoOneDeviceApi = new GetBackUpInfoOneDeviceApi(LoginManage.getInstance().getLoginEliSt());
        backUpInfoOneDeviceApi.setOnRequestListener(new GetBackUpInfoOneDeviceApi.OnRequestListener() {
            @Override
            public void onStart(String tag) {
            }

            @Override
            public void onSuccess(String tag, String name, String displayName) {
                gotoMainActivity();
            }

            @Override
            public void onFailure(String tag, int errorCode, String errorMessage) {
                if (errorCode == HttpErrorNo.ERR_ONE_NO_FOUND) {
                    setBackupInfo();
                } else {
                    dismissLoading();
                    mWakeupLoadingView.dismiss();
                    if (errorCode == HttpErrorNo.ERR_REMOVE_BACKUP_ROOT) {
                        Intent intent = new Intent(DeviceListActivity.this, RemoveBackupRootActivity.class);
                        startActivity(intent);
                    } else {
                        ToastHelper.showToast(HttpErrorNo.getDeviceMsg(errorCode, errorMessage));
                    }
                }
            }
        });
        backUpInfoOneDeviceApi.getInfo();
    }

    private void setBackupInfo() {
        // Without storage permission no backup info is written and the flow goes straight to
        // MainActivity, so a missing permission never blocks login.
        if (Utils.checkStoragePermission()) {
            SetBackUpInfoOneDeviceApi setInfoOneDeviceApi = new SetBackUpInfoOneDeviceApi(LoginManage.getInstance().getLoginEliSt());
            setInfoOneDeviceApi.setOnRequestListener(new SetBackUpInfoOneDeviceApi.OnRequestListener() {
                @Override
                public void onStart(String tag) {

                }

                @Override
                public void onSuccess(String tag) {
                    gotoMainActivity();
                }

                @Override
                public void onFailure(String tag, int errorCode, String errorMessage) {
                    dismissLoading();
                    mWakeupLoadingView.dismiss();
                    ToastHelper.showToast(HttpErrorNo.getDeviceMsg(errorCode, errorMessage));
                }
            });
            setInfoOneDeviceApi.setInfo();
        } else {
            gotoMainActivity();
        }
    }

    private void doAccessDevice(Device device) {
        // The device login uses the access token of the server user held by LoginManage.
        String accessVt = LoginManage.getInstance().getOneServerUserInfo().getAccessVt();
        AccessOneDeviceApi accessOneDeviceApi = new AccessOneDeviceApi(accessVt, device);
        accessOneDeviceApi.setOnLoginListener(new AccessOneDeviceApi.OnAccessListener() {
            @Override
            public void onStart(String tag) {
            }

            @Override
            public void onSuccess(String tag, LoginEliSt loginEliSt) {
                // Stored both here and in LoginManage because getInfo and setBackupInfo read the
                // session from LoginManage, not from this field.
                mLoginEliSt = loginEliSt;
                LoginManage.getInstance().setLoginEliSt(mLoginEliSt);
                getInfo();
            }

            @Override
            public void onFailure(String tag, int errorCode, String errorMessage) {
                dismissLoading();
                mWakeupLoadingView.dismiss();
                // Refused connections and unknown hosts share one dialog; a server-side client
                // logout has its own dialog; other codes become a toast.
                if (errorCode == HttpErrorNo.ERR_CONNECT_REFUSED || errorCode == HttpErrorNo.ERR_UNABLE_HOST) {
                    showRefusedDialog();
                } else if (errorCode == HttpErrorNo.ERR_SERVER_CLIENT_LOGOUT) {
                    showServerLogoutDialog();
                } else {
                    ToastHelper.showToast(HttpErrorNo.getDeviceMsg(errorCode, errorMessage));
                }
            }
        });
        accessOneDeviceApi.login();
    }

    /**
     * 初始化title
     */
    private void initTitleLayout() {
        TitleBackLayout titleLayout = $(R.id.layout_title);
        titleLayout.addBackClickListener(this);
        titleLayout.setTransBtnVisible(View.INVISIBLE);
        titleLayout.setTransButtonRes(R.drawable.nav_back_black);
        titleLayout.setLeftTextVisible(false);
        titleLayout.addLeftTextOnClickListener(this);
        if (isChangeDevice) {
            titleLayout.setTitle(R.string.device_change);
            mBtnAddDevice.setVisibility(View.GONE);
        } else {
            titleLayout.setTitle(R.string.device_list);
            mBtnAddDevice.setVisibility(View.VISIBLE);
        }
    }

    private void initViews() {
        Intent intent = getIntent();
        if (intent != null) {
            isChangeDevice = intent.getBooleanExtra("isChangeDevice", false);
        }
        mLoginEliSt = LoginManage.getInstance().getLoginEliSt();
        mEmptyLayout = $(R.id.layout_empty, View.GONE);
        mPullRefreshLayout = $(R.id.layout_recycler_view, View.VISIBLE);
        mRefreshHeaderView = $(R.id.pull_refresh_header);
        mBtnAddDevice = $(R.id.layout_add_device, this);

        // Pulling to refresh waits 350 ms on the header view before fetching again; checkIsEmpty
        // later stops the header.
        mRefreshHeaderView.setOnRefreshListener(refreshView -> refreshView.postDelayed(this::getDevice, 350));

        RecyclerView recyclerView = $(R.id.recycler_view);
        // A grid with span count 1 lays the devices out as a single column.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 1);
        recyclerView.setLayoutManager(gridLayoutManager);
        mAdapter = new DeviceListAdapter(this, R.layout.item_device_gridlist, mDeviceLists);
        mAdapter.setIsChange(this.isChangeDevice);
        recyclerView.setAdapter(mAdapter);
        // Only taps on each row's login button reach the child-click listener below.
        mAdapter.addChildClickViewIds(R.id.btn_login_device);
        mAdapter.setOnItemChildClickListener((adapter, view, position) -> {
            FastClickCheckUtil.check(view);
            // The position indexes the same list the adapter shows, so the picked row and the
            // stored device match.
            oneDevice = mDeviceLists.get(position);
            if (isChangeDevice) {
                showChangeDeviceDialog();
            } else {
                doProxy();
            }
        });
        initTitleLayout();
    }

    /**
     * 显示登出的提示框
     */
    private void loginOutDialog() {
        new LenovoDialog.Builder(this)
                .title(R.string.tips)
                .content(R.string.confirm_warning_logout)
                .positive(R.string.confirm)
                .onPositive((dialog, which) -> {
                    dialog.dismiss();
                    showLoading(R.string.loading_logout);
                    // Shows a logout loading message before calling doLoginOut.
                    doLoginOut();
                })
                .negative(R.string.cancel)
                .onNegative((dialog, which) -> dialog.dismiss())
                .show();
    }

    private void showChangeDeviceDialog() {
        new LenovoDialog.Builder(this)
                .title(R.string.tips)
                .content(R.string.tips_change_device)
                .positive(R.string.confirm_change)
                .negative(R.string.cancel)
                .onNegative((dialog, which) -> dialog.dismiss())
                .onPositive((dialog, which) -> {
                    dialog.dismiss();
                    // Confirming a switch runs the same connect path a first-time pick uses.
                    doProxy();
                })
                .show();
    }

    private void showServerLogoutDialog() {
        // Skipped while finishing, since the access failure can arrive after the user has left.
        if (!isFinishing()) {
            new LenovoDialog.Builder(this)
                    .title(R.string.tips)
                    .content(R.string.tips_server_client_logout)
                    .neutral(R.string.confirm)
                    .setCancelable(false)
                    .setTouchCancelable(false)
                    .onNeutral((dialog, which) -> dialog.dismiss())
                    .show();
        }
    }

    private void showRefusedDialog() {
        if (!isFinishing()) {
            new LenovoDialog.Builder(this)
                    .title(R.string.tips)
                    .content(R.string.request_connection_refused)
                    .neutral(R.string.know)
                    .setCancelable(false)
                    .setTouchCancelable(false)
                    .onNeutral((dialog, which) -> dialog.dismiss())
                    .show();
        }
    }


    /**
     * Does nothing until a device has been picked. An Agora device gets its sid and domain from
     * its Agora link, starts Agora on EliNetHelper and then connects. An M2M device gets its link
     * data but the wake-up view is dismissed and no connect starts. Any other device connects with
     * the sid and domain it already carries.
     */
    private void doProxy() {
        if (oneDevice != null) {
            mWakeupLoadingView.show(this, false);
            mWakeupLoadingView.updateTvRes(R.string.txt_mini_wakeup_tip);
            if (oneDevice.isAgora()) {
                setDeviceInfo(oneDevice.getAgoraLink());
                EliNetHelper.getInstance().agora();
            } else if (oneDevice.isM2m()) {
                setDeviceInfo(oneDevice.getM2mLink());
                mWakeupLoadingView.dismiss();
                return;
            }
            connect();
        }
    }

    /**
     * Writes the link's sid and domain onto the picked Device object itself, which is the same
     * entry held in mDeviceLists.
     */
    private void setDeviceInfo(Link linkInfo) {
        oneDevice.setSid(linkInfo.getSid());
        oneDevice.setDomain(linkInfo.getDomain());
    }


    /**
     * Builds the connect parameters from oneDevice, with the timeout sent as the string "45000".
     * The connect call runs on a pool thread; its outcome comes back through eliNetListener, not
     * as a return value.
     */
    private void connect() {
        Map<String, String> params = new HashMap<>();
        params.put("sid", oneDevice.getSid());
        params.put("port", oneDevice.getLocalPort());
        params.put("domain", oneDevice.getDomain());
        params.put("timeout", String.valueOf(45000));
        ThreadPoolManager.getInstance().executeTask(new Runnable() {
            @Override
            public void run() {
                EliNetHelper.getInstance().connect(params);
            }
        });
    }

    /**
     * Registered in onCreate and removed in onDestroy. Only connect success and failure are acted
     * on; connecting, disconnect and reconnect events are ignored.
     */
    private final EliNetListener eliNetListener = new EliNetListener() {
        @Override
        public void connecting() {

        }

        @Override
        public void connectSuccess(Map<String, String> params) {
            handleSuccess(params);
        }

        @Override
        public void connectFail(Map<String, String> params) {
            handleFail();
        }

        @Override
        public void disConnect(String reason) {

        }

        @Override
        public void reConnecting() {

        }
    };

    /**
     * May be called off the main thread, so the UI work is posted with runOnUiThread; the
     * finishing check drops results for a closing screen.
     */
    private void handleFail() {
        if (isFinishing()) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mWakeupLoadingView.dismiss();
                ToastHelper.showToast(R.string.tips_device_stop_connect);
            }
        });
    }

    private void handleSuccess(Map<String, String> params) {
        if (isFinishing()) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A connect result counts only if it carries "HTTP_PORT"; for example
                // {"HTTP_PORT":"8080"} sets the LAN port to "8080" and starts the device login.
                // Without that key, or without a picked device, the flow falls back to handleFail.
                if (oneDevice != null && params != null && params.containsKey("HTTP_PORT")) {
                    oneDevice.setLanPort(params.get("HTTP_PORT"));
                    doAccessDevice(oneDevice);
                } else {
                    handleFail();
                }
            }
        });
    }

}
