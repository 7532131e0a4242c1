/*
 * Callback receiving a session id, connection type and error code.
 */
package com.alvoza.helper.utils.network;

public interface OnM2MChangeListener {
    void onM2MChange(String sid, int p2pType, int code);
}
