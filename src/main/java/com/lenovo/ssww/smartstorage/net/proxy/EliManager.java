/*
 * Backend contract that EliNetHelper drives: connect, status, disconnect, reconnect, teardown and
 * host lookup.
 */
package com.lenovo.ssww.smartstorage.net.proxy;

import java.util.Map;

public interface EliManager {
    void connect(Map<String, String> params);

    boolean isConnected();

    void disConnect();

    void reConnect();

    void destory();

    String getConnectType();

    String getHost();
}
