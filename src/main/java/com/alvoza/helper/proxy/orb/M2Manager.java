/*
 * Wraps the M2M device SDK as a singleton EliManager. init() starts the SDK, choosing the China
 * setup when no domain is given and the domain setup otherwise, then registers one status
 * receiver. That receiver's callbacks drive every asynchronous outcome, reported through
 * EliNetHelper's onConnectSuccess, onConnectFail and onDisConnect. connect() starts a pending
 * M2MDeviceManager, and connectSuccess() makes it live once the receiver reports its sid as
 * connected. Network changes go to the pending host if there is one, otherwise to the live host.
 * destory() unregisters both listeners, shuts the SDK down and clears the singleton.
 */
package com.alvoza.helper.proxy.orb;

import android.content.Context;
import android.text.TextUtils;

import com.alvoza.helper.EliNetHelper;
import com.alvoza.helper.constant.Error;
import com.alvoza.helper.constant.Params;
import com.alvoza.helper.proxy.EliManager;
import com.alvoza.helper.proxy.P2pType;
import com.alvoza.helper.utils.ILog;
import com.alvoza.helper.utils.network.M2MStatusReceiver;
import com.alvoza.helper.utils.network.NetUtil;
import com.alvoza.helper.utils.network.OnM2MChangeListener;
import com.alvoza.helper.utils.network.OnNetworkChangeListener;
import com.zenvivio.libm2m.common.CameraInfo;
import com.zenvivio.libm2m.manager.M2MDeviceManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps at most one live connection (liveHost) and at most one pending one (pendingHost). A pending
 * connection replaces the live one only after it reports success.
 */
public class M2Manager implements EliManager {
    private static final String TAG = "M2Manager";
    private Context context;

    private EliNetHelper eliNetHelper;

    private OnNetworkChangeListener onNetworkChangeListener;
    private M2MDeviceManager pendingHost;

    private M2MDeviceManager liveHost;
    private M2MStatusReceiver mM2MStatusReceiver;
    private String mSid;
    private boolean isStop;
    private boolean initReady;
    private long time_out;
    private String domain;
    private boolean usedChina;

    /**
     * Volatile so that the double-checked locking in getInstance(Context, String) publishes the
     * assigned reference to other threads.
     */
    private static volatile M2Manager instance = null;

    /**
     * Returns null until getInstance(Context, String) has run, and again after destory().
     */
    public static M2Manager getInstance() {
        return instance;
    }

    /**
     * Context and domain are used only by the call that creates the instance; later calls ignore
     * them until destory() clears it.
     */
    public static M2Manager getInstance(Context context, String domain) {
        if (instance == null) {
            synchronized (M2Manager.class) {
                if (instance == null) {
                    instance = new M2Manager();
                    instance.init(context, domain);
                }
            }
        }
        return instance;
    }

    /**
     * Each SDK error code gives exactly one onConnectFail with an Error category; for example 3002
     * becomes ERROR_TIME_OUT, and any code not listed becomes ERROR_UNKNOW.
     */
    private void checkErrorCode(String sid, int errorCode) {
        if (errorCode == 1003) {
            eliNetHelper.onConnectFail(Error.getError(sid, Error.ERROR_INVALID_SID, errorCode));
        } else if (errorCode == 1005 || errorCode == 3012) {
            eliNetHelper.onConnectFail(Error.getError(sid, Error.ERROR_STATUS_DEVICE, errorCode));
        } else if (errorCode == 3000) {
            eliNetHelper.onConnectFail(Error.getError(sid, Error.ERROR_STATUS_NETWORK, errorCode));
        } else if (errorCode == 3100) {
            eliNetHelper.onConnectFail(Error.getError(sid, Error.ERROR_NOT_INIT, errorCode));
        } else if (errorCode == 3101) {//3101 ,本機斷開連線 ex:網路切換
            ILog.e(TAG, "3101, is client Terminate connection . ex: network change");
            eliNetHelper.onConnectFail(Error.getError(sid, Error.ERROR_STATUS_NETWORK, errorCode));
        } else if (errorCode == 3001 || errorCode == 3002) {
            eliNetHelper.onConnectFail(Error.getError(sid, Error.ERROR_TIME_OUT, errorCode));
        } else {
            eliNetHelper.onConnectFail(Error.getError(sid, Error.ERROR_UNKNOW, errorCode));
        }
    }

