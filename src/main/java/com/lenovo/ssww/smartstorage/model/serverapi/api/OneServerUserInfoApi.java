/*
 * Fetches a user profile with a GET request authorized by the inherited eliVt value and passes
 * uid, avatar and username to an OnUserInfoListener. getInfo sets the inherited url and signals
 * onStart before sending. The httpUtils callback then parses a JSON envelope whose boolean result
 * field selects between a data object and an error object. Transport failures, errors reported by
 * the server and malformed bodies all end in onFailure.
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

public class OneServerUserInfoApi extends OneServerBaseApi {
    private static final String TAG = OneServerUserInfoApi.class.getSimpleName();

    private OnUserInfoListener listener;

    public interface OnUserInfoListener {
        void onSuccess(String url, String uid, String avatar, String name);
        void onFailure(String url, int errCode, String errMsg);
        void onStart(String url);
    }

    public void setListener(OnUserInfoListener listener) {
        this.listener = listener;
    }

    /**
     * Unlike the refresh call, onStart is raised before the request goes out. The request is sent
     * even when no listener is set.
     */
    public void getInfo() {
        url = OneServerApi.ONE_SERVER_USER_INFO;
        if (listener != null) {
            listener.onStart(url);
        }

        Map<String, String> header = new HashMap<>();
        // The Authorization header carries eliVt from OneServerBaseApi as a bearer credential.
        header.put("Authorization", "Bearer " + eliVt);

        httpUtils.get(header, url, new OnHttpListener<String>() {
            @Override
            public void onSuccess(String result) {
                if (listener != null) {
                    try {
                        JSONObject root = new JSONObject(result);
                        // getBoolean throws when result is absent, so a body without it is treated
                        // as a parse error, not as a failure reply.
                        boolean ret = root.getBoolean("result");
                        if (ret) {
                            // On success, uid, avatar and username must all be present in data. If
                            // any one is missing, control drops to the JSONException branch.
                            JSONObject data = root.getJSONObject("data");
                            String uid = data.getString("uid");
                            String avatar = data.getString("avatar");
                            String name = data.getString("username");
                            listener.onSuccess(url, uid, avatar, name);
                        } else {
                            // A false result must carry error.msg and error.code, and the server's
                            // code is passed on unchanged as errCode.
                            String error = root.getJSONObject("error").getString("msg");
                            int errCode = root.getJSONObject("error").getInt("code");
                            listener.onFailure(url, errCode, error);
                        }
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
    }

}
