/*
 * String error codes plus builders for the maps passed to connectFail. Each builder puts the sid
 * under Params.SID and the code under Params.ERROR. The three-argument form also adds the SDK's
 * numeric code as text: for example, getError("abc", ERROR_TIME_OUT, 7) gives {sid=abc,
 * ERROR=-1004, ERROR_CODE=7}.
 */
package com.lenovo.ssww.smartstorage.net.constant;

import java.util.HashMap;
import java.util.Map;

public class Error {
    public static final String ERROR_UNKNOW = "-1000";
    public static final String ERROR_INVALID_SID = "-1001";
    public static final String ERROR_STATUS_DEVICE = "-1002";
    public static final String ERROR_STATUS_NETWORK = "-1003";
    public static final String ERROR_TIME_OUT = "-1004";
    public static final String ERROR_NOT_INIT = "-1005";
    public static final String ERROR_INVALID_PORT = "-1006";

    public static Map<String, String> getError(String sid, String err) {
        Map<String, String> error = new HashMap<>();
        error.put(Params.SID, sid);
        error.put(Params.ERROR, err);
        return error;
    }

    public static Map<String, String> getError(String sid, String err, int code) {
        Map<String, String> error = new HashMap<>();
        error.put(Params.SID, sid);
        error.put(Params.ERROR, err);
        error.put(Params.ERROR_CODE, code + "");
        return error;
    }
}
