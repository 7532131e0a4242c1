/*
 * Connection backend built on the Agora FPA proxy client. It opens a session to a device named by
 * a sid, then maps a local port to the device's target port, and reports results through
 * EliNetHelper's on* methods. The current session's sid, connection id, bound port, connected flag
 * and last successful params live in this singleton. doDisconnect and destory reset them. A client
 * disconnect callback for the current sid tears down the mapping and notifies listeners, and
 * reConnect replays the stored params.
 */
package com.alvoza.helper.proxy.agora;

import android.content.Context;
import android.text.TextUtils;

import com.alvoza.helper.EliNetHelper;
import com.alvoza.helper.constant.Error;
import com.alvoza.helper.constant.Params;
import com.alvoza.helper.proxy.EliManager;
import com.alvoza.helper.utils.ILog;

import io.agora.proxy.d2d.ConfigInfo;
import io.agora.proxy.d2d.ConnectResultValue;
import io.agora.proxy.d2d.ConnectionInfo;
import io.agora.proxy.d2d.ErrorCode;
import io.agora.proxy.d2d.FpaProxyClient;
import io.agora.proxy.d2d.INotifyMessage;
import io.agora.proxy.d2d.ISessionDisconnect;
import io.agora.proxy.d2d.LogLevel;

import java.util.HashMap;
import java.util.Map;

public class AgoraManager implements EliManager {

    private static String TAG = AgoraManager.class.getSimpleName();

    /**
     * mSid is the device sid of the live session and mCid the client's connection id; both are
     * needed to stop the session or remove its mapping.
     */
    private String mSid, mCid;
    private int localBindPort;
    /**
     * Only meaningful together with mSid; see isConnected.
     */
    private boolean isConncted;
    private long time_out;
    private boolean initialized;
    private Context context;
    /**
     * Stored only after a successful connect; reConnect replays it.
     */
    private Map<String, String> params;
    private EliNetHelper eliNetHelper;

    private static volatile AgoraManager instance;

    /**
     * The context is used only when the instance is first built; later calls ignore it.
     */
    public static AgoraManager getInstance(Context context) {
        if (instance == null) {
            synchronized (AgoraManager.class) {
                if (instance == null) {
                    instance = new AgoraManager();
                    instance.init(context);
                }
            }
        }
        return instance;
    }

