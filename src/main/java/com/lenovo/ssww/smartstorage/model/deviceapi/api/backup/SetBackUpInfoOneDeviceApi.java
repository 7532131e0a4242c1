/*
 * Sends this device's backup-client details for the app's backup path id as a signed JSON request
 * with method new to /oneapi/v1/backup. The body carries the path id, the fixed client name
 * Android and the device model as display name. The same three values plus method and session are
 * signed, and the signature goes in the NAS-Sign header. GetBackUpInfoOneDeviceApi reads
 * client_name and display_name back for the same path id.
 */
package com.lenovo.ssww.smartstorage.model.deviceapi.api.backup;

import com.lenovo.ssww.smartstorage.R;
import com.lenovo.ssww.smartstorage.constant.Constants;
import com.lenovo.ssww.smartstorage.constant.HttpErrorNo;
import com.lenovo.ssww.smartstorage.http.OnHttpListener;
import com.lenovo.ssww.smartstorage.http.RequestBody;
import com.lenovo.ssww.smartstorage.model.LoginEliSt;
import com.lenovo.ssww.smartstorage.model.deviceapi.api.BaseOneDeviceApi;
import com.lenovo.ssww.smartstorage.utils.PcServerSignUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SetBackUpInfoOneDeviceApi extends BaseOneDeviceApi {
    private static final String TAG = SetBackUpInfoOneDeviceApi.class.getSimpleName();
    private OnRequestListener listener;

    public SetBackUpInfoOneDeviceApi(LoginEliSt loginEliSt) {
        super(loginEliSt);
    }

    public void setInfo() {
        url = genOneDeviceApiUrl("/oneapi/v1/backup");
        Map<String, Object> body = new HashMap<>(3);
        body.put("uuid", Constants.getBackupPathId());
        body.put("client_name", "Android");
        body.put("display_name", Constants.DEVICE_MODEL);

        Map<String, String> signMap = new HashMap<>();
        // Each body entry is repeated as a string in the signed map; a value added to the body
        // alone would not be covered by the signature.
        signMap.put("uuid", Constants.getBackupPathId());
        signMap.put("client_name", "Android");
        signMap.put("display_name", Constants.DEVICE_MODEL);
        signMap.put("method", "new");
        signMap.put("session", eliSt);
        String sign = PcServerSignUtils.getEndSign(eliSt, sid, signMap);
        Map<String, String> headers = new HashMap<>();
        headers.put("NAS-Sign", sign);

        httpUtils.postJson(url, headers, new RequestBody("new", eliSt, body), new OnHttpListener<String>() {
            @Override
            public void onSuccess(String response) {
                if (listener != null) {
                    try {
                        JSONObject json = new JSONObject(response);
                        boolean isSuccessful = json.getBoolean("result");
                        // Success is reported only when result is true and a data object is
                        // present, and the contents of data are not read. A false result forwards
                        // the server's error code and msg.
                        if (isSuccessful) {
                            JSONObject data = json.getJSONObject("data");
                            if (data != null) {
                                listener.onSuccess(url);
                            }
                        } else {
                            JSONObject error = json.getJSONObject("error");
                            int code = error.getInt("code");
                            String msg = error.getString("msg");
                            listener.onFailure(url, code, msg);
                        }
                    } catch (JSONException e) {
                        listener.onFailure(url, HttpErrorNo.ERR_JSON_EXCEPTION, context.getResources().getString(R.string.request_error_json_exception));
                    }
                }
            }

            // Unlike the other backup calls, a transport failure is passed on as is, without
            // trying to parse strMsg as a JSON error body.
            @Override
            public void onFailure(Throwable throwable, int errorNo, String strMsg) {
                if (listener != null) {
                    listener.onFailure(url, errorNo, strMsg);
                }
            }
        });

        // onStart is called after postJson, and only with a listener set.
        if (listener != null) {
            listener.onStart(url);
        }
    }

    public void setOnRequestListener(OnRequestListener listener) {
        this.listener = listener;
    }

    public interface OnRequestListener {
        void onSuccess(String url);

        void onStart(String url);

        void onFailure(String url, int code, String msg);
    }
}
