/*
 * Sends the constructor's token to a server endpoint together with a description of this client,
 * and refreshes the locally held user record from the reply. oauthLenovo requires LoginManage to
 * already hold a OneServerUserInfo, and the shared httpListener field handles the reply. On
 * success the returned user fields are copied onto that LoginManage object. The object is then
 * saved through OneServerUserInfoDao and set back on LoginManage, and only after that is the
 * OnServerOauthLenovoListener told.
 */
package com.lenovo.ssww.smartstorage.model.serverapi.api;

import com.lenovo.ssww.smartstorage.MyApplication;
import com.lenovo.ssww.smartstorage.R;
import com.lenovo.ssww.smartstorage.constant.Constants;
import com.lenovo.ssww.smartstorage.constant.OneServerApi;
import com.lenovo.ssww.smartstorage.db.bean.OneServerUserInfo;
import com.lenovo.ssww.smartstorage.db.dao.OneServerUserInfoDao;
import com.lenovo.ssww.smartstorage.http.OnHttpListener;
import com.lenovo.ssww.smartstorage.model.LoginManage;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OneServerOauthLenovoApi extends OneServerBaseApi {
    private static final String TAG = "OneServerOauthLenovoApi";
    private OnServerOauthLenovoListener onServerOauthLenovoListener;

    /**
     * The given value becomes the inherited eliVt field, which oauthLenovo puts after Bearer in
     * the Authorization header.
     */
    public OneServerOauthLenovoApi(String eli_vt) {
        this.eliVt = eli_vt;
    }

    public void oauthLenovo() {
        // Without stored user info the call returns silently, with no onStart and no callback.
        // This is because the success path updates that existing object rather than creating a new
        // one.
        if (LoginManage.getInstance().getOneServerUserInfo() == null) return;
        url = OneServerApi.ONE_SERVER_OAUTH_LENOVO_LOGIN;
        if (onServerOauthLenovoListener != null) {
            onServerOauthLenovoListener.onStart(url);
        }
        Map<String, String> params = new HashMap<>();
        params.put("client", "android");
        params.put("client_uuid", Constants.getBackupPathId());
        params.put("client_model", Constants.DEVICE_MODEL);
        params.put("client_name", Constants.DEVICE_MODEL);
        params.put("client_elink", "v3");
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer " + eliVt);
        httpUtils.get(url, headers, params, httpListener);
    }

    /**
     * The listener is a raw OnHttpListener, so the reply arrives as Object and is turned into text
     * with String.valueOf before parsing. It reads onServerOauthLenovoListener only when the reply
     * comes, so setOnListener works any time before then.
     */
    private final OnHttpListener httpListener = new OnHttpListener() {

        @Override
        public void onFailure(Throwable error, int errorNo, String strMsg) {
            if (onServerOauthLenovoListener != null) {
                onServerOauthLenovoListener.onFailure(url, errorNo, strMsg);
            }
        }

        @Override
        public void onSuccess(Object result) {
            if (onServerOauthLenovoListener != null) {
                try {
                    JSONObject jo = new JSONObject(String.valueOf(result));
                    boolean callResult = jo.getBoolean("result");
                    if (callResult) {
                        // The fields are written one by one onto the stored object. If a later key
                        // such as login_at is missing, JSONException stops the sequence after the
                        // earlier setters have already run, and nothing is saved.
                        JSONObject jsonObject = jo.getJSONObject("data").getJSONObject("user");

                        OneServerUserInfo oneServerUserInfo = LoginManage.getInstance().getOneServerUserInfo();

                        oneServerUserInfo.setUid(jsonObject.getString("uid"));
                        oneServerUserInfo.setUsername(jsonObject.getString("username"));
                        oneServerUserInfo.setNation(jsonObject.getString("nation"));
                        oneServerUserInfo.setNickname(jsonObject.getString("nickname"));
                        oneServerUserInfo.setCreateAt(jsonObject.getLong("create_at"));
                        oneServerUserInfo.setLoginAt(jsonObject.getLong("login_at"));
                        OneServerUserInfoDao.insertOrUpdate(oneServerUserInfo);

                        LoginManage.getInstance().setOneServerUserInfo(oneServerUserInfo);
                        onServerOauthLenovoListener.onSuccess(url, oneServerUserInfo);
                    } else {
                        String error = jo.getJSONObject("error").getString("msg");
                        int errorCode = jo.getJSONObject("error").getInt("code");
                        onServerOauthLenovoListener.onFailure(url, errorCode, error);
                    }

                } catch (JSONException e) {
                    // JSON problems here report -40002 with the tip_params_error text, where the
                    // other request classes use ERR_JSON_EXCEPTION.
                    onServerOauthLenovoListener.onFailure(url, -40002, MyApplication.getAppContext().getResources().getString(R.string.tip_params_error));
                }
            }
        }
    };

    public interface OnServerOauthLenovoListener {
        void onStart(String url);

        void onSuccess(String url, OneServerUserInfo oneServerUserInfo);

        void onFailure(String url, int errorNo, String strMsg);
    }

    public void setOnListener(OnServerOauthLenovoListener onServerOauthLenovoListener) {
        this.onServerOauthLenovoListener = onServerOauthLenovoListener;
    }
}
