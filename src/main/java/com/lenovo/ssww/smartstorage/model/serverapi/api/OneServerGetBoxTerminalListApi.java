/*
 * Fetches a list of terminal records for a device serial with a GET carrying the serial and the
 * eliVt Bearer header. The list is handed to an optional OnBoxTerminalListener as BoxTerminalBean
 * objects. Unlike the other server calls in this package, this one calls onStart before the
 * request is sent. On a true result the data field is decoded through GsonUtils; a false result
 * yields error.code and error.msg.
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

public class OneServerGetBoxTerminalListApi extends OneServerBaseApi{
    private static final String TAG = "OneServerGetBoxTerminalListApi";

    public void getTerminalList(String sn){

        url = OneServerApi.ONE_SERVER_SAFE_BOX_TERMINAL_LIST;
        // onStart fires before the request, with the url just set. With no listener the request is
        // still sent.
        if (listener != null){
            listener.onStart(url);
        }

        Map<String, String> requestParams = new HashMap<>();
        requestParams.put("sn", sn);

        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer " + eliVt);

        httpUtils.get(url, headers, requestParams, new OnHttpListener<String>() {
            @Override
            public void onSuccess(String response) {
                if (listener != null){
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        // A missing result field throws and is reported as a failure.
                        boolean result = jsonObject.getBoolean("result");
                        if (result){
                            // TypeToken keeps the ArrayList<BoxTerminalBean> element type at
                            // runtime, which Gson needs in order to build beans rather than
                            // generic maps.
                            Type mapType = new TypeToken<ArrayList<BoxTerminalBean>>() {}.getType();
                            // getString reads data as text and GsonUtils parses that text again. A
                            // missing data field throws JSONException and becomes a failure.
                            ArrayList<BoxTerminalBean> array = GsonUtils.decodeJSON(jsonObject.getString("data"), mapType);
                            listener.onSuccess(url, array);
                            return;
                        }
                        String errorMessage = jsonObject.getJSONObject("error").getString("msg");
                        int errorCode = jsonObject.getJSONObject("error").getInt("code");
                        // Reached only on a false result; a missing error object throws into the
                        // catch.
                        listener.onFailure(url, errorCode, errorMessage);
                    } catch (JSONException e) {
                        // 响应无法解析时回调失败
                        listener.onFailure(url, HttpErrorNo.ERR_JSON_EXCEPTION, MyApplication.getAppContext().getResources().getString(R.string.request_error_json_exception));
                    }

                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                if (listener != null){
                    listener.onFailure(url, errorNo, strMsg);
                }
            }
        });
    }

    /**
     * Set through setListener; each callback reads it when it runs, so null drops every outcome.
     */
    private OnBoxTerminalListener listener;

    public void setListener(OnBoxTerminalListener listener) {
        this.listener = listener;
    }

    public interface OnBoxTerminalListener{
        void onStart(String url);
        void onFailure(String url, int error, String msg);
        void onSuccess(String url, ArrayList<BoxTerminalBean> boxTerminalBeans);
    }
}
