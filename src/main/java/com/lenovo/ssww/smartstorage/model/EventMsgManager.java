/*
 * Keeps a WebSocket subscription to the logged-in device's event endpoint and turns its JSON
 * messages into event codes for a single listener. startReceive() starts a thread that builds a
 * new OkHttp client and listener and calls connect(), which closes any open socket and opens a new
 * one from the current LoginManage session. The socket listener records the open socket and a
 * connected flag, sends every message to handleMessage(), and reconnects 10 s after a failure or
 * an open that did not return 101. A message that cannot be parsed restarts the whole receive path
 * 10 s later. onDestroy() stops the thread and closes the socket.
 */
package com.lenovo.ssww.smartstorage.model;

import com.lenovo.ssww.smartstorage.constant.Constants;
import com.lenovo.ssww.smartstorage.db.bean.UserInfo;
import com.lenovo.ssww.smartstorage.db.dao.UserInfoDao;
import com.lenovo.ssww.smartstorage.utils.EmptyUtils;
import com.lenovo.ssww.smartstorage.utils.PcServerSignUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONArray;
import org.json.JSONObject;

public class EventMsgManager {
    private static final EventMsgManager INSTANCE = new EventMsgManager();

    private static final String TAG = EventMsgManager.class.getSimpleName();
    private EventMsgThread eventMsgThread;
    /**
     * Delay in milliseconds before a reconnect or restart.
     */
    private static final int DELAY_TIME = 10000;

    public static EventMsgManager getInstance() {
        return INSTANCE;
    }

    /**
     * Connection details copied from the session on each request; port keeps its default of "80"
     * only until the first request that has a session.
     */
    private String ip, port = "80", eliSt;

    private OkHttpClient mOkHttpClient;
    /**
     * Set only in onOpen and cleared when the socket closes, so close() acts only on a socket the
     * server has accepted.
     */
    private volatile WebSocket mWebSocket;
    private ClientWebSocketListener webSocketListener;

    private OnEventMsgListener listener;
    /**
     * True only after an open answered with status 101, which is the WebSocket protocol switch.
     */
    private volatile boolean isConnect = false;

    /**
     * Returns null when there is no session, and connect() then opens nothing. The sign is
     * computed from the session token, the device sid and the vt and client parameters, and the
     * same values are sent in the query string.
     */
    private Request getRequest() {
        LoginEliSt loginEliSt = LoginManage.getInstance().getLoginEliSt();
        if (loginEliSt != null) {
            ip = loginEliSt.getIp();
            eliSt = loginEliSt.getEliSt();
            port = loginEliSt.getPort();
        } else {
            return null;
        }

        Map<String, String> params = new HashMap<>();
        String sid = loginEliSt.getDevice().getSid();
        params.put("vt", eliSt);
        params.put("client", "android");
        String sign = PcServerSignUtils.getEndSign(loginEliSt.getEliSt(), sid, params);
        String url = "http://" + ip + ":" + port + "/oneapi/v1/event/ws/sub?sign=" + sign + "&client=" + "android" + "&vt=" + eliSt;

        return new Request.Builder()
                .url(url)
                .build();
    }

