package com.lenovo.ssww.smartstorage.model.serverapi.uds;

import com.lenovo.ssww.smartstorage.constant.Constants;
import com.lenovo.ssww.smartstorage.constant.OneServerApi;
import com.lenovo.ssww.smartstorage.http.OkHttpUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Exchanges the authorization code from the sign-in page for tokens at the OpenID Connect token
 * endpoint. Blocking: call it off the main thread.
 */
public class LenovoKeycloakApi {

    private static final int TIMEOUT = 30000;

    /**
     * Throws on a transport error, a status other than 200 or a reply without the tokens.
     */
    public UdsVt getTk(String code) throws IOException, JSONException {
        FormBody body = new FormBody.Builder()
                .add("grant_type", "authorization_code")
                .add("code", code)
                .add("client_id", Constants.AUTH_CLIENT_ID)
                .build();
        Request request = new Request.Builder()
                .url(OneServerApi.ONE_SERVER_KEY_CLOAK_UDS_TOKEN)
                .post(body)
                .build();
        try (Response response = OkHttpUtil.getInstance().getOkHttpClient(TIMEOUT).newCall(request).execute()) {
            ResponseBody responseBody = response.body();
            String text = responseBody == null ? "" : responseBody.string();
            if (response.code() != 200) {
                throw new IOException("Http error: " + response.code());
            }
            JSONObject root = new JSONObject(text);
            return new UdsVt(root.getString("access_token"), root.getString("refresh_token"),
                    root.getLong("expires_in"), root.getLong("refresh_expires_in"));
        }
    }
}
