/*
 * Callback receiving a transport type, or -1 when there is no network.
 */
package com.alvoza.helper.utils.network;

public interface OnNetworkChangeListener {
    void onNetworkChange(int type);
}
