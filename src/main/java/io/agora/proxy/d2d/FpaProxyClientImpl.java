/*
 * Connects the public client to a native library that is loaded once when the class initializes.
 * Most methods forward straight to native functions. startConnClient also stores two listeners in
 * static fields, and the private handle methods, which have no Java caller, pass events on to
 * those fields. All connections share the fields, so each start replaces the listeners set by the
 * previous one.
 */
package io.agora.proxy.d2d;

class FpaProxyClientImpl {

    private FpaProxyClientImpl() {
    }

    private static volatile boolean LibraryLoaded = false;
    static {
        loadLibrary();
    }
    private static void loadLibrary() {
        // Taking the class lock and checking the volatile flag stops the library loading twice if
        // loadLibrary runs outside the static initializer.
        synchronized (FpaProxyClientImpl.class) {
            if (!LibraryLoaded) {
                System.loadLibrary("agora_dtd");
                LibraryLoaded = true;
            }
        }
    }

    static String initialize(ConfigInfo config) {
        return Init(config);
    }

    static native void MakeTestCrash();

    static String getSdkVersion() {
        return GetSdkVersion();
    }

    static String getSdkBuildInfo() {
        return GetSdkBuildInfo();
    }


    private static final Object CallbackLocker = new Object();
    private static ISessionDisconnect mSessionDisconnect = null;
    private static INotifyMessage mNotifyMessage = null;

    private static void handleSessionDisconnect(ConnectionInfo connectionInfo) {
        // The unlocked null check skips the lock when no listener is set. The check repeats under
        // the lock because the field may change in between.
        if (mSessionDisconnect == null) return;

        synchronized (CallbackLocker) {
            if (mSessionDisconnect != null) {
                mSessionDisconnect.onDisconnect(connectionInfo);
            }
        }
    }

    private static void handleNotifyMessage(String json) {
        if (mNotifyMessage == null) return;

        synchronized (CallbackLocker) {
            if (mNotifyMessage != null) {
                mNotifyMessage.onNotify(json);
            }
        }
    }

    static ConnectResultValue startConnClient(String clientId, String serverId,
                                              int port, ISessionDisconnect callback,
                                              INotifyMessage notifyMessage) {
        synchronized (CallbackLocker) {
            // Both listeners are assigned under the lock the handlers use, so no handler calls a
            // listener while it is being replaced. Passing null clears a listener.
            mSessionDisconnect = callback;
            mNotifyMessage = notifyMessage;
        }

        return StartConnClient(clientId, serverId, port);
    }

    static int stopConnClient(String connId) {
        return StopConnClient(connId);
    }



    static int addClientPortMapping(String connId, int local_port, int target_port) {
        return AddClientPortMapping(connId, local_port, target_port);
    }

    static int deleteClientPortMapping(String connId, int target_port) {
        return DeleteClientPortMapping(connId, target_port);
    }


    private static native String GetSdkVersion();
    private static native String GetSdkBuildInfo();
    private static native String Init(ConfigInfo config);
    private static native ConnectResultValue StartConnClient(String entry, String dst_server, int dst_port);
    private static native int StopConnClient(String connId);
    private static native int AddClientPortMapping(String connId, int local_port, int target_port);
    private static native int DeleteClientPortMapping(String connId, int target_port);

}
