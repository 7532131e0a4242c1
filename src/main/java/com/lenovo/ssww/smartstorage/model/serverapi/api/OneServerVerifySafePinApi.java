/*
 * Verifies a safe-box PIN with the server. It follows the same flow as the device PIN check, but
 * uses a separate endpoint and adds a uuid parameter taken from Constants.getBackupPathId(). The
 * PIN is turned into a key by EncryptUtils.getEncryptedPassword with the given salt and 128000, so
 * the plain value never enters the request. Nothing happens unless a listener is set. That
 * listener gets onStart before the POST, then onSuccess or onFailure from the httpUtils callback.
 */
package com.lenovo.ssww.smartstorage.model.serverapi.api;

import com.lenovo.ssww.smartstorage.MyApplication;
import com.lenovo.ssww.smartstorage.R;
import com.lenovo.ssww.smartstorage.constant.Constants;
import com.lenovo.ssww.smartstorage.constant.HttpErrorNo;
import com.lenovo.ssww.smartstorage.constant.OneServerApi;
import com.lenovo.ssww.smartstorage.http.OnHttpListener;
import com.lenovo.ssww.smartstorage.utils.EncryptUtils;

import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OneServerVerifySafePinApi extends OneServerBaseApi {
    private static final String TAG = OneServerVerifySafePinApi.class.getSimpleName();

    public interface OnVerifySafePinListener {
        void onStart(String url);
        void onSuccess(String url);
        void onFailure(String url, int errCode, String errMsg);
    }

    private OnVerifySafePinListener verifySafePinListener;

    public void setVerifySafePinListener(OnVerifySafePinListener l) {
        verifySafePinListener = l;
    }

    /**
     * Returning early when no listener is set also keeps the later callbacks, which do not
     * null-check verifySafePinListener, from dereferencing null.
     */
    public void verifySafePin(String sn, String safePin, String salt) {
        if (verifySafePinListener == null) {
            return;
        }

        url = OneServerApi.ONE_SERVER_SAFE_BOX_VERIFY_PIN;
        verifySafePinListener.onStart(url);
        String encreptPin = "";
        try {
            // This is the same derivation call and constant as in OneServerVerifyPinApi, applied
            // to safePin.
            encreptPin = EncryptUtils.getEncryptedPassword(safePin, salt, 128000);
        } catch (NoSuchAlgorithmException e) {

        } catch (InvalidKeySpecException e) {

        }

        // 设置请求体
        Map<String, String> parmas = new HashMap<>();
        parmas.put("sn", sn);
        // uuid is read from Constants.getBackupPathId() each time this method runs, not passed in
        // by the caller.
        parmas.put("uuid", Constants.getBackupPathId());
        parmas.put("key", encreptPin);

        Map<String, String> headers = new HashMap<>();
        // The header carries the inherited eliVt value as a bearer credential.
        headers.put("Authorization", "Bearer " + eliVt);


        httpUtils.post(url, headers, parmas, new OnHttpListener<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject root = new JSONObject(result);
                    // result decides the branch. A false result must include error.msg and
                    // error.code, and a missing field falls through to the JSONException handler.
                    boolean ret = root.getBoolean("result");
                    if (ret) {
                        verifySafePinListener.onSuccess(url);
                    } else {
                        String errInfo = root.getJSONObject("error").getString("msg");
                        int errCode = root.getJSONObject("error").getInt("code");
                        verifySafePinListener.onFailure(url, errCode, errInfo);
                    }
                } catch (JSONException e) {
                    // Malformed replies are reported as ERR_JSON_EXCEPTION with a message from the
                    // app's string resources.
                    verifySafePinListener.onFailure(url, HttpErrorNo.ERR_JSON_EXCEPTION,
                            MyApplication.getAppContext().getResources().getString(R.string.request_error_json_exception));
                }
            }

            @Override
            public void onFailure(Throwable t, int errCode, String strMsg) {
                // Transport errors pass through with the code and message from httpUtils.
                verifySafePinListener.onFailure(url, errCode, strMsg);
            }
        });
    }
}
