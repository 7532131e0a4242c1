/*
 * Queries the device's chdir_status through /oneapi/v1/sys and passes the integer status it
 * returns to an optional OnRequestListener. getStatus posts one signed JSON request whose
 * RequestBody method is backup. It signs cmd, method and session and sends the signature in the
 * NAS-Sign header. Server errors, transport failures and unparsable responses all arrive through
 * onFailure with a code and message.
 */
package com.lenovo.ssww.smartstorage.model.deviceapi.api.backup;

import com.lenovo.ssww.smartstorage.R;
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

public class GetRemoveRootStatusOneDeviceApi extends BaseOneDeviceApi {
    private static final String TAG = GetRemoveRootStatusOneDeviceApi.class.getSimpleName();
    private OnRequestListener listener;

    public GetRemoveRootStatusOneDeviceApi(LoginEliSt loginEliSt) {
        super(loginEliSt);
    }

    public void getStatus() {
        url = genOneDeviceApiUrl("/oneapi/v1/sys");
        Map<String, Object> body = new HashMap<>(1);
        // cmd appears in both the body and the signed map with the same value, so the signature
        // covers the command actually sent.
        body.put("cmd", "chdir_status");

        Map<String, String> signMap = new HashMap<>();
        signMap.put("cmd", "chdir_status");
        // The signed method string is the same one passed to RequestBody below.
        signMap.put("method", "backup");
        signMap.put("session", eliSt);
        String sign = PcServerSignUtils.getEndSign(eliSt, sid, signMap);
        Map<String, String> headers = new HashMap<>();
        headers.put("NAS-Sign", sign);

        httpUtils.postJson(url, headers, new RequestBody("backup", eliSt, body), new OnHttpListener<String>() {
            @Override
            public void onSuccess(String response) {
                if (listener != null) {
                    try {
                        JSONObject json = new JSONObject(response);
                        // Only a true result leads to data.status being read, and the int is
                        // passed on without interpretation. A false result forwards the error
                        // object's code and msg.
                        boolean isSuccessful = json.getBoolean("result");
                        if (isSuccessful) {
                            JSONObject data = json.getJSONObject("data");
                            int status = data.getInt("status");
                            listener.onSuccess(url, status);
                        } else {
                            JSONObject error = json.getJSONObject("error");
                            int code = error.getInt("code");
                            String msg = error.getString("msg");
                            listener.onFailure(url, code, msg);
                        }
                    } catch (JSONException e) {
                        // Covers a response that is not JSON or lacks result, data, status or the
                        // error fields; the message comes from the app's string resources through
                        // the inherited context.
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

        // onStart fires after postJson has been called, and only if a listener is set.
        if (listener != null) {
            listener.onStart(url);
        }
    }

    /**
     * Without a listener the request is still sent, but every callback is skipped.
     */
    public void setOnRequestListener(OnRequestListener listener) {
        this.listener = listener;
    }

    public interface OnRequestListener {
        void onSuccess(String url, int status);

        void onStart(String url);

        void onFailure(String url, int code, String msg);
    }
}
