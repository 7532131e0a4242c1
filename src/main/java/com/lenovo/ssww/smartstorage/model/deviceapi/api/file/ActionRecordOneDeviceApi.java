/*
 * Fetches operation records for a given date from the file endpoint, using the "operation" method
 * with cmd "group". list signs the same cmd and date, plus method and session, into a NAS-Sign
 * header and posts the JSON body. On success the reply's data is decoded with Gson into
 * ActionRecord objects and passed to OnListListener.onSuccess. A false result or an unreadable
 * reply goes to onFailure with either the server's code and message or the JSON-error code.
 */
package com.lenovo.ssww.smartstorage.model.deviceapi.api.file;

import com.google.gson.reflect.TypeToken;
import com.lenovo.ssww.smartstorage.R;
import com.lenovo.ssww.smartstorage.constant.HttpErrorNo;
import com.lenovo.ssww.smartstorage.http.OnHttpListener;
import com.lenovo.ssww.smartstorage.http.RequestBody;
import com.lenovo.ssww.smartstorage.model.LoginEliSt;
import com.lenovo.ssww.smartstorage.model.deviceapi.api.BaseOneDeviceApi;
import com.lenovo.ssww.smartstorage.model.deviceapi.bean.file.ActionRecord;
import com.lenovo.ssww.smartstorage.utils.GsonUtils;
import com.lenovo.ssww.smartstorage.utils.PcServerSignUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ActionRecordOneDeviceApi extends BaseOneDeviceApi {
    private static String TAG = "ActionRecordOneDeviceApi";
    private OnListListener listener;

    public ActionRecordOneDeviceApi(LoginEliSt loginEliSt) {
        super(loginEliSt);
        // Copies the session value from the login object into eliSt, which both the signature and
        // the request body use.
        this.eliSt = loginEliSt.getEliSt();
    }


    /**
     * dateStr goes unchanged into both the body and the signed map, so the two always carry the
     * same value.
     */
    public void list(String dateStr) {
        url = genOneDeviceApiUrl("/oneapi/v1/file");
        Map<String, Object> paramsMap = new HashMap<>();
        paramsMap.put("cmd", "group");
        paramsMap.put("date", dateStr);

        Map<String, String> signMap = new HashMap<>();
        signMap.put("cmd", "group");
        signMap.put("date", dateStr);
        signMap.put("method", "operation");
        signMap.put("session", eliSt);
        String endSign = PcServerSignUtils.getEndSign(eliSt, sid, signMap);
        Map<String, String> headersMap = new HashMap<>();
        headersMap.put("NAS-Sign", endSign);
        RequestBody requestBody = new RequestBody("operation", eliSt, paramsMap);
        httpUtils.postJson(url, headersMap, requestBody, new OnHttpListener<String>() {
            @Override
            public void onSuccess(String result) {
                if (listener != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        boolean isSuc = jsonObject.getBoolean("result");
                        if (isSuc) {
                            // Stays null when the reply has no data key, so the listener can
                            // receive null rather than an empty list.
                            ArrayList<ActionRecord> records = null;
                            if (jsonObject.has("data")) {
                                Type type = new TypeToken<List<ActionRecord>>() {
                                }.getType();

                                // The data value is read back as JSON text and decoded against the
                                // List<ActionRecord> type that the TypeToken captures.
                                records = GsonUtils.decodeJSON(
                                        jsonObject.getString("data"), type);
                            }
                            listener.onSuccess(url, records);
                        } else {
                            JSONObject error = jsonObject.getJSONObject("error");
                            int code = error.getInt("code");
                            String msg = error.getString("msg");
                            listener.onFailure(url, code, msg);
                        }
                    } catch (JSONException e) {
                        // A missing result, or a false result without error.code or error.msg,
                        // ends here with the localized JSON-error message.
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

        // onStart is raised after the post is handed off, not before it.
        if (listener != null) {
            listener.onStart(url);
        }
    }

    public void setListener(OnListListener listener) {
        this.listener = listener;
    }


    public interface OnListListener {
        void onStart(String url);

        void onSuccess(String url, ArrayList<ActionRecord> records);

        void onFailure(String url, int code, String msg);
    }

}
