/*
 * Sends a new safe box PIN for a device to the server. modifySafePin derives a key from the PIN
 * and salt with EncryptUtils. It then POSTs the serial number, uuid, salt, key and, when given,
 * creator_token with a bearer header, so the raw PIN itself is never placed in the request. The
 * reply reaches an OnModifySafePinListener as onSuccess on a true result, or as onFailure with the
 * server's code and message. JSON problems are reported as ERR_JSON_EXCEPTION.
 */
package com.lenovo.ssww.smartstorage.model.serverapi.api;

import com.lenovo.ssww.smartstorage.MyApplication;
import com.lenovo.ssww.smartstorage.R;
import com.lenovo.ssww.smartstorage.constant.HttpErrorNo;
import com.lenovo.ssww.smartstorage.constant.OneServerApi;
import com.lenovo.ssww.smartstorage.http.OnHttpListener;
import com.lenovo.ssww.smartstorage.utils.EmptyUtils;
import com.lenovo.ssww.smartstorage.utils.EncryptUtils;

import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OneServerModifySafePinApi extends OneServerBaseApi {
    private static final String TAG = "OneServerModifySafePinApi";
    private OnModifySafePinListener modifySafePinListener;

    /**
     * salt and creatorToken correspond to the two values that OneServerGetSafePinApi delivers in
     * its onSuccess. The same salt both feeds the key derivation and is sent alongside the key.
     */
    public void modifySafePin(String sn, String safePin, String salt, String uuid, String creatorToken) {
        String key = "";
        try {
            key = EncryptUtils.getEncryptedPassword(safePin, salt, 128000);
        } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
        }
        url = OneServerApi.ONE_SERVER_SAFE_BOX_MODIFY_PIN;
        Map<String, String> params = new HashMap<>();
        params.put("sn", sn);
        params.put("uuid", uuid);
        // When creatorToken is empty according to EmptyUtils, creator_token is left out of the
        // parameters entirely rather than sent blank.
        if (!EmptyUtils.isEmpty(creatorToken)) {
            params.put("creator_token", creatorToken);
        }
        params.put("salt", salt);
        params.put("key", key);
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer " + eliVt);
        httpUtils.post(url, headers, params, new OnHttpListener<String>() {
            @Override
            public void onSuccess(String response) {
                // With no listener the reply is ignored. Otherwise only the result flag is read on
                // success, since this call returns no data to the listener.
                if (modifySafePinListener == null) return;
                try {
                    JSONObject jo = new JSONObject(response);
                    boolean result = jo.getBoolean("result");
                    if (result) {
                        modifySafePinListener.onSuccess(url);
                    } else {
                        String error = jo.getJSONObject("error").getString("msg");
                        int errorCode = jo.getJSONObject("error").getInt("code");
                        modifySafePinListener.onFailure(url, errorCode, error);
                    }

                } catch (JSONException e) {
                    modifySafePinListener.onFailure(url, HttpErrorNo.ERR_JSON_EXCEPTION, MyApplication.getAppContext().getResources().getString(R.string.request_error_json_exception));
                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                if (modifySafePinListener != null) {
                    modifySafePinListener.onFailure(url, errorNo, strMsg);
                }
            }
        });
    }


    public interface OnModifySafePinListener {
        void onStart(String url);

        void onSuccess(String url);

        void onFailure(String url, int errorNo, String strMsg);
    }

    public void setModifySafePinListener(OnModifySafePinListener modifySafePinListener) {
        this.modifySafePinListener = modifySafePinListener;
    }

}
