/*
 * Fetches backup users for a chosen set of clients from /oneapi/v1/backup and delivers them as
 * BackupUser objects to an optional OnRequestListener. Callers set the clients with setClientList
 * and then call getUserInfo, which posts a signed request with method list. The client list goes
 * in the body as a JSON array but is signed as one comma-joined string. The data array of a
 * successful response is decoded with Gson.
 */
package com.lenovo.ssww.smartstorage.model.deviceapi.api.backup;

import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.lenovo.ssww.smartstorage.R;
import com.lenovo.ssww.smartstorage.constant.HttpErrorNo;
import com.lenovo.ssww.smartstorage.http.OnHttpListener;
import com.lenovo.ssww.smartstorage.http.RequestBody;
import com.lenovo.ssww.smartstorage.model.LoginEliSt;
import com.lenovo.ssww.smartstorage.model.deviceapi.api.BaseOneDeviceApi;
import com.lenovo.ssww.smartstorage.model.deviceapi.bean.backup.BackupUser;
import com.lenovo.ssww.smartstorage.utils.GsonUtils;
import com.lenovo.ssww.smartstorage.utils.PcServerSignUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GetBackUpUserListOneDeviceApi extends BaseOneDeviceApi {
    private static final String TAG = GetBackUpUserListOneDeviceApi.class.getSimpleName();
    private OnRequestListener listener;
    /**
     * Starts empty, so getUserInfo sends an empty client array unless setClientList was called
     * first.
     */
    private ArrayList<String> mClientList = new ArrayList<>();

    public GetBackUpUserListOneDeviceApi(LoginEliSt loginEliSt) {
        super(loginEliSt);
    }

    public void getUserInfo() {
        url = genOneDeviceApiUrl("/oneapi/v1/backup");
        Map<String, Object> body = new HashMap<>();
        // The body keeps the list itself; the signed map below holds it joined with commas, e.g.
        // ["pc1","phone"] becomes "pc1,phone".
        body.put("client", mClientList);

        Map<String, String> signMap = new HashMap<>();
        signMap.put("client", TextUtils.join(",", mClientList));
        signMap.put("method", "list");
        signMap.put("session", eliSt);
        String sign = PcServerSignUtils.getEndSign(eliSt, sid, signMap);
        Map<String, String> headers = new HashMap<>();
        headers.put("NAS-Sign", sign);

        httpUtils.postJson(url, headers, new RequestBody("list", eliSt, body), new OnHttpListener<String>() {
            @Override
            public void onSuccess(String response) {
                if (listener != null) {
                    try {
                        JSONObject json = new JSONObject(response);
                        boolean isSuccessful = json.getBoolean("result");
                        if (isSuccessful) {
                            // TypeToken captures the generic List<BackupUser> type so Gson can
                            // decode each element; data is taken as raw JSON text and handed to
                            // GsonUtils.decodeJSON.
                            Type type = new TypeToken<List<BackupUser>>() {
                            }.getType();
                            ArrayList<BackupUser> userList = GsonUtils.decodeJSON(json.getString("data"), type);
                            listener.onSuccess(url, userList);
                        } else {
                            JSONObject error = json.getJSONObject("error");
                            int code = error.getInt("code");
                            String msg = error.getString("msg");
                            listener.onFailure(url, code, msg);
                        }
                    } catch (JSONException e) {
                        // Reached when result, data or an error field is missing or the response
                        // is not valid JSON.
                        listener.onFailure(url, HttpErrorNo.ERR_JSON_EXCEPTION, context.getResources().getString(R.string.request_error_json_exception));
                    }
                }
            }

            @Override
            public void onFailure(Throwable throwable, int errorNo, String strMsg) {
                if (listener != null) {
                    // The failure text may be a JSON error body. If it parses, its code and msg
                    // replace the transport values; otherwise errorNo and strMsg are passed on unchanged.
                    try {
                        JSONObject json = new JSONObject(strMsg);
                        JSONObject error = json.getJSONObject("error");
                        errorNo = error.getInt("code");
                        strMsg = error.getString("msg");
                        listener.onFailure(url, errorNo, strMsg);
                    } catch (JSONException e) {
                        listener.onFailure(url, errorNo, strMsg);
                    }
                }
            }
        });
        // onStart follows the postJson call and fires only when a listener is set.
        if (listener != null) {
            listener.onStart(url);
        }
    }

    /**
     * Stores the given list by reference, so later changes to it show up in the next request. It
     * must not be null, since getUserInfo joins it with TextUtils.join.
     */
    public void setClientList(ArrayList<String> client) {
        this.mClientList = client;
    }

    public void setOnRequestListener(OnRequestListener listener) {
        this.listener = listener;
    }

    public interface OnRequestListener {
        void onSuccess(String url, ArrayList<BackupUser> userList);

        void onStart(String url);

        void onFailure(String url, int code, String msg);
    }
}
