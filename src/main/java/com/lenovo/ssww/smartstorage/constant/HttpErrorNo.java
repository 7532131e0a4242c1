/*
 * Turns numeric error codes from HTTP responses, the server and the storage device into localized
 * messages. getServerMsg and getDeviceMsg each switch on the code and load a string resource
 * through an application context captured when the class loads. Codes they do not list return the
 * caller's fallback text unchanged. The two maps overlap but differ, so the same code can read
 * differently depending on which method is called. The class must not be loaded before
 * MyApplication.onCreate has stored its context.
 */
package com.lenovo.ssww.smartstorage.constant;

import android.annotation.SuppressLint;
import android.content.Context;

import com.lenovo.ssww.smartstorage.MyApplication;
import com.lenovo.ssww.smartstorage.R;

public class HttpErrorNo {
    /**
     * Read once, during class initialization. If that happens before MyApplication.onCreate
     * assigns the context, this stays null and every mapped case throws NullPointerException;
     * unmapped codes still work, because the default branch never touches it.
     */
    @SuppressLint("StaticFieldLeak")
    private static final Context CONTEXT = MyApplication.getAppContext();

    /**
     * ERROR FOR LOCAL
     */
    public static final int ERR_TOKEN_TIMEOUT = 401;//需要重新登录

    /**
     * 401 and 404 reuse HTTP status values, the 500x codes below are assigned locally, and the
     * negative codes come back from the server or the device.
     */
    public static final int ERR_CONNECT_FAILED = 404;
    /**
     * 连接错误
     */
    public static final int ERR_CONNECT_REFUSED = 5001;
    /**
     * json解析异常
     */
    public static final int ERR_JSON_EXCEPTION = 5000;
    /**
     * 网络异常
     */
    public static final int ERR_NETWORK = 5003;
    /**
     * 无法连接服务器
     */
    public static final int ERR_UNABLE_HOST = 5004;
    /**
     * 参数错误
     */
    public static final int ILLEGAL_ARGUMENT = 5005;
    /**
     * Maps to the no-network message in getServerMsg but to the generic request-failed message in
     * getDeviceMsg.
     */
    public static final int ERR_DEFAULT = 5006;

    /**
     * ERROR FOR DEVICE or USER
     */
    private static final int ERR_ONE_REQUEST = -40000;
    /**
     * 用户身份或权限错误
     */
    public static final int ERR_ONE_NO_LOGIN = -40001;
    /**
     * 请求参数错误
     */
    private static final int ERR_ONE_PARAM = -40002;
    /**
     * 权限错误不是管理员
     */
    public static final int ERR_ONE_PERMISSION = -40003;
    /**
     * 文件不存在
     */
    public static final int ERR_ONE_NO_FOUND = -40004;
    /**
     * 文件已存在
     */
    private static final int ERR_ONE_EXISTED = -40005;
    /**
     * -42010 appears in neither switch, so both methods return optMsg for it.
     */
    public static final int ERR_TASK_PID = -42010;
    /**
     * Mapped only in getServerMsg; getDeviceMsg returns optMsg for -40008.
     */
    private static final int ERR_ONE_SERVER_REQUEST_TIMEOUT = -40008;

    /**
     * 解除绑定失败
     */
    private static final int ERR_UNBIND_DEVICE = -40110;

    /**
     * 删除备份根目录失败
     */
    public static final int ERR_REMOVE_BACKUP_ROOT = -40120;
    /**
     * 盒子子存储空间不够
     */
    public static final int ERR_ONE_DISK_SPACE = -42025;
    /**
     * 访问设备错误
     */
    private static final int ERR_ONE_SERVER_IDENTITY_ERROR = -40001;
    /**
     * 请求参数错误
     */
    private static final int ERR_ONE_SERVER_PARAM = -40002;
    /**
     * 权限错误
     */
    private static final int ERR_ONE_SERVER_PERMISSION = -40003;
    /**
     * 请求错误
     */
    private static final int ERR_ONE_SERVER_REQUEST = -40000;
    /**
     * 打开数据库文件错误
     */
    private static final int ERR_DATA_SQL = -40013;
    /**
     * -40013 and -40014 are mapped only in getDeviceMsg, to the database open and query messages.
     */
    private static final int ERR_DATA_SQL_QUERY = -40014;

