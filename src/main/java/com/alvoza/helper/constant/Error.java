/*
 * Holds the error codes reported in connectFail maps, plus builders for those maps keyed by Params
 * names. The codes are negative numbers kept as strings.
 */
package com.alvoza.helper.constant;

import java.util.HashMap;
import java.util.Map;

public class Error {

    //未知错误
    public static final String ERROR_UNKNOW = "-1000";
    //设备不存在 或者 sid不正确
    public static final String ERROR_INVALID_SID = "-1001";
    //设备状态不可用
    public static final String ERROR_STATUS_DEVICE = "-1002";
    //网络状况不稳定
    public static final String ERROR_STATUS_NETWORK = "-1003";
    //连接超时
    public static final String ERROR_TIME_OUT = "-1004";

    //未启动SDK 以及 EliNetHelper 必须先调用 init
    public static final String ERROR_NOT_INIT = "-1005";

    //错误的端口
    public static final String ERROR_INVALID_PORT = "-1006";


    /**
     * Adds the raw backend code in decimal. Example: getError("abc", ERROR_TIME_OUT, 7) yields sid
     * "abc", ERROR "-1004" and ERROR_CODE "7".
     */
    public static Map<String, String> getError(String sid, String error, int error_code) {
        Map<String, String> error_result = new HashMap<>();
        error_result.put(Params.SID, sid);
        error_result.put(Params.ERROR, error);
        error_result.put(Params.ERROR_CODE, String.valueOf(error_code));
        return error_result;
    }

    /**
     * Same map without ERROR_CODE, used where no backend code exists.
     */
    public static Map<String, String> getError(String sid, String error) {
        Map<String, String> error_result = new HashMap<>();
        error_result.put(Params.SID, sid);
        error_result.put(Params.ERROR, error);
        return error_result;
    }
}
