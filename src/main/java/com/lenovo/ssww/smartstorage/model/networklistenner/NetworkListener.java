/*
 * Registers the NetworkStateManager receiver for connectivity broadcasts once for each
 * Application, and adds or removes activities as its listeners.
 */
package com.lenovo.ssww.smartstorage.model.networklistenner;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;

import com.lenovo.ssww.smartstorage.receiver.NetworkStateManager;

/**
 * Starts listening for connectivity changes for the whole app, and lets an activity that
 * implements NetworkStateManager.OnNetworkStateChangedListener observe them.
 */
public class NetworkListener {

    private static final NetworkListener INSTANCE = new NetworkListener();
    private Application mApplication;

    public static NetworkListener getInstance() {
        return INSTANCE;
    }

    @SuppressWarnings("deprecation")
    public void init(Application application) {
        // A repeat call with the same Application returns here, so the receiver is not registered
        // twice; a different Application registers it again.
        if (mApplication == application) {
            return;
        }
        mApplication = application;
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // From Android 13 a receiver registered at runtime has to state whether it is exported;
        // RECEIVER_NOT_EXPORTED keeps other apps from sending broadcasts to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            application.registerReceiver(NetworkStateManager.getInstance(), filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            application.registerReceiver(NetworkStateManager.getInstance(), filter);
        }
    }

    public void registerObserver(Activity activity) {
        // An activity that does not implement the listener interface is ignored, so callers may
        // pass any activity.
        if (activity instanceof NetworkStateManager.OnNetworkStateChangedListener) {
            NetworkStateManager.getInstance().addNetworkStateChangedListener((NetworkStateManager.OnNetworkStateChangedListener) activity);
        }
    }

    public void unRegisterObserver(Activity activity) {
        if (activity instanceof NetworkStateManager.OnNetworkStateChangedListener) {
            NetworkStateManager.getInstance().removeNetworkStateChangedListener((NetworkStateManager.OnNetworkStateChangedListener) activity);
        }
    }
}
