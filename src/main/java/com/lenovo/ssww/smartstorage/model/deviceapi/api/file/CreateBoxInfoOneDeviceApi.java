/*
 * Asks the device to create a safe box by posting the "new" method to the safebox endpoint with an
 * empty parameter map. create() signs only the method and session with the session and sid and
 * puts the signature in the NAS-Sign header. It reports through OnRequestListener: onSuccess when
 * result is true, onFailure with the server's error code and message when it is false, and
 * onFailure with the JSON-error code when the reply cannot be parsed.
 */
package com.lenovo.ssww.smartstorage.model.deviceapi.api.file;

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

public class CreateBoxInfoOneDeviceApi extends BaseOneDeviceApi {

    private static final String TAG = "CreateBoxInfoOneDeviceApi";
    private OnRequestListener listener;


    public CreateBoxInfoOneDeviceApi(LoginEliSt loginEliSt) {
        super(loginEliSt);
    }

    public void create(){
        url = genOneDeviceApiUrl("/oneapi/v1/safebox");
        // No parameters are sent, so the signature map below holds only method and session; a body
        // field added here must be added there too.
        Map<String, Object> paramsMap = new HashMap<>();

        Map<String, String> signMap = new HashMap<>();
        signMap.put("method", "new");
        signMap.put("session", eliSt);
        String endSign = PcServerSignUtils.getEndSign(eliSt, sid, signMap);
        Map<String, String> headersMap = new HashMap<>();
        headersMap.put("NAS-Sign", endSign);
        RequestBody requestBody = new RequestBody("new", eliSt, paramsMap);
        httpUtils.postJson(url, headersMap, requestBody, new OnHttpListener<String>() {
            @Override
            public void onSuccess(String result) {
                // With no listener set, the reply is neither parsed nor reported.
                if (listener != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        boolean isSuc = jsonObject.getBoolean("result");
                        // Only the result flag is checked; any data in a successful reply is
                        // ignored.
                        if (isSuc) {
                            listener.onSuccess(url);
                        } else {
                            JSONObject error = jsonObject.getJSONObject("error");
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
            public void onFailure(Throwable throwable, int responseState, String exceptionTips) {
                if (listener != null) {
                    listener.onFailure(url, responseState, exceptionTips);
                }
            }
        });

        // Raised after postJson returns, so it follows the hand-off of the request.
        if (listener != null) {
            listener.onStart(url);
        }
    }


    public void setOnRequestListener(OnRequestListener listener) {
        this.listener = listener;
    }

    public interface OnRequestListener {
        void onStart(String url);

        void onSuccess(String url);

        void onFailure(String url, int code, String msg);
    }
}