    /**
     * Expects action, channel and content keys; any missing key or bad JSON throws, and the catch
     * schedules a full restart.
     */
    private void handleMessage(String message) {
        try {
            JSONObject jsonObject = new JSONObject(message);
            String action = jsonObject.getString("action");
            String channel = jsonObject.getString("channel");
            JSONObject content = jsonObject.getJSONObject("content");

            if ("user".equalsIgnoreCase(channel)) {
                if ("unbind".equalsIgnoreCase(action)) {
                    int status = content.getInt("status");
                    // Only status 3 counts as an unbind.
                    if (listener != null && status == 3) {
                        listener.onEventAction(EventMsgType.UNBIND);
                    }
                } else if ("delete".equalsIgnoreCase(action)) {
                    if (content.has("uid")) {
                        String uid = content.getString("uid");
                        // Compares with the session user's uid. The else branch, which looks for
                        // this client's backup path id in uuid, also runs when the uid matches but
                        // no listener is set.
                        if (uid.equalsIgnoreCase(LoginManage.getInstance().getLoginEliSt().getUserInfo().getUid().toString())
                                && listener != null) {
                            listener.onEventAction(EventMsgType.USER_DELETE);
                        } else {
                            if (content.has("uuid")) {
                                JSONArray uuidArray = content.getJSONArray("uuid");
                                for (int i = 0; i < uuidArray.length(); i++) {
                                    // One event is sent for each array entry equal to the backup
                                    // path id, so duplicates send it more than once.
                                    if (uuidArray.get(i).equals(Constants.getBackupPathId())) {
                                        if (listener != null) {
                                            listener.onEventAction(EventMsgType.CLIENT_DELETE);
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else if ("del_uuid".equalsIgnoreCase(action)) {
                    if (content.has("uuid")) {
                        JSONArray uuidArray = content.getJSONArray("uuid");
                        for (int i = 0; i < uuidArray.length(); i++) {
                            if (uuidArray.get(i).equals(Constants.getBackupPathId())) {
                                if (listener != null) {
                                    listener.onEventAction(EventMsgType.CLIENT_DELETE);
                                }
                            }
                        }
                    }
                } else if ("logout".equalsIgnoreCase(action)) {
                    if (content.has("client")) {
                        String client = content.getString("client");
                        if (client.equals(Constants.LOGOUT_SERVER_CLIENT)) {
                            if (listener != null) {
                                listener.onEventAction(EventMsgType.SERVER_CLIENT_LOGOUT);
                            }
                        }
                    }
                } else if ("modify_admin".equalsIgnoreCase(action)) {
                    LoginEliSt loginEliSt = LoginManage.getInstance().getLoginEliSt();
                    UserInfo userInfo = null;
                    if (loginEliSt != null && loginEliSt.getUserInfo() != null) {
                        userInfo = loginEliSt.getUserInfo();
                    }
                    // Admin changes are matched on the user name, not the uid. With no session
                    // user the method returns here, so onEventMsg is skipped for this message.
                    String userName = userInfo == null ? "" : userInfo.getName();
                    if (EmptyUtils.isEmpty(userName)) {
                        return;
                    }
                    if (content.has("src_uid")) {
                        String src_uid = content.getString("src_uid");
                        // The source user loses admin (0) and the destination gains it (1); the
                        // flag is saved only while a listener is set.
                        if (src_uid.equals(userName)) {
                            if (listener != null) {
                                userInfo.setAdmin(0);
                                UserInfoDao.insertOrUpdate(userInfo);
                                listener.onEventAction(EventMsgType.SERVER_ADMIN_CHANGE);
                            }
                        }
                    }
                    if (content.has("dst_uid")) {
                        String dst_uid = content.getString("dst_uid");
                        if (dst_uid.equals(userName)) {
                            if (listener != null) {
                                userInfo.setAdmin(1);
                                UserInfoDao.insertOrUpdate(userInfo);
                                listener.onEventAction(EventMsgType.SERVER_ADMIN_CHANGE);
                            }
                        }
                    }

                }

            } else if ("sys".equalsIgnoreCase(channel)) {
                if ("battery".equalsIgnoreCase(action)) {
                    if (listener != null) {
                        listener.onEventAction(EventMsgType.LOW_POWER, content);
                    }
                }
            } else if ("sys_backup".equalsIgnoreCase(channel)) {
                if (listener != null) {
                    if ("chdir".equalsIgnoreCase(action)) {
                        listener.onEventAction(EventMsgType.REMOVE_BACKUP_ROOT, content);
                    } else if ("disk_not_prepared".equalsIgnoreCase(action)) {
                        listener.onEventAction(EventMsgType.DISK_NOT_PREPARED);
                    }
                }
            }
            // Every message that parses is also passed in full, including channels and actions not
            // matched above.
            if (listener != null) {
                listener.onEventMsg(jsonObject);
            }
        } catch (Exception e) {
            tryStartAgain();
        }
    }

    /**
     * Builds a fresh client and socket listener on each start, replacing any earlier ones.
     */
    private void webSocketConnect() {
        mOkHttpClient = new OkHttpClient();
        webSocketListener = new ClientWebSocketListener();
        connect();
    }

    public void close() {
        WebSocket webSocket = mWebSocket;
        if (webSocket != null && isConnect) {
            webSocket.cancel();
            // Cancels the socket first, then asks for a normal close with code 1001, the WebSocket
            // "going away" code.
            webSocket.close(1001, "close");
        }
    }

    /**
     * Closing first means a connect never leaves the earlier accepted socket open.
     */
    public void connect() {
        close();
        Request request = getRequest();
        if (request != null) {
            mOkHttpClient.newWebSocket(request, webSocketListener);
        }
    }

    public boolean isConnect() {
        return mWebSocket != null && isConnect;
    }

    public void onDestroy() {
        if (eventMsgThread != null && eventMsgThread.isAlive()) {
            eventMsgThread.stopThread();
            eventMsgThread = null;
        }
        close();
    }

    /**
     * Restarts the receive thread after DELAY_TIME. The one-thread executor is shut down at once,
     * but by default a ScheduledThreadPoolExecutor still runs delayed tasks that were scheduled
     * before shutdown.
     */
    private void tryStartAgain() {
        ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);
        executor.schedule(() -> startReceive(), DELAY_TIME, TimeUnit.MILLISECONDS);
        executor.shutdown();
    }

    /**
     * Like tryStartAgain() but reopens only the socket, keeping the current client and listener.
     */
    public void reconnect() {
        ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);
        executor.schedule(() -> connect(), DELAY_TIME, TimeUnit.MILLISECONDS);
        executor.shutdown();
    }

    /**
     * Clears the listener only when it is the one passed in, so an old screen cannot remove a
     * newer screen's listener.
     */
    public void removeOnEventMsgListener(OnEventMsgListener onEventMsgListener) {
        if (listener == onEventMsgListener) {
            listener = null;
        }
    }

    public void setOnEventMsgListener(OnEventMsgListener onEventMsgListener) {
        this.listener = onEventMsgListener;
    }

    /**
     * Interrupts any live receive thread before starting a new one; exceptions during start are
     * ignored.
     */
    public synchronized void startReceive() {
        try {
            if (eventMsgThread != null && eventMsgThread.isAlive()) {
                eventMsgThread.stopThread();
            }
            eventMsgThread = new EventMsgThread();
            eventMsgThread.start();
        } catch (Exception ignored) {
        }
    }


    /**
     * Receives the raw JSON of each message and the EventMsgType codes, with the content object
     * for events that carry data.
     */
    public interface OnEventMsgListener {
        void onEventMsg(JSONObject content);

        void onEventAction(int eventMsgType);

        void onEventAction(int eventMsgType, JSONObject content);
    }

    private class EventMsgThread extends Thread {
        @Override
        public void run() {
            webSocketConnect();
        }

        public void stopThread() {
            // The thread's only work is setting up a connection, so interrupting it does not close
            // a socket that is already open.
            interrupt();
        }
    }

    private final class ClientWebSocketListener extends WebSocketListener {
        @Override
        public void onMessage(WebSocket webSocket, String text) {
            super.onMessage(webSocket, text);
            handleMessage(text);
        }

        @Override
        public void onMessage(WebSocket webSocket, ByteString bytes) {
            super.onMessage(webSocket, bytes);
            handleMessage(bytes.utf8());
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            super.onClosed(webSocket, code, reason);
            mWebSocket = null;
            isConnect = false;
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            super.onClosing(webSocket, code, reason);
            mWebSocket = null;
            isConnect = false;
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            super.onFailure(webSocket, t, response);
            isConnect = false;
            // A failure whose message is "Socket closed" is not reconnected; every other failure
            // reconnects after DELAY_TIME.
            if ((!EmptyUtils.isEmpty(t.getMessage())) && "Socket closed".equals(t.getMessage())) {
                return;
            }
            reconnect();
        }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            super.onOpen(webSocket, response);
            mWebSocket = webSocket;
            isConnect = response.code() == 101;
            if (!isConnect) {
                reconnect();
            }
        }
    }
}
