/*
 * Renames a device on the server. It posts the serial and the new name with the eliVt Bearer
 * header and reports the outcome to an optional OnSetNameListener. Without a listener the request
 * is still sent, but its reply is ignored. onStart in the interface is never called by this class.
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

public class OneServerDeviceNameApi extends OneServerBaseApi{
    private static final String TAG = "OneServerDeviceNameApi";

    /**
     * 设置设备名
     * */
    public void setDeviceName(String sn, String deviceName){
        // Kept in the shared url field; both callbacks read it when they run and hand it back to
        // the listener.
        url = OneServerApi.ONE_SERVER_DEVICE_INFO;

        // No check is made here on deviceName; an empty or null value is put into the map
        // unchanged.
        Map<String, String> requestParams = new HashMap<>(2);
        requestParams.put("sn", sn);
        requestParams.put("name", deviceName);

        Map<String, String> headers = new HashMap<>(1);
        headers.put("Authorization", "Bearer " + eliVt);

        httpUtils.post(url, headers, requestParams, new OnHttpListener<String>() {
            @Override
            public void onSuccess(String response) {
                // Parsing runs only when a listener exists, so a reply that arrives with no
                // listener has no effect.
                if (setNameListener != null){
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        boolean result = jsonObject.getBoolean("result");
                        // The name was accepted only when result is true. Otherwise error.msg and
                        // error.code are passed on, and an unreadable reply is reported as a failure.
                        if (result){
                            setNameListener.onSuccess(url);
                            // The return keeps the failure branch below from also firing.
                            return;
                        }
                        String errorMessage = jsonObject.getJSONObject("error").getString("msg");
                        int errorCode = jsonObject.getJSONObject("error").getInt("code");
                        setNameListener.onFailure(url, errorCode, errorMessage);
                    } catch (JSONException e) {
                        // 响应无法解析时回调失败
                        setNameListener.onFailure(url, HttpErrorNo.ERR_JSON_EXCEPTION, MyApplication.getAppContext().getResources().getString(R.string.request_error_json_exception));
                    }

                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                if (setNameListener != null){
                    // Network or HTTP errors pass through with the error number and message from
                    // HttpRequest.
                    setNameListener.onFailure(url, errorNo, strMsg);
                }
            }
        });
    }

    /**
     * Null until setSetNameListener is called; each callback checks it at the moment it runs.
     */
    private OnSetNameListener setNameListener;

    public void setSetNameListener(OnSetNameListener setNameListener) {
        this.setNameListener = setNameListener;
    }

    public interface OnSetNameListener{
        void onStart(String url);
        void onSuccess(String url);
        void onFailure(String url, int error, String msg);
    }
}
