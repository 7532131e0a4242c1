/*
 * Sends a signed "manage" request to the device's file task endpoint with a list of task pids and
 * a command, and reports start, success or failure to an OnDeleteTaskLisListener. delete builds
 * the JSON body and a matching string map for PcServerSignUtils, whose result goes into the
 * NAS-Sign header. The reply signals success only through its result flag.
 */
package com.lenovo.ssww.smartstorage.model.deviceapi.api.transfer;

import android.text.TextUtils;

import com.lenovo.ssww.smartstorage.R;
import com.lenovo.ssww.smartstorage.constant.HttpErrorNo;
import com.lenovo.ssww.smartstorage.http.OnHttpListener;
import com.lenovo.ssww.smartstorage.http.RequestBody;
import com.lenovo.ssww.smartstorage.model.LoginEliSt;
import com.lenovo.ssww.smartstorage.model.deviceapi.api.BaseOneDeviceApi;
import com.lenovo.ssww.smartstorage.utils.PcServerSignUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TaskManageOneDeviceApi extends BaseOneDeviceApi {

    private static final String TAG = "TaskManageOneDeviceApi";
    private OnDeleteTaskLisListener listener;

    public TaskManageOneDeviceApi(LoginEliSt loginEliSt) {
        super(loginEliSt);
    }

    /**
     *
     * @param pidLists   要操作的pid列表，签名时用“,”连接
     * @param cmd         任务操作命令
     */
    public void delete(List<String> pidLists, String cmd) {
        Map<String, Object> req = new HashMap<>();
        Map<String, String> signParams = new HashMap<>();
        url = genOneDeviceApiUrl("/oneapi/v1/file/task");

        req.put("pid", pidLists);
        // The server receives pid as a JSON list, but the signature is computed over its comma
        // join, so for ["12","34"] the signed value is "12,34".
        signParams.put("pid", TextUtils.join(",", pidLists));
        req.put("cmd", cmd);
        signParams.put("cmd", cmd);
        // method and session are signed here, and the same "manage" and eliSt values go into
        // RequestBody as its first two arguments.
        signParams.put("method", "manage");
        signParams.put("session", eliSt);

        String sign = PcServerSignUtils.getEndSign(eliSt, sid, signParams);
        Map<String, String> header = new HashMap<>();
        header.put("NAS-Sign", sign);

        // 发起任务管理请求
        httpUtils.postJson(url, header, new RequestBody("manage", eliSt, req),
                new OnHttpListener<String>() {

                    @Override
                    public void onSuccess(String response) {
                        if (listener != null) {
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                // Success is decided by the result flag alone; no data is read
                                // from the reply.
                                if (jsonObject.getBoolean("result")) {
                                    listener.onSuccess(url);
                                } else {
                                    JSONObject error = jsonObject.getJSONObject("error");
                                    int errno = error.getInt("code");
                                    String errMessage = error.getString("msg");
                                    listener.onFailure(url, errno, errMessage);
                                }
                            } catch (JSONException e) {
                                // Malformed JSON, or a reply without result or error fields, is
                                // reported as ERR_JSON_EXCEPTION with the localized message.
                                listener.onFailure(url, HttpErrorNo.ERR_JSON_EXCEPTION,
                                        context.getResources().getString(R.string.request_error_json_exception));
                            }
                        }
                    }

                    @Override
                    public void onFailure(Throwable t, int errno, String strMsg) {
                        // Transport failures pass errno and message through unchanged; the
                        // Throwable is not forwarded.
                        if (listener != null) {
                            listener.onFailure(url, errno, strMsg);
                        }
                    }

                });

        // 开始加载网络数据时，回调
        if (listener != null) {
            // This fires after postJson has returned, so its order relative to the response
            // callbacks depends on how httpUtils delivers them.
            listener.onStart(url);
        }
    }

    public void setOnDeleteTaskLisListener(OnDeleteTaskLisListener listener) {
        this.listener = listener;
    }

    public interface OnDeleteTaskLisListener {

        public abstract void onStart(String url);

        public abstract void onSuccess(String url);

        public abstract void onFailure(String url, int errno, String strMsg);
    }

}