    /**
     * If sid is the live host, its result is reported again. If sid is the pending host, it becomes
     * live and the old one is closed and released first. With neither, the connect fails with
     * "-1001".
     */
    private void connectSuccess(String sid) {
        // Callers pass a non-empty sid. getHost() returns null when nothing is live, so that case
        // falls through to the pending check.
        if (sid.equals(getHost())) {
            getResult(liveHost);
        } else if (pendingHost != null && sid.equals(pendingHost.getSID())) {
            // The result is reported before the swap, and the old live host is closed and released
            // so that only one connection stays open.
            getResult(pendingHost);
            if (liveHost != null) {
                liveHost.CloseConnect();
                liveHost.release();
            }
            liveHost = pendingHost;
            pendingHost = null;
        } else {
            eliNetHelper.onConnectFail(Error.getError(sid, Error.ERROR_INVALID_SID));
        }
    }


    private void getResult(M2MDeviceManager host) {
        // Asks the SDK for the local port mapped to the camera's HTTP port. A value of zero or
        // less means no mapping and is reported as ERROR_INVALID_PORT.
        int port = host.getLocalPort(((CameraInfo) host.getCameraInfo()).HTTP_PORT);
        ILog.e(TAG, "port : " + port);
        if (port > 0) {
            Map<String, String> result = new HashMap<>();
            result.put(Params.SID, host.getSID());
            // getType returns null for an unknown type, so PTP_TYPE can be null in the result map.
            result.put(Params.PTP_TYPE, getType(host.getP2PType()));
            result.put(Params.PROXY_PORT, String.valueOf(port));
            ILog.e(TAG, "result : " + result);
            eliNetHelper.onConnectSuccess(result);
        } else {
            eliNetHelper.onConnectFail(Error.getError(host.getSID(), Error.ERROR_INVALID_PORT));
        }
    }

    /**
     * Only the values 1, 2, 4 and 8 map to a P2pType; any other value, including -1, gives null.
     */
    private String getType(int type) {
        if (type == 1) {
            return String.valueOf(P2pType.LAN);
        } else if (type == 2) {
            return String.valueOf(P2pType.P2P_TCP);
        } else if (type == 4) {
            return String.valueOf(P2pType.P2P_UDP);
        } else if (type == 8) {
            return String.valueOf(P2pType.REPLAY_MODE);
        } else {
            return null;
        }
    }

    private void init(final Context context, String domain) {
        this.context = context;
        this.domain = domain;
        eliNetHelper = EliNetHelper.getInstance();
        initSdk();
    }


    private void initSdk() {
        M2MDeviceManager.setupLog(eliNetHelper.isEnableLog());
        M2MDeviceManager.setUsedDomainName(true);
        ILog.e(TAG, "domain === " + domain);
        // An empty or null domain selects initializeSDKWithChina; anything else is passed to
        // initializeSDKRDZ. initReady stores the outcome, but the receiver is registered either
        // way.
        if (TextUtils.isEmpty(domain)) {
            initReady = M2MDeviceManager.initializeSDKWithChina();
        } else {
            initReady = M2MDeviceManager.initializeSDKRDZ(domain);
        }
        ILog.e(TAG, "initReady === " + initReady);
        registerM2MStatusReceiver();
    }

    @Override
    public void connect(Map<String, String> device) {
        // onConnecting is reported before any checks, so even an empty sid first shows as
        // connecting and then fails.
        eliNetHelper.onConnecting();
        String sid = device.get(Params.SID);
        ILog.e(TAG, "connect sid :" + sid);
        if (!TextUtils.isEmpty(sid)) {
            // A new target is built when nothing is live or the sid differs. The same sid as the
            // live host goes to the restart or re-report branch instead.
            if (liveHost == null || !sid.equals(getHost())) {
                CameraInfo mInfo = new CameraInfo();
                mInfo.setSID(sid);
                mInfo.setName("NAS");
                String name = device.get(Params.NAME);
                if (!TextUtils.isEmpty(name)) {
                    mInfo.setName(name);
                }
                String port = device.get(Params.PORT);
                if (TextUtils.isEmpty(port)) {
                    // Defaults to port 80. A non-numeric PORT makes Integer.parseInt throw
                    // NumberFormatException out of connect.
                    port = "80";
                }
                mInfo.setHttpPort(Integer.parseInt(port));
                List<Integer> portList = new ArrayList<>();
                portList.add(Integer.parseInt(port));
                mInfo.setPort(portList);

                // The timeout is reset to 5000 on each new target, so a TIME_OUT from an earlier
                // call never carries over. A non-numeric value makes Long.parseLong throw.
                time_out = 5000;
                String timeout = device.get(Params.TIME_OUT);
                if (!TextUtils.isEmpty(timeout)) {
                    time_out = Long.parseLong(timeout);
                }
                // Any earlier pending attempt is closed and released. A late success for its sid
                // then matches neither host in connectSuccess and fails with ERROR_INVALID_SID.
                if (pendingHost != null) {
                    pendingHost.CloseConnect();
                    pendingHost.release();
                }
                // The outcome arrives later through the status receiver, keyed by this sid.
                pendingHost = new M2MDeviceManager(context, mInfo, time_out);
                // Re-registers the network listener on each new target; registerNetwork drops the
                // previous listener first.
                registerNetwork();
            } else {
                if (!isConnected()) {
                    reConnect();
                } else {
                    // Already connected to this sid, so connectSuccess takes its live-host branch
                    // and reports the same port again.
                    connectSuccess(sid);
                    ILog.e(TAG, "sid : " + sid + " host has connected...");
                }
            }
        } else {
            eliNetHelper.onConnectFail(Error.getError(sid, Error.ERROR_INVALID_SID));
        }
    }

