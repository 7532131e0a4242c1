package com.alvoza.helper.proxy;

/**
 * Kinds of link a connection may run over.
 */
public enum P2pType {
    //局域网
    LAN,
    //TCP连接
    P2P_TCP,
    //UDP连接
    P2P_UDP,
    //回放模式
    REPLAY_MODE
}
