/*
 * Process-wide helper that routes connection requests to a proxy backend and passes the backend's
 * status events on to registered listeners. Callers get the lazily created singleton, may set log
 * options, choose a backend with agora(), and then call connect(). The backend reports back
 * through the on* methods. The backend chosen by agora() is held as pending and becomes the active
 * manager only when onConnectSuccess runs. As a result, connect and getConnectType act on the
 * pending backend, while disConnect, reConnect, isConnected and getCurHost act on the last backend
 * that connected successfully. Log options must be set before the first agora() call because the
 * backend reads them once when it is created.
 */
package com.lenovo.ssww.smartstorage.net;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lenovo.ssww.smartstorage.MyApplication;
import com.lenovo.ssww.smartstorage.net.proxy.EliManager;
import com.lenovo.ssww.smartstorage.net.proxy.agora.AgoraManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EliNetHelper {

    private static String TAG = "EliNetHelper";
    /**
     * Active backend; set only by onConnectSuccess and cleared by destory.
     */
    private EliManager eliManager;
    /**
     * Backend chosen by agora(); connect goes here, and it is promoted to eliManager when a
     * connection succeeds.
     */
    private EliManager tempManager;
    private Context context;
    private boolean enableLog;
    private String logPath;
    /**
     * Listeners keyed by hashCode; the map is created in init, so before init every listener
     * operation does nothing.
     */
    private ConcurrentHashMap<Integer, EliNetListener> listeners;
    private static volatile EliNetHelper instance = null;//volatile==>缓存一致性协议

    public EliNetHelper() {
    }

    public EliNetHelper enableLog(boolean enableLog) {
        this.enableLog = enableLog;
        return instance;
    }

    public EliNetHelper enableLog(String logPath) {
        enableLog = true;
        this.logPath = logPath;
        return instance;
    }

    /**
     * Double-checked locking on the volatile field; init runs inside the lock, so the first caller
     * gets a helper whose listener map and application context are already set.
     */
    public static EliNetHelper getInstance() {
        if (instance == null) {
            synchronized (EliNetHelper.class) {
                if (instance == null) {
                    instance = new EliNetHelper();
                    instance.init();
                }
            }
        }
        return instance;
    }

    /**
     * A listener whose hashCode equals one already stored replaces it; removeEliNetListener
     * likewise removes by hashCode.
     */
    public EliNetHelper addEliNetListener(EliNetListener e) {
        if (listeners != null) {
            listeners.put(e.hashCode(), e);
        }
        return instance;
    }

    /**
     * Takes the AgoraManager singleton with the application context captured in init; this only
     * chooses the backend and does not connect.
     */
    public EliNetHelper agora() {
        tempManager = AgoraManager.getInstance(context);
        return instance;
    }

    public void clearEliNetListener() {
        if (listeners != null) listeners.clear();
    }

    public void connect(Map<String, String> params) {
        if (tempManager != null) {
            tempManager.connect(params);
        }
    }

    /**
     * Also drops the active backend, so a later reConnect reports failure until a new connect
     * succeeds.
     */
    public void destory() {
        if (eliManager != null) {
            eliManager.destory();
            eliManager = null;
        }
    }

    public void disConnect() {
        if (eliManager != null) {
            eliManager.disConnect();
        }
    }

    public String getConnectType() {
        if (tempManager != null) {
            return tempManager.getConnectType();
        }
        return null;
    }

    public String getCurHost() {
        if (eliManager != null) {
            return eliManager.getHost();
        }
        return null;
    }

    public String getLogPath() {
        // AgoraManager builds its SDK log directory on this value.
        return logPath + "/log";
    }

    public String getPath() {
        return logPath;
    }

    public EliNetHelper init() {
        listeners = new ConcurrentHashMap<>();
        context = MyApplication.getInstance().getApplicationContext();
        return instance;
    }

    public boolean isConnected() {
        if (eliManager != null) {
            return eliManager.isConnected();
        }
        return false;
    }

    public boolean isEnableLog() {
        return enableLog;
    }

    /**
     * Each listener receives the same map, built by Error.getError, or null when reConnect has no
     * active backend.
     */
    public void onConnectFail(Map<String, String> params) {
        if (listeners != null) {
            for (Map.Entry<Integer, EliNetListener> entry : listeners.entrySet()) {
                EliNetListener e = entry.getValue();
                if (e != null) e.connectFail(params);
            }
        }
    }

    public void onConnectSuccess(Map<String, String> params) {
        // Promotion happens before the listeners run, so their callbacks already see the new
        // backend through isConnected and getCurHost.
        eliManager = tempManager;
        if (listeners != null) {
            for (Map.Entry<Integer, EliNetListener> entry : listeners.entrySet()) {
                EliNetListener e = entry.getValue();
                if (e != null) e.connectSuccess(params);
            }
        }
    }

    public void onConnecting() {
        if (listeners != null) {
            for (Map.Entry<Integer, EliNetListener> entry : listeners.entrySet()) {
                EliNetListener e = entry.getValue();
                if (e != null) e.connecting();
            }
        }
    }

    public void onDisConnect(String sid) {
        if (listeners != null) {
            for (Map.Entry<Integer, EliNetListener> entry : listeners.entrySet()) {
                EliNetListener e = entry.getValue();
                if (e != null) e.disConnect(sid);
            }
        }
    }

    public void onReConnecting() {
        if (listeners != null) {
            for (Map.Entry<Integer, EliNetListener> entry : listeners.entrySet()) {
                EliNetListener e = entry.getValue();
                if (e != null) e.reConnecting();
            }
        }
    }

    /**
     * With no active backend, listeners get connectFail(null).
     */
    public void reConnect() {
        if (eliManager != null) {
            eliManager.reConnect();
        } else {
            onConnectFail(null);
        }
    }

    public void removeEliNetListener(EliNetListener e) {
        if (listeners != null) {
            listeners.remove(e.hashCode());
        }
    }

    /**
     * Returns the singleton unchanged, ending a chained setup call.
     */
    public EliNetHelper save() {
        return instance;
    }

    public EliNetHelper setLogPath(String logPath) {
        this.logPath = logPath;
        return instance;
    }

    private final Application.ActivityLifecycleCallbacks callbacks = new Application.ActivityLifecycleCallbacks() {

        public void onActivityCreated(@NonNull Activity activity,
                                      @Nullable Bundle savedInstanceState) {
        }

        public void onActivityDestroyed(@NonNull Activity activity) {
        }

        public void onActivityPaused(@NonNull Activity activity) {
        }

        // When this callback runs, each resumed activity triggers reConnect on the active backend,
        // and the outcome reaches listeners through the on* callbacks.
        public void onActivityResumed(@NonNull Activity activity) {
            reConnect();
        }

        public void onActivitySaveInstanceState(
                @NonNull Activity activity, @NonNull Bundle outState) {
        }

        public void onActivityStarted(@NonNull Activity activity) {
        }

        public void onActivityStopped(@NonNull Activity activity) {
        }
    };
}