    @Override
    public void destory() {
        NetUtil.unRegisterNetwork(context, onNetworkChangeListener);
        NetUtil.unRegisterM2MStatusReceiver(context, mM2MStatusReceiver);
        M2MDeviceManager.uninitializeSDK();
        pendingHost = null;
        liveHost = null;
        mM2MStatusReceiver = null;
        onNetworkChangeListener = null;
        instance = null;

    }

    @Override
    public void disConnect() {
        // Only closes; liveHost is kept, so getHost() still returns its sid and reConnect() can
        // restart it.
        if (liveHost != null && liveHost.getP2PType() != -1) {
            liveHost.CloseConnect();
        }
    }

    @Override
    public String getConnectType() {
        if (liveHost != null) {
            return getType(liveHost.getP2PType());
        }
        return null;
    }

    @Override
    public String getHost() {
        if (liveHost != null) {
            return liveHost.getSID();
        }
        return null;
    }

    @Override
    public boolean isConnected() {
        // Any type other than -1 counts as connected here.
        return liveHost != null && liveHost.getP2PType() != -1;
    }

    @Override
    public void reConnect() {
        // Restarts only a dropped connection. If it is still connected or none exists, this
        // reports "-1001" with a null sid.
        if (liveHost != null && !isConnected()) {
            liveHost.RestartConnect();
        } else {
            eliNetHelper.onConnectFail(Error.getError(null, Error.ERROR_INVALID_SID));
        }
    }


    public void registerM2MStatusReceiver() {
        // The null check keeps a single receiver; destory() nulls it so the next init registers a
        // fresh one.
        if (mM2MStatusReceiver == null) {
            mM2MStatusReceiver = new M2MStatusReceiver(new OnM2MChangeListener() {
                /**
                 *
                 * @param sid       M2M Service id
                 * @param p2pType   P2P type.
                 *                  -1 : Disconnect, errorCode will return.<BR/>
                 *                   0 : nothing is done.<BR/>
                 *                  other : connected.<BR/>
                 * @param errorCode      error code.
                 *                       if p2pType is -1, errorCode is the key to judge which error for Disconnect.
                 *
                 */
                @Override
                public void onM2MChange(String sid, int p2pType, int errorCode) {

                    ILog.e(TAG, "     === onM2MChange === ");

                    ILog.e(TAG, "     sid === " + sid);
                    ILog.e(TAG, "     p2pType === " + p2pType);
                    ILog.e(TAG, "     errorCode === " + errorCode);
                    switch (p2pType) {
                        case -1:
                            // A disconnect with error code 0 is treated as a normal disconnect;
                            // any other code goes through checkErrorCode for a typed failure.
                            if (errorCode == 0) {
                                eliNetHelper.onDisConnect(sid);
                            } else {
                                checkErrorCode(sid, errorCode);
                            }
                            break;
                        case 0:
                            break;
                        default:
                            // A connected type with no sid cannot be matched to a host, so it
                            // fails with ERROR_INVALID_SID.
                            if (TextUtils.isEmpty(sid)) {
                                eliNetHelper.onConnectFail(Error.getError(sid, Error.ERROR_INVALID_SID));
                            } else {
                                connectSuccess(sid);
                            }
                            break;
                    }

                }
            });
            NetUtil.registerM2MStatusReceiver(context, mM2MStatusReceiver);
        }
    }

    public void registerNetwork() {
        // Unregisters the old listener before replacing it, so only one listener receives network
        // changes.
        NetUtil.unRegisterNetwork(context, onNetworkChangeListener);
        onNetworkChangeListener = new OnNetworkChangeListener() {
            @Override
            public void onNetworkChange(int netType) {
                // An attempt in progress takes priority; the live host receives network changes
                // only when nothing is pending.
                if (pendingHost != null) {
                    pendingHost.onNetworkChange(netType);
                } else if (liveHost != null) {
                    liveHost.onNetworkChange(netType);
                }

            }
        };
        NetUtil.registerNetwork(context, onNetworkChangeListener);
    }

}
