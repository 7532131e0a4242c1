/*
 * Sends an account-deletion request for a device serial to the server and reports the outcome to a
 * registered OnDelListener. The request carries the eliVt value inherited from OneServerBaseApi as
 * a Bearer token. The JSON reply is split on its result flag into either success or an error code
 * and message.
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

public class DelAccountApi extends OneServerBaseApi{


    private OnDelListener onDelListener;
    /**
     * 删除账号
     * */
    public void delAccount(String sn, String code, String reason){

        // Without a listener nothing is sent at all, so setOnDelListener must be called before
        // delAccount.
        if(onDelListener == null) return;
        // The callbacks below read this url field when they run, so the endpoint they report is
        // whatever the field holds at that moment.
        url = OneServerApi.ONE_SERVER_DEL_ACCOUNT;

        Map<String, String> requestParams = new HashMap<>();
        requestParams.put("sn", sn);
        requestParams.put("code", code);
        requestParams.put("reason", reason);

        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer " + eliVt);
        httpUtils.post(url, headers, requestParams, new OnHttpListener<String>() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    boolean result = jsonObject.getBoolean("result");
                    if (result){
                        onDelListener.onSuccess(url);
                    }else{
                        String errorMessage = jsonObject.getJSONObject("error").getString("msg");
                        int errorCode = jsonObject.getJSONObject("error").getInt("code");
                        onDelListener.onFailure(url, errorCode, errorMessage);
                    }
                } catch (JSONException e) {
                    // Malformed JSON, or a false result with no error object, ends here with the
                    // fixed JSON error code and a localized message.
                    onDelListener.onFailure(url, HttpErrorNo.ERR_JSON_EXCEPTION, MyApplication.getAppContext().getResources().getString(R.string.request_error_json_exception));
                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                onDelListener.onFailure(url, errorNo, strMsg);
            }
        });
        // onStart runs only after post has returned.
        onDelListener.onStart(url);
    }

    public void setOnDelListener(OnDelListener onDelListener) {
        this.onDelListener = onDelListener;
    }

    public interface OnDelListener{
        void onStart(String url);
        void onSuccess(String url);
        void onFailure(String url, int error, String msg);
    }
}
