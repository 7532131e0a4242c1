/*
 * Backend that opens a device-to-device session through the Agora FPA proxy client and exposes the
 * remote service on a local port. connect() checks the request, starts a client session for the
 * target SID, and then maps a local port to the remote service port. The resulting local port is
 * reported to EliNetHelper as PROXY_PORT. Session state (mSid, mCid, localBindPort, isConncted) is
 * set together on success and cleared by doDisconnect when the SDK signals that this session
 * dropped. The SDK client is initialized once per singleton, and destory clears the singleton so
 * that the next getInstance initializes it again.
 */
package com.lenovo.ssww.smartstorage.net.proxy.agora;

import android.content.Context;
import android.text.TextUtils;

import com.lenovo.ssww.smartstorage.net.EliNetHelper;
import com.lenovo.ssww.smartstorage.net.constant.Error;
import com.lenovo.ssww.smartstorage.net.constant.Params;
import com.lenovo.ssww.smartstorage.net.proxy.EliManager;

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
    private static String TAG = "AgoraManager";
    private EliNetHelper eliNetHelper;
    private Context context;
    /**
     * Last request that connected successfully; reConnect replays it and destory clears it.
     */
    private Map<String, String> params;
    /**
     * Peer SID of the current session; getHost returns it too.
     */
    private String mSid;
    private String mCid;
    private int localBindPort;
    /**
     * Connected flag; isConnected also requires mSid to be set.
     */
    private boolean isConncted;
    private static volatile AgoraManager instance = null;//volatile==>缓存一致性协议
    private long time_out;
    /**
     * True only if the SDK initialize call did not throw; while false, connect fails with
     * ERROR_UNKNOW.
     */
    private boolean initialized;

    private final ISessionDisconnect sessionDisconnect = new ISessionDisconnect() {
        @Override
        public void onDisconnect(ConnectionInfo connectionInfo) {
            // Only a drop of the session whose P2PServerId matches mSid clears state; notices for
            // other sessions are ignored.
            if (mSid != null && connectionInfo != null) {
                if (mSid.equals(connectionInfo.P2PServerId)) {
                    doDisconnect();
                }
            }
        }
    };

    private final INotifyMessage notifyMessage = new INotifyMessage() {
        @Override
        public void onNotify(String message) {

        }
    };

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

    private int addClientPortMapping(String cid, int localServicePort, int remoteServicePort) {
        return FpaProxyClient.getInstance().addClientPortMapping(
                cid,
                localServicePort,
                remoteServicePort
        );
    }

    // maps the SDK's connect error codes onto the app's error constants
    private void checkErrorCode(String sid, int errCode) {
        if (errCode == ErrorCode.CONN_SERVER_INVALID_SID) {
            eliNetHelper.onConnectFail(Error.getError(sid, Error.ERROR_INVALID_SID, errCode));
        } else if (errCode == ErrorCode.CONN_SERVER_HOST_NOT_EXIST ||
                errCode == ErrorCode.CONN_CLIENT_REG_NIC_FAIL_RSP) {
            eliNetHelper.onConnectFail(Error.getError(sid, Error.ERROR_STATUS_DEVICE, errCode));
        } else if (errCode == ErrorCode.CONN_CLIENT_RENDEZVOUS_SERVER_ERROR) {
            eliNetHelper.onConnectFail(Error.getError(sid, Error.ERROR_STATUS_NETWORK, errCode));
        } else if (errCode == ErrorCode.CONN_CLIENT_CONNECT_HOST_TIMEOUT ||
                errCode == ErrorCode.CONN_CLIENT_CONNECT_HOST_FAIL) {
            // Example: a host-connect timeout yields {sid, ERROR=-1004, ERROR_CODE=<the SDK
            // code>}.
            eliNetHelper.onConnectFail(Error.getError(sid, Error.ERROR_TIME_OUT, errCode));
        } else {
            eliNetHelper.onConnectFail(Error.getError(sid, Error.ERROR_UNKNOW, errCode));
        }
    }

    private int deleteClientPortMapping(String cid, int localServicePort) {
        return FpaProxyClient.getInstance().deleteClientPortMapping(
                cid,
                localServicePort
        );
    }

    private void doDisconnect() {
        // The mapping is deleted while mCid and localBindPort still hold their values, and
        // listeners receive the SID before it is cleared.
        deleteClientPortMapping(mCid, localBindPort);
        mCid = null;
        localBindPort = 0;
        isConncted = false;
        eliNetHelper.onDisConnect(mSid);
        mSid = null;
    }

    private void init(Context context) {
        this.context = context;
        // EliNetHelper is the sink for every result and supplies the log settings read just below.
        eliNetHelper = EliNetHelper.getInstance();
        ConfigInfo.Builder builder = new ConfigInfo.Builder(context);
        // Logging stays off unless it is enabled with a non-empty path; for example, a logPath of
        // /data/x puts SDK logs under /data/x/log/dtd_log/.
        builder.setMinLogLevel(LogLevel.LOG_NONE);
        if (eliNetHelper.isEnableLog() && !TextUtils.isEmpty(eliNetHelper.getPath())) {
            builder.setMinLogLevel(LogLevel.LOG_INFO);
            builder.setLogDir(eliNetHelper.getLogPath() + "/dtd_log/");
        }
        try {
            FpaProxyClient.getInstance().initialize(builder.build());
            // Stays false when initialize throws, because the exception is swallowed.
            initialized = true;
        } catch (Exception e) {
        }
    }

    private ConnectResultValue startConnClient(String sid, String domain, int timeout) {
        return FpaProxyClient.getInstance().startConnClient(
                sid, // 对端SID
                domain, // SId_ConnectionToken
                timeout, // 超时时间
                sessionDisconnect, // 设备断开连接回调
                notifyMessage  // 设备控制通知
        );
    }

    @Override
    public void connect(Map<String, String> params) {
        // Listeners hear connecting before any checks, so each rejection below follows a
        // connecting event.
        eliNetHelper.onConnecting();
        String sid = params.get(Params.SID);
        if (TextUtils.isEmpty(sid)) {
            eliNetHelper.onConnectFail(Error.getError(sid, Error.ERROR_INVALID_SID));
            return;
        }
        if (!initialized) {
            eliNetHelper.onConnectFail(Error.getError(sid, Error.ERROR_UNKNOW));
            return;
        }
        String timeOut = params.get(Params.TIME_OUT);
        // The timeout is 5000 unless the request gives TIME_OUT; it is narrowed to int for the
        // SDK.
        time_out = 5000;
        if (!TextUtils.isEmpty(timeOut)) {
            time_out = Long.parseLong(timeOut);
        }
        // An existing session is torn down first so that only one mapping is held at a time; mSid
        // and mCid keep their old values until a new connect succeeds.
        if (isConnected()) {
            deleteClientPortMapping(mCid, localBindPort);
            FpaProxyClient.stopConnClient(mCid);
            isConncted = false;
        }
        ConnectResultValue result = startConnClient(sid, params.get(Params.DOMAIN), (int) time_out);
        if (result == null) {
            eliNetHelper.onConnectFail(Error.getError(sid, Error.ERROR_UNKNOW));
            return;
        }
        if (result.ErrorType == ErrorCode.CONN_ERROR_NONE) {
            if (!TextUtils.isEmpty(result.ConnectionId)) {
                // The remote service port defaults to 80; a non-numeric value stops the new
                // session and reports failure.
                String serverPort = params.get(Params.PORT);
                if (TextUtils.isEmpty(serverPort)) {
                    serverPort = "80";
                }
                //socket 代理
                int rt = -1;
                int lPort = 0;
                int sPort = 0;
                try {
                    lPort = Integer.parseInt("0");
                    sPort = Integer.parseInt(serverPort);
                } catch (Exception err) {
                    FpaProxyClient.stopConnClient(result.ConnectionId);
                    eliNetHelper.onConnectFail(Error.getError(sid, Error.ERROR_UNKNOW));
                    return;
                }
                // A local port of 0 lets the SDK choose; a positive return is the bound local
                // port, while a return of 0 or -1 counts as failure and stops the session.
                rt = addClientPortMapping(result.ConnectionId, lPort, sPort);
                if (rt > 0) {
                    mSid = sid;
                    mCid = result.ConnectionId;
                    isConncted = true;
                    localBindPort = rt;
                    Map<String, String> map = new HashMap<>();
                    map.put(Params.SID, mSid);
                    map.put(Params.PROXY_PORT, String.valueOf(localBindPort));
                    eliNetHelper.onConnectSuccess(map);
                    // Stored only after success, so reConnect replays the last request that
                    // worked.
                    this.params = params;
                } else {
                    FpaProxyClient.stopConnClient(result.ConnectionId);
                    eliNetHelper.onConnectFail(Error.getError(sid, Error.ERROR_UNKNOW));
                }
            } else {
                eliNetHelper.onConnectFail(Error.getError(sid, Error.ERROR_UNKNOW));
            }
        } else {
            checkErrorCode(sid, result.ErrorType);
        }
    }

    @Override
    public boolean isConnected() {
        return mSid != null && isConncted == true;
    }

    @Override
    public void disConnect() {
        // Stops the session, but mSid, mCid and localBindPort keep their values; isConnected turns
        // false through the flag alone.
        FpaProxyClient.stopConnClient(mCid);
        isConncted = false;
    }

    @Override
    public void reConnect() {
        // Reconnects only when disconnected and a previous request succeeded; otherwise, including
        // while still connected, listeners get connectFail with ERROR_UNKNOW.
        if (!isConnected() && params != null) {
            connect(params);
        } else {
            eliNetHelper.onConnectFail(Error.getError(mSid, Error.ERROR_UNKNOW));
        }
    }

    @Override
    public void destory() {
        disConnect();
        params = null;
        // Clearing the singleton makes the next getInstance build and initialize a new manager.
        instance = null;
    }

    @Override
    public String getConnectType() {
        return null;
    }

    @Override
    public String getHost() {
        return mSid;
    }
}
