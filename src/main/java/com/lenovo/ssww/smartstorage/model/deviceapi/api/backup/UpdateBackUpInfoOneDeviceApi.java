/*
 * Sends an "update" call to the backup endpoint that sets the display name for one backup entry,
 * chosen by the backup path id and the device model from Constants. updateInfo builds the request
 * body and a matching signature map, signs the map with the session and sid into a NAS-Sign
 * header, and posts the body as JSON. The reply becomes OnRequestListener callbacks: onSuccess,
 * onFailure with the server's error code and message, or onFailure with the JSON-error code when
 * the reply cannot be read.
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

public class UpdateBackUpInfoOneDeviceApi extends BaseOneDeviceApi {

    private static final String TAG = "UpdateBackUpInfoOneDeviceApi";
    /**
     * Read when the reply arrives, not when the call is made; if it is null then, the reply is not
     * parsed at all.
     */
    private OnRequestListener listener;


    public UpdateBackUpInfoOneDeviceApi(LoginEliSt loginEliSt) {
        super(loginEliSt);
    }

    public void setOnRequestListener(OnRequestListener listener) {
        this.listener = listener;
    }


    /**
     * display goes into the body and the signed map as display_name; uuid and client_name come
     * from Constants, so each call targets the same entry.
     */
    public void updateInfo(String display){
        url = genOneDeviceApiUrl("/oneapi/v1/backup");
        Map<String, Object> paramsMap = new HashMap<>(3);
        paramsMap.put("uuid", Constants.getBackupPathId());
        String clientName = Constants.DEVICE_MODEL;
        paramsMap.put("client_name", clientName);
        paramsMap.put("display_name", display);
        // The signature covers these values plus method and session, so a field added to paramsMap
        // must be added here too or the signed set and the body no longer match.
        Map<String, String> signMap = new HashMap<>();
        signMap.put("uuid", Constants.getBackupPathId());
        signMap.put("client_name", clientName);
        signMap.put("display_name", display);
        signMap.put("method", "update");
        signMap.put("session", eliSt);
        String endSign = PcServerSignUtils.getEndSign(eliSt, sid, signMap);
        Map<String, String> headersMap = new HashMap<>();
        headersMap.put("NAS-Sign", endSign);
        RequestBody requestBody = new RequestBody("update", eliSt, paramsMap);
        httpUtils.postJson(url, headersMap, requestBody, new OnHttpListener<String>() {
            @Override
            public void onSuccess(String result) {
                if (listener != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        boolean isSuc = jsonObject.getBoolean("result");
                        if (!isSuc) {
                            JSONObject error = jsonObject.getJSONObject("error");
                            int code = error.getInt("code");
                            String msg = error.getString("msg");
                            listener.onFailure(url, code, msg);
                        } else {
                            // getJSONObject throws when data is missing or is not an object, so
                            // that case ends in the JSON-error failure below rather than in
                            // onSuccess.
                            JSONObject data = jsonObject.getJSONObject("data");
                            if (data != null){
                                listener.onSuccess(url);
                            }
                        }
                    } catch (JSONException e) {
                        listener.onFailure(url, HttpErrorNo.ERR_JSON_EXCEPTION, context.getResources().getString(R.string.request_error_json_exception));
                    }
                }
            }

            @Override
            public void onFailure(Throwable throwable, int responseState, String exceptionTips) {
                if (listener != null) {
                    listener.onFailure(url, responseState, exceptionTips);
                }
            }
        });

        // Runs after postJson returns, so onStart follows the hand-off of the request instead of
        // coming before it.
        if (listener != null) {
            listener.onStart(url);
        }
    }

    public interface OnRequestListener {
        void onStart(String url);

        void onSuccess(String url);

        void onFailure(String url, int code, String msg);
    }
}
