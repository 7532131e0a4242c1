/*
 * Checks a device PIN with the server. The PIN is turned into a key by
 * EncryptUtils.getEncryptedPassword from the PIN, the salt and the constant 128000, then posted
 * with the serial number, and the JSON verdict goes to an OnVerifyPinListener. verifyPin returns
 * without sending anything when no listener is set, so setVerifyPinListener must be called first.
 * The callbacks use the listener without a null check and depend on that early return.
 */
package com.lenovo.ssww.smartstorage.model.serverapi.api;

import com.lenovo.ssww.smartstorage.MyApplication;
import com.lenovo.ssww.smartstorage.R;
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

public class OneServerVerifyPinApi extends OneServerBaseApi {
    private static final String TAG = OneServerVerifyPinApi.class.getSimpleName();

    public interface OnVerifyPinListener {
        void onStart(String url);
        void onSuccess(String url);
        void onFailure(String url, int errCode, String errMsg);
    }

    private OnVerifyPinListener verifyPinListener;

    public void setVerifyPinListener(OnVerifyPinListener l) {
        verifyPinListener = l;
    }

    /**
     * The raw pin is never put in the request; only the key derived from it is sent.
     */
    public void verifyPin(String sn, String pin, String salt) {
        if (verifyPinListener == null) {
            return;
        }

        url = OneServerApi.ONE_SERVER_VERIFY_PIN;
        verifyPinListener.onStart(url);
        String encreptPin = "";
        try {
            encreptPin = EncryptUtils.getEncryptedPassword(pin, salt, 128000);
        } catch (NoSuchAlgorithmException e) {

        } catch (InvalidKeySpecException e) {

        }

        // 设置请求体
        Map<String, String> parmas = new HashMap<>();
        // The request body holds only the serial number and the derived key, under the names sn
        // and key.
        parmas.put("sn", sn);
        parmas.put("key", encreptPin);

        Map<String, String> headers = new HashMap<>();
        // Bearer authorization uses the inherited eliVt value, as the user info and
        // refresh-related calls here do.
        headers.put("Authorization", "Bearer " + eliVt);


        httpUtils.post(url, headers, parmas, new OnHttpListener<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject root = new JSONObject(result);
                    // A true result needs no payload. A false one must carry error.msg and
                    // error.code, and a body missing either ends in the JSONException branch as
                    // ERR_JSON_EXCEPTION.
                    boolean ret = root.getBoolean("result");
                    if (ret) {
                        verifyPinListener.onSuccess(url);
                    } else {
                        String errInfo = root.getJSONObject("error").getString("msg");
                        int errCode = root.getJSONObject("error").getInt("code");
                        verifyPinListener.onFailure(url, errCode, errInfo);
                    }
                } catch (JSONException e) {
                    verifyPinListener.onFailure(url, HttpErrorNo.ERR_JSON_EXCEPTION, MyApplication.getAppContext().getResources().getString(R.string.request_error_json_exception));
                }
            }

            @Override
            public void onFailure(Throwable t, int errCode, String strMsg) {
                // Transport failures keep the code and message that httpUtils supplies.
                verifyPinListener.onFailure(url, errCode, strMsg);
            }
        });
    }
}
