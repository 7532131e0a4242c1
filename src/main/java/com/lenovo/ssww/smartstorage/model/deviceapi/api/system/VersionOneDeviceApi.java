/*
 * Queries the device's system version with a signed POST to the system endpoint, using method
 * version. Unlike the other APIs in this document, which take a login, it is built from an ip and
 * a port. query signs the method and session with the sid and sends the signature in a NAS-Sign
 * header, while the request body carries an empty string as its session. A true result gives
 * data.version as the name and data.verno as the numeric code. Server errors, transport failures
 * and bad JSON all go to onFailure.
 */
package com.lenovo.ssww.smartstorage.model.deviceapi.api.system;

import com.lenovo.ssww.smartstorage.R;
import com.lenovo.ssww.smartstorage.constant.HttpErrorNo;
import com.lenovo.ssww.smartstorage.http.OnHttpListener;
import com.lenovo.ssww.smartstorage.http.RequestBody;
import com.lenovo.ssww.smartstorage.model.deviceapi.api.BaseOneDeviceApi;
import com.lenovo.ssww.smartstorage.utils.PcServerSignUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class VersionOneDeviceApi extends BaseOneDeviceApi{
    private static final String TAG = "VersionOneDeviceApi";

    public interface OnSystemVersionListener {
        void onStart(String url);

        /**
         * versionName is the device's version string and versionCode is its integer verno, both
         * read from data.
         */
        void onSuccess(String url, String versionName, int versionCode);

        void onFailure(String url, int status, String message);
    }

    /**
     * Checked when each callback runs; if none is set, the version reply is ignored.
     */
    private OnSystemVersionListener listener;

    /**
     * Takes ip and port directly, so no LoginEliSt is needed to build it.
     */
    public VersionOneDeviceApi(String ip, String port) {
        super(ip, port);
    }

    /**获取系统版本号
     */

    public void query() {
        url = genOneDeviceApiUrl("/oneapi/v1/sys");
        final Map<String, Object> body = new HashMap<>();
        final Map<String, String> signParams = new HashMap<>();
        signParams.put("method", "version");
        signParams.put("session", this.eliSt);
        String sign = PcServerSignUtils.getEndSign(this.eliSt, this.sid, signParams);
        Map<String, String> headers = new HashMap<>();
        headers.put("NAS-Sign", sign);
        httpUtils.postJson(this.url, headers, new RequestBody("version", "", body), new OnHttpListener<String>() {
            @Override
            public void onSuccess(String response) {
                if (null != listener) {
                    try {
                        JSONObject value = new JSONObject(response);
                        if (value.getBoolean("result")) {
                            final JSONObject data = value
                                    .getJSONObject("data");
                            final String versionName = data.getString("version");
                            // getInt throws if verno is missing or not numeric, so a reply lacking
                            // it is reported as a JSON error rather than as a success with a
                            // default code.
                            final int versionCode = data.getInt("verno");
                            listener.onSuccess(url, versionName, versionCode);
                        } else {
                            final JSONObject error = value
                                    .getJSONObject("error");
                            final int code = error.getInt("code");
                            final String msg = error.getString("msg");
                            listener.onFailure(url, code, msg);
                        }
                    } catch (JSONException e) {
                        // Uses the error_json_exception string resource, while the other APIs in
                        // this document use request_error_json_exception.
                        listener.onFailure(url, HttpErrorNo.ERR_JSON_EXCEPTION, context.getResources().getString(R.string.error_json_exception));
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

    public void setOnSystemVersionListener(OnSystemVersionListener listener) {
        this.listener = listener;
    }
}
