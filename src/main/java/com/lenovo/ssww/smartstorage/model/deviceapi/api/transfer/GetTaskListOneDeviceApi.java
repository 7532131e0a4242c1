/*
 * Builds and sends signed requests to the device's file task endpoint for copy and move tasks,
 * either asking how many tasks there are or asking for the task list, and passes the parsed answer
 * to an OnTaskLisListener. getCount(int) and list(int) store the area and the method name in
 * fields, then call list(). list() reads those fields to build both the JSON body and a flat
 * string map, which PcServerSignUtils turns into the NAS-Sign header. The response handler reads
 * the same method field when the reply arrives to choose how to parse data, so one instance should
 * not start a second call before the first one answers.
 */
package com.lenovo.ssww.smartstorage.model.deviceapi.api.transfer;

import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.lenovo.ssww.smartstorage.R;
import com.lenovo.ssww.smartstorage.constant.HttpErrorNo;
import com.lenovo.ssww.smartstorage.http.OnHttpListener;
import com.lenovo.ssww.smartstorage.http.RequestBody;
import com.lenovo.ssww.smartstorage.model.LoginEliSt;
import com.lenovo.ssww.smartstorage.model.deviceapi.api.BaseOneDeviceApi;
import com.lenovo.ssww.smartstorage.model.transfer.OtherTransferElement;
import com.lenovo.ssww.smartstorage.utils.GsonUtils;
import com.lenovo.ssww.smartstorage.utils.PcServerSignUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GetTaskListOneDeviceApi extends BaseOneDeviceApi {

    private static final String TAG = "GetTaskListOneDeviceApi";
    private OnTaskLisListener listener;

    private String method;
    /**
     * -1 means no area filter; any value of 0 or more is sent both in the body and in the signed
     * parameters.
     */
    private int area = -1;
    /**
     * Sent as the status filter only for count requests; the signed form "0,1,2" below is written
     * by hand and must be kept equal to this array.
     */
    private final int [] statusList = {0, 1, 2};

    public GetTaskListOneDeviceApi(LoginEliSt loginEliSt) {
        super(loginEliSt);
    }

    public void getCount(int area) {
        this.area = area;
        method = "count";
        list();
    }

    public void list(int area) {
        this.area = area;
        method = "list";
        list();
    }

    /**
     * Uses whatever area and method the last getCount or list(int) call left; after getCount(2),
     * for example, it signs types "cp,mv", area "2", status "0,1,2", method "count" and the
     * session.
     */
    public void list() {
        Map<String, Object> req = new HashMap<>();
        url = genOneDeviceApiUrl("/oneapi/v1/file/task");

        ArrayList<String> types = new ArrayList<>();
        Map<String, String> signParams = new HashMap<>();

        types.add("cp");
        types.add("mv");

        req.put("types", types);
        // The body carries the list itself, while the signature covers its comma join, which here
        // is "cp,mv".
        signParams.put("types", TextUtils.join(",", types));
        if (area >= 0) {
            req.put("area", area);
            signParams.put("area", Integer.toString(area));
        }
        if ("count".equalsIgnoreCase(method)) {
            req.put("status", statusList);
            signParams.put("status", "0,1,2");
        }
        signParams.put("method", method);
        signParams.put("session", eliSt);

        String sign = PcServerSignUtils.getEndSign(eliSt, sid, signParams);
        Map<String, String> header = new HashMap<>();
        header.put("NAS-Sign", sign);

        httpUtils.postJson(url, header, new RequestBody(method, eliSt, req), new OnHttpListener<String>() {

            @Override
            public void onSuccess(String response) {
                if (listener != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        // A false result carries error.code and error.msg, which are passed on as
                        // errno and message.
                        if (jsonObject.getBoolean("result")) {
                            if ("count".equalsIgnoreCase(method)) {
                                // A count answer holds only data.total, so the listener gets a
                                // null list.
                                int count = jsonObject.getJSONObject("data").getInt("total");
                                listener.onSuccess(url, count, null);
                            } else {
                                Type type = new TypeToken<ArrayList<OtherTransferElement>>() {}.getType();
                                ArrayList<OtherTransferElement> taskInfoList = GsonUtils.decodeJSON(
                                        jsonObject.getString("data"), type);
                                // For a list answer, the count reported is the size of the decoded
                                // list.
                                listener.onSuccess(url, taskInfoList.size(), taskInfoList);
                            }
                        } else {
                            JSONObject error = jsonObject.getJSONObject("error");
                            int errno = error.getInt("code");
                            String errMessage = error.getString("msg");
                            listener.onFailure(url, errno, errMessage);
                        }
                    } catch (JSONException e) {
                        // A malformed body or any missing key ends here with ERR_JSON_EXCEPTION
                        // and the localized message instead of any server text.
                        listener.onFailure(url, HttpErrorNo.ERR_JSON_EXCEPTION,
                                context.getResources().getString(R.string.request_error_json_exception));
                    }
                }
            }

            @Override
            public void onFailure(Throwable t, int errno, String strMsg) {
                if (listener != null) {
                    listener.onFailure(url, errno, strMsg);
                }
            }
        });

        // onStart is reported only after the request has been handed to httpUtils.
        if (listener != null) {
            listener.onStart(url);
        }
    }

    public void setOnTaskLisListener(OnTaskLisListener listener) {
        this.listener = listener;
    }

    public interface OnTaskLisListener {

        public abstract void onStart(String url);

        public abstract void onSuccess(String url, int count, List<OtherTransferElement> infoList);

        public abstract void onFailure(String url, int errno, String strMsg);
    }

}
