/*
 * Asks the device to keep or discard an interrupted upload task, identified by its task id,
 * through a signed POST to the file-task endpoint. manage builds a JSON body and a parallel map of
 * signing parameters, signs that map with the session and sid, and sends the signature in a
 * NAS-Sign header. The reply is parsed in the HTTP callback and passed to the listener set through
 * setListener. When no listener is set, the result is dropped.
 */
package com.lenovo.ssww.smartstorage.model.deviceapi.api.file;

import com.lenovo.ssww.smartstorage.R;
import com.lenovo.ssww.smartstorage.constant.HttpErrorNo;
import com.lenovo.ssww.smartstorage.http.OnHttpListener;
import com.lenovo.ssww.smartstorage.http.RequestBody;
import com.lenovo.ssww.smartstorage.model.LoginEliSt;
import com.lenovo.ssww.smartstorage.model.deviceapi.api.BaseOneDeviceApi;
import com.lenovo.ssww.smartstorage.utils.PcServerSignUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TaskManageOneDeviceApi extends BaseOneDeviceApi{

    private static String TAG = "TaskManageOneDeviceApi";


    public interface OnTaskManageListener {
        void onStart(String url);

        void onSuccess(String url);

        void onFailure(String url, int status, String message);

    }
    /**
     * Read each time a callback fires, not when manage is called, so a listener set after the call
     * still receives that call's result.
     */
    private OnTaskManageListener listener;

    public TaskManageOneDeviceApi(LoginEliSt login){
        super(login);
        // Takes the session value from the login; manage puts it into both the signing map and the
        // request body.
        this.eliSt = login.getEliSt();
    }

    /**存放和删除上传中断的文件
     * @param pid 任务id
     * @param isSave  true:保存 ， false:删除
     * */
    public void manage(String pid, final boolean isSave){
        final Map<String, Object> body = new HashMap<>();
        final Map<String, String> signParams = new HashMap<>();
        url = genOneDeviceApiUrl("/oneapi/v1/file/task");
        body.put("pid", pid);
        // For example, isSave true sends cmd save_excp and false sends del_excp; the same value is
        // repeated in signParams so that the signature covers it.
        body.put("cmd", isSave ? "save_excp":"del_excp");

        signParams.put("pid", pid);
        signParams.put("cmd",  isSave ? "save_excp":"del_excp");
        // The method value matches the first argument of the RequestBody below.
        signParams.put("method", "upload");
        signParams.put("session", this.eliSt);
        String sign = PcServerSignUtils.getEndSign(this.eliSt, this.sid, signParams);

        Map<String, String> headers = new HashMap<>();
        headers.put("NAS-Sign", sign);
        httpUtils.postJson(url, headers, new RequestBody("upload", this.eliSt, body), new OnHttpListener<String>() {
            @Override
            public void onSuccess(String response) {
                if (null != listener) {
                    try {
                        JSONObject value = new JSONObject(response);
                        if (value.getBoolean("result")) {
                            listener.onSuccess(url);
                        }else {
                            final JSONObject error = value
                                    .getJSONObject("error");
                            final int code = error.getInt("code");
                            final String msg = error.getString("msg");
                            listener.onFailure(url, code, msg);
                        }
                    } catch (JSONException e) {
                        // A reply missing result, or a failed reply missing error.code or
                        // error.msg, lands here and is reported as a JSON error rather than
                        // thrown.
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

        // onStart is fired after postJson has been called, not before it.
        if (null != listener) {
            listener.onStart(url);
        }
    }

    public void setListener(OnTaskManageListener listener) {
        this.listener = listener;
    }
}
