/*
 * Keeps one camera session connected through the ORB connection library and reports its state to
 * the app as broadcasts. The constructors record the session id, any credentials and an optional
 * overall timeout. scheduleConnect lazily builds a per-instance HandlerThread whose handler runs a
 * connection attempt (message 200), rebroadcasts the status (201) or ends an attempt that ran too
 * long (202). connectDevice starts CreateP2PConnectALL, and its result, lost and speed listeners
 * update cameraInfo.p2pType and errorCode, then either reschedule or report. Callers drive it
 * through onNetworkChange, CloseConnect, RestartConnect and release. The autoConnect flag, cleared
 * by CloseConnect and set again by RestartConnect, decides whether failures and losses are
 * retried.
 */
package com.zenvivio.libm2m.manager;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.util.SparseIntArray;

import com.zenvivio.Log.LogObject;
import com.zenvivio.Log.LogPackage;
import com.zenvivio.Log.PingTool;
import com.zenvivio.libm2m.common.CameraInfo;
import com.zenvivio.liborbwebiot.ORBConnectionManager;
import com.zenvivio.liborbwebiot.ZenvivioLANManager;
import com.zenvivio.liborbwebiot.ZenvivioM2MSDK;
import com.zenvivio.liborbwebiot.ZenvivioP2PManager;
import com.zenvivio.m2m.ErrorObject;
import com.zenvivio.m2m.ORBConnectObject;
import com.zenvivio.m2m.ORBConnectTask;
import com.zenvivio.m2m.P2PManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class M2MDeviceManager implements DeviceApi {
    private Context appContext = null;
    private CameraInfo cameraInfo;
    /**
     * Counts failed attempt results since the last accepted connection. An accepted result resets
     * it to 0, and it is only written to the log.
     */
    private long connectAttempts = 0;
    /**
     * Last type passed to onNetworkChange. It starts at NetworkStatusInit, so the first report is
     * treated as a restart and gets the short connect delay.
     */
    private int networkType = NetworkStatusInit;
    private String logTag;
    private String rtspPoint = null;
    /**
     * Set in connectDevice and cleared on a result, a stop or release. While it is true and
     * p2pType is 0, a new connectDevice call is ignored.
     */
    private boolean connecting;
    private boolean initialized;
    private boolean autoConnect = true;
    /**
     * Start of the window measured against connectTimeout. It is reset on creation, on network
     * change handling, on restart and after a lost connection, so each of these starts a fresh
     * timeout.
     */
    private long lastActiveTime = -1;
    /**
     * Overall connect limit in milliseconds; -1 means no limit. A value of 0 makes scheduleConnect
     * report 1005 without stopping, and the result listener then takes its retry path.
     */
    private long connectTimeout = -1;
    /**
     * The thread and handler are created together under the lock on this inside scheduleConnect
     * and cleared together in CloseConnect. Other code copies handler into a local before use, so
     * it never dereferences a field that was cleared meanwhile.
     */
    private HandlerThread handlerThread = null;
    private Handler handler = null;
    /**
     * Time of the previous onNetworkChange call, ignored or not. It is used to drop repeated
     * reports of an unchanged type.
     */
    private long lastNetworkChangeTime = 0;
    /**
     * Set in initialize to the package name plus ".permission.RECEIVER_M2M". Every broadcast is
     * sent with it, so only receivers holding that permission get the status.
     */
    private String receiverPermission = null;

    /**
     * Receives the IP map from QueryClientIP. It is called on the search thread, not the caller's
     * thread.
     */
    public interface onLanSearchListener{
        void onComplete(HashMap<String,String> deviceList);
    }
    public static void startHostByLan(String account){
        ZenvivioLANManager.getInstance().StartHostListen(account);
    }

    public static void stopHostByLan() {
        ZenvivioLANManager.getInstance().StopHostListen();
    }

    public static boolean hostIsListening(){
        return ZenvivioLANManager.getInstance().isListening();
    }

    /**
     * Runs the LAN query on a new thread with an empty filter, so the call returns at once. With a
     * null listener the result is dropped.
     */
    public static void startClientByLan( onLanSearchListener searchListener){

        final String [] filter = new String[0];
        (new Thread(new Runnable() {
            public void run() {


                HashMap<String, String> foundIP = ZenvivioLANManager.getInstance().QueryClientIP(filter);

                if(searchListener!=null) searchListener.onComplete(foundIP);


            }
        })).start();

    }

    /**
     * Writes this library's version into LogPackage only when none is recorded yet. It then
     * obtains the ORBConnectionManager instance and discards it.
     */
    private static void initVersion() {
        String libm2m_version = LogPackage.getM2MVersion();
        if(libm2m_version==null || libm2m_version.length()==0){
            LogPackage.setM2MVersion(getVersion());
        }

        ORBConnectionManager.getInstance();
    }
    /**
     * Configures the SDK from the static domain flag and region, then starts pinging the SDK's IP
     * when one is known. It returns true when domain names are used or the region is custom;
     * otherwise it returns true only if an IP is available.
     */
    public static boolean initializeSDK() {
        ZenvivioM2MSDK m2MSDK = ZenvivioM2MSDK.getInstance();
        m2MSDK.setupDomainAddress(usedDomainName);

        initVersion();
        if (ORBConnectObject.LOG_DEBUG) {
            showVersion();
        }
        // Resetting the shared type means the next onNetworkChange with a reachable type, from any
        // manager, restarts the ping.
        _netType = NetworkStatusInit;
        String ip = m2MSDK.getIP();

        if(ip!=null){
            PingTool.getInstance().StartPingWithAddress(ip);
        }

        if(usedDomainName) return true;
        if(ZenvivioM2MSDK.mRegion == ZenvivioM2MSDK.RDZ_TYPE_CUST) return true;
        return (ip != null);

    }
    /**
     * Sets the region before initializeSDK runs, so use it in place of initializeSDK rather than
     * after it.
     */
    public static boolean initializeSDKWithChina() {
        ZenvivioM2MSDK.setRegion(ZenvivioM2MSDK.RDZ_TYPE_CN);
        return initializeSDK();
    }
    /**
     * Same pattern as the China variant, but it stores the given domain first.
     */
    public static boolean initializeSDKRDZ(String rdz){
        ZenvivioM2MSDK.setRDZDomain(rdz);
        return initializeSDK();
    }
    public static void showVersion() {
        final String KEY_SDK_VER = "ZenvivioSDK " + (usedDomainName ? "CA " : "") + "Version : ";
        Log.i("M2M", KEY_SDK_VER + getZenvivioM2MVersion() + " - " + getVersion());

    }
    public static void uninitializeSDK() {
        ZenvivioM2MSDK m2MSDK = ZenvivioM2MSDK.getInstance();
        m2MSDK.releaseSDK();
    }
    /**
     * Only checks whether the SDK currently has an IP; it does not look at any session.
     */
    public static boolean isReady() {
        ZenvivioM2MSDK m2MSDK = ZenvivioM2MSDK.getInstance();
        return  (m2MSDK.getIP() != null);
    }
    public static void setupLog(boolean debug) {
        ORBConnectObject.setupLog(debug);
    }

    /**
     * Read once in initialize to build logTag. Only managers created after the call drop the id
     * from their tag.
     */
    public static void hideSessionID(boolean tag) {
        sessionIdHidden = tag;
    }
    /**
     * Changes what initializeSDK returns and the version text. Set it before initializeSDK.
     */
    public static void setUsedDomainName(boolean tag) {
        usedDomainName = tag;
    }
    public static String getZenvivioM2MVersion() {
        return ORBConnectionManager.getVersion();
    }
    public static String getVersion(){
        return "1.4.35";
    }

    private static ZenvivioP2PManager getP2PManager() {
        return ZenvivioP2PManager.getInstance();
    }
    /**
     * Ends the library task for this instance's sid. The result tells stopConnect whether a task
     * was actually ended.
     */
    private boolean endConnection () {
        return ORBConnectionManager.getInstance().endConnectionWithSID(sid);
    }
    private static boolean usedDomainName = false;

    /**
     * 網路類型未初始化
     */
    public static final int NetworkStatusInit = -2;
    /**
     * 網路類型無網路連接
     */
    public static final int NetworkStatusNotReachable = -1;
    /**
     * 網路類型WWAN
     */
    public static final int NetworkStatusReachableViaWWAN= 0;
    /**
     * 網路類型WIFI
     */
    public static final int NetworkStatusReachableViaWiFi = 1;
    /**
     * Network type shared by all managers in the process. It lets only a process-wide change of
     * type restart the ping, not every instance's report.
     */
    public static int _netType=NetworkStatusInit;

    private static boolean sessionIdHidden = false;

    /**
     * Fixed at construction. It comes from the CameraInfo or the id argument and may be null.
     */
    private final String sid;

    @Override
    public String getSID(){

        // Falls back to the CameraInfo's own field only when the constructor got no id.
        return sid == null? cameraInfo.sid : sid;
    }

    @Override
    public void CloseConnect() {


        // The handler is cleared and the thread quit under the same lock scheduleConnect uses.
        // Pending 200 and 202 messages die with the looper, and the next scheduleConnect builds a
        // new thread.
        synchronized (this) {
        handler = null;
        if(handlerThread!=null) {
            handlerThread.quit();
        }
        handlerThread=null;
        }

        /****************************************************************/
        //Keep in mind!!
        //手動呼 closeConnect 就的手動呼叫 RestartConnect 才能重新連線
        /****************************************************************/

        logDebug(logTag, "closeConnect");

        // Clearing autoConnect before stopConnect makes stopConnect broadcast the reset status. It
        // also stops later errors and losses from rescheduling until RestartConnect.
        autoConnect = false;
        stopConnect();
    }

    @Override
    public void RestartConnect(){

        logDebug(this.logTag, "call api RestartConnect");

        // Both the camera's id and the fixed sid must be present; otherwise the call does nothing
        // and autoConnect stays as it was.
        if(cameraInfo.sid == null) return;
        if(sid == null) return;

        autoConnect = true;
        restartConnection();
    }
    /**
     * Runs on the handler thread when message 200 fires.
     */
    private void tryConnect() {
        if(cameraInfo.sid != null)
            connectDevice();
    }



    @Override
    public Object getCameraInfo() {
        return cameraInfo;
    }

    @Override
    public String getRTSPPoint(){
        return rtspPoint;
    }

    /**
     * Calls back at once on the calling thread, always with success true and the current value,
     * which may be null.
     */
    @Override
    public void getRTSPPoint(DeviceApi.RTSPPointCallback callback) {
        callback.onRTSPPoint(true, rtspPoint);
    }

    @Override
    public int getLocalPort(int remotePort) {
        return getLocalPort(remotePort, 0);
    }

    /**
     * Returns a positive local port, or a negative status: -2 when there is no session, -3 when
     * this manager is not connected (p2pType 0 or -1), -4 when the library task exists but is not
     * connected, and -1 when there is no task or no new mapping could be added. A positive type
     * picks the task of that connection type.
     */
    @Override
    public int getLocalPort(int remotePort, int type) {
        if (cameraInfo == null || sid == null) {
            logInfo(logTag, "getLocalPort session id is null.");
            return -2;
        }

        if (cameraInfo.p2pType <= 0) {
            logInfo(logTag, "getLocalPort session type " + cameraInfo.p2pType);
            return -3;
        }

        ORBConnectionManager orbConnectManager = ORBConnectionManager.getInstance();
        ORBConnectTask task;
        if (type > 0) {
            task = orbConnectManager.getConnectionWithSID(sid, type);
        } else {
            task = orbConnectManager.getConnectionWithSID(sid);
        }

        if (task != null) {
            // ports 9001 and 9002 are mapped without logging
            if (task.m2mConnectionType <= 0) {
                // Remote ports 9001 and 9002 are excluded from these log lines in all three
                // places.
                if (remotePort != 9001 && remotePort != 9002) {
                    logInfo(logTag, "getLocalPort session type " + task.m2mConnectionType);
                }
                return -4;
            }

            SparseIntArray mappingPort = task.getMappingPort();
            if (mappingPort != null) {
                // SparseIntArray.get returns 0 for a missing key, so the positive test also covers
                // ports that are not mapped yet. For example, asking for 80 with no entry falls
                // through to AddNewPort.
                int localPort = mappingPort.get(remotePort);
                if (localPort > 0) {
                    if (remotePort != 9001 && remotePort != 9002) {
                        logInfo(logTag, "Find (" + task.m2mConnectionType + ") " + remotePort + " mapping to " + localPort);
                    }
                    return localPort;
                }
            }

            int newPort = task.AddNewPort(remotePort);
            if (newPort > 0) {
                if (remotePort != 9001 && remotePort != 9002) {
                    logInfo(logTag, "Add (" + task.m2mConnectionType + ") " + remotePort + " mapping to " + newPort);
                }
                return newPort;
            }
        }
        return -1;
    }

    @Override
    public int getErrorCode() {
        return cameraInfo.errorCode;
    }

    @Override
    public String getLocalIP(){
        return cameraInfo.local_ip;
    }

    @Override
    public int getNetworkType(){
        return  networkType;
    }

    @Override
    public int getP2PType() {
        return cameraInfo.p2pType;
    }


    @Override
    public String getServerID(){
        if(sid == null) return null;
        ORBConnectTask task = ORBConnectionManager.getInstance().getConnectionWithSID(sid);
        if(task != null) return task.serverId;
        return null;
    }
    /**
     * Ignores calls without a session. It drops a repeated report of the same type that arrives
     * within 300 ms of the previous call. Otherwise it updates the type, refreshes the shared ping
     * and hands the reconnect decision to a new thread.
     */
    @Override
    public void onNetworkChange(int networkType) {

        if (cameraInfo == null || sid == null) {
            logInfo(logTag, "session id is null.");
            return;
        }

        boolean restart = (this.networkType == NetworkStatusInit);
        long cur = System.currentTimeMillis();

        boolean changed = false;

        if (networkType != this.networkType) {
            changed = true;
            logInfo(logTag, "onNetworkChange " + this.networkType + " -> " + networkType + " (" + cameraInfo.p2pType + ")");
        } else {
            logDebug(logTag, "onNetworkChange time "+ (cur - lastNetworkChangeTime));

            // Example: WiFi reported at t=1000 and again at t=1200 gives a gap of 200 ms, so the
            // second report is dropped. A further report at t=1500 is 300 ms after 1200 and is
            // processed.
            if(lastNetworkChangeTime <=0 || cur - lastNetworkChangeTime >= 300) {
                changed = true;
            }

        }

        // Stored before the early return, so a burst of identical reports each under 300 ms apart
        // keeps being dropped.
        lastNetworkChangeTime = cur;
        if( changed == false ) {
            return ;
        }

        this.networkType = networkType;

        // Only a change of the process-wide type restarts the ping, and only for reachable types
        // (WWAN or WiFi).
        if(_netType != this.networkType) {
            _netType = this.networkType;
            if(_netType > NetworkStatusNotReachable){
                ZenvivioM2MSDK m2MSDK = ZenvivioM2MSDK.getInstance();
                String ip = m2MSDK.getIP();
                if(ip!=null){
                    PingTool.getInstance().StartPingWithAddress(ip);
                }
            }
        }

        final boolean finalRestart = restart;

        (new Thread(new Runnable() {
            public void run() {

                handleNetworkChange(finalRestart);

            }
        })).start();

    }

    /**
     * Clears connecting at once and runs CloseConnect on a new thread, so release returns before
     * the handler thread is stopped.
     */
    @Override
    public void release() {

        logDebug(logTag, "release m2m");

        connecting = false;

        (new Thread(new Runnable() {
            public void run() {

                CloseConnect();
            }
        })).start();

    }

    @Override
    public void setLocalIP(String ip) {
        cameraInfo.local_ip = ip;
    }

    /**
     * Constructor
     *
     * @param context     android context
     * @param camera      camera obj
     */
    public M2MDeviceManager(Context context, CameraInfo camera){
        sid = camera.sid;
        connectTimeout = -1;
        initialize(context, camera);
    }
    /**
     * Constructor
     *
     * @param context      android context
     * @param session_id   session id
     */
    public M2MDeviceManager(Context context, String session_id) {
        connectTimeout = -1;
        sid = session_id;
        initialize(context, new CameraInfo().setSID(session_id));
    }
    /**
     * Constructor
     *
     * @param context      android context
     * @param camera      camera obj
     * @param timeout      attempt to connect camera maximum duration  ex:5min => 5*60*1000
     */
    public M2MDeviceManager(Context context, CameraInfo camera, long timeout) {
        connectTimeout = timeout;
        sid = camera.sid;
        initialize(context, camera);
    }
    /**
     * Constructor
     *
     * @param context      android context
     * @param session_id   session id
     * @param timeout      attempt to connect camera maximum duration  ex:5min => 5*60*1000
     */
    public M2MDeviceManager(Context context, String session_id, long timeout) {
        connectTimeout = timeout;
        sid = session_id;
        initialize(context, new CameraInfo().setSID(session_id));
    }

    /**
     * Constructor
     *
     * @param context      android context
     * @param session_id   session id
     * @param accountID    account.
     * @param password     password.
     */
    public M2MDeviceManager(Context context, String session_id, String accountID, String password) {
        connectTimeout = -1;
        sid = session_id;
        initialize(context, new CameraInfo().setSID(session_id).setIDPassword(accountID, password));

    }
    /**
     * Constructor
     *
     * @param context      android context
     * @param session_id   session id
     * @param accountID    account.
     * @param password     password.
     * @param timeout      attempt to connect camera maximum duration  ex:5min => 5*60*1000
     */
    public M2MDeviceManager(Context context,  String session_id, String accountID, String password, long timeout) {
        connectTimeout = timeout;
        sid = session_id;
        initialize(context, new CameraInfo().setSID(session_id).setIDPassword(accountID, password));

    }

    /**
     * Sets up the SDK config and version, builds the log tag and permission string, and starts the
     * timeout window. The SDK config is set up with every new manager.
     */
    private void initialize(Context context, CameraInfo camera) {
        receiverPermission = context.getPackageName() + ".permission.RECEIVER_M2M";

        ZenvivioM2MSDK m2MSDK = ZenvivioM2MSDK.getInstance();
        m2MSDK.initConfig(context);
        initVersion();

        // With a null camera id logTag stays null.
        if (camera.sid != null) {
            logTag = sessionIdHidden ? "M2M :" : "M2M : " + camera.sid;
        }

        this.appContext = context;
        this.cameraInfo = camera;

        logInfo(logTag, (usedDomainName ? "ZenvivioSDK CA Version : " : "ZenvivioSDK Version : ") + getZenvivioM2MVersion() + " - " + getVersion());

        initialized = true;

        lastActiveTime = System.currentTimeMillis();
    }

    /**
     * Ends the library task and marks the camera disconnected when a task was ended or a type was
     * still set. The status is broadcast here only when auto connect is off. With auto connect on,
     * the next connectDevice broadcasts the connecting status instead.
     */
    private void stopConnect() {

        boolean isEndTask = endConnection();

        connecting = false;
        if(isEndTask || cameraInfo.p2pType !=  -1){
            cameraInfo.p2pType = -1;
            cameraInfo.errorCode = 0;

            if(!autoConnect){
                notifyStatus(0);
            }
        }
    }

    /**
     * Asks the P2P layer for the online manager of sid and copies its peerRealType into
     * cameraInfo. It broadcasts only when the type changes, or reports disconnection with the
     * stored error when none is online.
     */
    private P2PManager getOnlineP2PManager() {

        P2PManager onlineP2PManager = null;

        if(this.sid != null){
            ZenvivioP2PManager p2PManager = getP2PManager();
            onlineP2PManager = p2PManager.getOnLineP2PManager(this.sid);
        }

        if (onlineP2PManager != null) {
            int type = onlineP2PManager.peerRealType;
            if (cameraInfo.p2pType != type) {
                logDebug(logTag, "p2pType " + cameraInfo.p2pType + " -> " + type);
                cameraInfo.p2pType = type;
                cameraInfo.errorCode = 0;
                notifyStatusWithTime(0, onlineP2PManager.connect_time);
            } else {
                logDebug(logTag, "no change >>> " + type);
            }
        } else {
            cameraInfo.p2pType = -1;

            notifyStatus(cameraInfo.errorCode);
        }

        return onlineP2PManager;
    }

    /**
     * Debug lines go to logcat only when LOG_DEBUG is set. logInfo always goes to LogObject keyed
     * by sid.
     */
    private void logDebug(String tag, String str) {
        if (ORBConnectObject.LOG_DEBUG)
            Log.i(tag, str);
    }
    private void logInfo(String tag, String str) {
        LogObject.L(sid, tag + " " + str);

    }

    /**
     * Stops any current connection first. With a reachable network it schedules a new attempt
     * after a random delay. With no network it asks the handler, if one exists and auto connect is
     * on, to rebroadcast the status with code 0, and schedules nothing.
     */
    private void handleNetworkChange(boolean restart) {
        lastActiveTime = System.currentTimeMillis();
        if (cameraInfo.p2pType != -1) {
            logInfo(logTag, "Current type : "+ cameraInfo.p2pType +" stop connect.");
            stopConnect();
        }


        if (networkType > NetworkStatusNotReachable) {

            if(!autoConnect) {
                logInfo(logTag, "M2M onNetworkChange [DISABLE AUTO CONNECT] sdk will be not retry.");
                return ;
            }

                if (restart) {
                    // Math.random is in [0,1), so the first report waits 100 to 399 ms after
                    // truncation and later changes wait 2200 to 2999 ms.
                    scheduleConnect((int) (100 + Math.random() * 300), networkType, 1);
                } else {
                    scheduleConnect((int) (2200 + Math.random() * 800), networkType, 2);
                }

        } else {
            Handler h = handler;
            if(h != null) {
                if(autoConnect) {
                    h.obtainMessage(201).sendToTarget();
                }
            }

        }
    }


    /**
     * Resets the status, ends the task and restarts the timeout window, then schedules an attempt
     * 20 ms later. That attempt's connectDevice broadcasts the connecting state.
     */
    private void restartConnection() {
        cameraInfo.p2pType = -1;
        cameraInfo.errorCode = 0;

        endConnection();
        lastActiveTime = System.currentTimeMillis();
        scheduleConnect(20, networkType, 3);
    }

    //timeout is setup by user
    private int remainingSeconds(int retrySecond){
        int timer = retrySecond;


            if(connectTimeout >= 6000){
                long current = System.currentTimeMillis();
                // Once the timeout is at least 6000 ms, the seconds left in the window cap the
                // passed value. For example, a 60000 ms timeout with 45000 ms elapsed and a passed
                // value of 30 gives 15, which the caller turns into a 15000 ms delay.
                timer = Math.min(retrySecond, ( (int)( connectTimeout - (current - lastActiveTime) ) / 1000 ));

            }

        return timer;
    }

    /**
     * Records the error as disconnected, then either reports it or schedules a retry after a delay
     * in seconds that defaults to 6. The codes -2, -1, 1005, 1003, 3100 and those above 5000
     * without their own case stop retrying, and so does any non-zero code when auto connect is
     * off. For example, 5028 has its own case and retries after 3 s, while 5100 stops. Code 0 with
     * auto connect off does neither.
     */
    private void handleError(int errorCode) {

        boolean stop = false;
        int retry = 6;

        if(stop == false && errorCode== -2){
            stop = true;
        }

        if(stop == false && errorCode== -1){
            stop = true;
        }

        if(stop == false && errorCode == 1005){
            stop = true;
        }
        if(stop == false && errorCode == 1003){
            stop = true;
        }
        if(stop == false && errorCode == 3100){
            stop = true;
        }

        if(stop == false && errorCode != 0){
            if(!autoConnect) stop = true;
        }

        cameraInfo.p2pType = -1;
        cameraInfo.errorCode = errorCode;

        switch (errorCode) {
            case 3011:
            case 3012:
                retry = remainingSeconds(30);
                break;
            case 3900:
                break;
            case 5028:
                retry = 3;
                break;
            case 3001:
            case 3002:
                retry = 3;
                break;
            case 3000:
                // Switches the SDK to another IP before a near-immediate retry of at most 1 s.
                ZenvivioM2MSDK m2MSDK = ZenvivioM2MSDK.getInstance();
                m2MSDK.changeIP();
                retry = remainingSeconds(1);
                break;
            case -3:
                retry = remainingSeconds(30);
                break;
            default:
                // other server side errors above 5000 are not retried
                if (errorCode > 5000){
                    stop = true;
                }
                break;
        }

        if (stop) {
            notifyStatus(errorCode);
        } else if(autoConnect) {
            logDebug(logTag, "error : " + errorCode + " retry ...");
            scheduleConnect(retry * 1000, networkType, 5);
        }

    }

    /**
     * Does nothing but report disconnection while offline, and ignores calls while an attempt is
     * in flight. Otherwise it broadcasts p2pType 0 as the connecting state, starts the library
     * connection with the three listeners and arms the 202 watchdog.
     */
    private void connectDevice() {

        if(networkType <= NetworkStatusNotReachable){
            logInfo(logTag, "client disconnected internet." + networkType + "  " +cameraInfo.p2pType);
            cameraInfo.p2pType = -1;
            cameraInfo.errorCode = 0;
            notifyStatus(0);
            return;
        }else if(connecting && cameraInfo.p2pType == 0){
            logInfo(logTag, "manager is running...");
            return ;
        }

        logInfo(logTag, "onConnectDevice  " + " Try connect ... " + connectAttempts + " times. network " + networkType);

        // When the camera has a port list, this is the same list object, so 9001 is added to the
        // camera's own list. The contains check keeps repeated attempts from adding it twice.
        List<Integer> remotePorts = cameraInfo.remotePorts;

        if(remotePorts==null){
            remotePorts = new ArrayList<Integer>();
        }

        connecting = true;

        cameraInfo.p2pType = 0;
        cameraInfo.errorCode = 0;

        notifyStatus(0);

        // Credentials are used only as a pair. If either is missing both are cleared, and no 9001
        // port is requested.
        if (cameraInfo.account == null || cameraInfo.password == null) {
            cameraInfo.account = null;
            cameraInfo.password = null;
        } else {
            if (!remotePorts.contains(9001))
                remotePorts.add(9001);
        }

        ORBConnectionManager orbConnectManager = ORBConnectionManager.getInstance();
        // Sets a flag on the shared connection manager, not per session.
        orbConnectManager.isWifi = networkType == NetworkStatusReachableViaWiFi;

        orbConnectManager.CreateP2PConnectALL(appContext, this.sid, remotePorts, cameraInfo.account, cameraInfo.password, ConnectionResultListener, connectionLostCallback, speedTimeListener);

        Handler h = handler;
        if(h!=null) {
            long useTime = connectTimeout;
            // The watchdog waits at least 32 s. A timeout of -1 gives 32000 ms, and 5*60*1000
            // gives 300000 ms. The result listener removes it.
            if(useTime <= 32000) useTime = 32000;
            h.sendEmptyMessageDelayed(202, useTime);
        }

    }

    /**
     * Handles a loss reported at the P2P layer. A negative stored error ends it. When no online
     * manager remains, it either retries after 1 s with a fresh timeout window or, with auto
     * connect off, reports disconnection.
     */
    private P2PManager.P2P_OnConnectionLostListener connectionLostListener = new P2PManager.P2P_OnConnectionLostListener() {
        @Override
        public void onConnectionLost(String sessionID, int i) {

            LogObject.L(sessionID, "[" + sessionID + "] onConnectionLost : "+i+" errorcode "+ cameraInfo.errorCode);

            P2PManager p2pManager = getOnlineP2PManager();

            if (cameraInfo.errorCode < 0){

                return ;

            }else if (p2pManager==null) {

                lastActiveTime = System.currentTimeMillis();

                if (autoConnect) {
                    scheduleConnect(1000, networkType, 6);

                } else {
                    cameraInfo.p2pType = -1;
                    notifyStatus(cameraInfo.errorCode);
                }
            }


        }
    };

    /**
     * Reports 1005 and returns when the timeout window is exceeded. For example, a 60000 ms
     * timeout with 61000 ms elapsed reports and stops, while 0 reports but continues. It then
     * makes sure the handler exists, cancels any queued attempt and, if allowed, interrupts the
     * running connection and posts a new attempt after delayMs.
     */
    private void scheduleConnect(int delayMs, int type, int caller) {


            if (connectTimeout >= 0) {
                long current = System.currentTimeMillis();

                logInfo(logTag, "used time " + (current - lastActiveTime) + " < set timeout " + (connectTimeout) + " ?");

                if ((current - lastActiveTime) > connectTimeout) {
                    logInfo(logTag, "connection timeout!");

                    cameraInfo.p2pType = -1;
                    cameraInfo.errorCode = 1005;

                    notifyStatus(1005);

                    if(connectTimeout>0) {
                        return;
                    }
                }
            }

        boolean canRunning = initialized;
        if (type < 0) {
            logInfo(logTag, "network_type not ready --> " + type);
            canRunning = false;
        }


        final String keyHandler = "Handler# ";
        Handler h;
        synchronized (this) {
        if(handlerThread == null){
            String name;
            try {
                // The thread is named from the last three characters of the id, so "ABCDEF" gives
                // "Handler# DEF". An id shorter than three characters throws
                // StringIndexOutOfBoundsException, and the call then returns without scheduling.
                name = keyHandler + sid.substring(sid.length() - 3);
            }catch (StringIndexOutOfBoundsException e){
                Log.e("M2M", "error : session id is null");
                return;
            }

            handlerThread = new HandlerThread(name);
            handlerThread.start();
        }

        if (handlerThread  != null && handler == null) {
            // HandlerThread.getLooper waits until the started thread has its looper ready. It
            // returns null only if the thread is no longer alive.
            Looper looper = handlerThread.getLooper();
            if (looper != null) {
                handler = new Handler(looper) {
                    @Override
                    public void handleMessage(Message msg) {
                        if(msg.what == 200){
                            tryConnect();
                        }
                        if(msg.what == 201){
                            broadcastCurrentStatus();
                        }
                        // The watchdog fires when no result arrived in time. It ends the task and
                        // reports 3001 without scheduling a retry.
                        if(msg.what == 202){
                            endConnection();

                            cameraInfo.p2pType = -1;
                            cameraInfo.errorCode = 3001;

                            notifyStatus(cameraInfo.errorCode);
                        }
                    }
                };
            }
        }
        h = handler;
        }


        // The queued attempt is removed even when running is not allowed, so a report with a
        // negative type cancels a pending attempt. Only one attempt is ever queued, and the latest
        // delay wins.
        if (h != null && h.hasMessages(200)) {
            h.removeMessages(200);
        }
        if (canRunning) {

            // notify sdk to stop current connection
            ORBConnectionManager.getInstance().InterruptConnectWithSID(this.sid);


            if (h != null) {
                logInfo(logTag, "Next connection time " + delayMs);

                h.sendEmptyMessageDelayed(200, delayMs);
            }
        }
    }

    /**
     * Builds the status broadcast limited to the app's own package and permission. The extras are
     * the sid, current p2pType, error code, an optional message, ping time when an average exists,
     * and connect time only when connected. It is dropped when the camera, sid or context is
     * missing.
     */
    private void broadcastStatus(int errorCode, String msg, long time) {
        if (cameraInfo == null) {
            LogObject.D(logTag, "a. session id is null.");
            return;
        }
        if (sid == null) {
            LogObject.D(logTag, "b. session id is null.");
            return ;
        }

        String str = "change status : " + cameraInfo.p2pType;
        if (cameraInfo.p2pType == -1) {
            str += " error " + errorCode;
        }

        logInfo(logTag, str);


        if(this.appContext==null){
            logDebug(logTag, "App context is null... not send broadcast");
            return ;
        }
        Intent intent = new Intent( "BROADCAST_P2P_STATUS_CHANGE_ACTION");
        intent.setPackage(this.appContext.getPackageName());
        Bundle bundle = new Bundle();
        bundle.putString("KEY_SID", sid);
        bundle.putInt("KEY_TYPE", cameraInfo.p2pType);
        bundle.putInt("KEY_ERROR_CODE", errorCode);
        if(msg!=null) {
            bundle.putString("KEY_ERROR_MSG", msg);
        }

        if(PingTool.getInstance().mAvg > 0) {
            bundle.putInt("KEY_PINGTIME", PingTool.getInstance().getPingTime());
        }
        if(cameraInfo.p2pType > 0) {
            bundle.putInt("KEY_CONNECTION_TIME", (int)time);
        }
        bundle.putString("KEY_CLASS_NAME", this.appContext.getClass().toString());
        intent.putExtra("P2P_STATUS_CHANGE", bundle);
        this.appContext.sendBroadcast(intent, receiverPermission);
    }

    private void notifyStatus(int errorCode) {

        broadcastStatus(errorCode, null, 0);
    }
    /**
     * Always sends code 0, whatever error is stored.
     */
    private void broadcastCurrentStatus() {
        broadcastStatus(0, null, 0);
    }

    private void notifyStatusWithTime(int errorCode, long time) {
        broadcastStatus(errorCode, null, time);
    }

    /**
     * A null task counts as type -1. It broadcasts and returns true only when the type differs
     * from the stored one, clearing the error code.
     */
    private boolean updateConnectionType(ORBConnectTask task) {
        int type = task!=null ? task.m2mConnectionType : -1;
        if (cameraInfo.p2pType != type) {
            logInfo(logTag, "p2pType " + cameraInfo.p2pType + " -> " + type);
            cameraInfo.p2pType = type;
            cameraInfo.errorCode = 0;
            notifyStatusWithTime(0, task!=null ? task.getConnectTime() : 0);
            return true;
        } else {
            logInfo(logTag, "p2pType " + cameraInfo.p2pType +" no change");
        }
        return false;
    }

    /**
     * Handles each attempt result. It removes the watchdog and sorts the result into success or
     * failure. A success is kept only if it improves on an existing connection. Failures are
     * handled only while still in the connecting state (p2pType 0).
     */
    private ORBConnectTask.ConnectionResultListener ConnectionResultListener = new ORBConnectTask.ConnectionResultListener() {
        @Override
        public void onComplete(ORBConnectTask connectTask, ErrorObject errorObject) {

            Handler h = handler;
            if(h!=null) h.removeMessages(202);

            connecting = false;

            boolean okFlag = false;
            boolean errorFlag = false;

            if(connectTask!=null) {
                int type = connectTask.m2mConnectionType;
                if(type > 0){

                    String connect_type = null;

                    // Bit 1 is tested first, so type 3 logs as LAN, 4 as P2P and 8 as RELAY. This
                    // affects only the log text.
                    if((type & 1) > 0){
                        connect_type = "LAN";
                    }
                    else if((type & 6) > 0){
                        connect_type = "P2P";
                    }
                    else{
                        connect_type = "RELAY";
                    }

                    logInfo(logTag, connect_type + " onConnect : ("+ connectTask.m2mConnectionType +")  T:"+ connectTask.getConnectTime());
                    logInfo(logTag, connectTask.serverId);

                    okFlag = true;
                }
                else{
                    logInfo(logTag, "onConnect fail mode "+ connectTask.connect_mode + " " + errorObject.error_code);
                    errorFlag = true;
                }
            }
            else{
                logInfo(logTag, "connect fail -> "+ errorObject.error_code+" "+errorObject.errorMessage);
                errorFlag = true;
            }

            if(connectTask!=null && cameraInfo.p2pType > 0){
                // only a faster connection type than the current one is taken

                int connectType = connectTask.m2mConnectionType;
                // Lower type values are taken as faster. With 4 current, a result of 1 is
                // accepted, while 4 or 8 is skipped, and a failure while connected is ignored too.
                if(connectType<=0 || connectType >= cameraInfo.p2pType) {
                    logInfo(logTag, "connect Type skip " + cameraInfo.p2pType +" : "+ connectType);
                    okFlag = false;
                    errorFlag = false;
                }
            }

            if(okFlag==true && connectTask!=null){

                connectAttempts = 0;

                logInfo(logTag, "connect Type "+ cameraInfo.p2pType +" -> "+ connectTask.m2mConnectionType);

                cameraInfo.p2pType = connectTask.m2mConnectionType;
                cameraInfo.errorCode = 0;

                broadcastStatus(0, null, connectTask!=null ? connectTask.getConnectTime():0);
            }

            if(errorFlag==true){
                connectAttempts++;

                if(cameraInfo.p2pType==0){

                    ORBConnectionManager orbConnectManager = ORBConnectionManager.getInstance();

                    // With a positive timeout already exceeded, it reports the error only if no
                    // other task is still going for sid; otherwise it waits for that task.
                    if(connectTimeout >0 && (System.currentTimeMillis() - lastActiveTime > connectTimeout) ){


                        ORBConnectTask ot = orbConnectManager.getGoing(sid);

                        if(ot == null){
                            cameraInfo.p2pType = -1;

                            cameraInfo.errorCode = errorObject.error_code;
                            notifyStatus(cameraInfo.errorCode);
                        }
                        else{
                            logInfo(logTag, "wait connect "+ ot._keyId);
                        }
                        return ;
                    }

                    // Without a limit, a failure is reported at once unless another task is still
                    // going, and no retry is scheduled here.
                    if(connectTimeout <0) {

                        ORBConnectTask ot = orbConnectManager.getGoing(sid);
                        if(ot == null) {
                            cameraInfo.p2pType = -1;

                            cameraInfo.errorCode = errorObject.error_code;
                            notifyStatus(cameraInfo.errorCode);
                        }
                        return ;
                    }



                    // Reached with a timeout of 0, or a positive timeout not yet exceeded. It
                    // waits when a pending task's key starts with sid, otherwise it passes the
                    // code to handleError. A null task ends here with no action.
                    if(connectTask!=null){

                        ORBConnectTask ot = orbConnectManager.getGoing(sid);
                        if(ot != null) {

                            if(ot._keyId.startsWith(sid)){
                                logInfo(logTag, "wait connect2 "+ ot._keyId);
                                return ;
                            }
                            else{
                                logInfo(logTag, "debug 222 "+ ot._keyId);
                            }
                        }


                        handleError(errorObject.error_code);
                    }
                }
                else{
                    logInfo(logTag, "have error? "+" type = "+cameraInfo.p2pType);
                }
            }
        }

    };

    /**
     * Handles a loss reported by the connection task for this camera only. A negative stored error
     * ends it without action. Otherwise it syncs the type from the remaining task. If still
     * connected, it returns. If not, it restarts the timeout window and retries after 1 s when the
     * network is reachable and auto connect is on.
     */
    private ORBConnectTask.ConnectionLostListener connectionLostCallback = new ORBConnectTask.ConnectionLostListener() {
        @Override
        public void onConnectionLost(String sessionID, int type) {

            if(sessionID == null || sessionID.length()==0 ) return ;
            if(cameraInfo == null) return ;
            if(cameraInfo.sid ==null || cameraInfo.sid.length()==0) return ;
            if(sid == null) return ;
            if(!sessionID.equals(cameraInfo.sid)) return ;

            LogObject.L(sessionID, "[" + sessionID + "] M2M onConnectionLost : "+ type +" errorcode "+ cameraInfo.errorCode);

            logInfo(logTag, "disconnect, lost type "+ type +" code "+ cameraInfo.errorCode);

            boolean notify = false;


            ORBConnectTask task = ORBConnectionManager.getInstance().getConnectionWithSID(sessionID);
            if(cameraInfo.errorCode < 0){

                logInfo(logTag, "M2M Lost connect errorcode "+cameraInfo.errorCode+" mean auth fail.");

                return ;

            }else {

                // When this drops the type to -1 it has already broadcast once. An offline network
                // with auto connect on then sends a second broadcast with the current error code;
                // with auto connect off only the first is sent.
                notify = updateConnectionType(task);

                if(cameraInfo.p2pType != -1){
                    return ;
                }

                lastActiveTime = System.currentTimeMillis();

                if (autoConnect) {

                    String msg = "M2M Lost connect network type  " + networkType;
                    if(networkType > NetworkStatusNotReachable){
                        logInfo(logTag, msg+" sdk will be retry.");
                        scheduleConnect(1000, networkType, 7);
                        return ;
                    }
                    else{
                        logInfo(logTag, msg+" sdk will be not retry.");
                    }

                } else {
                    notify = false;
                    logInfo(logTag, "M2M Lost connect [DISABLE AUTO CONNECT] sdk will be not retry.");
                }

            }

            if(notify){
                notifyStatus(cameraInfo.errorCode);
            }

        }
    };


    /**
     * Forwards a task's speed measurement as a separate broadcast. It sends only when the task's
     * type equals the current p2pType, so results from a superseded connection are dropped.
     */
    private ORBConnectTask.SpeedTimeListener speedTimeListener = new ORBConnectTask.SpeedTimeListener() {
        @Override
        public void onComplete(ORBConnectTask connectTask) {
            if(appContext==null) return ;
            //send broadcast status of p2p speed result.
            final String BROADCAST_P2P_SPEED_TIME = "BROADCAST_P2P_SPEED_TIME";

            Intent intent = new Intent(BROADCAST_P2P_SPEED_TIME);
            intent.setPackage(appContext.getPackageName());

            Bundle bundle = new Bundle();
            bundle.putString("KEY_SID", connectTask.SessionID);
            bundle.putInt("KEY_TYPE", connectTask.m2mConnectionType);
            bundle.putInt("KEY_SPEED_TIME", connectTask.speedObject.Avg);
            bundle.putInt("KEY_SPEED_SEND", connectTask.speedObject.SendCount);
            bundle.putInt("KEY_SPEED_RECEIVE", connectTask.speedObject.ReceiveCount);
            bundle.putInt("KEY_SPEED_MAX", connectTask.speedObject.Max);
            bundle.putInt("KEY_SPEED_MIN", connectTask.speedObject.Min);

            if(PingTool.getInstance().mAvg > 0) {
                bundle.putInt("KEY_PINGTIME", PingTool.getInstance().getPingTime());
            }
            bundle.putString("KEY_CLASS_NAME", appContext.getClass().toString());

            intent.putExtra("P2P_SPEED_TIME", bundle);

            if(cameraInfo.p2pType == connectTask.m2mConnectionType){
                appContext.sendBroadcast(intent, receiverPermission);
            }

        }
    };
}
