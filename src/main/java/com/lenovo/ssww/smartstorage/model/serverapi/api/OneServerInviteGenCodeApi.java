/*
 * Requests an invitation code for a device by POSTing its serial number and a remark, and returns
 * the generated code through an OnGenCodeListener. The request goes through the inherited
 * httpUtils with a bearer header. On success the code is read from data.code, and a false result
 * forwards the server's error code and message. Transport failures pass through unchanged.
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

public class OneServerInviteGenCodeApi extends OneServerBaseApi {
    private static final String TAG = "OneServerInviteGenCodeApi";
    private OnGenCodeListener genCodeListener;

    /**
     * Both sn and remark go into the POST parameter map. The Authorization header carries the
     * inherited eliVt value behind the Bearer prefix.
     */
    public void genCode(String sn, String remark) {
        url = OneServerApi.ONE_SERVER_USER_INVITE_GEN_CODE;

        Map<String, String> params = new HashMap<>();
        params.put("sn", sn);
        params.put("remark", remark);
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer " + eliVt);
        httpUtils.post(url, headers, params, new OnHttpListener<String>() {
            @Override
            public void onSuccess(String response) {
                // Without a listener the reply is dropped unparsed. A reply with result true but
                // no data object, or a data object without code, makes org.json throw
                // JSONException. The listener then gets ERR_JSON_EXCEPTION and never onSuccess.
                if (genCodeListener == null) return;
                try {
                    JSONObject jo = new JSONObject(response);
                    boolean result = jo.getBoolean("result");
                    if (result) {
                        JSONObject data = jo.getJSONObject("data");
                        if (data != null) {
                            String code = data.getString("code");
                            genCodeListener.onSuccess(url, code);
                        }
                    } else {
                        String error = jo.getJSONObject("error").getString("msg");
                        int errorCode = jo.getJSONObject("error").getInt("code");
                        genCodeListener.onFailure(url, errorCode, error);
                    }

                } catch (JSONException e) {
                    genCodeListener.onFailure(url, HttpErrorNo.ERR_JSON_EXCEPTION, MyApplication.getAppContext().getResources().getString(R.string.request_error_json_exception));
                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                // Network and HTTP errors keep the error number and message produced by httpUtils.
                if (genCodeListener != null) {
                    genCodeListener.onFailure(url, errorNo, strMsg);
                }
            }
        });
        if (genCodeListener != null) {
            genCodeListener.onStart(url);
        }
    }


    public interface OnGenCodeListener {
        void onStart(String url);

        void onSuccess(String url, String code);

        void onFailure(String url, int errorNo, String strMsg);
    }

    public void setGenCodeListener(OnGenCodeListener genCodeListener) {
        this.genCodeListener = genCodeListener;
    }

}