    /**
     * Several names share a value: -41001 here and in ERR_ONE_SERVER_NO_USER, and -40000 to -40003
     * in the ERR_ONE_SERVER_ variants. A switch may hold each value only once, so adding a second
     * name for a value that already has a case will not compile.
     */
    public static final int ERR_ONE_NO_USERNAME = -41001;
    /**
     * -41004 gives the captcha message in getServerMsg but the storage-space message in
     * getDeviceMsg.
     */
    private static final int ERR_ONE_USER_SPACE = -41004;
    /**
     * 未注册账号
     */
    private static final int ERR_ONE_SERVER_NO_USER = -41001;
    /**
     * 账号已存在
     */
    private static final int ERR_ONE_SERVER_USER_EXIST = -41003;
    /**
     * 未登录
     */
    private static final int ERR_ONE_SERVER_USER_UNREGISTERED = -41005;
    /**
     * 邀请码无效
     */
    private static final int ERR_ONE_SERVER_CODE_INVALID = -41010;
    /**
     * 邀请码已失效(使用过)
     */
    private static final int ERR_ONE_SERVER_CODE_USED = -41011;
    /**
     * In getServerMsg it shares one message with ERR_ONE_SERVER_USER_EXIST through fall-through.
     */
    private static final int ERR_ONE_SERVER_CODE_USED_EXIST = -41012;
    /**
     * -41013 is listed in neither switch.
     */
    public static final int ERR_ONE_SERVER_CODE_USED_UNUSED = -41013;
    /**
     * 已绑定
     */
    private static final int ERR_ONE_SERVER_DEVICE_BOUND = -45002;
    /**
     * 未找到设备sn
     */
    private static final int ERR_ONE_SERVER_DEVICE_NOT_FOUND = -45004;
    /**
     * 设备不在线
     */
    private static final int ERR_ONE_SERVER_DEVICE_OFFLINE = -45005;
    /**
     * sn错误
     */
    private static final int ERR_ONE_SERVER_INVALID_SN = -45006;
    /**
     * 设备未注册
     */
    private static final int ERR_ONE_SERVER_DEVICE_NOT_UNREGISTERED = -45007;
    /**
     * 手机未找到pinKey
     */
    public static final int ERR_ONE_SERVER_INVALID_PIN_KEY = -41101;
    /**
     * 管理保险柜权限不足
     */
    public static final int ERR_CREATE_SAFE_NOT_ADMIN = -41121;
    /**
     * 传输偏移量错误
     */
    public static final int ERR_TRANS_OFFSET_ERROR = -42012;

    /**
     * 传输偏移量错误
     */
    public static final int ERR_TRANS_OFFSET_OVER_ERROR = -42013;

    /**
     * Grouped with ERR_ONE_SERVER_INVALID_PIN_KEY in getServerMsg, so both PIN-key codes show the
     * same resource as ERR_ONE_PASSWORD.
     */
    public static final int ERR_ONE_SERVER_ERROR_PIN_KEY = -45301;
    /**
     * 盒子未准备就绪
     */
    public static final int ERR_DISK_NOT_PREPARED = -40200;
    /**
     * 密码错误
     */
    private static final int ERR_PASSWORD_ERROR = -42017;
    /**
     * 密码要与旧密码不同
     */
    private static final int ERR_PASSWORD_SAME = -42015;

    /**
     * 不存在临时文件/或参数错误
     */
    public static final int ERR_ONE_UPLOAD_TMP_NOT_EXIST = -42011;

    /**
     * -41002 is mapped in both methods; -45001 only in getDeviceMsg.
     */
    private static final int ERR_ONE_PASSWORD = -41002;
    private static final int ERR_ONE_DELETE_PERM = -45001;

