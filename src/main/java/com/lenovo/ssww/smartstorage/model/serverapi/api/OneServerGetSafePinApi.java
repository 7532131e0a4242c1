/*
 * Fetches a device's safe box PIN record from the server, identified by serial number and the
 * app's backup path id, and passes the returned salt and uid to an OnSafePinListener. getPin calls
 * onStart right away, then sends an authorized GET through the inherited httpUtils. The reply
 * arrives later in one of the two OnHttpListener callbacks: a true result yields onSuccess, and a
 * false result or an unparsable body yields onFailure. The listener must be set before the reply
 * arrives, because the callbacks read the field only when they run.
 */
package com.lenovo.ssww.smartstorage.model.serverapi.api;

import com.lenovo.ssww.smartstorage.MyApplication;
import com.lenovo.ssww.smartstorage.R;
import com.lenovo.ssww.smartstorage.constant.HttpErrorNo;
import com.lenovo.ssww.smartstorage.constant.Constants;
import com.lenovo.ssww.smartstorage.constant.OneServerApi;
import com.lenovo.ssww.smartstorage.http.OnHttpListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OneServerGetSafePinApi extends OneServerBaseApi {
    private static final String TAG = "OneServerGetSafePinApi";
    private OnSafePinListener listener;

    /**
     * The uid from data is delivered as creatorToken. Together with salt, it matches the salt and
     * creatorToken parameters that OneServerModifySafePinApi.modifySafePin takes.
     */
    public void getPin(String sn) {
        url = OneServerApi.ONE_SERVER_SAFE_BOX_PIN;
        if (listener != null) {
            listener.onStart(url);
        }
        Map<String, String> params = new HashMap<>();
        params.put("sn", sn);
        params.put("uuid", Constants.getBackupPathId());

        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer " + eliVt);

        httpUtils.get(url, headers, params, new OnHttpListener<String>() {
            @Override
            public void onSuccess(String response) {
                // With no listener the response is not parsed at all. A missing key or a wrong
                // type in result, data, salt, uid or error makes org.json throw JSONException.
                // That case is reported as ERR_JSON_EXCEPTION with a localized message, never as a
                // partial success.
                if (listener == null) return;
                try {
                    JSONObject jo = new JSONObject(response);
                    boolean result = jo.getBoolean("result");
                    if (result) {
                        JSONObject data = jo.getJSONObject("data");
                        String salt = data.getString("salt");
                        String creatorToken = data.getString("uid");
                        listener.onSuccess(url, salt, creatorToken);
                    } else {
                        String error = jo.getJSONObject("error").getString("msg");
                        int errorCode = jo.getJSONObject("error").getInt("code");
                        listener.onFailure(url, errorCode, error);
                    }

                } catch (JSONException e) {
                    listener.onFailure(url, HttpErrorNo.ERR_JSON_EXCEPTION, MyApplication.getAppContext().getResources().getString(R.string.request_error_json_exception));
                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                if (listener != null) {
                    listener.onFailure(url, errorNo, strMsg);
                }
            }
        });
    }

    public interface OnSafePinListener {
        void onStart(String url);

        void onSuccess(String url, String salt, String creatorToken);

        void onFailure(String url, int errorNo, String strMsg);
    }

    public void setListener(OnSafePinListener listener) {
        this.listener = listener;
    }

}
