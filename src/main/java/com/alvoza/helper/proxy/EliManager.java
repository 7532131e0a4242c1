/*
 * Contract each connection backend implements, so EliNetHelper can drive it without knowing which
 * one was chosen.
 */
package com.alvoza.helper.proxy;

import java.util.Map;

public interface EliManager {

    void connect(Map<String, String> params);

    void destory();

    void disConnect();

    void reConnect();

    boolean isConnected();

    String getConnectType();

    String getHost();

}
