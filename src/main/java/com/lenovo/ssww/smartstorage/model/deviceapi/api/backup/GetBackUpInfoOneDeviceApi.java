/*
 * Asks the device for the backup client stored under this app's backup path id and hands the
 * stored client name and display name to an optional OnRequestListener. getInfo posts a signed
 * JSON request with method info to /oneapi/v1/backup. It signs the uuid together with the method
 * and session and sends the signature in the NAS-Sign header. The keys it reads back, client_name
 * and display_name, are the ones SetBackUpInfoOneDeviceApi writes for the same path id.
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

public class GetBackUpInfoOneDeviceApi extends BaseOneDeviceApi {
    private static final String TAG = GetBackUpInfoOneDeviceApi.class.getSimpleName();
    /**
     * Optional; with none set the request still goes out, but no callback fires.
     */
    private OnRequestListener listener;

    public GetBackUpInfoOneDeviceApi(LoginEliSt loginEliSt) {
        super(loginEliSt);
    }

    public void getInfo() {
        url = genOneDeviceApiUrl("/oneapi/v1/backup");
        Map<String, Object> body = new HashMap<>(1);
        // The same path id goes into both the body and the signed map, so the signature covers the
        // value that is sent.
        body.put("uuid", Constants.getBackupPathId());

        Map<String, String> signMap = new HashMap<>();
        signMap.put("uuid", Constants.getBackupPathId());
        signMap.put("method", "info");
        signMap.put("session", eliSt);
        // The signed values are the body entry as a string plus method and session, and the method
        // matches the name given to RequestBody below.
        String sign = PcServerSignUtils.getEndSign(eliSt, sid, signMap);
        Map<String, String> headers = new HashMap<>();
        headers.put("NAS-Sign", sign);
        httpUtils.postJson(url, headers, new RequestBody("info", eliSt, body), new OnHttpListener<String>() {
            @Override
            public void onSuccess(String response) {
                if (listener != null) {
                    try {
                        JSONObject json = new JSONObject(response);
                        // On a true result both name fields are read from data; a missing data
                        // object or field throws and is reported as ERR_JSON_EXCEPTION with the
                        // localized message. A false result forwards the server's error code and
                        // msg.
                        boolean isSuccessful = json.getBoolean("result");
                        if (isSuccessful) {
                            JSONObject data = json.getJSONObject("data");
                            if (data != null) {
                                String name = data.getString("client_name");
                                String displayName = data.getString("display_name");
                                listener.onSuccess(url, name, displayName);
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

            @Override
            public void onFailure(Throwable throwable, int errorNo, String strMsg) {
                if (listener != null) {
                    // The failure text may be a JSON error body. If it parses, its code and msg
                    // replace the transport values; otherwise errorNo and strMsg are passed on unchanged.
                    try {
                        JSONObject json = new JSONObject(strMsg);
                        JSONObject error = json.getJSONObject("error");
                        errorNo = error.getInt("code");
                        strMsg = error.getString("msg");
                        listener.onFailure(url, errorNo, strMsg);
                    } catch (JSONException e) {
                        listener.onFailure(url, errorNo, strMsg);
                    }
                }
            }
        });

        // onStart is invoked after postJson has been called, so it follows the hand-off of the
        // request rather than preceding it, and it fires only with a listener set.
        if (listener != null) {
            listener.onStart(url);
        }
    }

    /**
     * Replaces any earlier listener; the callbacks read this field at the moment they run.
     */
    public void setOnRequestListener(OnRequestListener listener) {
        this.listener = listener;
    }

    public interface OnRequestListener {
        void onSuccess(String url, String name, String displayName);

        void onStart(String url);

        void onFailure(String url, int code, String msg);
    }
}
