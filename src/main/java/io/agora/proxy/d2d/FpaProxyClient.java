package io.agora.proxy.d2d;

/**
 * Public entry point; every call delegates to FpaProxyClientImpl, whose class initialization loads
 * the native library.
 */
public final class FpaProxyClient {

    private String mInstallId;

    /**
     * The instance is created on the first getInstance call, and class initialization makes that
     * thread-safe.
     */
    private static final class InstanceHolder {
        static final FpaProxyClient sInstance = new FpaProxyClient();
    }

    public static FpaProxyClient getInstance() {
        return InstanceHolder.sInstance;
    }

    /**
     * Static, unlike startConnClient, so it works without getInstance.
     */
    public static int stopConnClient(String connId) {
        return FpaProxyClientImpl.stopConnClient(connId);
    }

    public static String getSdkVersion() {
        return FpaProxyClientImpl.getSdkVersion();
    }

    public static String getSdkBuildInfo() {
        return FpaProxyClientImpl.getSdkBuildInfo();
    }

    /**
     * Get the ID of this SDK installation instance
     * @return installation instance ID
     */
    public String getInstallId() {
        // Null until initialize has run; a later initialize call replaces it.
        return mInstallId;
    }

    /**
     * Initialize Fpa proxy client with configuration
     *
     * @param config Configuration for Fpa proxy client initialization
     * @throws RuntimeException if configuration is null
     */
    public void initialize(ConfigInfo config) {
        // Rejected here so the native Init never receives a null config.
        if (config == null) {
            throw new RuntimeException("ConfigInfo must be set");
        }

        mInstallId = FpaProxyClientImpl.initialize(config);
    }

    /**
     * start a connection.
     *
     * @param clientId
     *                 The pair code identifying this client
     * @param serverId
     *                 The pair code to identify the pair server
     * @param port
     *                 The target port on the server side
     * @param callback
     *                 Called when the session disconnects
     * @param notifyMessage
     *                 Called with notification messages
     * @return The connection result, holding the error type and connection id.
     */
    public ConnectResultValue startConnClient(String clientId, String serverId,
                                              int port, ISessionDisconnect callback,
                                              INotifyMessage notifyMessage) {
        // The callbacks given here replace those from any earlier call for every connection, since
        // only one pair is stored.
        return FpaProxyClientImpl.startConnClient(clientId, serverId, port, callback, notifyMessage);
    }

    /**
     * Add port mapping from client side to server side.
     * <p>
     * See {@link #deleteClientPortMapping(String, int)} for removing a mapping
     *
     * @param connId
     * -- Connection id
     *
     * @param local_port
     * -- TCP listen port number in client-side.
     *
     * @param target_port
     * -- target port for server.
     *
     * @return the result code from the native layer.
     */
    public int addClientPortMapping(String connId, int local_port, int target_port) {
        return FpaProxyClientImpl.addClientPortMapping(connId, local_port, target_port);
    }

    /**
     * Delete client/server port mapping
     *
     * @param connId
     * -- Connection id
     *
     * @param target_port
     * -- target port for server.
     *
     * @return the result code from the native layer.
     */
    public int deleteClientPortMapping(String connId, int target_port) {
        return FpaProxyClientImpl.deleteClientPortMapping(connId, target_port);
    }

    @Deprecated
    public void MakeADemoCrash() {
        // Forces a native crash on purpose.
        FpaProxyClientImpl.MakeTestCrash();
    }

    // Singleton; use getInstance()
    private FpaProxyClient() {
    }

}
