/*
 * Sends a "remove" or "clean" command for a list of tags through the file endpoint's "operation"
 * method. delete() picks the command from isClean and puts the tags in the body as a list. It also
 * puts them, joined into one string, in a signed map with method and session, then posts JSON with
 * the NAS-Sign header. The reply's result flag chooses between OnRecentDeleteListener.onSuccess
 * and onFailure with the server's code and message; an unreadable reply gives onFailure with the
 * JSON-error code.
 */
package com.lenovo.ssww.smartstorage.model.deviceapi.api.file;

import android.text.TextUtils;

import com.lenovo.ssww.smartstorage.R;
import com.lenovo.ssww.smartstorage.constant.HttpErrorNo;
import com.lenovo.ssww.smartstorage.http.OnHttpListener;
import com.lenovo.ssww.smartstorage.http.RequestBody;
import com.lenovo.ssww.smartstorage.model.LoginEliSt;
import com.lenovo.ssww.smartstorage.model.deviceapi.api.BaseOneDeviceApi;
import com.lenovo.ssww.smartstorage.utils.PcServerSignUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DeleteRecentOneDeviceApi extends BaseOneDeviceApi {
    private static String TAG = "DeleteRecentOneDeviceApi";
    private OnRecentDeleteListener listener;

    public DeleteRecentOneDeviceApi(LoginEliSt loginEliSt) {
        super(loginEliSt);
        this.eliSt = loginEliSt.getEliSt();
    }


    /**
     * isClean true sends cmd "clean" and false sends "remove"; the same choice is made for the
     * body and the signature, so the two stay in step.
     */
    public void delete(ArrayList<String> tags,boolean isClean) {
        url = genOneDeviceApiUrl("/oneapi/v1/file");
        Map<String, Object> paramsMap = new HashMap<>();
        paramsMap.put("cmd", isClean ? "clean" : "remove");
        // The body carries the tags as a list, but the signature map holds strings, so the signed
        // copy joins them with commas: ["a","b"] is signed as "a,b", and an empty list as "".
        paramsMap.put("tag",tags);

        Map<String, String> signMap = new HashMap<>();
        signMap.put("cmd", isClean ? "clean" : "remove");
        signMap.put("tag", TextUtils.join(",",tags));
        signMap.put("method", "operation");
        signMap.put("session", eliSt);
        String endSign = PcServerSignUtils.getEndSign(eliSt, sid, signMap);
        Map<String, String> headersMap = new HashMap<>();
        headersMap.put("NAS-Sign", endSign);
        RequestBody requestBody = new RequestBody("operation", eliSt, paramsMap);
        httpUtils.postJson(url, headersMap, requestBody, new OnHttpListener<String>() {
            @Override
            public void onSuccess(String result) {
                // Without a listener the reply is left unparsed.
                if (listener != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        boolean isSuc = jsonObject.getBoolean("result");
                        if (isSuc) {
                            listener.onSuccess(url);
                        } else {
                            JSONObject error = jsonObject.getJSONObject("error");
                            int code = error.getInt("code");
                            String msg = error.getString("msg");
                            listener.onFailure(url, code, msg);
                        }
                    } catch (JSONException e) {
                        listener.onFailure(url, HttpErrorNo.ERR_JSON_EXCEPTION, context.getResources().getString(R.string.request_error_json_exception));
                    }
                }
            }

            @Override
            public void onFailure(Throwable throwable, int responseState, String exceptionTips) {
                if (listener != null) {
                    listener.onFailure(url, responseState, exceptionTips);
                }
            }
        });

        // Fires after the request has been handed to postJson.
        if (listener != null) {
            listener.onStart(url);
        }
    }

    public void setListener(OnRecentDeleteListener listener) {
        this.listener = listener;
    }


    public interface OnRecentDeleteListener {
        void onStart(String url);

        void onSuccess(String url);

        void onFailure(String url, int code, String msg);
    }

}
