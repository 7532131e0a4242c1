/*
 * Publishes a device-name change event to the device under the current login. sentDeviceName
 * builds a signed "event" request with action "chdevname" and the new name and posts it to
 * /oneapi/v1/event/pub. The reply becomes the listener's onSuccess or onFailure. onStart is called
 * once the request has been handed off.
 */
package com.lenovo.ssww.smartstorage.model.deviceapi.api;

import com.lenovo.ssww.smartstorage.R;
import com.lenovo.ssww.smartstorage.constant.HttpErrorNo;
import com.lenovo.ssww.smartstorage.http.HttpRequest;
import com.lenovo.ssww.smartstorage.http.OnHttpListener;
import com.lenovo.ssww.smartstorage.http.RequestBody;
import com.lenovo.ssww.smartstorage.model.LoginEliSt;
import com.lenovo.ssww.smartstorage.utils.PcServerSignUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SentDeviceNameMsgOneDeviceApi extends BaseOneDeviceApi {
    private static final String TAG = "SentDeviceNameMsgOneDeviceApi";
    private OnSentDeviceNameListener listener;

    public SentDeviceNameMsgOneDeviceApi(LoginEliSt loginEliSt) {
        super(loginEliSt);
    }

    /**
     * Set this before sentDeviceName; without a listener the request is still sent but its outcome
     * is dropped.
     */
    public void setOnSentDeviceNameListener(OnSentDeviceNameListener listener) {
        this.listener = listener;
    }

    public void sentDeviceName(String deviceName) {
        url = genOneDeviceApiUrl("/oneapi/v1/event/pub");

        Map parameters = new HashMap<String, Object>();
        parameters.put("action", "chdevname");
        parameters.put("devicename", deviceName);

        // The signed map holds the body's action and name plus the method and session, and is
        // signed with the token and device sid.
        Map mapNASSign = new HashMap<String, String>();
        mapNASSign.put("action", "chdevname");
        mapNASSign.put("devicename", deviceName);
        mapNASSign.put("method", "event");
        mapNASSign.put("session", eliSt);

        String sign = PcServerSignUtils.getEndSign(eliSt, sid, mapNASSign);

        Map mapHeader = new HashMap<String, String>();
        mapHeader.put("NAS-Sign", sign);

        RequestBody mRequestBody = new RequestBody("event", eliSt, parameters);

        // Posts through its own HttpRequest, built with 150000, rather than the shared httpUtils.
        HttpRequest mHttpRequest = new HttpRequest(150000);
        mHttpRequest.postJson(url, mapHeader, mRequestBody, new OnHttpListener<String>() {
            @Override
            public void onSuccess(String data) {
                if (listener != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(data);
                        // A true result counts as success; a false one forwards error.code and
                        // error.msg unchanged.
                        if (jsonObject.getBoolean("result")) {
                            listener.onSuccess(url);
                        } else {
                            JSONObject jsonError = jsonObject.getJSONObject("error");
                            int errCode = jsonError.getInt("code");
                            String msg = jsonError.getString("msg");
                            listener.onFailure(url, errCode, msg);
                        }

                    } catch (JSONException e) {
                        // Malformed or incomplete replies are reported as ERR_JSON_EXCEPTION with
                        // a localized message.
                        listener.onFailure(url, HttpErrorNo.ERR_JSON_EXCEPTION, context.getResources().getString(R.string.request_error_json_exception));
                    }
                }

            }

            @Override
            public void onFailure(Throwable error, int errCode, String msg) {
                // The HTTP error code is passed through as it is, without parseFailure, so a
                // refused connection is not remapped here.
                if (listener != null) {
                    listener.onFailure(url, errCode, msg);
                }
            }
        });

        if (listener != null) {
            listener.onStart(url);
        }
    }


    // ---------- listener ----------
    public interface OnSentDeviceNameListener {
        void onStart(String url);

        void onSuccess(String url);

        void onFailure(String url, int errCode, String msg);
    }
}
