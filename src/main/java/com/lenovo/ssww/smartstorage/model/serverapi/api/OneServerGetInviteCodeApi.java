/*
 * Looks up an invite code on the server with a GET carrying the code and the eliVt Bearer header.
 * It hands the device name found under data.device to an optional OnGetInviteCodeListener. A false
 * result passes error.code and error.msg on, and transport errors pass HttpRequest's own number
 * and message. The listener is registered through the method named getInviteCodeListener, which
 * sets it rather than returning it, and onStart is never called by this class.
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

public class OneServerGetInviteCodeApi extends OneServerBaseApi{
    private static final String TAG = "OneServerGetInviteCodeApi";

    /**
     * 获取设备名称
     * */
    public void getInviteCode(String code){
        // Stored in the shared url field, which both callbacks read when they run.
        url = OneServerApi.ONE_SERVER_USER_INVITE_CODE_DETAIL;

        Map<String, String> requestParams = new HashMap<>();
        requestParams.put("code", code);

        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer " + eliVt);

        httpUtils.get(url, headers, requestParams, new OnHttpListener<String>() {
            @Override
            public void onSuccess(String response) {
                // With no listener the reply is not parsed at all.
                if (getInviteCodeListener != null){
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        boolean result = jsonObject.getBoolean("result");
                        if (result){
                            // Success needs data.device.name. If any level is missing, a
                            // JSONException follows and a failure is reported.
                            String deviceName = jsonObject.getJSONObject("data").getJSONObject("device").getString("name");
                            getInviteCodeListener.onSuccess(url, deviceName);
                            // The return prevents the error branch below from running after
                            // success.
                            return;
                        }
                        // Reached only on a false result; a missing error object or field throws
                        // into the catch.
                        String errorMessage = jsonObject.getJSONObject("error").getString("msg");
                        int errorCode = jsonObject.getJSONObject("error").getInt("code");
                        getInviteCodeListener.onFailure(url, errorCode, errorMessage);
                    } catch (JSONException e) {
                        // 响应无法解析时回调失败
                        getInviteCodeListener.onFailure(url, HttpErrorNo.ERR_JSON_EXCEPTION, MyApplication.getAppContext().getResources().getString(R.string.request_error_json_exception));
                    }

                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                if (getInviteCodeListener != null){
                    // Network and HTTP failures skip parsing and go straight to the listener.
                    getInviteCodeListener.onFailure(url, errorNo, strMsg);
                }
            }
        });
    }

    /**
     * Null until getInviteCodeListener is called; it is checked again in each callback.
     */
    private OnGetInviteCodeListener getInviteCodeListener;

    public void getInviteCodeListener(OnGetInviteCodeListener getInviteCodeListener) {
        this.getInviteCodeListener = getInviteCodeListener;
    }

    public interface OnGetInviteCodeListener{
        void onStart(String url);
        void onSuccess(String url, String deviceName);
        void onFailure(String url, int error, String msg);
    }
}
