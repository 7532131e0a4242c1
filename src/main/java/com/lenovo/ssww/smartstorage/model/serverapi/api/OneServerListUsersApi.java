/*
 * Lists the users bound to a device, given its serial number, and passes them to an
 * OnListUserListener both as typed OneServerUserDevice objects and as the raw JSON array. list
 * builds the query string into the url itself, calls onStart, and sends an authorized GET. The
 * reply is parsed asynchronously and routed to onSuccess or onFailure.
 */
package com.lenovo.ssww.smartstorage.model.serverapi.api;

import com.lenovo.ssww.smartstorage.MyApplication;
import com.lenovo.ssww.smartstorage.R;
import com.lenovo.ssww.smartstorage.constant.HttpErrorNo;
import com.google.gson.reflect.TypeToken;
import com.lenovo.ssww.smartstorage.constant.OneServerApi;
import com.lenovo.ssww.smartstorage.http.OnHttpListener;
import com.lenovo.ssww.smartstorage.model.serverapi.bean.OneServerUserDevice;
import com.lenovo.ssww.smartstorage.utils.GsonUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OneServerListUsersApi extends OneServerBaseApi {
    private static final String TAG = "OneServerListUsersApi";
    private OnListUserListener onListUserListener;

    public OneServerListUsersApi() {
    }

    public void list(String sn) {
        // sn is appended as given: for sn "ABC" the request goes to ONE_SERVER_USERS + "?sn=ABC".
        // Because the query is already in the url, the get overload without a parameter map is
        // used.
        url = OneServerApi.ONE_SERVER_USERS + "?sn=" + sn;
        if (onListUserListener != null) {
            onListUserListener.onStart(url);
        }

        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer " + eliVt);
        httpUtils.get(headers, url, new OnHttpListener<String>() {
            @Override
            public void onSuccess(String response) {
                if (onListUserListener == null) return;
                try {
                    JSONObject jo = new JSONObject(response);
                    boolean result = jo.getBoolean("result");
                    if (result) {
                        // data is read twice. getJSONArray comes first and throws JSONException
                        // when data is missing or not an array, so the Gson decode below only runs
                        // when data is an array. The listener therefore receives two views of the
                        // same data: the typed list and the untouched JSONArray.
                        JSONArray array = jo.getJSONArray("data");
                        Type listType = new TypeToken<ArrayList<OneServerUserDevice>>() {
                        }.getType();

                        ArrayList<OneServerUserDevice> users = GsonUtils.decodeJSON(jo.getString("data"), listType);

                        onListUserListener.onSuccess(url, users, array);
                    } else {
                        String error = jo.getJSONObject("error").getString("msg");
                        int errorCode = jo.getJSONObject("error").getInt("code");
                        onListUserListener.onFailure(url, errorCode, error);
                    }

                } catch (JSONException e) {
                    // Reached for malformed JSON, a missing result, a non-array data value or an
                    // incomplete error object.
                    onListUserListener.onFailure(url, HttpErrorNo.ERR_JSON_EXCEPTION, MyApplication.getAppContext().getResources().getString(R.string.request_error_json_exception));
                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                if (onListUserListener != null) {
                    onListUserListener.onFailure(url, errorNo, strMsg);
                }
            }
        });
    }


    public interface OnListUserListener {
        void onStart(String url);

        void onSuccess(String url, ArrayList<OneServerUserDevice> users, JSONArray usersArray);

        void onFailure(String url, int errorNo, String strMsg);
    }

    public void setOnListUserListener(OnListUserListener onListUserListener) {
        this.onListUserListener = onListUserListener;
    }
}
