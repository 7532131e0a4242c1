/*
 * Sends user-management commands for one device as signed JSON posts to the /oneapi/v1/user
 * endpoint and reports the outcome to an optional OnUserManageListener. Each public operation sets
 * the shared method field, builds a request body and a parallel map of string values for signing,
 * and hands both to manage. manage adds the method and session to the signed values, puts the
 * signature in the NAS-Sign header and posts through a long-timeout HttpRequest. The response
 * callbacks read the method field when they run, so they report whichever operation last set it.
 */
package com.lenovo.ssww.smartstorage.model.deviceapi.api;

import android.text.TextUtils;

import com.lenovo.ssww.smartstorage.R;
import com.lenovo.ssww.smartstorage.constant.HttpErrorNo;
import com.lenovo.ssww.smartstorage.http.HttpRequest;
import com.lenovo.ssww.smartstorage.http.OnHttpListener;
import com.lenovo.ssww.smartstorage.http.RequestBody;
import com.lenovo.ssww.smartstorage.model.LoginEliSt;
import com.lenovo.ssww.smartstorage.utils.EmptyUtils;
import com.lenovo.ssww.smartstorage.utils.PcServerSignUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UserManageOneDeviceApi extends BaseOneDeviceApi {
    private static final String TAG = UserManageOneDeviceApi.class.getSimpleName();
    private OnUserManageListener listener;
    /**
     * Operation name written by each public call before manage; it serves both as the RequestBody
     * method and as a signed value, and the success callback passes it back.
     */
    private String method = null;

    public UserManageOneDeviceApi(LoginEliSt loginEliSt) {
        super(loginEliSt);
    }

    public UserManageOneDeviceApi(LoginEliSt loginEliSt, OnUserManageListener onUserManageListener) {
        super(loginEliSt);
        this.listener = onUserManageListener;
    }

    /**
     * The body carries del_uid plus the user list as an array, while the signed map holds the same
     * list joined with commas, e.g. ["a","b"] is signed as "a,b". A null or empty list leaves
     * del_uuid out of both maps, so body and signature stay in step.
     */
    public void delete(String uuid, ArrayList<String> users) {
        Map<String, Object> body = new HashMap<>();
        Map<String, String> signMap = new HashMap<>();
        method = "delete";
        body.put("del_uid", uuid);
        signMap.put("del_uid", uuid);
        if (!EmptyUtils.isEmpty(users)) {
            body.put("del_uuid", users);
            signMap.put("del_uuid", TextUtils.join(",", users));
        }
        manage(body, signMap);
    }

    /**
     * Works like the two-argument delete but adds a cmd value: del_uuid when isBindUser is true,
     * del_user otherwise. It goes into both maps so the signature covers it.
     */
    public void delete(String uuid, ArrayList<String> users, boolean isBindUser) {
        Map<String, Object> body = new HashMap<>();
        Map<String, String> signMap = new HashMap<>();
        method = "delete";
        if (isBindUser) {
            body.put("cmd", "del_uuid");
            signMap.put("cmd", "del_uuid");
        } else {
            body.put("cmd", "del_user");
            signMap.put("cmd", "del_user");
        }
        body.put("del_uid", uuid);
        signMap.put("del_uid", uuid);
        if (!EmptyUtils.isEmpty(users)) {
            body.put("del_uuid", users);
            signMap.put("del_uuid", TextUtils.join(",", users));
        }
        manage(body, signMap);
    }
    /**
     * Sends the unbind method with clean set to "1" and no user identifiers.
     */
    public void delete(){
        method = "unbind";
        Map<String, Object> body = new HashMap<>();
        Map<String, String> signMap = new HashMap<>();
        body.put("clean", "1");
        signMap.put("clean", "1");
        manage(body, signMap);
    }

    /**
     * signMap must not be null, since it is copied before use; a null body is swapped for an empty
     * map.
     */
    private void manage(Map<String, Object> body, Map<String, String> signMap) {
        if (body == null) {
            body = new HashMap<>();
        }
        url = genOneDeviceApiUrl("/oneapi/v1/user");

        // The copy keeps the caller's map free of the method and session entries that only the
        // signature needs.
        Map<String, String> signMap2 = new HashMap<>(signMap);
        signMap2.put("method", method);
        signMap2.put("session", eliSt);
        String sign = PcServerSignUtils.getEndSign(eliSt, sid, signMap2);
        Map<String, String> headers = new HashMap<>();
        headers.put("NAS-Sign", sign);
        // 150000 goes straight to the HttpRequest constructor, giving this call its own client
        // instead of the inherited httpUtils.
        HttpRequest longTimeoutHttp = new HttpRequest(150000);
        longTimeoutHttp.postJson(url, headers, new RequestBody(method, eliSt, body), new OnHttpListener<String>() {
            @Override
            public void onSuccess(String response) {
                if (listener != null) {
                    try {
                        JSONObject json = new JSONObject(response);
                        // A true result reports success with the URL and the current method;
                        // otherwise the error object's code and msg are forwarded. Any missing key
                        // or malformed text ends in the JSONException branch.
                        boolean isSuccessful = json.getBoolean("result");
                        if (isSuccessful) {
                            listener.onSuccess(url, method);
                        } else {
                            JSONObject error = json.getJSONObject("error");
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
            public void onFailure(Throwable throwable, int errorNo, String strMsg) {
                if (listener != null) {
                    listener.onFailure(url, errorNo, strMsg);
                }
            }
        });
        // onStart runs after postJson has been called, and only when a listener is set; with no
        // listener the request is still sent and its outcome is dropped.
        if (listener != null) {
            listener.onStart(url);
        }
    }

    /**
     * Sends the clear method with cmd set to halt.
     */
    public void clear() {
        method = "clear";
        Map<String, Object> body = new HashMap<>();
        Map<String, String> signMap = new HashMap<>();
        body.put("cmd", "halt");
        signMap.put("cmd", "halt");
        manage(body, signMap);
    }

    public void setListener(OnUserManageListener listener) {
        this.listener = listener;
    }
    /**
     * Same as setListener but returns this, so it can be chained after the constructor.
     */
    public UserManageOneDeviceApi setOnUserManageListener(OnUserManageListener listener) {
        this.listener = listener;
        return this;
    }

    public interface OnUserManageListener {
        void onSuccess(String url, String method);

        void onStart(String url);

        void onFailure(String url, int code, String msg);
    }
}