    private void init(Context context) {
        this.context = context;
        eliNetHelper = EliNetHelper.getInstance();

        // Client logging stays off unless EliNetHelper logging was enabled with a path when this
        // runs. Example: path "/sdcard/app" gives the directory "/sdcard/app/log/dtd_log/".
        ConfigInfo.Builder configBuilder = new ConfigInfo.Builder(context);
        configBuilder.setMinLogLevel(LogLevel.LOG_NONE);
        if (eliNetHelper.isEnableLog() && !TextUtils.isEmpty(eliNetHelper.getPath())) {
            configBuilder.setMinLogLevel(LogLevel.LOG_INFO);
            String dir = eliNetHelper.getLogPath() + "/dtd_log/";
            configBuilder.setLogDir(dir);
        }
        // An initialization failure is printed, and connect then fails at once.
        try {
            FpaProxyClient.getInstance().initialize(configBuilder.build());
            initialized = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 添加本地端口与目标端口的数据透传
     *
     * @param cid          -- 连接Id
     * @param clientPort   -- 本地端口，
     *                     -（1）当值为0时，进行自动分配
     *                     -（2）当值为非0时，则按照设置则进行处理
     * @param targetPort   -- 目标端口
     * @return 绑定的本地端口，小于等于0表示失败
     */
    private int addClientPortMapping(String cid, int clientPort, int targetPort) {
        return FpaProxyClient.getInstance().addClientPortMapping(cid, clientPort, targetPort);
    }

    private int deleteClientPortMapping(String cid, int clientPort) {
        return FpaProxyClient.getInstance().deleteClientPortMapping(cid, clientPort);
    }

    private ConnectResultValue startConnClient(String sid, String category, int timeout) {
        // Each session registers the shared disconnect and notify handlers, so one handler sees
        // callbacks for every session this client starts.
        return FpaProxyClient.getInstance().startConnClient(sid, category, timeout, sessionDisconnect, notifyMessage);
    }

    private final ISessionDisconnect sessionDisconnect = new ISessionDisconnect() {
        @Override
        public void onDisconnect(ConnectionInfo connectionInfo) {
            ILog.e(TAG, "onDisconnect ===" + connectionInfo);
            // Only a disconnect for the current sid is acted on; callbacks for a replaced or other
            // session are ignored.
            if (mSid != null && connectionInfo != null && mSid.equals(connectionInfo.P2PServerId)) {
                doDisconnect();
            }
        }
    };

    private final INotifyMessage notifyMessage = new INotifyMessage() {
        @Override
        public void onNotify(String s) {
            ILog.e(TAG, "onNotify === " + s);
        }
    };

    @Override
    public void connect(Map<String, String> params) {
        // Fired before any check, so listeners see connecting followed by connectFail even when
        // the sid is empty.
        eliNetHelper.onConnecting();
        String sid = params.get(Params.SID);
        ILog.e(TAG, "INFO: connect sid :" + sid);
        if (TextUtils.isEmpty(sid)) {
            ILog.e(TAG, "ERROR: connect sid :" + sid);
            eliNetHelper.onConnectFail(Error.getError(sid, Error.ERROR_INVALID_SID));
            return;
        } else if (!initialized) {
            eliNetHelper.onConnectFail(Error.getError(sid, Error.ERROR_UNKNOW));
            return;
        } else {
            // Default timeout is 5000. Non-numeric text makes Long.parseLong throw
            // NumberFormatException out of connect.
            time_out = 5 * 1000;
            String timeout = params.get(Params.TIME_OUT);
            if (!TextUtils.isEmpty(timeout)) {
                time_out = Long.parseLong(timeout);
            }

            String category = params.get(Params.DOMAIN);
            // An existing session is stopped and its mapping removed first, so only one mapping is
            // held; listeners get no disconnect event for it.
            if (isConnected()) {
                deleteClientPortMapping(mCid, localBindPort);
                FpaProxyClient.stopConnClient(mCid);
                isConncted = false;
            }
            // The cast keeps only the low 32 bits, so values above Integer.MAX_VALUE wrap.
            ConnectResultValue result = startConnClient(sid, category, (int) time_out);
            if (result == null) {
                ILog.e(TAG, "ERROR: connect sid = " + sid + " ConnectResultValue result : null");
                eliNetHelper.onConnectFail(Error.getError(sid, Error.ERROR_UNKNOW));
                return;
            } else {
                ILog.e(TAG, "INFO: start client result code = " + result.ErrorType + " cid=" + result.ConnectionId);
                if (result.ErrorType != ErrorCode.CONN_ERROR_NONE) { // 0则成功
                    ILog.e(TAG, "ERROR: connect sid=" + sid + " ErrorType : " + result.ErrorType);
                    checkErrorCode(sid, result.ErrorType);
                    return;
                } else {
                    if (TextUtils.isEmpty(result.ConnectionId)) {
                        ILog.e(TAG, "ERROR: bad connection id");
                        eliNetHelper.onConnectFail(Error.getError(sid, Error.ERROR_UNKNOW));
                        return;
                    } else {

                        ILog.e(TAG, "INFO: connect rendezvous ok, connect-id = " + result.ConnectionId);
                        String port = params.get(Params.PORT);
                        // An absent or empty port targets remote port 80.
                        if (TextUtils.isEmpty(port)) {
                            port = "80";
                        }
                        int localPort = 0, remotePort;
                        try {
                            // Local port 0 asks the client to assign one automatically. Example:
                            // port "8080" maps an auto-assigned local port, say 50000, to 8080,
                            // and 50000 is reported under HTTP_PORT.
                            localPort = Integer.parseInt("0");
                            remotePort = Integer.parseInt(port);
                        } catch (Exception e) {
                            ILog.e(TAG, "ERROR: bad port");
                            ILog.e(TAG, "ERROR: iLport port : " + localPort);
                            ILog.e(TAG, "ERROR: iRport port : " + localPort);
                            // The session started above is stopped before the failure is reported.
                            FpaProxyClient.stopConnClient(result.ConnectionId);
                            eliNetHelper.onConnectFail(Error.getError(sid, Error.ERROR_UNKNOW));
                            return;
                        }

                        ILog.e(TAG, "INFO: local-port: " + localPort);
                        ILog.e(TAG, "INFO: remote-port: " + remotePort);

                        int addRet = addClientPortMapping(result.ConnectionId, localPort, remotePort);
                        // A positive result is the local port actually bound; zero or less is a
                        // failure.
                        if (addRet > 0) {
                            this.mSid = sid;
                            this.mCid = result.ConnectionId;
                            this.isConncted = true;
                            this.localBindPort = addRet;
                            Map<String, String> map = new HashMap<>();
                            map.put(Params.SID, mSid);
                            map.put(Params.PROXY_PORT, String.valueOf(localBindPort));
                            ILog.e(TAG, "INFO: result : " + map);
                            eliNetHelper.onConnectSuccess(map);
                            // Saved after listeners are told, so reConnect can replay the same
                            // request later.
                            this.params = params;
                        } else {
                            ILog.e(TAG, "ERROR: add client port mapping[ " + localPort + " - " + remotePort + "]  failed.");
                            FpaProxyClient.stopConnClient(result.ConnectionId);
                            eliNetHelper.onConnectFail(Error.getError(sid, Error.ERROR_UNKNOW));
                        }
                    }
                }
            }
        }
    }

    /**
     * Maps client error codes onto the Error codes and keeps the raw code in ERROR_CODE. Example:
     * CONN_CLIENT_CONNECT_HOST_FAIL gives ERROR "-1004".
     */
    private void checkErrorCode(String sid, int errorType) {
        String error;
        // 设备不存在 或者 sid不正确
        if (errorType == ErrorCode.CONN_SERVER_INVALID_SID) {
            error = Error.ERROR_INVALID_SID;
            eliNetHelper.onConnectFail(Error.getError(sid, error, errorType));
            // 设备状态不可用
        } else if (errorType == ErrorCode.CONN_SERVER_HOST_NOT_EXIST || errorType == ErrorCode.CONN_CLIENT_REG_NIC_FAIL_RSP) {
            error = Error.ERROR_STATUS_DEVICE;
            eliNetHelper.onConnectFail(Error.getError(sid, error, errorType));
            // 网络状况不稳定
        } else if (errorType == ErrorCode.CONN_CLIENT_RENDEZVOUS_SERVER_ERROR) {
            error = Error.ERROR_STATUS_NETWORK;
            eliNetHelper.onConnectFail(Error.getError(sid, error, errorType));
            // 连接超时
        } else if (errorType == ErrorCode.CONN_CLIENT_CONNECT_HOST_TIMEOUT || errorType == ErrorCode.CONN_CLIENT_CONNECT_HOST_FAIL) {
            error = Error.ERROR_TIME_OUT;
            eliNetHelper.onConnectFail(Error.getError(sid, error, errorType));
            // 未知错误
        } else {
            error = Error.ERROR_UNKNOW;
            eliNetHelper.onConnectFail(Error.getError(sid, error, errorType));
        }
    }

    @Override
    public void destory() {
        disConnect();
        params = null;
        // The next getInstance builds a new object and runs initialize on the client again.
        instance = null;
    }

    @Override
    public void disConnect() {
        // Keeps mSid, mCid, localBindPort and params, so reConnect can replay them. Listeners are
        // not notified from here.
        FpaProxyClient.stopConnClient(mCid);
        isConncted = false;
    }

    @Override
    public void reConnect() {
        // Replays only when there is no live session and a connect has once succeeded; in every
        // other case it reports ERROR_UNKNOW with the current sid.
        if (!isConnected() && params != null) {
            connect(params);
        } else {
            eliNetHelper.onConnectFail(Error.getError(mSid, Error.ERROR_UNKNOW));
        }
    }

    private void doDisconnect() {
        deleteClientPortMapping(mCid, localBindPort);
        mCid = null;
        localBindPort = 0;
        isConncted = false;
        // Listeners are told before mSid is cleared, so they receive the sid of the session that
        // ended.
        eliNetHelper.onDisConnect(mSid);
        mSid = null;
    }

    @Override
    public boolean isConnected() {
        // Requires both a sid and the flag, so disConnect, which clears only the flag, already
        // counts as disconnected.
        return mSid != null && isConncted;
    }

    @Override
    public String getConnectType() {
        // Always null, so EliNetHelper.getConnectType returns null for this backend.
        return null;
    }

    @Override
    public String getHost() {
        // The device sid stands in as the host that EliNetHelper.getCurHost returns.
        return mSid;
    }
}
