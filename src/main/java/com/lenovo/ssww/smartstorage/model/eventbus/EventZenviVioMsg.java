/*
 * Immutable event that reports a p2p connection result: its connection type, a port and an error
 * code. Only the type and port have getters; errorCode can be seen only through toString.
 */
package com.lenovo.ssww.smartstorage.model.eventbus;

public class EventZenviVioMsg {
    //p2p连接类型
    private final int p2pType;
    private final int port;
    private final int errorCode;

    public EventZenviVioMsg(int p2pType, int port, int errorCode) {
        this.p2pType = p2pType;
        this.port = port;
        this.errorCode=errorCode;
    }

    public int getP2pType() {
        return p2pType;
    }

    public int getPort() {
        return port;
    }

    @Override
    public String toString() {
        return "EventZenviVioMsg{" +
                "p2pType=" + p2pType +
                ", port=" + port +
                ", errorCode=" + errorCode +
                '}';
    }
}
