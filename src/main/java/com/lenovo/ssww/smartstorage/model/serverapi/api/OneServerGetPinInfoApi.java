/*
 * Asks the server for a device's PIN salt by serial, using a GET with the eliVt Bearer header. It
 * delivers only the salt string to an optional OnGetPinListener. A false result reports error.code
 * and error.msg, and transport errors pass HttpRequest's number and message through unchanged.
 * onStart exists in the interface but is never called here.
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

public class OneServerGetPinInfoApi extends OneServerBaseApi{
    private static final String TAG = "OneServerGetPinInfoApi";

    /**
     * 获取设备PIN的salt
     * */
    public void getPin(String sn){
        // Kept in the shared url field, which the callbacks read when the reply arrives.
        url = OneServerApi.ONE_SERVER_GET_PIN;

        Map<String, String> requestParams = new HashMap<>();
        requestParams.put("sn", sn);

        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer " + eliVt);

        httpUtils.get(url, headers, requestParams, new OnHttpListener<String>() {
            @Override
            public void onSuccess(String response) {
                // Nothing is parsed or reported when no listener has been set.
                if (getPinListener != null){
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        boolean result = jsonObject.getBoolean("result");
                        if (result){
                            // Only the salt under data is returned. A missing data object or salt
                            // field throws and is reported as a failure.
                            String salt = jsonObject.getJSONObject("data").getString("salt");
                            getPinListener.onSuccess(url, salt);
                            // The return keeps the failure branch from also firing after the salt
                            // is delivered.
                            return;
                        }
                        // Reached only when result is false; an absent error object throws into
                        // the catch.
                        String errorMessage = jsonObject.getJSONObject("error").getString("msg");
                        int errorCode = jsonObject.getJSONObject("error").getInt("code");
                        getPinListener.onFailure(url, errorCode, errorMessage);
                    } catch (JSONException e) {
                        // 响应无法解析时回调失败
                        getPinListener.onFailure(url, HttpErrorNo.ERR_JSON_EXCEPTION, MyApplication.getAppContext().getResources().getString(R.string.request_error_json_exception));
                    }

                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                if (getPinListener != null){
                    getPinListener.onFailure(url, errorNo, strMsg);
                }
            }
        });
    }

    /**
     * Registered by setGetPinListener; each callback rereads it, so it can be set or cleared
     * before the reply arrives.
     */
    private OnGetPinListener getPinListener;

    public void setGetPinListener(OnGetPinListener getPinListener) {
        this.getPinListener = getPinListener;
    }

    public interface OnGetPinListener{
        void onStart(String url);
        void onSuccess(String url, String salt);
        void onFailure(String url, int error, String msg);
    }
}
