/*
 * Callbacks that EliNetHelper passes to each registered listener as a backend connects, fails,
 * drops or reconnects.
 */
package com.lenovo.ssww.smartstorage.net;

import java.util.Map;

public interface EliNetListener {
    void connecting();

    void connectSuccess(Map<String, String> params);

    void connectFail(Map<String, String> error);

    void disConnect(String sid);

    void reConnecting();
}
