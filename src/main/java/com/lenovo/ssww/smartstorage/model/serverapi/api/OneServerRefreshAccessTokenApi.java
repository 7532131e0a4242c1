/*
 * Exchanges a refresh token for a new access and refresh token pair with a POST request and
 * reports the result through an OnRefreshListener. A caller sets the listener and then calls
 * refresh. The httpUtils callback inherited from OneServerBaseApi parses the JSON reply and turns
 * the relative lifetimes into absolute expiry times. With no listener set, the request is still
 * sent but its result is dropped.
 */
package com.lenovo.ssww.smartstorage.model.serverapi.api;

import com.lenovo.ssww.smartstorage.MyApplication;
import com.lenovo.ssww.smartstorage.R;
import com.lenovo.ssww.smartstorage.constant.HttpErrorNo;
import com.lenovo.ssww.smartstorage.constant.OneServerApi;
import com.lenovo.ssww.smartstorage.http.OnHttpListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OneServerRefreshAccessTokenApi extends OneServerBaseApi {
    private static final String TAG = OneServerRefreshAccessTokenApi.class.getSimpleName();

    /**
     * Both expiration arguments passed to onSuccess are absolute times in epoch milliseconds, not
     * durations.
     */
    public interface OnRefreshListener {
        void onSuccess(String url, String refreshToken, String accessToken, long accessExpiration, long refreshExpiration);
        void onFailure(String url, int errCode, String errMsg);
        void onStart(String url);
    }

    private OnRefreshListener listener;

    public void setOnRefreshListener(OnRefreshListener l) {
        listener = l;
    }

    /**
     * Posts an OAuth-style refresh_token grant built from the given token, and reports the request
     * to the listener.
     */
    public void refresh(String refreshToken) {
        url = OneServerApi.ONE_SERVER_REFRESH_TOKEN;

        Map<String, String> params = new HashMap<>();
        params.put("client_id", "<CLIENT_ID>");
        params.put("grant_type", "refresh_token");
        params.put("refresh_token", refreshToken);

        httpUtils.post(url, params, new OnHttpListener<String>() {
            @Override
            public void onSuccess(String result) {
                if (listener != null) {
                    try {
                        JSONObject root = new JSONObject(result);
                        // This shadows the refreshToken parameter, so the listener gets the token
                        // from the reply, not the one that was sent.
                        String refreshToken = root.getString("refresh_token");
                        String accessToken = root.getString("access_token");
                        // expires_in and refresh_expires_in are read as seconds and turned into
                        // deadlines. For example, expires_in 3600 read at time T gives T +
                        // 3,600,000 ms.
                        long accessTime = root.getLong("expires_in");
                        long refreshTIme = root.getLong("refresh_expires_in");
                        listener.onSuccess(url, refreshToken, accessToken, System.currentTimeMillis() + accessTime*1000, System.currentTimeMillis() + refreshTIme*1000);
                    } catch (JSONException e) {
                        listener.onFailure(url, HttpErrorNo.ERR_JSON_EXCEPTION, MyApplication.getAppContext().getResources().getString(R.string.request_error_json_exception));
                    }
                }
            }

            @Override
            public void onFailure(Throwable t, int errNo, String strMsg) {
                if (listener != null) {
                    listener.onFailure(url, errNo, strMsg);
                }
            }
        });

        // onStart fires only after the request has been handed to httpUtils.post.
        if (listener != null) {
            listener.onStart(url);
        }
    }

}
