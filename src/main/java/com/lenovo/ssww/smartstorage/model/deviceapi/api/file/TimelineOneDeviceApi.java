/*
 * Fetches a page of file entries for a timeline view with a signed POST to the file endpoint and
 * hands the decoded list to a listener. list always sends step, adds ftype, uuid and order only
 * when they are non-empty, and always asks for the android and ios clients. Each value sent in the
 * body is also put in the signing map, which is signed with the session and sid and sent in a
 * NAS-Sign header. The reply is parsed in the HTTP callback, and errors from the server, the
 * transport or JSON parsing all reach onFailure.
 */
package com.lenovo.ssww.smartstorage.model.deviceapi.api.file;

import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.lenovo.ssww.smartstorage.R;
import com.lenovo.ssww.smartstorage.constant.HttpErrorNo;
import com.lenovo.ssww.smartstorage.http.OnHttpListener;
import com.lenovo.ssww.smartstorage.http.RequestBody;
import com.lenovo.ssww.smartstorage.model.LoginEliSt;
import com.lenovo.ssww.smartstorage.model.deviceapi.api.BaseOneDeviceApi;
import com.lenovo.ssww.smartstorage.model.deviceapi.bean.file.TimeLineInfo;
import com.lenovo.ssww.smartstorage.utils.EmptyUtils;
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
 * 加载全部文件
 */
public class TimelineOneDeviceApi extends BaseOneDeviceApi{
    private static final String TAG = "TimelineOneDeviceApi";

    public TimelineOneDeviceApi(LoginEliSt login) {
        super(login);
    }

    public interface OnListListener {
        void onStart(String url);

        void onSuccess(String url, ArrayList<TimeLineInfo> list);

        void onFailure(String url, int status, String message);
    }
    /**
     * Looked up when the callback runs; if it is null, the response is ignored and onStart is
     * skipped.
     */
    private OnListListener listener;

    public void list(String step, String ftype, String uuid, String order) {
        final Map<String, Object> body = new HashMap<>();
        final Map<String, String> signParams = new HashMap<>();
        url = genOneDeviceApiUrl("/oneapi/v1/file");
        body.put("step", step);
        signParams.put("step", step);
        // An empty ftype, uuid or order is left out of both maps, so the signature is computed
        // over exactly the fields that are sent.
        if(!EmptyUtils.isEmpty(ftype)){
            body.put("ftype", ftype);
            signParams.put("ftype", ftype);
        }
        if(!EmptyUtils.isEmpty(uuid)){
            body.put("uuid", uuid);
            signParams.put("uuid",  uuid);
        }
        if(!EmptyUtils.isEmpty(order)){
            body.put("order", order);
            signParams.put("order", order);
        }
        ArrayList<String> clientList = new ArrayList<>();
        clientList.clear();
        clientList.add("android");
        clientList.add("ios");
        body.put("client", clientList);
        // The body carries the clients as a JSON array, but the signing map holds strings, so they
        // are joined as android,ios.
        signParams.put("client", TextUtils.join(",", clientList));

        signParams.put("method", "timeline");
        signParams.put("session", this.eliSt);
        String sign = PcServerSignUtils.getEndSign(this.eliSt, this.sid, signParams);

        Map<String, String> headers = new HashMap<>();
        headers.put("NAS-Sign", sign);

        httpUtils.postJson(url, headers, new RequestBody("timeline", this.eliSt, body), new OnHttpListener<String>() {
            @Override
            public void onSuccess(String response) {
                if (null != listener) {
                    try {
                        JSONObject value = new JSONObject(response);
                        if (value.getBoolean("result")) {
                            // TypeToken keeps the generic element type so that Gson can build
                            // TimeLineInfo objects instead of untyped maps.
                            @SuppressWarnings("serial")
                            Type type = new TypeToken<List<TimeLineInfo> >(){}.getType();
                            // data is read from the reply as a string and decoded by GsonUtils
                            // using that type.
                            ArrayList<TimeLineInfo> timeLines = GsonUtils.decodeJSON(value.getString("data"), type);
                            listener.onSuccess(url, timeLines);
                        }else {
                            final JSONObject error = value
                                    .getJSONObject("error");
                            final int code = error.getInt("code");
                            final String msg = error.getString("msg");
                            listener.onFailure(url, code, msg);
                        }
                    } catch (JSONException e) {
                        // Covers a missing result, a missing error object or error field, and a
                        // missing data field.
                        listener.onFailure(url, HttpErrorNo.ERR_JSON_EXCEPTION, context.getResources().getString(R.string.request_error_json_exception));
                    }
                }
            }

            @Override
            public void onFailure(Throwable t, int statusCode, String strMsg) {
                if(null != listener){
                    listener.onFailure(url, statusCode, strMsg);
                }
            }
        });

        if (null != listener) {
            listener.onStart(url);
        }
    }
    public void setOnListener(OnListListener listener) {
        this.listener = listener;
    }
}
