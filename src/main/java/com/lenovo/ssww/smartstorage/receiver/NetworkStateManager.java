/*
 * Broadcast receiver singleton that, on each intent it receives, reads the active network through
 * NetCheckUtil and passes two flags to every registered listener, both false when nothing is
 * connected. Listeners live in a copy-on-write list, so a listener that adds or removes listeners
 * from inside onChanged does not disturb the loop that is calling them.
 */
package com.lenovo.ssww.smartstorage.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lenovo.ssww.smartstorage.utils.NetCheckUtil;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Receives connectivity changes (registered by NetworkListener.init) and tells the listeners
 * whether the active network is Wi-Fi or cellular; both false means offline.
 */
public class NetworkStateManager extends BroadcastReceiver {

    public interface OnNetworkStateChangedListener {
        void onChanged(boolean isWifi, boolean isCellular);
    }

    private static final NetworkStateManager INSTANCE = new NetworkStateManager();

    private final List<OnNetworkStateChangedListener> mListeners = new CopyOnWriteArrayList<>();

    public static NetworkStateManager getInstance() {
        return INSTANCE;
    }

    public void addNetworkStateChangedListener(OnNetworkStateChangedListener listener) {
        // Null and duplicate listeners are skipped (contains uses equals), so each listener is
        // called once per change.
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeNetworkStateChangedListener(OnNetworkStateChangedListener listener) {
        mListeners.remove(listener);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onReceive(Context context, Intent intent) {
        NetworkInfo info = NetCheckUtil.activeNetwork(context);
        boolean connected = info != null && info.isConnected();
        // getType is reached only when connected, so a null info never reaches it; a connected
        // network of any other type yields false for both flags, the same as offline.
        boolean isWifi = connected && info.getType() == ConnectivityManager.TYPE_WIFI;
        boolean isCellular = connected && info.getType() == ConnectivityManager.TYPE_MOBILE;
        for (OnNetworkStateChangedListener listener : mListeners) {
            listener.onChanged(isWifi, isCellular);
        }
    }
}
