/*
 * Defines the named integer codes for connection outcomes. Zero means success. Negative values are
 * grouped by source: -500 and -1001 to -1006 for the server, the -2000 range for the host side and
 * the -3000 range for the client side.
 */
package io.agora.proxy.d2d;

public final class ErrorCode {
    // connect success
    public static final int CONN_ERROR_NONE = 0;

    // server side code
    public static final int CONN_BAD_PORT = -500;
    public static final int CONN_SERVER_POST_UNKNOWDATA = -1001;    // post包格式和内容错误
    public static final int CONN_SERVER_UNKNOWNROLE = -1002;        // 角色既非主播也非观众(保留)
    public static final int CONN_SERVER_INVALID_SID = -1003;        // SessionId非法(保留)
    public static final int CONN_SERVER_NO_VALID_TAT = -1004;       // 没有可用的tat
    public static final int CONN_SERVER_HOST_NOT_EXIST = -1005;     // 已无客户端对应当前SessionId
    public static final int CONN_SERVER_UNKNOWNINFO_ERROR = -1006; // 服务端其余异常
    // host and client code
    public static final int CONN_HOST_RENDEZVOUS_SERVER_ERROR = -2000;
    /**
     * The two rendezvous errors sit at the base values -2000 and -3000 of the host and client
     * ranges, and the other codes in each range count down from them.
     */
    public static final int CONN_CLIENT_RENDEZVOUS_SERVER_ERROR = -3000;
    public static final int CONN_HOST_BAD_SESSION_ID = -2001;
    public static final int CONN_HOST_REGISTER_TAT_SERVER_TIMEOUT = -2002;
    public static final int CONN_HOST_REGISTER_TAT_SERVER_FAIL = -2003;
    public static final int CONN_HOST_SESSION_ID_NOT_REGISTERED = -2004;
    public static final int CONN_HOST_SESSION_ID_ALREADY_REGISTERED = -2005;
    public static final int CONN_HOST_TUNNEL_NOT_EXIST = -2006;
    public static final int CONN_HOST_LOCAL_PORT_ALREADY_USED = -2007;
    public static final int CONN_HOST_LOCAL_PORT_NOT_MAPPED = -2008;
    public static final int CONN_HOST_LOCAL_PORT_NOT_LISTENED = -2009;
    public static final int CONN_HOST_MISSING_CONFIGURATION = -2010;
    /**
     * Host codes run from -2001 to -2011 with no gaps, so the next free host code is -2012.
     */
    public static final int CONN_HOST_NOMEMORY = -2011;
    public static final int CONN_CLIENT_CONNECT_HOST_TIMEOUT = -3001;
    /**
     * This code, -3011, is listed among the lower client codes. Client codes as a whole still run
     * from -3001 to -3012 with no gaps, so a new one would start at -3013.
     */
    public static final int CONN_CLIENT_CONNECT_TAT_FAIL = -3011;
    public static final int CONN_CLIENT_CONNECT_HOST_FAIL = -3002;
    public static final int CONN_CLIENT_SESSION_ID_NOT_REGISTERED = -3003;
    public static final int CONN_CLIENT_SESSION_ID_ALREADY_REGISTERED = -3004;
    public static final int CONN_CLIENT_TUNNEL_NOT_EXIST = -3005;
    public static final int CONN_CLIENT_LOCAL_PORT_ALREADY_USED = -3006;
    public static final int CONN_CLIENT_LOCAL_PORT_NOT_MAPPED = -3007;
    public static final int CONN_CLIENT_LOCAL_PORT_NOT_LISTENED = -3008;
    public static final int CONN_CLIENT_MISSING_CONFIGURATION = -3009;
    public static final int CONN_CLIENT_NOMEMORY = -3010;
    public static final int CONN_CLIENT_REG_NIC_FAIL_RSP = -3012;
}
