/*
 * Asks the device for user records, either for every user or only the current one, with a signed
 * "info" request, and hands the decoded OneUserInfo list to an OnGetUserInfoListener. getUser
 * stores the endpoint in a url field and reports onStart. It then signs the user, method and
 * session values into the NAS-Sign header and posts through httpUtils. Every reply goes to one
 * shared onHttpListener field, which reads url and the registered listener at the moment the reply
 * arrives.
 */
package com.lenovo.ssww.smartstorage.model.deviceapi.api.user;

import com.google.gson.reflect.TypeToken;
import com.lenovo.ssww.smartstorage.R;
import com.lenovo.ssww.smartstorage.constant.HttpErrorNo;
import com.lenovo.ssww.smartstorage.http.OnHttpListener;
import com.lenovo.ssww.smartstorage.http.RequestBody;
import com.lenovo.ssww.smartstorage.model.LoginEliSt;
import com.lenovo.ssww.smartstorage.model.deviceapi.api.BaseOneDeviceApi;
import com.lenovo.ssww.smartstorage.model.deviceapi.bean.user.OneUserInfo;
import com.lenovo.ssww.smartstorage.utils.GsonUtils;
import com.lenovo.ssww.smartstorage.utils.PcServerSignUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description: 获取用户信息
 */
public class GetUserInfoOneDeviceApi extends BaseOneDeviceApi {

    private static final String TAG = "GetUserInfoOneDeviceApi";

    /**
     * This class keeps its own url, which getUser writes and the shared response handler reads.
     */
    private String url;
    /**
     * Holds the list from the last successful reply; each success replaces it rather than adding
     * to it.
     */
    private ArrayList<OneUserInfo> oneUserInfoList = new ArrayList<>();

    private OnGetUserInfoListener onGetUserInfoListener;

    public GetUserInfoOneDeviceApi(LoginEliSt loginEliSt) {
        super(loginEliSt);
    }

    //请求设备用户信息
    public void getUser(Boolean isAll) {
        url = genOneDeviceApiUrl("/oneapi/v1/user");
        Map<String, Object> req = new HashMap<>(1);
        // isAll is unboxed here, so a null Boolean throws; true sends "all" and false sends
        // "mine".
        req.put("user", isAll ? "all" : "mine");

        // Unlike the task APIs, this class reports onStart before the request is signed and sent.
        if (onGetUserInfoListener != null) {
            onGetUserInfoListener.onStart(url);
        }

        Map<String, String> params = new HashMap<>();
        // Derived the same way as the body value above, so the body and the signature carry the
        // same choice.
        params.put("user", isAll ? "all" : "mine");
        params.put("method", "info");
        params.put("session", eliSt);

        String sign = PcServerSignUtils.getEndSign(eliSt, sid, params);
        Map<String, String> header = new HashMap<>();
        header.put("NAS-Sign", sign);
        httpUtils.postJson(url, header, new RequestBody("info", eliSt, req),
                onHttpListener);

    }

    public void setOnGetUserInfoListener(OnGetUserInfoListener onGetUserInfoListener) {
        this.onGetUserInfoListener = onGetUserInfoListener;
    }

    /**
     * Created once per instance and reused by every getUser call; when no listener is set, both
     * callbacks do nothing.
     */
    private final OnHttpListener<String> onHttpListener = new OnHttpListener<String>() {

        @Override
        public void onSuccess(String response) {
            if (onGetUserInfoListener != null) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.getBoolean("result")) {
                        // Clearing empties the list object that the previous success handed to the
                        // listener, before that list is replaced by the newly decoded one.
                        oneUserInfoList.clear();
                        Type type = new TypeToken<ArrayList<OneUserInfo>>(){}.getType();
                        oneUserInfoList = GsonUtils.decodeJSON(
                                jsonObject.getString("data"), type);
                        onGetUserInfoListener.onSuccess(url, oneUserInfoList);
                    } else {
                        String errorMessage = jsonObject.getJSONObject("error").getString("msg");
                        int errorCode = jsonObject.getJSONObject("error").getInt("code");
                        onGetUserInfoListener.onFailure(url, errorCode, errorMessage);
                    }
                } catch (JSONException e) {
                    // A reply missing its result, data or error fields lands here as
                    // ERR_JSON_EXCEPTION with the localized message.
                    onGetUserInfoListener.onFailure(url, HttpErrorNo.ERR_JSON_EXCEPTION,
                            context.getResources().getString(R.string.request_error_json_exception));
                }
            }
        }

        @Override
        public void onFailure(Throwable t, int errno, String strMsg) {
            if (onGetUserInfoListener != null) {
                onGetUserInfoListener.onFailure(url, errno, strMsg);
            }
        }

    };

    public interface OnGetUserInfoListener {

        public abstract void onStart(String url);

        public abstract void onSuccess(String url, ArrayList<OneUserInfo> oneUserInfo);

        public abstract void onFailure(String url, int errno, String strMsg);

    }

}
