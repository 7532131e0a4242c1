/*
 * Groups static helpers for network state: mapping Wi-Fi capability strings to an auth level,
 * reading the current Wi-Fi or mobile connection, and registering broadcast receivers. Its main
 * path is a shared listener registry. registerNetwork stores listeners keyed by hashCode and
 * installs one default-network callback on first use. That callback derives a transport type and
 * fans it out through onNetworkChange. unRegisterNetwork removes listeners and drops the system
 * callback once the registry is empty. mCurrentNetworkType holds the last reported type, so
 * capability updates notify listeners only when the type changes.
 */
package com.alvoza.helper.utils.network;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;

import com.alvoza.helper.utils.ILog;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class NetUtil {
    private static String TAG = "NetUtil";
    /**
     * Holds the last type sent to listeners, with -1 for none; onCapabilitiesChanged compares
     * against it to suppress repeats.
     */
    private static int mCurrentNetworkType = -1;
    private static ConnectivityManager.NetworkCallback mNetworkCallback;
    /**
     * Created lazily by registerNetwork and keyed by listener hashCode, so a listener with the
     * same hash replaces the earlier entry.
     */
    private static ConcurrentHashMap<Integer,OnNetworkChangeListener> callbacks;
    /**
     * Checks run in order, and WPA2 must come before WPA because a WPA2 string also contains WPA:
     * "[WPA2-PSK-CCMP]" yields 3, "[WEP]" yields 1, and empty or unmatched strings yield 0.
     */
    public static int getAuth(String cap) {
        if (cap.contains("Enterprise")) {
            return 4;
        } else if (cap.contains("EAP")) {
            return 4;
        } else if (cap.contains("WPA2")) {
            return 3;
        } else if (cap.contains("WPA")) {
            return 2;
        } else if (cap.contains("WEP")) {
            return 1;
        } else if (cap.equals("")) {
            return 0;
        } else {
            return 0;
        }
    }
    /**
     * Wi-Fi wins when both are connected; returns ConnectivityManager.TYPE_WIFI or TYPE_MOBILE,
     * and -1 for a null context, a missing service or no connection.
     */
    public static int getNetworkStatus(Context context) {
        if (context == null) return -1;

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null)
            return -1;
        NetworkInfo wifiNetworkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobileNetworkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        if (wifiNetworkInfo != null && wifiNetworkInfo.isConnected()) {
            return ConnectivityManager.TYPE_WIFI;
        } else if (mobileNetworkInfo != null && mobileNetworkInfo.isConnected()) {
            return ConnectivityManager.TYPE_MOBILE;
        }
        return -1;
    }
    private static void onNetworkChange(int type){
        try {
            // Any exception from a listener is caught and printed, which also stops delivery to
            // the remaining listeners.
            for (Map.Entry<Integer, OnNetworkChangeListener> entry : callbacks.entrySet()) {
                OnNetworkChangeListener value = entry.getValue();
                if(value!=null)
                    value.onNetworkChange(type);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public static void registerM2MStatusReceiver(Context context, M2MStatusReceiver mReceiverM2M) {
        if (mReceiverM2M != null) {
            IntentFilter receiverFilter = new IntentFilter();
            receiverFilter.addAction("BROADCAST_P2P_STATUS_CHANGE_ACTION");
            // Only senders holding the app-specific SEND_M2M permission can deliver to this
            // receiver; the null handler means onReceive runs on the main thread.
            context.registerReceiver(mReceiverM2M, receiverFilter,
                    context.getPackageName()+".permission.SEND_M2M", null);
        }
    }

    public static void registerNetwork(final Context context, final OnNetworkChangeListener callback) {
        if(callback==null)return;
        if(callbacks==null)callbacks = new ConcurrentHashMap<>();
        callbacks.put(callback.hashCode(),callback);
        //注册网络变化通知（只注册一次）
        if(mNetworkCallback==null) {
            // The callback captures the context of the first registrant only; later calls just add
            // their listener to the registry.
            mNetworkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    super.onAvailable(network);
                    if (context != null) {
                        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

                        NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
                        if(capabilities==null){
                            ILog.e(TAG, "NetworkCallback :result capabilities = null");
                            return;
                        }
                        NetworkInfo info = connectivityManager.getNetworkInfo(network);
                        if(info==null){
                            ILog.e(TAG, "NetworkCallback :result networkInfo = null");
                            return;
                        }

                        // Type stays -1 unless NetworkInfo reports connected; cellular is checked
                        // second, so a network with both transports is reported as
                        // TRANSPORT_CELLULAR here.
                        int type = -1;
                        if(info.isConnected()) {
                            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))
                                type = NetworkCapabilities.TRANSPORT_WIFI;
                            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR))
                                type = NetworkCapabilities.TRANSPORT_CELLULAR;
                        }
                        ILog.e(TAG, "NetworkCallback :onAvailable " + type);
                        mCurrentNetworkType = type;
                        onNetworkChange(type);
                    }
                }

                @Override
                public void onLost(Network network) {
                    // Reports -1 to listeners without changing mCurrentNetworkType.
                    onNetworkChange(-1);
                }

                @Override
                public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
                    super.onCapabilitiesChanged(network, networkCapabilities);
                    int type = -1;
                    // Unlike onAvailable, Wi-Fi is preferred here, and a network with neither
                    // transport maps to -1.
                    if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))
                        type = NetworkCapabilities.TRANSPORT_WIFI;
                    else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR))
                        type = NetworkCapabilities.TRANSPORT_CELLULAR;
                    if (mCurrentNetworkType != type) {
                        ILog.e("NetworkCallback", "onCapabilitiesChanged " + mCurrentNetworkType + " -> " + type);
                        mCurrentNetworkType = type;
                        onNetworkChange(type);
                    }
                }

                @Override
                public void onUnavailable() {
                    super.onUnavailable();
                }
            };
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Tracks the system default network, so a switch between Wi-Fi and mobile triggers
            // onAvailable for the new network.
            if (connectivityManager != null)
                connectivityManager.registerDefaultNetworkCallback(mNetworkCallback);
        }
    }

    public static void registerNetworkStatusReceiver(Context context, NetworkStatusReceiver mReceiver) {
        if (mReceiver != null) {
            IntentFilter mNetIntentFilter = new IntentFilter();
            mNetIntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            // Listens for the CONNECTIVITY_ACTION broadcast with no permission restriction.
            context.registerReceiver(mReceiver, mNetIntentFilter);
        }
    }

    public static void unRegisterM2MStatusReceiver(Context context, M2MStatusReceiver mReceiverM2M) {
        if (mReceiverM2M != null)
            context.unregisterReceiver(mReceiverM2M);
    }
    public static void unRegisterNetwork(Context context, OnNetworkChangeListener callback){
        if(callback!=null){
            callbacks.remove(callback.hashCode());
            // The system callback is released only when the last listener is gone and a context is
            // supplied; clearing the field lets the next registerNetwork install a fresh one.
            if(callbacks.size()==0&&mNetworkCallback!=null){
                if (context != null) {
                    ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    if (connectivityManager != null && mNetworkCallback != null) {
                        connectivityManager.unregisterNetworkCallback(mNetworkCallback);
                        mNetworkCallback=null;
                    }
                }
            }
        }
    }

    public static void unRegisterNetworkStatusReceiver(Context context, NetworkStatusReceiver mReceiver) {
        if (mReceiver != null)
            context.unregisterReceiver(mReceiver);
    }
}
