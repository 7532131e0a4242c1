/*
 * Opens several tunnel connections in parallel for each IoT session, one per connect type, and
 * tracks them in one shared map of entries that are closed, connecting or connected.
 * CreateP2PConnectALL registers the session's lost listener, picks the connect-type list from
 * isWifi and starts one task per type. Each task's result passes through notifyConnectResult,
 * which updates the map before the caller's listener runs. Lookups match map keys against a
 * session-id prefix and can filter by connect-mode bits or server id. A tunnel disconnect
 * callback, registered when the singleton is built, resets entry state and forwards the loss to
 * the session's lost listener.
 */
package com.zenvivio.liborbwebiot;

import android.content.Context;
import android.util.ArrayMap;
import android.util.Log;

import com.zenvivio.Log.LogObject;
import com.zenvivio.Log.LogPackage;
import com.zenvivio.m2m.ConnectionEntry;
import com.zenvivio.m2m.ErrorObject;
import com.zenvivio.m2m.ORBConnectObject;
import com.zenvivio.m2m.ORBConnectTask;
import com.zenvivio.m2m.TunnelAPIs;

import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ORBConnectionManager
{
    /**
     * Created lazily by getInstance.
     */
    private static ORBConnectionManager instance;

    private static final int[] defaultConnectTypes = {
        8,
        7
    };

    /**
     * Tried in this order when isWifi is true; the order also decides which type
     * getConnectionWithSID(String) checks first.
     */
    private static final int[] wifiConnectTypes = {
            1,
            6,
            8
    };

    private static final int[] mobileConnectTypes = {
            7,
            8
    };

    /**
     * Set only by CreateP2PConnectALL, so getConnectionWithSID(String) and addPort need that call
     * to have run first.
     */
    private int[] connectTypes;
    /**
     * Read only when CreateP2PConnectALL starts, so it must be set before that call.
     */
    public boolean isWifi = false;

    /**
     * One lost listener per session id; registering the same session again replaces the earlier
     * one.
     */
    private volatile ArrayMap<String, ORBConnectTask.ConnectionLostListener> connectionLostListeners = new ArrayMap<>();
    // Entry state: 0 closed, 1 connecting, 2 connected.
    private volatile ArrayMap<String, ConnectionEntry> connections = new ArrayMap<>();

    /**
     * A null task skips the state update and logging and goes straight to the caller's listener.
     */
    private void notifyConnectResult(ORBConnectTask.ConnectionResultListener l, ORBConnectTask task, ErrorObject errorObject)
    {
        if(task != null) {
            updateConnectionState(task);

            if(ORBConnectObject.LOG_DEBUG) {
                String result = "connection ";
                if (task.m2mConnectionType > 0) {
                    result += "true ";
                } else {
                    result += "false ";
                }

                result += task.connect_mode + "  type " + task.m2mConnectionType + " ";

                long useTime = task.getConnectTime();
                result += useTime + "ms.";

                LogObject.L(task.SessionID, result);
            }
        }

        if(l != null) {
            l.onComplete(task, errorObject);
        }
    }

    /**
     * port carries the raw result code from addPort, and isOK is true only when that code is above
     * zero.
     */
    public interface AddPortListener {
        void onDone(boolean isOK, int port);
    }

    public static String getVersion() {
        // Appends this layer's fixed version text to the tunnel library's version string.
        return TunnelAPIs.getM2MVersion() + " - 2.3.42";
    }

    /**
     * Marks the entry whose key equals the task's key as connected (2) when m2mConnectionType is
     * positive, and as closed (0) otherwise. A positive type then starts the command test. A
     * negative type with a negative error code ends every connection of that session, including
     * sibling types. For example, type -1 with error -5 closes all entries whose key starts with
     * the session id and drops its lost listener. A type of zero only changes the map state.
     */
    private void updateConnectionState(ORBConnectTask task) {
        task.getConnectTime();

        for (Map.Entry<String, ConnectionEntry> entry : connections.entrySet()) {
            String _id = entry.getKey();
            ConnectionEntry entity = entry.getValue();

            if(_id.equals(task._keyId)) {
                entity.state = task.m2mConnectionType > 0 ? 2 : 0;
            }
        }

        if(task.m2mConnectionType > 0) {
            task.StartCMDTest();

        }else if(task.m2mConnectionType < 0) {
            if(task.mErrorcode < 0) {
                try {
                    endConnectionWithSID(task.SessionID);
                } catch (Exception e) {
                    LogObject.V("M2MManager", "Exception 495 " + e.getLocalizedMessage());

                    if (ORBConnectObject.LOG_DEBUG) {
                        LogObject.L(task.SessionID, e.getLocalizedMessage());
                    }
                }
            }
        }
    }

    /**
     * The shared object's rdz_ip is overwritten before each task is built, and getConnectPath may
     * return a different random address on each pass. A failure while creating one type is logged
     * and does not stop the remaining types.
     */
    private void createConnections(Context context, ORBConnectObject object) {
        LogObject.L(object.SessionID, "Create connect");

        ZenvivioM2MSDK sdk = ZenvivioM2MSDK.getInstance();
        String sessionNumber = LogObject.getInstance().getSessionNumber(object.SessionID);

        for (int connectType : connectTypes) {
            object.rdz_ip = sdk.getConnectPath();

            try {
                ORBConnectTask task = new ORBConnectTask(context, connectType, object, object.resultListener, object.speedResultListener, sessionNumber);
                ConnectionEntry entity = new ConnectionEntry(task._keyId, task);
                // The entry is stored as connecting before StartConnect, so the result callback
                // and getGoing can find it.
                entity.state = 1;

                connections.put(task._keyId, entity);
                task.StartConnect();

            } catch (Exception e) {
                if(ORBConnectObject.LOG_DEBUG) {
                    LogObject.L(object.SessionID, e.getLocalizedMessage());
                }
            }
        }
    }

    /**
     * An empty or null session id reports error 3003 with a null task and starts nothing.
     */
    public synchronized void CreateP2PConnectALL(Context context, String iotSessionID,
                                                 List<Integer> listPort,
                                                 String m2m_account, String m2m_password,
                                                 ORBConnectTask.ConnectionResultListener resultListener,
                                                 ORBConnectTask.ConnectionLostListener lostListener,
                                                 ORBConnectTask.SpeedTimeListener speedResultListener) {
        ORBConnectTask.ConnectionResultListener listener;

        if (LogObject.getInstance() == null) {
            LogObject.getInstance(context.getApplicationContext());
        }

        if(null == iotSessionID || iotSessionID.length() == 0) {
            if(resultListener != null) {
                resultListener.onComplete(null, new ErrorObject().getErrorObject(3003, null));
            }

            if(ORBConnectObject.LOG_DEBUG) {
                Log.e("M2MManager", "acme session id null.");
            }
            return;
        }

        try {
            if(connectionLostListeners != null) {
                connectionLostListeners.put(iotSessionID, lostListener);
            }
        } catch (Exception e) {

        }

        // Wraps the caller's listener so that map state is updated before the caller sees the
        // result.
        listener = (t, errorObject) -> notifyConnectResult(resultListener, t, errorObject);
        connectTypes = isWifi ? wifiConnectTypes : mobileConnectTypes;

        ZenvivioM2MSDK.getInstance();

        ORBConnectObject o = new ORBConnectObject();
        o.SessionID = iotSessionID;
        o.mPorts = listPort;
        o.m2m_account = m2m_account;
        o.m2m_password = m2m_password;
        o.resultListener = listener;
        o.speedResultListener = speedResultListener;

        createConnections(context, o);
    }

    /**
     * Gives -2 for a null session id, -1 when no task is found, and otherwise AddNewPort's result.
     * The lookup prefers a connected task, but it can return an unconnected one when no type is
     * connected.
     */
    public void addPort(int port, String sessionId, AddPortListener addPortListener) {
        int resut = -2;
        ORBConnectTask task;

        if(sessionId != null) {
            task = getConnectionWithSID(sessionId);

            if(task != null) {
                resut = task.AddNewPort(port);
            } else {
                resut = -1;
            }
        }

        if(addPortListener != null) {
            addPortListener.onDone(resut > 0, resut);
        }
    }

    /**
     * Closes each entry of the session that is not already closed and marks it closed. Entries
     * stay in the map. Removing the lost listener means later disconnect callbacks for this
     * session are not forwarded.
     */
    private synchronized void removeSession(String iotSessionID)
    {
        if(iotSessionID == null)
            return;

        for (Map.Entry<String, ConnectionEntry> entry : connections.entrySet())
        {
            String _id = entry.getKey();
            ConnectionEntry entity = entry.getValue();

            if(_id.startsWith(iotSessionID))
            {
                // Entries that are already closed are skipped, so repeated calls do not close a
                // task twice.
                if(entity.state != 0)
                {
                    entity.task.CloseConnect();
                }
                entity.state = 0;
            }
        }

        try {
            connectionLostListeners.remove(iotSessionID);
        } catch (Exception e) {
            LogObject.V("M2MManager", "Exception 619 " + e.getLocalizedMessage());
            if(ORBConnectObject.LOG_DEBUG) {
                LogObject.L(iotSessionID, e.getMessage());
            }
        }
    }

    /**
     * Does the same closing as removeSession but keeps the lost listener registered. iotSessionID
     * must not be null, because startsWith is called with it.
     */
    public synchronized void InterruptConnectWithSID(String iotSessionID) {
        for (Map.Entry<String, ConnectionEntry> entry : connections.entrySet())
        {
            String _id = entry.getKey();
            ConnectionEntry entity = entry.getValue();

            if(_id.startsWith(iotSessionID))
            {
                if(entity.state != 0)
                {
                    entity.task.CloseConnect();
                }
                entity.state = 0;

            }
        }
    }

    /**
     * Passes each entry's keyId to endConnectionWithServerId and returns true if any lookup found
     * a task. Entries and lost listeners stay in the map.
     */
    public boolean endAllConnections()
    {
        boolean result = false;

        for (Map.Entry<String, ConnectionEntry> entry : connections.entrySet())
        {
            ConnectionEntry entity = entry.getValue();
            if(endConnectionWithServerId(entity.keyId))
            {
                result = true;
            }
            entity.state = 0;
        }

        return result;
    }

    /**
     * Returns true only if at least one open entry was closed. removeSession then walks the map
     * again, but every entry is already marked closed, so only the listener removal has an effect.
     */
    public boolean endConnectionWithSID(String iotSessionID)
    {
        boolean result = false;

        if(iotSessionID == null || iotSessionID.length() == 0)
            return false;

        for (Map.Entry<String, ConnectionEntry> entry : connections.entrySet())
        {
            String _id = entry.getKey();
            if(_id == null || !_id.startsWith(iotSessionID))
                continue;

            ConnectionEntry entity = entry.getValue();
            if(entity.state != 0)
            {
                entity.task.CloseConnect();
                result = true;
            }
            entity.state = 0;
        }
        removeSession(iotSessionID);

        return result;
    }

    /**
     * With a positive connect_mode, only the first entry whose task mode shares a bit with it is
     * closed. After that, every entry with the same serverId is marked closed, and the lost
     * listener is kept.
     */
    public boolean endConnectionWithSID(String iotSessionID, int connect_mode)
    {
        boolean result = false;

        if(iotSessionID == null)
            return false;

        ORBConnectTask task = getConnectionWithSID(iotSessionID, connect_mode);

        if(task != null) {
            task.CloseConnect();
            resetStateByServerId(task.serverId);
            result = true;
        }

        return result;
    }

    /**
     * A lookup exception is logged and handled as not found. State is reset for serverId even when
     * no task was found.
     */
    public boolean endConnectionWithServerId(String serverId) {
        boolean result = false;
        ORBConnectTask task = null;

        try {
            task = getConnectionWithServerId(serverId);

        } catch (Exception e) {
            LogObject.V("M2MManager", "Exception 409 " + e.getLocalizedMessage());
        }

        if(task != null) {
            result = true;
            task.CloseConnect();
        }

        resetStateByServerId(serverId);

        return result;
    }

    /**
     * Changes only the state field and never closes tasks, so callers close the task first.
     */
    private synchronized void resetStateByServerId(String serverId) {
        if(serverId == null)
            return;

        for (Map.Entry<String, ConnectionEntry> entry : connections.entrySet())
        {
            ConnectionEntry entity = entry.getValue();
            if(serverId.equals(entity.task.serverId))
            {
                if(entity.state != 0)
                {
                    entity.state = 0;
                }
            }
        }
    }

    /**
     * Checks the connect types in order and stops at the first connected task. If none is
     * connected, it returns the result for the last type checked, which may be unconnected or
     * null. For example, with the wifi list, a connected type-6 task is returned before type 8 is
     * checked.
     */
    public ORBConnectTask getConnectionWithSID(String iotSessionID) {
        ORBConnectTask task = null;

        for (int connectType : connectTypes) {
            task = getConnectionWithSID(iotSessionID, connectType);

            if (ORBConnectObject.LOG_DEBUG) {
                if (task != null) {
                    String state;
                    if (task.m2mConnectionType > 0) {
                        state = String.format(Locale.US, " - %d true", task.m2mConnectionType);
                    } else {
                        state = String.format(Locale.US, " - %d false", task.m2mConnectionType);
                    }
                    LogObject.L(iotSessionID, iotSessionID + " check_connect " + connectType + state);
                } else {
                    LogObject.L(iotSessionID, iotSessionID + " check_connect " + connectType + " - false");
                }
            }

            if (task != null && task.m2mConnectionType > 0) {
                break;
            }
        }

        return task;
    }

    public ORBConnectTask getConnectionWithSID(String iotSessionID, int connect_mode) {
        return findConnection(iotSessionID, connect_mode, null);
    }

    /**
     * With connect_mode above zero, it returns the first session entry whose task mode shares a
     * bit with it: asking for 6 (binary 110) matches mode 2 or 4 but not 1. Otherwise it returns
     * the first entry whose serverId equals server_id. Failing that, it returns the last session
     * entry the iteration reached, so a task with a different server id can come back. An empty
     * map gives null.
     */
    private synchronized ORBConnectTask findConnection(String iotSessionID, int connect_mode, String server_id) {
        ORBConnectTask connectTask = null;

        if(connections == null || connections.size() == 0)
            return null;

        for (Map.Entry<String, ConnectionEntry> entry : connections.entrySet())
        {
            String _id = entry.getKey();
            ConnectionEntry entity = entry.getValue();

            if(_id.startsWith(iotSessionID)) {
                if(connect_mode > 0) {
                    if ((entity.task.connect_mode & connect_mode) > 0) {
                        connectTask = entity.task;
                        break;
                    }
                } else {
                    if(server_id != null && server_id.equals(entity.task.serverId)) {
                        connectTask = entity.task;
                        break;

                    } else {
                        connectTask = entity.task;
                    }
                }
            }
        }

        return connectTask;
    }

    public ORBConnectTask getConnectionWithServerId(String serverId) {
        String sessionId = null;

        if(serverId == null)
            return null;

        // The session id is the text before the first underscore, so "abc_1" gives "abc".
        sessionId = serverId.split("_")[0];

        if(sessionId == null)
            return null;

        return findConnection(sessionId, 0, serverId);
    }

    /**
     * Matches the exact key "<session>-<mode>", for example "abc-8", so at most one entry is
     * closed. The lost listener stays registered.
     */
    public synchronized void InterruptConnectWithSID(String iotSessionID, int connect_mode) {
        String server_id = iotSessionID + "-" + connect_mode;
        for (Map.Entry<String, ConnectionEntry> entry : connections.entrySet())
        {
            String _id = entry.getKey();
            ConnectionEntry entity = entry.getValue();

            if(_id.equals(server_id))
            {
                if(entity.state != 0)
                {
                    entity.task.CloseConnect();
                }
                entity.state = 0;
                break;
            }
        }
    }

    /**
     * Replaces the static tunnel listener, so this singleton receives every disconnect callback.
     */
    private void registerClientListener() {
        TunnelAPIs.mClientConnectListener = new TunnelAPIs.ClientConnectListener() {
            @Override
            public void clientDisConnectionCB(String s, String serverId, String serverIP, int errorcode) {

                String sessionId = serverId.split("_")[0];
                LogObject.L(sessionId, "[LOST] " + serverId);

                ORBConnectTask task = getConnectionWithServerId(serverId);
                resetStateByServerId(serverId);

                // The listener is notified only when a task is found for the server id.
                if(task != null) {
                    // Marking the task disconnected stops getConnectionWithSID(String) from
                    // preferring it.
                    task.m2mConnectionType = -1;

                    if(connectionLostListeners == null)
                        return;

                    ORBConnectTask.ConnectionLostListener listener = connectionLostListeners.get(sessionId);

                    if(listener != null) {
                        listener.onConnectionLost(sessionId, errorcode);
                    }
                }
            }
        };
    }

    private ORBConnectionManager() {
        registerClientListener();
    }

    /**
     * Also stores the version string in the log package whenever none is set yet, on every call.
     */
    public static synchronized ORBConnectionManager getInstance() {
        if (null == instance) {
            instance = new ORBConnectionManager();
        }

        String v = LogPackage.getZenvivioVersion();

        if(v == null || v.length() == 0) {
            LogPackage.setZenvivioVersion(getVersion());
        }

        return instance;
    }

    public static void setConfigPath(String configDirPath) {
        TunnelAPIs.setConfigPath(configDirPath);
    }

    /**
     * Returns the first task of the session that is still connecting (state 1), or null. An
     * exception while reading one entry is logged, and the loop moves on to the next entry.
     */
    public ORBConnectTask getGoing(String iotSessionID) {
        ORBConnectTask task = null;

        if(iotSessionID == null) {
            LogObject.D("M2MManager", "getGoing : Session id is null");
            return null;
        }

        for (Map.Entry<String, ConnectionEntry> entry : connections.entrySet()) {
            try {
                String key = entry.getKey();
                if(key != null) {
                    if (key.startsWith(iotSessionID)) {
                        if (entry.getValue().state == 1) {
                            task = entry.getValue().task;

                            Log.i("M2MManager", "GetGoing " + key + " " + entry.getValue().state);
                            break;
                        }
                    }
                } else {
                    LogObject.D("M2MManager", "getGoing : key is null");
                }

            } catch (Exception e) {
                LogObject.V("M2MManager", "Exception 433 " + e.getLocalizedMessage());
                if (ORBConnectObject.LOG_DEBUG) {
                    LogObject.L(iotSessionID, e.getLocalizedMessage());
                }
            }
        }

        return task;
    }
}
