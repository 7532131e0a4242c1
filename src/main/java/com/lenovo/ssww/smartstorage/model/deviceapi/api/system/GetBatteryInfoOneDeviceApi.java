/*
 * Requests the device's battery readings with a signed POST to the system endpoint and reports two
 * integers to a listener. getBatteryInfo sends an empty body and signs only method battery and the
 * session, using the sid, with the signature placed in a NAS-Sign header. In the callback, a true
 * result yields data.cordon and data.capacity. A false result, a transport failure or bad JSON
 * goes to onFailure.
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

public class GetBatteryInfoOneDeviceApi extends BaseOneDeviceApi {

    private static final String TAG = "GetBatteryInfoOneDeviceApi";

    public interface OnGetBatteryInfoListener{
        void onStart(String url);

        /**
         * cordon and capacity are passed through exactly as the device returns them in data, with
         * no range check or conversion.
         */
        void onSuccess(String url, int cordon, int capacity);

        void onFailure(String url, int statusCode,String strMsg);
    }

    /**
     * Checked in each callback at the moment it runs; if none is set, the battery reply is
     * discarded.
     */
    private OnGetBatteryInfoListener listener;

    public GetBatteryInfoOneDeviceApi(LoginEliSt login){
        super(login);
    }

    public void getBatteryInfo() {
        // Stays empty; the requested action travels only as the method name battery in RequestBody
        // and signParams.
        final Map<String, Object> body = new HashMap<>();
        url = genOneDeviceApiUrl("/oneapi/v1/sys");
        final Map<String, String> signParams = new HashMap<>();
        signParams.put("method", "battery");
        signParams.put("session", this.eliSt);

        String sign = PcServerSignUtils.getEndSign(this.eliSt, this.sid, signParams);
        Map<String, String> headers = new HashMap<>();
        headers.put("NAS-Sign", sign);
        httpUtils.postJson(this.url, headers, new RequestBody("battery", this.eliSt, body),new OnHttpListener<String>() {
            @Override
            public void onSuccess(String response) {
                if (null != listener) {
                    try {
                        JSONObject value = new JSONObject(response);
                        if (value.getBoolean("result")) {
                            final JSONObject payload = value
                                    .getJSONObject("data");
                            // getInt throws JSONException if either field is missing or not
                            // numeric, and that is reported as ERR_JSON_EXCEPTION below.
                            int underpower = payload.getInt("cordon");
                            int current = payload.getInt("capacity");
                            listener.onSuccess(url, underpower, current);
                        }else {
                            final JSONObject error = value
                                    .getJSONObject("error");
                            final int code = error.getInt("code");
                            final String msg = error.getString("msg");
                            listener.onFailure(url, code, msg);
                        }
                    } catch (JSONException e) {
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

        // onStart follows the postJson call rather than preceding it.
        if (null != listener) {
            listener.onStart(url);
        }
    }

    public void setOnGetBatteryInfoListener(OnGetBatteryInfoListener listener) {
        this.listener = listener;
    }
}