    /**
     * Mapped only in getServerMsg.
     */
    public static final int ERR_ONE_SERVER_BIND_REFUSED = -41031;

    /**
     * Like ERR_SERVER_CLIENT_LOGOUT, ERR_CREATE_SAFE_NOT_ADMIN, the two transfer-offset codes and
     * ERR_ONE_UPLOAD_TMP_NOT_EXIST, this code is in neither switch and falls through to optMsg.
     */
    public static final int ERR_ONE_TASK_EXCEPT = -42026;

    /**
     * 服务端盒子已注销，客户端也要退出登录
     */
    public static final int ERR_SERVER_CLIENT_LOGOUT = -41112;

    /**
     * optMsg is both the fallback and, for ERR_ONE_REQUEST, the input to a substring check, so it
     * must be non-null when that code is passed.
     */
    public static String getServerMsg(int errorNo, String optMsg) {
        switch (errorNo) {
            case ERR_ONE_REQUEST:
                // Example: (-40000, "rename failed") yields the rename-failed message, while
                // (-40000, "upload") yields the generic request-failed one. The match is
                // case-sensitive.
                if (optMsg.contains("rename")) {
                    return CONTEXT.getResources().getString(R.string.tip_rename_file_failed);
                }
                return CONTEXT.getResources().getString(R.string.tip_request_failed);
            case ERR_ONE_NO_LOGIN:
                // Here -40001 is reported as an identity error, whereas getDeviceMsg maps the same
                // code to the log-in-again message.
                return CONTEXT.getResources().getString(R.string.tip_identity_error);
            case ERR_ONE_PARAM:
                return CONTEXT.getResources().getString(R.string.tip_params_error);
            case ERR_ONE_PERMISSION:
                return CONTEXT.getResources().getString(R.string.please_login_with_admin);
            case ERR_ONE_NO_USERNAME:
                return CONTEXT.getResources().getString(R.string.tip_user_no_exist);
            case ERR_ONE_PASSWORD:
                return CONTEXT.getResources().getString(R.string.tip_pvt_error);
            case ERR_ONE_SERVER_USER_UNREGISTERED:
                return CONTEXT.getResources().getString(R.string.tip_user_not_login);
            case ERR_ONE_SERVER_CODE_USED:
                return CONTEXT.getResources().getString(R.string.tip_invite_code_used);
            case ERR_ONE_SERVER_CODE_INVALID:
                return CONTEXT.getResources().getString(R.string.tip_invite_code_invalid1);
            case ERR_ONE_SERVER_DEVICE_BOUND:
                return CONTEXT.getResources().getString(R.string.tip_device_bound);
            // A case without its own return falls through to the next, so both codes share one
            // message.
            case ERR_ONE_SERVER_CODE_USED_EXIST:
            case ERR_ONE_SERVER_USER_EXIST:
                return CONTEXT.getResources().getString(R.string.tip_user_already_exists);
            case ERR_ONE_USER_SPACE:
                return CONTEXT.getResources().getString(R.string.tip_captcha_error);
            case ERR_ONE_SERVER_DEVICE_OFFLINE:
                return CONTEXT.getResources().getString(R.string.tip_device_offline);
            case ERR_ONE_SERVER_DEVICE_NOT_UNREGISTERED:
                return CONTEXT.getResources().getString(R.string.tip_device_not_register);
            case ERR_ONE_SERVER_INVALID_SN:
                return CONTEXT.getResources().getString(R.string.error_device_sn_error);
            case ERR_ONE_SERVER_DEVICE_NOT_FOUND:
                return CONTEXT.getResources().getString(R.string.tip_device_not_found);
            case ERR_ONE_SERVER_INVALID_PIN_KEY:
            case ERR_ONE_SERVER_ERROR_PIN_KEY:
                return CONTEXT.getResources().getString(R.string.tip_pvt_error);
            case ERR_ONE_SERVER_BIND_REFUSED:
                return CONTEXT.getResources().getString(R.string.tips_bind_refused);
            case ERR_ONE_SERVER_REQUEST_TIMEOUT:
                return CONTEXT.getResources().getString(R.string.tip_request_timeout);
            case ERR_TOKEN_TIMEOUT:
                return CONTEXT.getResources().getString(R.string.tip_login_again);
            case ERR_DEFAULT:
            case ERR_NETWORK:
                return CONTEXT.getResources().getString(R.string.network_not_available);
            default:
                // Example: ERR_CONNECT_REFUSED (5001) is not listed, so getServerMsg(5001,
                // "timeout") returns "timeout"; a null optMsg comes back as null.
                return optMsg;
        }

    }

