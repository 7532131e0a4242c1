/*
 * Fetches the terminals registered for a user on a device, given a uid and a serial number, and
 * delivers them as a list of BoxTerminalBean to an OnBoxTerminalListener. getTerminalList calls
 * onStart at once, then issues an authorized GET whose reply is handled asynchronously. A true
 * result is decoded with Gson, and a false result yields the server's error code and message.
 * Network failures pass through with their own error number.
 */
package com.lenovo.ssww.smartstorage.model.serverapi.api;

import com.lenovo.ssww.smartstorage.MyApplication;
import com.lenovo.ssww.smartstorage.R;
import com.lenovo.ssww.smartstorage.constant.HttpErrorNo;
import com.google.gson.reflect.TypeToken;
import com.lenovo.ssww.smartstorage.constant.OneServerApi;
import com.lenovo.ssww.smartstorage.http.OnHttpListener;
import com.lenovo.ssww.smartstorage.model.serverapi.bean.BoxTerminalBean;
import com.lenovo.ssww.smartstorage.utils.GsonUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OneServerGetUserTerminalListApi extends OneServerBaseApi {
    private static final String TAG = "OneServerGetUserTerminalListApi";
    private OnBoxTerminalListener listener;

    public OneServerGetUserTerminalListApi() {
    }

    /**
     * Both sn and uid travel as query parameters taken from the map, and the bearer header carries
     * the inherited eliVt field.
     */
    public void getTerminalList(String uid, String sn) {
        url = OneServerApi.ONE_SERVER_SAFE_USER_TERMINAL_LIST;
        if (listener != null) {
            listener.onStart(url);
        }

        Map<String, String> params = new HashMap<>();
        params.put("sn", sn);
        params.put("uid", uid);

        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer " + eliVt);

        httpUtils.get(url, headers, params, new OnHttpListener<String>() {
            @Override
            public void onSuccess(String response) {
                if (listener == null) return;
                try {
                    JSONObject jo = new JSONObject(response);
                    boolean result = jo.getBoolean("result");
                    if (result) {
                        // The anonymous TypeToken subclass keeps the generic element type, which
                        // Gson needs to build BoxTerminalBean objects. The data value is read as
                        // text with getString, which throws JSONException when data is absent, and
                        // is then decoded by GsonUtils.
                        Type listType = new TypeToken<ArrayList<BoxTerminalBean>>() {
                        }.getType();
                        ArrayList<BoxTerminalBean> boxTerminalBeans = GsonUtils.decodeJSON(jo.getString("data"), listType);
                        listener.onSuccess(url, boxTerminalBeans);
                    } else {
                        String error = jo.getJSONObject("error").getString("msg");
                        int errorCode = jo.getJSONObject("error").getInt("code");
                        listener.onFailure(url, errorCode, error);
                    }

                } catch (JSONException e) {
                    // Malformed JSON, or a missing result or error field, lands here and is
                    // reported with ERR_JSON_EXCEPTION and the localized message.
                    listener.onFailure(url, HttpErrorNo.ERR_JSON_EXCEPTION, MyApplication.getAppContext().getResources().getString(R.string.request_error_json_exception));
                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                if (listener != null) {
                    listener.onFailure(url, errorNo, strMsg);
                }
            }
        });
    }

    public interface OnBoxTerminalListener {
        void onStart(String url);

        void onSuccess(String url, ArrayList<BoxTerminalBean> boxTerminalBeans);

        void onFailure(String url, int errorNo, String strMsg);
    }

    public void setListener(OnBoxTerminalListener listener) {
        this.listener = listener;
    }

}
