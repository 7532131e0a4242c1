/*
 * Logs a user into a device and builds the LoginEliSt that describes the session. login posts an
 * access request signed with the eliVt token. httpListener reads the user id, admin level and
 * session from the reply, and getVersion then queries the device version. Only after that reply
 * does genLoginEliSt save the user, default settings and device details and hand the result to the
 * listener. When a listener is set, every failure in this chain ends in its onFailure: HTTP
 * errors, bad JSON, an error reply or a failed version query.
 */
package com.lenovo.ssww.smartstorage.model.deviceapi.api;

import com.lenovo.ssww.smartstorage.R;
import com.lenovo.ssww.smartstorage.constant.Constants;
import com.lenovo.ssww.smartstorage.constant.HttpErrorNo;
import com.lenovo.ssww.smartstorage.db.bean.BackupSettings;
import com.lenovo.ssww.smartstorage.db.bean.Device;
import com.lenovo.ssww.smartstorage.db.bean.UserInfo;
import com.lenovo.ssww.smartstorage.db.bean.UserSettings;
import com.lenovo.ssww.smartstorage.db.dao.BackupSettingDao;
import com.lenovo.ssww.smartstorage.db.dao.DeviceInfoDao;
import com.lenovo.ssww.smartstorage.db.dao.UserInfoDao;
import com.lenovo.ssww.smartstorage.db.dao.UserSettingDao;
import com.lenovo.ssww.smartstorage.http.OnHttpListener;
import com.lenovo.ssww.smartstorage.http.RequestBody;
import com.lenovo.ssww.smartstorage.model.LoginEliSt;
import com.lenovo.ssww.smartstorage.model.deviceapi.api.system.VersionOneDeviceApi;
import com.lenovo.ssww.smartstorage.utils.PcServerSignUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AccessOneDeviceApi extends BaseOneDeviceApi {
    private static final String TAG = "AccessOneDeviceApi";
    /**
     * Token sent in the Bearer header and used to sign the access request.
     */
    private final String eliVt;
    /**
     * Device being accessed; its WAN IP and LAN port form the request address, and genLoginEliSt
     * writes the queried version into it before saving.
     */
    private final Device device;
    private String apiPort;
    private OnAccessListener listener;
    private String sid;
    /**
     * verNo and version are filled by the version reply; the callback order ensures they are set
     * before genLoginEliSt reads them.
     */
    private String verNo;
    private String version;

    public AccessOneDeviceApi(String eliVt, Device device) {
        super(device.getWanIp(), device.getLanPort());
        this.eliVt = eliVt;
        this.device = device;
    }


    public void setApiPort(String apiPort) {
        this.apiPort = apiPort;
    }

    /**
     * Must be set before login: with no listener the access reply is ignored and no version query
     * starts, and genLoginEliSt calls the listener without a null check.
     */
    public void setOnLoginListener(OnAccessListener listener) {
        this.listener = listener;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    /**
     * Runs only after both replies. It saves the user, creates default user and backup settings
     * when none exist for this user and device, and stamps the login time from the current clock.
     */
    private void genLoginEliSt(String userName, int uid, int admin, String session) {
        long loginTime = System.currentTimeMillis();
        UserInfo userInfo = new UserInfo(userName, device.getSn(), admin, uid);
        UserInfoDao.insertOrUpdate(userInfo);

        UserSettings userSettings = UserSettingDao.getSettings(userName);
        if (userSettings == null) {
            userSettings = UserSettingDao.insertDefault(userName);
        }

        BackupSettings backupSettings = BackupSettingDao.getSettings(userName, device.getSn());
        if (backupSettings == null) {
            backupSettings = BackupSettingDao.insertDefault(userName, device.getSn());
        }


        // Set before DeviceInfoDao.insertOrUpdate so the saved device row carries the version just
        // queried.
        device.setVerNo(verNo);
        device.setVersion(version);

        DeviceInfoDao.insertOrUpdate(device);

        LoginEliSt loginEliSt = new LoginEliSt(userInfo, userSettings, device, session, loginTime);
        loginEliSt.setBackupSettings(backupSettings);
        listener.onSuccess(url, loginEliSt);
    }

    private void getVersion(String userName, int uid, int admin, String session) {
        // Queries the same ip and port as the access request, so the version comes from the device
        // just logged into.
        VersionOneDeviceApi mVersionOneDeviceApi = new VersionOneDeviceApi(ip, port);
        mVersionOneDeviceApi.setOnSystemVersionListener(new VersionOneDeviceApi.OnSystemVersionListener() {
            @Override
            public void onStart(String url) {
            }

            @Override
            public void onSuccess(String url, String version, int verNo) {
                // The numeric version is kept as text, e.g. 3 becomes "3", matching the String
                // field that device.setVerNo receives.
                AccessOneDeviceApi.this.verNo = String.valueOf(verNo);
                AccessOneDeviceApi.this.version = version;
                genLoginEliSt(userName, uid, admin, session);
            }

            @Override
            public void onFailure(String url, int errCode, String msg) {
                if (listener != null) {
                    listener.onFailure(url, errCode, msg);
                }
            }
        });
        mVersionOneDeviceApi.query();
    }

    public void login() {
        // Stored in the shared url field so that every callback reports the same address.
        url = genOneDeviceApiUrl("/oneapi/v1/user");
        Map parameters = new HashMap<String, Object>();
        parameters.put("uuid", Constants.getBackupPathId());


        // The signed map repeats the uuid body parameter and adds the method name and session
        // token; the signature travels in the NAS-Sign header.
        Map mapNASSign = new HashMap<String, String>();
        mapNASSign.put("uuid", Constants.getBackupPathId());
        mapNASSign.put("method", "access");
        mapNASSign.put("session", eliVt);
        String sign = PcServerSignUtils.getEndSign(eliVt, "", mapNASSign);

        Map mapHeader = new HashMap<String, String>();
        mapHeader.put("Authorization", "Bearer " + eliVt);
        mapHeader.put("NAS-Sign", sign);
        RequestBody mRequestBody = new RequestBody("access", "", parameters);

        httpUtils.postJson(url, mapHeader, mRequestBody, httpListener);
        if (listener != null) {
            listener.onStart(url);
        }
    }

    private final OnHttpListener httpListener = new OnHttpListener<String>() {
        @Override
        public void onSuccess(String data) {
            if (listener != null) {
                try {
                    JSONObject jsonObject = new JSONObject(data);
                    // A true result carries data.user and data.session; a false one carries
                    // error.code and error.msg, which are passed on unchanged.
                    if (jsonObject.getBoolean("result")) {
                        JSONObject jsonData = jsonObject.getJSONObject("data");
                        JSONObject jsonUser = jsonData.getJSONObject("user");
                        int uid = jsonUser.getInt("uid");
                        // The user name is the uid as text, e.g. uid 1001 gives "1001", and it
                        // keys the stored user and settings.
                        String userName = String.valueOf(uid);
                        int admin = jsonUser.getInt("admin");
                        String session = jsonData.getString("session");

                        // Success is not reported here; the login completes only after the version
                        // query answers.
                        getVersion(userName, uid, admin, session);

                    } else {
                        JSONObject jsonError = jsonObject.getJSONObject("error");
                        int errCode = jsonError.getInt("code");
                        String msg = jsonError.getString("msg");
                        listener.onFailure(url, errCode, msg);
                    }

                } catch (JSONException e) {
                    // A missing field or malformed reply lands here and is reported as
                    // ERR_JSON_EXCEPTION with a localized message.
                    listener.onFailure(url, HttpErrorNo.ERR_JSON_EXCEPTION, context.getResources().getString(R.string.request_error_json_exception));
                }
            }
        }

        @Override
        public void onFailure(Throwable error, int errCode, String msg) {
            // A ConnectException becomes ERR_CONNECT_REFUSED before reporting, while the original
            // message is kept.
            errCode = parseFailure(error, errCode);
            if (listener != null) {
                listener.onFailure(url, errCode, msg);
            }
        }
    };


    // ---------- listener ----------
    public interface OnAccessListener {
        void onStart(String url);

        void onSuccess(String url, LoginEliSt loginEliSt);

        void onFailure(String url, int errCode, String msg);
    }
}