    /**
     * Device-side counterpart. It adds file, password, space, unbind and database codes and drops
     * the invite-code, device-binding, PIN-key, timeout and HTTP 401 codes; ERR_ONE_REQUEST gets
     * the same rename check.
     */
    public static String getDeviceMsg(int errorNo, String optMsg) {
        switch (errorNo) {
            case ERR_ONE_REQUEST:
                if (optMsg.contains("rename")) {
                    return CONTEXT.getResources().getString(R.string.tip_rename_file_failed);
                }
                return CONTEXT.getResources().getString(R.string.tip_request_failed);
            case ERR_ONE_NO_LOGIN:
                // Unlike getServerMsg, -40001 here gives the log-in-again message, the same one
                // getServerMsg returns for HTTP 401.
                return CONTEXT.getResources().getString(R.string.tip_login_again);
            case ERR_ONE_PARAM:
                return CONTEXT.getResources().getString(R.string.tip_params_error);
            case ERR_ONE_PERMISSION:
                return CONTEXT.getResources().getString(R.string.please_login_with_admin);
            case ERR_ONE_NO_USERNAME:
                return CONTEXT.getResources().getString(R.string.tip_user_no_exist);
            case ERR_UNBIND_DEVICE:
                return CONTEXT.getResources().getString(R.string.tip_unbind_device);
            case ERR_REMOVE_BACKUP_ROOT:
                return CONTEXT.getResources().getString(R.string.tip_remove_backup_root);
            case ERR_ONE_SERVER_USER_UNREGISTERED:
                return CONTEXT.getResources().getString(R.string.tip_user_not_login);
            case ERR_ONE_EXISTED:
                return CONTEXT.getResources().getString(R.string.tip_file_exists);
            case ERR_ONE_PASSWORD:
            // -41002 and -42017 share one message.
            case ERR_PASSWORD_ERROR:
                return CONTEXT.getResources().getString(R.string.tip_pvt_error);
            case ERR_PASSWORD_SAME:
                return CONTEXT.getResources().getString(R.string.box_new_same_to_old);
            case ERR_ONE_USER_SPACE:
            // -41004 and -42025 both report insufficient space in this method.
            case ERR_ONE_DISK_SPACE:
                return CONTEXT.getResources().getString(R.string.tip_server_space_insufficient);
            case ERR_DEFAULT:
                return CONTEXT.getResources().getString(R.string.tip_request_failed);
            case ERR_ONE_NO_FOUND:
                return CONTEXT.getResources().getString(R.string.file_not_found);
            case ERR_ONE_DELETE_PERM:
                return CONTEXT.getResources().getString(R.string.tip_manage_perm_deny);
            case ERR_DISK_NOT_PREPARED:
                return CONTEXT.getResources().getString(R.string.tips_device_stop_connect);
            case ERR_DATA_SQL:
                return CONTEXT.getResources().getString(R.string.tip_open_database_error);
            case ERR_DATA_SQL_QUERY:
                return CONTEXT.getResources().getString(R.string.tip_query_database_error);
            case ERR_NETWORK:
                return CONTEXT.getResources().getString(R.string.network_not_available);
            // Codes missing here, including HTTP 401 and ERR_CONNECT_FAILED, return optMsg
            // unchanged.
            default:
                return optMsg;
        }

    }

}
