/*
 * Central list of cloud service addresses: account and token endpoints under BASE_AUTH_URL,
 * management API endpoints under ONE_SERVER_API, and fixed web page addresses. The two bases are
 * read once from the system properties smartstorage.auth.url and smartstorage.api.url, falling
 * back to built-in defaults. Every constant derived from them is concatenated when the class
 * initializes, so a property set after the class loads changes nothing. The privacy, OSS-based,
 * feedback and BASE_API_URL addresses are plain literals and ignore both properties.
 */
package com.lenovo.ssww.smartstorage.constant;

/**
 * Suppresses every compiler and IDE warning for the whole class.
 */
@SuppressWarnings("ALL")
public class OneServerApi {

    // 基础账号请求
    public static final String BASE_AUTH_URL = System.getProperty("smartstorage.auth.url", "https://account.storage.example/auth");

    /**
     * API地址
     */
    private static final String ONE_SERVER_API = System.getProperty("smartstorage.api.url", "https://api.storage.example/ssww/mgmt/mgmt-service/api");
    /**
     * The version prefix fixes each endpoint's v1 or v2 choice; for example, ONE_SERVER_USER_INFO
     * is ONE_SERVER_API plus /v2/user/info, while ONE_SERVER_USERS uses /v1.
     */
    private static final String ONE_SERVER_V2 = ONE_SERVER_API + "/v2";
    private static final String ONE_SERVER_V1 = ONE_SERVER_API + "/v1";

    /**
     * 用户接口
     */
    public static final String ONE_SERVER_USER_INFO = ONE_SERVER_V2 + "/user/info";
    /**
     * Versions alternate within this group: members and remove use v1, while info and logoff use
     * v2.
     */
    public static final String ONE_SERVER_USERS = ONE_SERVER_V1 + "/user/device/members";
    public static final String ONE_SERVER_DEL_ACCOUNT = ONE_SERVER_V2 + "/user/logoff";
    public static final String ONE_SERVER_REMOVE_USER = ONE_SERVER_V1 + "/user/remove";

    /**
     * 获取用户的终端信息
     */
    public static final String ONE_SERVER_DEVICES = ONE_SERVER_V1 + "/user/devices";
    /**
     * Device info is a v1 call, while the safe-box terminal list below uses v2.
     */
    public static final String ONE_SERVER_DEVICE_INFO = ONE_SERVER_V1 + "/device/info";

    /**
     * 手机端获取隐私空间列表接口
     */
    public static final String ONE_SERVER_SAFE_USER_TERMINAL_LIST = ONE_SERVER_V2 + "/device/user/clients";

    /**
     * 授权获取
     */
    public static final String ONE_SERVER_GET_OAUTH_TOKEN = BASE_AUTH_URL + "/realms/Consumer/protocol/openid-connect/token";
    /**
     * Refresh uses a different realm from the other token endpoints, which all sit in the Consumer
     * realm.
     */
    public static final String ONE_SERVER_REFRESH_TOKEN = BASE_AUTH_URL + "/realms/ExampleRealm/protocol/openid-connect/token";

    /**
     * 服务器授权获取code
     */
    public static final String ONE_SERVER_KEY_CLOAK_CODE = BASE_AUTH_URL + "/realms/Consumer/broker/passport-oidc/endpoint";

    /**
     * 服务器授权获取cookie
     */
    public static final String ONE_SERVER_KEY_CLOAK_COOKIE = BASE_AUTH_URL + "/realms/Consumer/protocol/openid-connect/auth";

    /**
     * 服务器授权获取token
     */
    public static final String ONE_SERVER_KEY_CLOAK_UDS_TOKEN = BASE_AUTH_URL + "/realms/Consumer/protocol/openid-connect/token";

    /**
     * 获取综合服务PIN码
     */
    public static final String ONE_SERVER_GET_PIN = ONE_SERVER_V2 + "/device/pin";

    /**
     * 校验综合服务PIN码
     */
    public static final String ONE_SERVER_VERIFY_PIN = ONE_SERVER_V2 + "/device/pin/verify";

    /**
     * 隐私空间的PIN码
     */
    public static final String ONE_SERVER_SAFE_BOX_PIN = ONE_SERVER_V2 + "/client/safebox/pin";

    /**
     * 校验隐私空间的pin码
     */
    public static final String ONE_SERVER_SAFE_BOX_VERIFY_PIN = ONE_SERVER_V2 + "/client/safebox/pin/verify";

    /**
     * 修改私密空间的PIN码
     */
    public static final String ONE_SERVER_SAFE_BOX_MODIFY_PIN = ONE_SERVER_V2 + "/client/safebox/pin/modify";

    /**
     * 隐私空间使用终端列表
     */
    public static final String ONE_SERVER_SAFE_BOX_TERMINAL_LIST = ONE_SERVER_V2 + "/device/user/safebox";

    /**
     * PC绑定，需要获取access token
     */
    public static final String ONE_SERVER_OAUTH_LENOVO = ONE_SERVER_V2 + "/oauth/partner";
    /**
     * Sibling of the /v2/oauth/partner path above; the two differ only in the last segment.
     */
    public static final String ONE_SERVER_OAUTH_LENOVO_LOGIN = ONE_SERVER_V2 + "/oauth/lenovo";

    /**
     * 用户邀请相关接口服务地址
     */
    public static final String ONE_SERVER_USER_INVITE_CODE_JOIN = ONE_SERVER_V1 +"/user/invite/code/join"; // 用户加入
    /**
     * The invite endpoints are all v1, and this detail path is also the prefix of the join path
     * above.
     */
    public static final String ONE_SERVER_USER_INVITE_CODE_DETAIL = ONE_SERVER_V1 +"/user/invite/code";   // 查询邀请码
    public static final String ONE_SERVER_USER_INVITE_GEN_CODE = ONE_SERVER_V1 +"/user/invite/gen/code";  // 生成邀请码

    /**
     * WEB页面URL
     */
    // 隐私协议
    public static final String ONE_SERVER_PRIVACY = "https://www.vendor.example/privacy";

    // 登录页面的URL地址. The page that opens it appends a fresh state and nonce for each login.
    public static final String WEB_LOGIN_URL = BASE_AUTH_URL + "/realms/Consumer/protocol/openid-connect/auth?" +
            "client_id=YOUR_CLIENT_ID&response_mode=fragment&response_type=code&scope=offline_access";

    // oss地址前缀
    public static final String BASE_OSS_URL = "https://download.storage.example";
    // 开源协议地址
    public static final String OPEN_SOURCE_CODE_LICENSE = BASE_OSS_URL + "/pc-client-update/meta/license/open_source/android.html";
    // 帮助地址
    public static final String ONE_SERVER_HELP_PAGER1 = BASE_OSS_URL + "/pc-client-update/meta/help/app/FAQ1/page.html";
    /**
     * Differs from ONE_SERVER_HELP_PAGER1 only in the FAQ folder.
     */
    public static final String ONE_SERVER_HELP_PAGER2 = BASE_OSS_URL + "/pc-client-update/meta/help/app/FAQ2/page.html";


    // API基础地址
    public static final String BASE_API_URL = "https://api.storage.example/ssww/mgmt/mgmt-service";
    // 反馈意见地址
    public static final String ONE_SERVER_FEEDBACK = "https://feedback.storage.example/smart-storage-consumer";
}
