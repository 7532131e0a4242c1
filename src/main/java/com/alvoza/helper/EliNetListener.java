/*
 * Receives the connection-state events that EliNetHelper broadcasts to each registered listener.
 */
package com.alvoza.helper;

import java.util.Map;

public interface EliNetListener {

    void connecting();

    void connectSuccess(Map<String, String> result);

    void connectFail(Map<String, String> result);

    void disConnect(String sid);

    void reConnecting();
}
