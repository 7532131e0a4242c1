/*
 * Routes connection requests to a chosen proxy backend and relays that backend's status callbacks
 * to every registered listener. Callers take the singleton and call init first. They may then set
 * up logging and call save, pick a backend with agora or m2m (which only sets the pending
 * manager), and finally call connect. The backend reports back through the on* methods. Only
 * onConnectSuccess promotes the pending manager to the active one, which then answers the host,
 * disconnect, reconnect, destroy and connected-state calls. Log settings must be in place before a
 * backend is first built, because AgoraManager reads them only once, at creation.
 */
package com.alvoza.helper;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.alvoza.helper.proxy.EliManager;
import com.alvoza.helper.proxy.agora.AgoraManager;
import com.alvoza.helper.proxy.orb.M2Manager;
import com.alvoza.helper.utils.ILog;
import com.alvoza.helper.utils.filelogger.FL;
import com.alvoza.helper.utils.filelogger.FLConfig;
import com.alvoza.helper.utils.network.OnNetworkChangeListener;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EliNetHelper {

    /**
     * Volatile so that the double-checked locking in getInstance never hands out a half-built
     * object.
     */
    private static volatile EliNetHelper instance;
    private static String TAG = EliNetHelper.class.getSimpleName();

    private String logPath;
    /**
     * Active manager. It is set only by onConnectSuccess and cleared by destory, so the host,
     * disconnect, reconnect and state calls stay no-ops, or report failure, until a connect has
     * succeeded.
     */
    private EliManager eliManager;
    /**
     * Pending backend picked by agora or m2m. connect and getConnectType go through it even before
     * any connect has succeeded.
     */
    private EliManager tempManager;
    private Context context;
    private boolean enableLog;
    /**
     * Keyed by each listener's hashCode. The map stays null until init, so add, remove and clear
     * calls made before init are silently ignored.
     */
    private ConcurrentHashMap<Integer, EliNetListener> listeners;


    /**
     * Creating the instance does not set anything up; init must still be called on it.
     */
    public static EliNetHelper getInstance() {
        if (instance == null) {
            synchronized (EliNetHelper.class) {
                if (instance == null) {
                    instance = new EliNetHelper();
                }
            }
        }
        return instance;
    }

    /**
     * EliNetHelper 初始化 --- 必须要优先初始化
     */
    public EliNetHelper init(Application application) {
        // A fresh map on every call, so calling init a second time drops every listener already
        // registered.
        listeners = new ConcurrentHashMap<>();
        context = application.getApplicationContext();
        ILog.e(TAG, "EliNetHelper : 20230915");
        return instance;
    }

    /**
     * 添加监听
     */
    public EliNetHelper addEliNetListener(EliNetListener listener) {
        if (listeners != null) {
            // Two distinct listeners with equal hash codes replace each other. Adding the same
            // listener twice leaves one entry, and a null listener throws NullPointerException.
            listeners.put(listener.hashCode(), listener);
        }
        return instance;
    }

    /**
     * 移除监听
     */
    public void removeEliNetListener(EliNetListener listener) {
        if (listeners != null) {
            listeners.remove(listener.hashCode());
        }
    }

    /**
     * 清理listener
     */
    public void clearEliNetListener() {
        if (listeners != null) {
            listeners.clear();
        }
    }

    /**
     * 是否开启log --- 默认：false
     * 注意：log 会单独保存文件内，因此需要赋予读写权限，否则无法记录log
     */
    public EliNetHelper enableLog(boolean enable) {
        // ILog.level is a static field, so this switch affects every class that logs through ILog.
        this.enableLog = enable;
        if (this.enableLog) {
            ILog.level = 1;
        } else {
            ILog.level = 4;
        }
        return instance;
    }

    /**
     * 开启log，调用 setLogPath 可修改保存log的位置
     * 注意：log 会单独保存文件内，因此需要赋予读写权限，否则无法记录log
     */
    public EliNetHelper enableLog() {
        this.enableLog = true;
        ILog.level = 1;
        return instance;
    }

    /**
     * 开启log并设置保存路径
     * @param path ： log保存路径，必须是 绝对路径
     */
    public EliNetHelper enableLog(String path) {
        // This only records the setting; nothing is written to a file until save runs initLog.
        this.enableLog = true;
        this.logPath = path;
        ILog.level = 1;
        return instance;
    }

    public boolean isEnableLog() {
        return enableLog;
    }

    /**
     * 获取log的存放路径
     */
    public String getPath() {
        return logPath;
    }

    /**
     * 设置log的存放路径
     * @param path ： log保存路径，必须是 绝对路径
     */
    public EliNetHelper setLogPath(String path) {
        this.logPath = path;
        return instance;
    }

    public String getLogPath() {
        // Example: a logPath of "/sdcard/app" gives "/sdcard/app/log". AgoraManager also builds
        // its own log directory from this value.
        return logPath + "/log";
    }

    /**
     * 保存log
     */
    public EliNetHelper save() {
        // Must come after init and after the path is set; otherwise initLog does nothing.
        initLog();
        return instance;
    }

    /**
     * 使用 agora p2p 类型
     */
    public EliNetHelper agora() {
        // The Agora manager is a singleton built on its first use, using the log settings current
        // at that moment; changes made afterwards do not reach it.
        tempManager = AgoraManager.getInstance(context);
        return instance;
    }

    /**
     * 使用 m2m 类型
     */
    public EliNetHelper m2m(String category) {
        tempManager = M2Manager.getInstance(context, category);
        return instance;
    }

    /**
     * 初始化log 并设置log模式
     */
    public void initLog() {
        // File logging starts only with init done, a non-empty path and both storage permissions
        // granted; otherwise the call returns silently. Example: path "/sdcard/app" creates
        // "/sdcard/app/log/EliHelper".
        if (context != null && !TextUtils.isEmpty(logPath)) {
            boolean read = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
            boolean write = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
            if (read && write) {
                String path = getLogPath() + "/EliHelper";
                File logPath = new File(path);
                if (!logPath.exists()) {
                    logPath.mkdirs();
                }
                // The limits keep at most 20 files and 32 MiB (33,554,432 bytes) in total.
                FL.init(new FLConfig.Builder(context)
                        //跟类名无关系
                        .defaultTag("EliHelper")
                        //最小等级,低于该等级的log将不会输出到文件 V D I W E
                        .minLevel(2)
                        //是否写入到文件
                        .logToFile(true)
                        //写入文件时log的存放路径
                        .dir(logPath)
                        //超出日志保存文件的范围时,删除旧文件的策略
                        .retentionPolicy(1)
                        //存储的最大文件的个数
                        .maxFileCount(20)
                        //日志总大小最大限制
                        .maxTotalSize(32L * 1024 * 1024)
                        //是否对日志内容进行加密
                        .encode(false)
                        .build());
                // Takes the enableLog value as it stands when save runs; a later enableLog(false)
                // does not switch the file logger off.
                FL.setEnabled(enableLog);
            }
        }
    }

    public void connect(Map<String, String> params) {
        // With no backend chosen, the request is dropped and no listener is told.
        if (tempManager != null) {
            tempManager.connect(params);
        }
    }

    public String getCurHost() {
        if (eliManager != null) {
            return eliManager.getHost();
        }
        return null;
    }

    public void disConnect() {
        if (eliManager != null) {
            eliManager.disConnect();
        }
    }

    /**
     * Before any connect has succeeded, listeners get connectFail with a null result map.
     */
    public void reConnect() {
        if (eliManager != null) {
            eliManager.reConnect();
        } else {
            onConnectFail(null);
        }
    }

    /**
     * After this, the active-manager calls are no-ops until another connect succeeds.
     */
    public void destory() {
        if (eliManager != null) {
            eliManager.destory();
            eliManager = null;
        }
    }

    public boolean isConnected() {
        if (eliManager != null) {
            ILog.e(TAG, "isConnected === " + eliManager.isConnected());
            return eliManager.isConnected();
        }
        return false;
    }

    public String getConnectType() {
        // Reads the pending backend, not the active one, so it answers even before a connect
        // succeeds.
        if (tempManager != null) {
            return tempManager.getConnectType();
        }
        return null;
    }

    public void onConnectSuccess(Map<String, String> result) {
        ILog.e(TAG, "onConnectSuccess...");
        // The only place the pending backend becomes the active one.
        eliManager = tempManager;
        if (listeners != null) {
            // ConcurrentHashMap iteration tolerates listeners adding or removing themselves inside
            // a callback, without ConcurrentModificationException.
            for (ConcurrentHashMap.Entry<Integer, EliNetListener> entry : listeners.entrySet()) {
                EliNetListener listener = entry.getValue();
                if (listener != null) {
                    listener.connectSuccess(result);
                }
            }
        }
    }

    /**
     * result may be null, as when reConnect runs with no active manager.
     */
    public void onConnectFail(Map<String, String> result) {
        ILog.e(TAG, "onConnectFail : " + result);
        if (listeners != null) {
            for (ConcurrentHashMap.Entry<Integer, EliNetListener> entry : listeners.entrySet()) {
                EliNetListener listener = entry.getValue();
                if (listener != null) {
                    listener.connectFail(result);
                }
            }
        }
    }

    /**
     * sid is the session that just ended; AgoraManager passes its sid before clearing it.
     */
    public void onDisConnect(String sid) {
        ILog.e(TAG, "onDisConnect...");
        if (listeners != null) {
            for (ConcurrentHashMap.Entry<Integer, EliNetListener> entry : listeners.entrySet()) {
                EliNetListener listener = entry.getValue();
                if (listener != null) {
                    listener.disConnect(sid);
                }
            }
        }
    }

    public void onReConnecting() {
        ILog.e(TAG, "onReConnecting...");
        if (listeners != null) {
            for (ConcurrentHashMap.Entry<Integer, EliNetListener> entry : listeners.entrySet()) {
                EliNetListener listener = entry.getValue();
                if (listener != null) {
                    listener.reConnecting();
                }
            }
        }
    }

    public void onConnecting() {
        ILog.e(TAG, "onConnecting...");
        if (listeners != null) {
            for (ConcurrentHashMap.Entry<Integer, EliNetListener> entry : listeners.entrySet()) {
                EliNetListener listener = entry.getValue();
                if (listener != null) {
                    listener.connecting();
                }
            }
        }
    }

    /**
     * Each activity resume calls reConnect, which reports a failure to listeners when no manager
     * is active.
     */
    private final Application.ActivityLifecycleCallbacks callbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {

        }

        @Override
        public void onActivityStarted(@NonNull Activity activity) {

        }

        @Override
        public void onActivityResumed(@NonNull Activity activity) {
            ILog.e(TAG, "onActivityResumed...");
            EliNetHelper.this.reConnect();
        }

        @Override
        public void onActivityPaused(@NonNull Activity activity) {
            ILog.e(TAG, "onActivityPaused...");
        }

        @Override
        public void onActivityStopped(@NonNull Activity activity) {

        }

        @Override
        public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(@NonNull Activity activity) {

        }
    };

    /**
     * A type of -1 is ignored; any other value triggers reConnect.
     */
    private final OnNetworkChangeListener networkChangeListener = new OnNetworkChangeListener() {
        @Override
        public void onNetworkChange(int type) {
            if (type != -1) {
                reConnect();
            }
        }
    };

}
