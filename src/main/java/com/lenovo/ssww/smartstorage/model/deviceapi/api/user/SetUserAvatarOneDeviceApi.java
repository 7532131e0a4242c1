/*
 * Uploads an avatar file to the device's user avatar endpoint through httpUtils.uploadFile and
 * reports start, success or failure to an OnSetUserAvatarListener. Session, size and name are sent
 * in the form map and also signed into the NAS-Sign header. The file itself is sent but not
 * signed.
 */
package com.lenovo.ssww.smartstorage.model.deviceapi.api.user;

import com.lenovo.ssww.smartstorage.http.OnHttpListener;
import com.lenovo.ssww.smartstorage.model.LoginEliSt;
import com.lenovo.ssww.smartstorage.model.deviceapi.api.BaseOneDeviceApi;
import com.lenovo.ssww.smartstorage.utils.PcServerSignUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * 上传用户头像
 */
public class SetUserAvatarOneDeviceApi extends BaseOneDeviceApi {

    private static final String TAG = "SetUserAvatarOneDeviceApi";

    /**
     * Taken from the LoginEliSt at construction and used as the session value both in the form and
     * in the signature.
     */
    private final String eliSt;
    private OnSetUserAvatarListener listener;

    public SetUserAvatarOneDeviceApi(LoginEliSt loginEliSt) {
        super(loginEliSt);
        this.eliSt = loginEliSt.getEliSt();
    }

    public void setListener(OnSetUserAvatarListener listener) {
        this.listener = listener;
    }

    /**
     *
     * @param file      需要上传的文件
     * @param fileName  上传的文件名
     * @param size      上传文件大小
     */
    public void uploadAvatar(final File file, String fileName, int size) {

        // setListener must be called before this method, because listener is used below without a
        // null check.
        HashMap<String, Object> hashMap = new HashMap<>();
        Map<String, String> params = new HashMap<>();

        hashMap.put("session", eliSt);
        hashMap.put("size", size);
        hashMap.put("name", fileName);
        hashMap.put("file", file);
        params.put("session", eliSt);
        // size is signed as its decimal text, so 2048 becomes "2048", while the form keeps the
        // int.
        params.put("size", Integer.toString(size));
        params.put("name", fileName);
        String sign = PcServerSignUtils.getEndSign(eliSt, sid, params);
        Map<String, String> header = new HashMap<>();
        header.put("NAS-Sign", sign);

        final String url = genOneDeviceApiUrl("/oneapi/v1/user/avatar");
        listener.onStart(url);
        // The raw OnHttpListener receives an untyped response that is never read; success reports
        // the url and the same File that was passed in.
        httpUtils.uploadFile(url , header, hashMap, new OnHttpListener() {
            @Override
            public void onSuccess(Object response) {
                listener.onSuccess(url, file);
            }

            @Override
            public void onFailure(Throwable t, int errno, String strMsg) {
                listener.onFailure(url, errno, strMsg);
            }
        });
    }

    public interface OnSetUserAvatarListener {

        public abstract void onStart(String url);

        public abstract void onSuccess(String url, File file);

        public abstract void onFailure(String url, int errno, String strMsg);


    }

}
