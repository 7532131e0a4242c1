/*
 * Opens and manages one tunnelled client connection to a remote peer identified by a session ID.
 * The constructor registers the remote ports to forward. startTask opens the tunnel through the
 * tunnel API, making up to three counted attempts, and maps each remote port to a free local port.
 * m2mListener then reports the result, or first runs an authorization request over the local port
 * mapped for 9001. The shared mCanceled flag is checked between blocking steps, so CloseConnect, a
 * watchdog thread or an AsyncTask cancel can stop the sequence. After connecting, StartCMDTest
 * sends ten PING commands over the port mapped for 9002 and derives round-trip times.
 */
package com.zenvivio.m2m;

import android.content.Context;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.util.ArrayMap;
import android.util.Log;
import android.util.SparseIntArray;

import com.zenvivio.Log.CMDTask;
import com.zenvivio.Log.LogObject;
import com.zenvivio.liborbwebiot.RequestObject;

import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ORBConnectTask {

    /**
     * Filled from GetClientTunnelPeerAddress only after a tunnel start returned code 0.
     */
    public String peerAddress;

    private String parameter;

    /**
     * Positive values start the tunnel with startConnClient2 and zero or below with
     * startClientLan. Bit 8 shortens the first tunnel timeout. Mode 1 skips connect-info logging
     * unless a connection type was obtained.
     */
    public int connect_mode;

    private String extraInfo = null;

    /**
     * Stays -1 until a tunnel starts, then holds GetClientTunnelConnType. Above 0 means mappings
     * must be removed and the client stopped on close, and the speed test may run. An auth STATUS
     * of -1 sets it back to -1.
     */
    public int m2mConnectionType = -1;

    public String SessionID;


    /**
     * True only when both account and password were supplied. Then port 9001 is forwarded and
     * m2mListener runs requestAuth after a successful start.
     */
    public final boolean needAuth;

    private final String m2mAccount;
    private final String m2mPassword;

    private final String serverIp;

    /**
     * Session ID joined with the mode, e.g. "abc-3" for SessionID "abc" and mode 3. It also forms
     * logTag, which is the key used for ConnectionManager.
     */
    public final String _keyId;

    /**
     * Keys are remote ports and values the local port mapped to each, or -1 while unmapped.
     * startTask and AddNewPort fill the values, and CloseConnect resets them all to -1.
     */
    private final SparseIntArray portMappings;

    /**
     * Last result code: the tunnel start code, -100 for a mapping or auth failure, or the auth
     * STATUS.
     */
    public  int mErrorcode;

    final String logTag;

    /**
     * Volatile because worker, watchdog and callback threads read it while other threads set it.
     */
    public volatile boolean mCanceled;

    /**
     * Second comma field of a successful tunnel start result. Every mapping, stop and auth call
     * needs it, and while it is null, disconnect and removePortMapping do nothing.
     */
    public   String serverId;

    public interface ConnectionResultListener {
        void onComplete(ORBConnectTask self, ErrorObject errorObject);
    }
    public interface ConnectionLostListener {
        void onConnectionLost(String SessionID, int errorCode);
    }
    private ConnectionResultListener  connectionResultListener = null;

    public interface SpeedTimeListener {
        void onComplete(ORBConnectTask self);
    }
    private SpeedTimeListener speedTimeListener = null;

    private CMDTask cmdTask = null;

    /**
     * Times one ping through Start and End. As speedObject it aggregates the whole test: pings
     * sent and answered, plus min, max and average in milliseconds.
     */
    public class SpeedObject {
        public int SendCount;
        public int ReceiveCount;
        public long Start;
        public long End;
        public int Min;
        public int Max;
        public int Avg;

        public SpeedObject() {
            reset();
        }

        public void setStartTime() {
            Start = System.currentTimeMillis();
        }
        public void setEndTime() {
            End = System.currentTimeMillis();
        }
        /**
         * Returns 0 unless End is later than Start, so pings never answered (End still 0) are
         * skipped by finishSpeedTest.
         */
        public int getTimes() {
            if (End > Start) {
                return (int) (End - Start);
            }
            return 0;
        }

        public void reset() {
            SendCount = 0;
            ReceiveCount = 0;
            // Extreme starting values let the first measured time replace both Min and Max.
            Min = Integer.MAX_VALUE;
            Max = Integer.MIN_VALUE;
            Avg = 0;
            Start = 0;
            End = 0;
        }
    }
    public SpeedObject speedObject = null;

    /**
     * Set by the ConnectAsyncTask constructor and cleared in onPostExecute; the watchdog only
     * cancels while it is still set.
     */
    private ConnectAsyncTask connectAsyncTask = null;

    /**
     * While non-null, StartTaskRunnable's watchdog keeps waiting. It is removed from the shared
     * executor and cleared when the task finishes, or after 60 seconds.
     */
    Runnable pendingRunnable = null;

    /**
     * conn_source.mPorts must be modifiable, because 9002 (and 9001 when credentials are present)
     * is appended if missing. Each port then gets an unmapped entry; e.g. mPorts [80] with
     * credentials gives {80:-1, 9001:-1, 9002:-1}.
     */
    public ORBConnectTask(Context context, int CONN_MODE, ORBConnectObject conn_source,
                          ConnectionResultListener _connectionResultListener,
                          SpeedTimeListener _speedTimeListener,
                          String _extraInfo) {
        powerManager = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);

        extraInfo = _extraInfo;
        mCanceled = false;
        this.serverIp = conn_source.rdz_ip;

        SessionID = conn_source.SessionID;

        String acc = conn_source.m2m_account;
        String pwd = conn_source.m2m_password;

        if (acc != null && pwd != null) {
            m2mAccount = acc;
            m2mPassword = pwd;
            needAuth = true;
            if (!conn_source.mPorts.contains(9001)) {
                conn_source.mPorts.add(9001);
            }
        } else {
            needAuth = false;
            m2mAccount = null;
            m2mPassword = null;
        }

        if (!conn_source.mPorts.contains(9002)) {
            conn_source.mPorts.add(9002);
        }

        portMappings = new SparseIntArray();
        portMappings.clear();
        for (Integer port: conn_source.mPorts) {
            portMappings.put(port, -1);
        }

        this.connectionResultListener = _connectionResultListener;
        this.speedTimeListener = _speedTimeListener;

        connect_mode = CONN_MODE;
        _keyId = SessionID + "-" + CONN_MODE;

        parameter = conn_source.parameter;

        logTag = "[M2MTask] " + _keyId + " ";

        getTunnelApi();
        self = this;
    }
    /**
     * Lets the anonymous listeners pass this task to callbacks, since inside them "this" is the
     * listener.
     */
    private final ORBConnectTask self;

    /**
     * Runs after a tunnel attempt, or after onComplete. When canceled, it closes the connection.
     * On code 0 with needAuth, it hands off to requestAuth, and the final result comes later
     * through authResultListener. Otherwise the code goes straight to connectionResultListener.
     */
    public M2MResultListener m2mListener = new M2MResultListener() {
        public void onComplete(int errorCode) {
            if (mCanceled) {
                CloseConnect();
                return;
            }
            if (errorCode == 0 && needAuth) {
                // requestAuth returns 0 both when the request was started and when canceled, so
                // only the -100 case (no local port for 9001) is reported here as "auth error".
                if ((errorCode = requestAuth()) < 0) {
                    mErrorcode = errorCode;
                    if (connectionResultListener != null) {
                        connectionResultListener.onComplete(self,
                                new ErrorObject().getErrorObject(-100, "auth error."));
                    }
                }
                return;
            }
            if (connectionResultListener != null) {
                connectionResultListener.onComplete(self,
                        new ErrorObject().getErrorObject(errorCode, null));
            }
        }
    };

    public interface M2MResultListener {
        void onComplete(int errorCode);
    }

    /**
     * Returns the existing local port when already mapped. Otherwise it tries up to 100 local
     * ports from the next counter base and stores the one accepted. Returns -1 on failure, and
     * needs serverId from a successful start.
     */
    public int AddNewPort(int remote_port) {
        if (portMappings.indexOfKey(remote_port) < 0) {
            portMappings.put(remote_port, -1);
        }
        int localPort = portMappings.get(remote_port);
        if (localPort > 0) {
            return localPort;
        }

        localPort = addPortMapping(remote_port, nextLocalPort());
        if (localPort > 0) {
            portMappings.put(remote_port, localPort);
        }
        return localPort > 0 ? localPort : -1;
    }

    /**
     * Sets mCanceled first so that loops in startTask, addPortMapping and the listeners stop. Each
     * mapped port is removed only when a connection type was obtained, but every entry is reset to
     * -1 either way. The client is then stopped only for a type above 0.
     */
    public void CloseConnect() {

        mCanceled = true;

        for (int i = 0; i < portMappings.size(); i++) {
            int remote = portMappings.keyAt(i);
            int local = portMappings.valueAt(i);
            if (local > 0) {
                if (m2mConnectionType > 0) {
                    removePortMapping(local);
                } else {
                    LogObject.V(logTag, "skip RemovePort");
                }
            }
            portMappings.put(remote, -1);
        }

        boolean needStopClient = m2mConnectionType > 0;
        disconnect(needStopClient);
    }

    /**
     * A static counter shared by all tasks cycles the base through 10100..40099: counter 0 gives
     * 10100, 29999 gives 40099 and 30000 gives 10100 again. Math.abs keeps the result in range
     * after the int counter wraps negative.
     */
    private static int nextLocalPort() {
        int t = portCounter;
        portCounter++;
        return Math.abs(t % 30000) + 10100;
    }

    private static int portCounter = 0;

    // tries up to 100 consecutive local ports; returns 0 when none could be mapped
    private int addPortMapping(int remotePort, int initialLocal) {
        int localPort = 0;
        // The field is copied once, so every attempt in the loop uses the same server id. The loop
        // stops at the first local port the API accepts with 0.
        String serverId = this.serverId;
        for (int n = initialLocal; n < initialLocal + 100; n++) {
            if (mCanceled) {
                break;
            }
            if (getTunnelApi().addClientPortMapping(serverId, n, remotePort) == 0) {
                localPort = n;
                break;
            }
        }
        return localPort;
    }

    /**
     * Stops the client only when asked and the API still reports a connection type above 0, using
     * stopConnClient for positive modes and stopLan otherwise. Returns true only when that stop
     * call returned 0. It also logs the connection duration once, then clears connectStartedAt so
     * a second call does not log it again.
     */
    private boolean disconnect(boolean needStopClient){

        String serverId = this.serverId;
        if (serverId == null) {
            return false;
        }
        boolean success = false;
        if (needStopClient) {
            if (getTunnelApi().GetClientTunnelConnType(this.serverId) > 0) {
                int stopResult;
                if (connect_mode > 0) {
                    stopResult = getTunnelApi().stopConnClient(this.serverId);
                } else {
                    stopResult = getTunnelApi().stopLan();
                }
                if (stopResult == 0) {
                    logMessage(logTag, "[STOP] " + this.serverId);
                    success = true;
                }
            }
        }
        if (connectStartedAt > 0) {
            // Whole seconds since the first getConnectTime call; e.g. 12 500 ms gives 12.
            int elapsed = (int) ((System.currentTimeMillis() - connectStartedAt) / 1000);
            LogObject.P2PDisconnectInfo(SessionID, m2mConnectionType, connect_mode, elapsed, extraInfo);
            connectStartedAt = 0;
        }

        return success;
    }
    /**
     * Set by the first getConnectTime call; 0 means there is no duration to report.
     */
    private long connectStartedAt = 0;

    /**
     * The synchronized part only creates or resets speedObject; the test itself runs on a new
     * thread. Without a connection type above 0, or without a local port for 9002, that thread
     * only logs connect-info (except in mode 1) and returns.
     */
    public synchronized void StartCMDTest() {
        if (speedObject == null) {
            speedObject = new SpeedObject();
        }
        speedObject.reset();

        new Thread(new Runnable() {
            @Override
            public void run() {
                if (mCanceled) {
                    return;
                }

                if (m2mConnectionType <= 0) {
                    if (connect_mode != 1) {
                        LogObject.P2PConnectInfo(SessionID, getConnectTime(),
                                mErrorcode, m2mConnectionType, connect_mode, 0, extraInfo, serverIp);
                    }
                    return;
                }

                // Marks the start of the whole test. onCmdResponse sets the end time whenever the
                // receive count catches up with the send count.
                speedObject.setStartTime();

                int nLocalPort = -1;
                try {
                    if (portMappings != null) {
                        // SparseIntArray.get returns 0 for a missing key and the entry holds -1
                        // while unmapped, so both cases fail the check below.
                        nLocalPort = portMappings.get(9002);
                    }
                } catch (Exception exc) {
                }

                if (nLocalPort <= 0) {
                    if (connect_mode != 1) {
                        LogObject.P2PConnectInfo(SessionID,
                                getConnectTime(), mErrorcode, m2mConnectionType, connect_mode, 0, extraInfo, serverIp);
                    }
                    return;
                }
                startPingTest(nLocalPort);
            }
        }).start();
    }

    /**
     * Returns 0 when canceled (nothing is sent) or once the request is started, and -100 when 9001
     * has no local port. The outcome arrives asynchronously through authResultListener.
     */
    private int requestAuth() {

        if (mCanceled) {
            return 0;
        }

        int localPort = -1;
        try {
            if (portMappings != null) {
                localPort = portMappings.get(9001);
            }
        } catch (Exception exc) {
        }

        if (localPort < 0) {
            return -100;
        }
        RequestObject req = new RequestObject();

        req.cmd = 1005;

        req.port = localPort;

        // Turns the reply into a code: the STATUS field (0 is success), -100 for an unparsable
        // reply, or -3 when the request itself failed.
        req.listener = new com.zenvivio.liborbwebiot.RequestTask.ResultListener() {
            public void onReqComplete(boolean succ, String result) {
                if (mCanceled) {
                    CloseConnect();
                    return;
                }
                int errorId = 0;
                boolean isSuccess = true;
                if (succ) {
                    try {
                        JSONObject jObject = new JSONObject(result);
                        errorId = jObject.getInt("STATUS");

                        isSuccess = errorId == 0;

                        if (errorId == -1) {
                            // CloseConnect runs before the reset, so it still sees a type above 0
                            // and removes the mappings and stops the client.
                            CloseConnect();
                            m2mConnectionType = -1;
                        }

                    } catch (JSONException e) {
                        errorId = -100;
                        isSuccess = false;

                    }
                } else {
                    errorId = -3;
                    isSuccess = false;
                }

                if (authResultListener != null) {
                    authResultListener.onAuthDone(isSuccess, errorId);
                }
            }
        };
        logMessage(logTag, "authorization : start");

        com.zenvivio.liborbwebiot.RequestTask requestTask = new com.zenvivio.liborbwebiot.RequestTask(req);
        // Runs on the shared executor with the server id and stored credentials; the listener
        // above receives the reply.
        requestTask.start(m2m_internal.Companion.getExecutor(), serverId, m2mAccount, m2mPassword);
        return 0;
    }

    public interface AuthResultListener {
        void onAuthDone(boolean bSucceed, int errorCode);
    }
    /**
     * The last step of an authenticated connect: records 0 on success or the error code, and
     * reports it. With needAuth, the caller only hears of success here.
     */
    private final AuthResultListener authResultListener = new AuthResultListener() {
        public void onAuthDone(boolean bSucceed, int errorCode) {
            if (bSucceed) {
                mErrorcode = 0;
            } else {
                mErrorcode = errorCode;
            }

            logMessage(logTag,
                    "authorization : done " + bSucceed);

            if (connectionResultListener != null) {
                connectionResultListener.onComplete(self,
                        new ErrorObject().getErrorObject(mErrorcode, null));
            }
        }
    };

    /**
     * Called once the tenth PING is acknowledged. It polls every 200 ms, at most 15 times (about 3
     * s), until both counts reach 10. It then aggregates the answered pings; e.g. times 40, 60 and
     * one unanswered give min 40, max 60 and avg 50. If none was answered, Min and Max become 0
     * and Avg stays 0.
     */
    private void finishSpeedTest() {

        int triesLeft = 15;
        do {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } while ((speedObject.SendCount != 10 || speedObject.ReceiveCount != 10) && --triesLeft > 0);
        if (cmdTask != null) {
            cmdTask.stopConnect();
            cmdTask = null;

            long total = 0;
            int nCount = 0;
            for (Map.Entry<String, SpeedObject> entry : pingSpeedMap.entrySet()) {
                SpeedObject object = entry.getValue();
                long mSec = object.getTimes();

                if (mSec <= 0) {
                    continue;
                }

                speedObject.Min = (int)Math.min(speedObject.Min, mSec);
                speedObject.Max = (int)Math.max(speedObject.Max, mSec);
                total += mSec;
                nCount ++;
            }

            if (nCount > 0) {
                speedObject.Avg = (int)(total / nCount);
            } else {
                speedObject.Min = 0;
                speedObject.Max = 0;
            }
            if (speedTimeListener != null) {
                speedTimeListener.onComplete(self);
            }

            // Logged for every mode except 1, and for mode 1 only when a connection type was
            // obtained.
            if (connect_mode != 1 || m2mConnectionType > 0) {
                LogObject.P2PConnectInfo(SessionID,
                        getConnectTime(), mErrorcode, m2mConnectionType, connect_mode, speedObject.Avg,
                        extraInfo, serverIp);
            }
        }
        pingSpeedMap.clear();
        pingSpeedMap = null;
    }

    private ArrayMap<String, SpeedObject> pingSpeedMap = null;
    /**
     * Opens a CMDTask to the local port and sends ten PINGs whose MSG is the index. For i = 3 the
     * command is {"CMD_ID":"PING","MSG":"3", "Keep-Alive":true}, and the last command has
     * Keep-Alive false. Each timing entry is keyed by the same index string.
     */
    private void startPingTest(int nLocalPort) {
        // ping count
        int nTestCount = 10;
        cmdTask = new CMDTask(nLocalPort, (succeeded, result) -> onCmdResponse(succeeded, result));
        cmdTask.startConnect();

        if (pingSpeedMap == null) {
            pingSpeedMap = new ArrayMap<String, SpeedObject>();
        }
        pingSpeedMap.clear();

        for (int i = 0; i < nTestCount; i++) {
            // The entry is added before its command is sent, so a response carrying index i finds
            // its timing object.
            pingSpeedMap.put(String.valueOf(i), new SpeedObject());
            String command = "{\"CMD_ID\":\"PING\",\"MSG\":\"%d\", \"Keep-Alive\":true}";
            command = String.format(Locale.US, command, i);
            if (i == nTestCount - 1) {
                command = command.replace("true", "false");
            }
            if (cmdTask != null) {
                cmdTask.sendCommand(command);
            }
        }
    }

    /**
     * A PING response marks that ping's start and counts a send. A PONG marks its end and counts a
     * receive. ERROR_RSP closes the first still-open entry in the map's iteration order. A failed
     * response stops the CMDTask and drops the timing map.
     */
    private void onCmdResponse(boolean succ, String result) {
        if (succ) {
            try {
                JSONObject jObject = new JSONObject(result);
                String msgId = jObject.getString("CMD_ID");
                if (msgId != null) {
                    if (msgId.equalsIgnoreCase("PING")) {
                        // send to test
                        String msg = jObject.getString("MSG");
                        if (pingSpeedMap.containsKey(msg)) {
                            SpeedObject object = pingSpeedMap.get(msg);
                            if (object != null) {
                                object.setStartTime();
                            }
                            speedObject.SendCount++;
                        }
                        // The tenth counted send triggers aggregation; replies that arrive later
                        // are waited for inside finishSpeedTest.
                        if (speedObject.SendCount == 10) {
                            finishSpeedTest();
                        }
                        return;
                    }
                    else if (msgId.equalsIgnoreCase("PONG")) {
                        String msg = jObject.getString("MSG");
                        if (pingSpeedMap.containsKey(msg)) {
                            SpeedObject object = pingSpeedMap.get(msg);
                            if (object != null) {
                                object.setEndTime();
                            }
                            speedObject.ReceiveCount++;
                        }
                    }
                    else if (msgId.equalsIgnoreCase("ERROR_RSP")) {
                        for (Map.Entry<String, SpeedObject> entry : pingSpeedMap.entrySet()) {
                            SpeedObject object = entry.getValue();
                            if (object.End == 0) {
                                object.setEndTime();
                                speedObject.ReceiveCount++;
                                break;
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            if (cmdTask != null) {
                cmdTask.stopConnect();
            }
            cmdTask = null;
            if (pingSpeedMap != null) {
                pingSpeedMap.clear();
                pingSpeedMap = null;
            }
        }
        // Runs after every response, so the overall end time is the last moment the counts
        // matched, e.g. after the tenth PONG.
        if (speedObject.ReceiveCount == speedObject.SendCount) {
            speedObject.setEndTime();
        }
    }

    /**
     * Returns false after reporting 3100 or 3003 for a missing server address or session ID.
     * Otherwise it only registers this task with ConnectionManager and does not connect by itself.
     */
    public boolean StartConnect() {
        if (!checkParameters()) {
            return false;
        }
        startConnection();
        return true;
    }

    private boolean checkParameters() {
        if (serverIp == null || serverIp.length() == 0) {
            if (connectionResultListener != null) {
                connectionResultListener.onComplete(this, new ErrorObject().getErrorObject(3100, "Domain error"));
            }
            return false;
        }
        if (SessionID == null || SessionID.length() == 0) {
            if (connectionResultListener != null) {
                connectionResultListener.onComplete(this, new ErrorObject().getErrorObject(3003, "SID is empty."));
            }
            return false;
        }
        return true;
    }

    /**
     * Holds the parent weakly. The constructor records itself on the parent so that the watchdog
     * and onPostExecute can tell whether it is still running.
     */
    public static class ConnectAsyncTask extends AsyncTask<Integer, Integer, Boolean> {

        private WeakReference<ORBConnectTask> taskRef;
        public ConnectAsyncTask(ORBConnectTask parentObj) {
            taskRef = new WeakReference<>(parentObj);
            parentObj.connectAsyncTask = this;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            ORBConnectTask taskObject = taskRef.get();
            if (taskObject != null) {
                taskObject.mCanceled = true;
            }
        }

        /**
         * Runs on the UI thread before {@link #doInBackground}.
         *
         * @see #onPostExecute
         * @see #doInBackground
         */
        @Override
        protected void onPreExecute() {
            ORBConnectTask taskObject = taskRef.get();
            taskObject.mCanceled = false;
            taskObject.startTime = System.currentTimeMillis();
            taskObject.logMessage(taskObject.logTag, "Task run " + this.hashCode());
        }

        @Override
        protected Boolean doInBackground(Integer... numOfTest) {

            // Starts a watchdog that sleeps one second up to 60 times, ending early once
            // onPostExecute clears taskRef. If the connection still runs after 60 s, it sets
            // mCanceled so that the checks in startTask abort. startTask itself then runs on this
            // background thread.
            ORBConnectTask taskObject = taskRef.get();

            new Thread(new Runnable() {
                public void run() {
                    int timeLimit = 30 * 2;

                    while (timeLimit-- > 0) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                        }

                        if (taskRef == null) {
                            break;
                        }
                    }

                    if (taskRef != null) {
                        ORBConnectTask self = taskRef.get();
                        if (self !=null) {
                            if (self.connectAsyncTask != null) {
                                self.mCanceled = true;
                            }
                        }
                    }

                }
            }).start();

            return taskObject.startTask();
        }

        @Override
        protected void onPostExecute(Boolean Succeed) {
            // Cancels and clears connectAsyncTask so the watchdog will not cancel. It forwards
            // mErrorcode to m2mListener only when startTask returned true, since false means
            // canceled or missing ids. Clearing taskRef ends the watchdog loop.
            if (taskRef != null) {
                ORBConnectTask self = taskRef.get();
                if (self == null) {
                    Log.e("ORB error", "P2P task null.");
                } else {
                    self.logMessage(self.logTag, "onPostExecute");
                    if (self.connectAsyncTask != null) {
                        self.connectAsyncTask.cancel(true);
                        self.connectAsyncTask = null;
                    }
                    if (Succeed) {
                        M2MResultListener m2MResultListener = self.m2mListener;
                        if (m2MResultListener != null) {
                            m2MResultListener.onComplete(self.mErrorcode);
                        } else {
                            self.logMessage(self.logTag, "Listener null , m2m error code = " + self.mErrorcode);
                        }
                    }
                    taskRef = null;
                }
            }
        }
    }

    /**
     * Runs the same flow as ConnectAsyncTask on an executor thread. task must be set before run,
     * and pendingRunnable serves as the running flag its watchdog checks.
     */
    static class StartTaskRunnable implements Runnable {
        ORBConnectTask task;

        private void onPreExecute() {
            task.mCanceled = false;
            task.startTime = System.currentTimeMillis();
        }

        private void onFinished(Boolean Succeed) {
            if (Succeed) {
                if (task.m2mListener != null) {
                    task.m2mListener.onComplete(task.mErrorcode);
                }
            }
            task.logMessage(task.logTag, "Thread finsh ");
            if (task.pendingRunnable != null) {
                m2m_internal.Companion.getExecutor().remove(task.pendingRunnable);
                task.pendingRunnable = null;
            }
        }

        public void run() {
            onPreExecute();

            new Thread(new Runnable() {
                public void run() {
                    int timeLimit = 30 * 2;

                    while (timeLimit-- > 0) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                        }

                        if (task.pendingRunnable == null) {
                            break;
                        }
                    }

                    // After 60 s without finishing, the runnable is removed from the executor and
                    // the flag is cleared. Unlike ConnectAsyncTask, this watchdog does not set
                    // mCanceled.
                    if (task.pendingRunnable != null) {
                        m2m_internal.Companion.getExecutor().remove(task.pendingRunnable);
                        task.pendingRunnable = null;
                        task.logMessage(task.logTag, "Thread need Interrupted ");
                    }
                }
            }).start();

            onFinished(task.startTask());
        }
    }

    /**
     * Makes a single start attempt with the given timeout. Returns -200 if canceled during the
     * start; otherwise returns the leading code, storing the server id when it is 0. A non-numeric
     * first field makes Integer.parseInt throw NumberFormatException.
     */
    public int runTask(int index, int timeout) {
        logMessage(logTag, "StartConnect(" + index + ") " + connect_mode + " " + serverIp);
        String startTunnelResult = connect_mode > 0
                ? getTunnelApi().startConnClient2(timeout, SessionID, serverIp, connect_mode)
                : getTunnelApi().startClientLan(SessionID);
        if (mCanceled) {
            CloseConnect();
            logMessage(logTag, "is canceled.");
            return -200;
        }
        String startTunnelArray[] = startTunnelResult.split(",");
        int errorCode = Integer.parseInt(startTunnelArray[0]);
        if (errorCode == 0) {
            serverId = startTunnelArray[1];
        }
        return errorCode;
    }

    /**
     * Returns false only when canceled or when the session ID or server address is null. Otherwise
     * it returns true even on failure, and mErrorcode carries the outcome for m2mListener.
     */
    public Boolean startTask() {
        startTime = System.currentTimeMillis();

        // mode flag 8 starts with a shorter tunnel timeout
        int nLoopTime;
        if ((connect_mode & 8) > 0) {
            nLoopTime = 2000;
        } else {
            nLoopTime = 10 * 1000;
        }

        int errorCode = 0;
        mErrorcode = errorCode;

        int index = 0;
        do {
            if (SessionID == null) {
                return false;
            }

            if (serverIp == null) {
                return false;
            }

            logMessage(logTag, "StartConnect(" + index + ") " + connect_mode + " " + serverIp);

            String startTunnelResult;
            if (connect_mode > 0) {
                // If startConnClient2 throws, this default makes the attempt fall into the retry
                // branch for 1005 below.
                startTunnelResult = "1005";
                try {
                    startTunnelResult = getTunnelApi().startConnClient2(nLoopTime, SessionID,
                            serverIp, connect_mode);
                } catch (Exception ee) {
                }
            } else {
                startTunnelResult = getTunnelApi().startClientLan(SessionID);
            }

            if (mCanceled) {
                CloseConnect();
                logMessage(logTag, "is canceled.");
                return false;
            }

            // The result has the form code[,serverId]; e.g. "0,xyz" gives code 0 and server id
            // xyz.
            String startTunnelArray[] = startTunnelResult.split(",");
            errorCode = Integer.parseInt(startTunnelArray[0]);
            mErrorcode = errorCode;

            if (errorCode == 0) {
                serverId = startTunnelArray[1];
                logMessage(logTag, "[START] " + serverId);

                m2mConnectionType = getTunnelApi().GetClientTunnelConnType(serverId);
                peerAddress = getTunnelApi().GetClientTunnelPeerAddress(serverId);
                for (int i = 0; i < portMappings.size(); i++) {

                    if (mCanceled) {
                        CloseConnect();
                        logMessage(logTag, "is canceled.");
                        return false;
                    }

                    int remotePort = portMappings.keyAt(i);
                    // Every registered remote port must map. Any failure closes the connection and
                    // sets -100, then returns true so m2mListener reports that code.
                    int localPort = addPortMapping(remotePort, nextLocalPort());
                    if (localPort > 0) {
                        portMappings.put(remotePort, localPort);
                    } else {
                        CloseConnect();
                        mErrorcode = -100;
                        return true;
                    }
                }
                break;
            }

            if (mCanceled) {
                CloseConnect();
                logMessage(logTag, "is canceled.");
                return false;
            }

            long elapsedTime = System.currentTimeMillis() - startTime;
            // Codes 1003 and 1007 end the retries immediately.
            if (mErrorcode == 1003 || mErrorcode == 1007) {
                break;
            }
            // These codes wait one second before the next attempt.
            if (mErrorcode == 1005 || mErrorcode == 3011 || mErrorcode == 3012) {
                // wait until next turn
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {
                }

                if (mCanceled) {
                    CloseConnect();
                    logMessage(logTag, "is canceled.");
                    return false;
                }

                if (index > 1) {
                    break;
                }
            }

            // Code 3001 ends the retries once more than 11 s have passed since startTime.
            if (mErrorcode == 3001 && elapsedTime > 11000) {
                break;
            }

            if (mErrorcode == 5022) {
                // retry without counting this attempt
                for (int searchTime = 0; searchTime < 10; searchTime++) {
                    try {
                        Thread.sleep(60);
                    } catch (InterruptedException ex) {
                    }

                    if (mCanceled) {
                        CloseConnect();
                        logMessage(logTag, "is canceled.");
                        return false;
                    }
                }
                logMessage(logTag, "is continue.");
            } else {
                // With bit 8 the timeout grows across attempts: 2000 → 5000 → 10000 ms. For
                // example, mode 9 uses 2000, then 5000, then 10000.
                if ((connect_mode & 8) > 0) {
                    nLoopTime = nLoopTime == 5000 ? 10 * 1000 : nLoopTime;
                    nLoopTime = nLoopTime != 2000 ? nLoopTime : 5000;
                } else {
                    nLoopTime = 10 * 1000;
                }
                index++;
            }
        } while (index < 3);

        // Without a connection type, connect-info is logged (except in mode 1). A failure that
        // took under 1 s waits mode × 200 ms, e.g. 600 ms for mode 3.
        if (m2mConnectionType <= 0) {

            if (connect_mode != 1) {
                LogObject.P2PConnectInfo(SessionID, getConnectTime(), mErrorcode, m2mConnectionType, connect_mode, 0, extraInfo, serverIp);
            }
            if (getConnectTime() < 1000) {
                int sleepTime = connect_mode * 200;
                try {
                    Thread.sleep(sleepTime);
                } catch (InterruptedException ex) {
                    LogObject.V(logTag, "Thread Interrupted");
                }
            }
        }

        return true;
    }

    private  PowerManager powerManager;

    public long startTime;

    private long connectTimeCache = 0;  // computed once, on the first call

    /**
     * The first call fixes the value as milliseconds since startTime and stamps connectStartedAt
     * for disconnect; later calls return the cached value. A result of 0 is not cached, so the
     * next call computes it again.
     */
    public long getConnectTime() {
        if (connectTimeCache > 0) {
            return connectTimeCache;
        } else {
            connectStartedAt = System.currentTimeMillis();
            connectTimeCache = System.currentTimeMillis() - startTime;
            return connectTimeCache;
        }
    }

    public SparseIntArray getMappingPort() {
        return portMappings;
    }

    public String getSID() {
        return SessionID;
    }

    /**
     * Last two characters of the session ID, "#", and the mode; e.g. "ABC123" with mode 2 gives
     * "23#2". Shorter or null IDs are used whole.
     */
    public String getTAG() {
        String tag;
        if (SessionID != null && SessionID.length() > 2) {
            tag = SessionID.substring(SessionID.length() - 2);
        } else {
            tag = SessionID;
        }

        return tag + "#" + connect_mode;
    }

    private void registerConnection() {
        ConnectionManager.getInstance().addTask(logTag, this);
    }

    private void startConnection() {
        registerConnection();
    }

    /**
     * True only when every entry has a local port above 0; an empty array also gives true.
     */
    public boolean isPortMapped() {
        boolean isFinish = true;

        for (int i = 0; i < portMappings.size(); i++) {
            int localPort = portMappings.valueAt(i);
            if ( localPort <= 0) {
                isFinish = false;
                break;
            }
        }
        return isFinish;
    }

    /**
     * Records the code and forwards it, so auth and reporting follow the same path as after
     * startTask.
     */
    public void onComplete(int errorCode) {
        mErrorcode = errorCode;
        M2MResultListener m2MResultListener = m2mListener;
        if (m2MResultListener != null) {
            m2MResultListener.onComplete(errorCode);
        }
    }

    /**
     * Looked up for every call by the session ID.
     */
    private TunnelAPIs getTunnelApi() {
        return TCPConnect.Companion.getInstance().getTunnelAPIs(SessionID);
    }

    /**
     * True only when the API returned 0.
     */
    private boolean removePortMapping(int localPort) {
        String serverId = this.serverId;
        if (serverId == null) {
            return false;
        }
        return getTunnelApi().delClientPortMapping(this.serverId, localPort) == 0;
    }

    /**
     * Every message is logged under the session ID, prefixed with the given mark.
     */
    void logMessage(String mark, String status) {
        LogObject.L(SessionID, mark + " " + status);
    }

}
