/*
 * Four connection-mode constants with no fields or behaviour.
 */
package com.lenovo.ssww.smartstorage.net.proxy;

public enum P2pType {
    LAN,
    P2P_TCP,
    P2P_UDP,
    REPLAY_MODE
}
