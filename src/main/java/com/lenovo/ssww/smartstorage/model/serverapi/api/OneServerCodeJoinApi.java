/*
 * Joins the user to a device by an invite code. It posts the code to the server with the eliVt
 * Bearer header and reports start, success or failure to an optional OnJoinListener. The listener
 * is read when each callback runs, so it must be set with setJoinListener before the reply arrives
 * if it is to be notified. The request is sent even when no listener is set.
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

public class OneServerCodeJoinApi extends OneServerBaseApi{
    private static final String TAG = "OneServerCodeJoinApi";

    /**
     * Code加入设备
     * */
    public void join(String code) {
        // Stored in the shared url field, which the callbacks later pass back to the listener.
        url = OneServerApi.ONE_SERVER_USER_INVITE_CODE_JOIN;

        Map<String, String> requestParams = new HashMap<>();
        requestParams.put("code", code);

        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer " + eliVt);

        httpUtils.post(url, headers, requestParams, new OnHttpListener<String>() {
            @Override
            public void onSuccess(String response) {
                // With no listener the reply is dropped silently; parsing happens only when
                // someone will receive the result.
                if (onJoinListener != null){
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        boolean result = jsonObject.getBoolean("result");
                        if (result){
                            onJoinListener.onSuccess(url);
                            // The return keeps the error branch below from also firing after
                            // success.
                            return;
                        }
                        // A false result without an error object, or without msg or code, throws
                        // and falls to the catch below.
                        String errorMessage = jsonObject.getJSONObject("error").getString("msg");
                        int errorCode = jsonObject.getJSONObject("error").getInt("code");
                        onJoinListener.onFailure(url, errorCode, errorMessage);
                    } catch (JSONException e) {
                        // 响应无法解析时回调失败
                        onJoinListener.onFailure(url, HttpErrorNo.ERR_JSON_EXCEPTION, MyApplication.getAppContext().getResources().getString(R.string.request_error_json_exception));
                    }

                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                if (onJoinListener != null){
                    onJoinListener.onFailure(url, errorNo, strMsg);
                }
            }
        });
        // onStart fires only after the request is issued, and only if a listener is set. An
        // unparsable reply then ends with a failure callback.
        if (onJoinListener != null){
            onJoinListener.onStart(url);
        }
    }

    /**
     * Null until setJoinListener is called; every callback checks it first.
     */
    private OnJoinListener onJoinListener;

    public void setJoinListener(OnJoinListener onJoinListener) {
        this.onJoinListener = onJoinListener;
    }

    public interface OnJoinListener{
        void onStart(String url);
        void onSuccess(String url);
        void onFailure(String url, int error, String msg);
    }
}
