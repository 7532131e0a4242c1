/*
 * Requests the list of dates from the device's /oneapi/v1/file endpoint with the operation command
 * "date" and passes the decoded strings to an OnListListener. The single cmd parameter goes into
 * the JSON body. Together with method and session, it also goes into the header map that
 * PcServerSignUtils signs into the NAS-Sign header. The reply's result flag decides whether
 * onSuccess or onFailure is called.
 */
package com.lenovo.ssww.smartstorage.model.deviceapi.api.file;

import com.google.gson.reflect.TypeToken;
import com.lenovo.ssww.smartstorage.R;
import com.lenovo.ssww.smartstorage.constant.HttpErrorNo;
import com.lenovo.ssww.smartstorage.http.OnHttpListener;
import com.lenovo.ssww.smartstorage.http.RequestBody;
import com.lenovo.ssww.smartstorage.model.LoginEliSt;
import com.lenovo.ssww.smartstorage.model.deviceapi.api.BaseOneDeviceApi;
import com.lenovo.ssww.smartstorage.utils.GsonUtils;
import com.lenovo.ssww.smartstorage.utils.PcServerSignUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 一体机：文件操作类（日期列表）
 */
public class OperationDateOneDeviceApi extends BaseOneDeviceApi {
    private static final String TAG = "OperationDateOneDeviceApi";

    private OnListListener listener;
    public OperationDateOneDeviceApi(LoginEliSt loginEliSt) {
        super(loginEliSt);
    }

    /**
     * 获取：日期列表
     */
    public void list() {
        url = genOneDeviceApiUrl("/oneapi/v1/file");

        Map<String,Object> ph = new HashMap<>();
        // Only cmd is sent: there is no paging, path or filter.
        ph.put("cmd", "date");

        Map<String,String> headMap = new HashMap<>();
        headMap.put("cmd", "date");
        headMap.put("method", "operation");
        headMap.put("session",eliSt);

        // The signature covers cmd, method and session; a parameter added to ph also needs its
        // string form in headMap to be signed.
        String str = PcServerSignUtils.getEndSign(eliSt,sid,headMap);
        Map<String,String> handMap = new HashMap<>();

        handMap.put("NAS-Sign", str);


        httpUtils.postJson(url, handMap, new RequestBody("operation",eliSt,ph), new OnHttpListener<String>() {
            @Override
            public void onSuccess(String response) {
                // Without a listener the reply is not parsed.
                if (listener != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        boolean result = jsonObject.getBoolean("result");
                        if (result) {
                            // Stays null when the reply has no data field, so listeners must
                            // accept a null list.
                            ArrayList<String> datas = null;

                            if(jsonObject.has("data")){
                                Type type = new TypeToken<List<String>>() {}.getType();
                                // getString returns the data array's JSON text, which Gson decodes
                                // as a list of strings; the dates keep the server's format and
                                // order.
                                datas = GsonUtils.decodeJSON(jsonObject.getString("data"), type);
                            }
                            listener.onSuccess(url,datas);
                        } else {
                            JSONObject error = jsonObject.getJSONObject("error");
                            int code = error.getInt("code");
                            String msg = error.getString("msg");
                            listener.onFailure(url, code, msg);
                        }
                    } catch (JSONException e) {
                        // Malformed JSON, or a missing result or error key, is reported as
                        // ERR_JSON_EXCEPTION with a localized message.
                        listener.onFailure(url, HttpErrorNo.ERR_JSON_EXCEPTION,context.getResources().getString(R.string.request_error_json_exception));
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

        // Called only after the request has been handed to httpUtils.
        if (listener != null) {
            listener.onStart(url);
        }
    }


    public void setListener(OnListListener listener) {
        this.listener = listener;
    }

    public interface OnListListener {
        void onStart(String url);
        void onSuccess(String url, ArrayList<String> dates);
        void onFailure(String url, int code, String msg);
    }

}
