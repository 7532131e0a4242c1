/*
 * Requests the device's storage figures with a signed POST to the system endpoint, using method
 * space. getSpace signs only the method and session, using the sid, sends the signature in a
 * NAS-Sign header with an empty body, and parses the reply in the HTTP callback. A true result
 * passes data.total, data.used and data.available to the listener. Any other outcome goes to
 * onFailure.
 */
package com.lenovo.ssww.smartstorage.model.deviceapi.api.system;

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

public class GetDiskSpaceOneDeviceApi extends BaseOneDeviceApi {

    private static final String TAG = "GetDiskSpaceOneDeviceApi";

    public interface OnGetDiskSpaceListener{
        void onStart(String url);

        /**
         * All three values arrive as longs taken straight from the reply; the code does not check
         * that used plus available equals total.
         */
        void onSuccess(String url, long total, long used, long available);

        void onFailure(String url, int statusCode,String strMsg);
    }

    /**
     * Read at callback time; without a listener, both the result and onStart are skipped.
     */
    private OnGetDiskSpaceListener listener;

    public GetDiskSpaceOneDeviceApi(LoginEliSt login){
        super(login);
    }

    public void getSpace() {
        final Map<String, Object> body = new HashMap<>();
        url = genOneDeviceApiUrl("/oneapi/v1/sys");
        final Map<String, String> signParams = new HashMap<>();
        signParams.put("method", "space");
        signParams.put("session", this.eliSt);

        String sign = PcServerSignUtils.getEndSign(this.eliSt, this.sid, signParams);
        Map<String, String> headers = new HashMap<>();
        headers.put("NAS-Sign", sign);
        httpUtils.postJson(this.url, headers, new RequestBody("space", this.eliSt, body),new OnHttpListener<String>() {
            @Override
            public void onSuccess(String response) {
                if (null != listener) {
                    try {
                        JSONObject value = new JSONObject(response);
                        if (value.getBoolean("result")) {
                            final JSONObject payload = value
                                    .getJSONObject("data");
                            // getLong keeps sizes beyond the int range whole; a missing or
                            // non-numeric field throws JSONException.
                            long total = payload.getLong("total");
                            long used = payload.getLong("used");
                            long available = payload.getLong("available");
                            listener.onSuccess(url, total, used, available);
                        } else {
                            final JSONObject error = value
                                    .getJSONObject("error");
                            final int code = error.getInt("code");
                            final String msg = error.getString("msg");
                            // error.code and error.msg from the device are forwarded unchanged as
                            // the status and message.
                            listener.onFailure(url, code, msg);
                        }

                    } catch (JSONException e) {
                        // The status here is the local ERR_JSON_EXCEPTION code, not one from the
                        // server, and the message is a localized string from the app resources.
                        listener.onFailure(url, HttpErrorNo.ERR_JSON_EXCEPTION, context.getResources().getString(R.string.request_error_json_exception));
                    }

                }
            }

            @Override
            public void onFailure(Throwable t, int statusCode, String strMsg) {
                if(null != listener){
                    listener.onFailure(url, statusCode, strMsg);
                }
            }
        });

        if (null != listener) {
            listener.onStart(url);
        }
    }

    public void setOnGetDiskSpaceListener(OnGetDiskSpaceListener listener) {
        this.listener = listener;
    }
}
