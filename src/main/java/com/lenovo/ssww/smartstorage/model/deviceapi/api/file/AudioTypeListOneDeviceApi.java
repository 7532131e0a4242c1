/*
 * Requests an audio album list from the file endpoint using the "albums" method. Callers set stype
 * and, if they need it, uuid; list() then builds the body, copies it into a signature map with
 * method and session, sends the signature as the NAS-Sign header and posts JSON. Each element of
 * the reply's data array becomes an AudioDbType of artist, album name and count, and the list is
 * passed to OnAudioTypeListListener.onSuccess. Failures reach onFailure with the server's code and
 * message or with the JSON-error code.
 */
package com.lenovo.ssww.smartstorage.model.deviceapi.api.file;

import com.lenovo.ssww.smartstorage.R;
import com.lenovo.ssww.smartstorage.constant.HttpErrorNo;
import com.lenovo.ssww.smartstorage.http.OnHttpListener;
import com.lenovo.ssww.smartstorage.http.RequestBody;
import com.lenovo.ssww.smartstorage.model.LoginEliSt;
import com.lenovo.ssww.smartstorage.model.deviceapi.api.BaseOneDeviceApi;
import com.lenovo.ssww.smartstorage.model.deviceapi.bean.file.AudioDbType;
import com.lenovo.ssww.smartstorage.utils.EmptyUtils;
import com.lenovo.ssww.smartstorage.utils.PcServerSignUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AudioTypeListOneDeviceApi extends BaseOneDeviceApi {
    private static final String TAG = "AudioTypeListOneDeviceApi";
    private OnAudioTypeListListener listener;

    /**
     * Both filters start empty and keep their last set value across calls to list(), so one
     * instance reuses its filter until it is changed.
     */
    private String uuid = "";
    private String stype = "";

    public AudioTypeListOneDeviceApi(LoginEliSt loginEliSt) {
        super(loginEliSt);
        this.eliSt = loginEliSt.getEliSt();
    }


    public void list() {
        url = genOneDeviceApiUrl("/oneapi/v1/file");
        Map<String, Object> paramsMap = new HashMap<>();
        paramsMap.put("stype", stype);
        Map<String, String> signMap = new HashMap<>();
        // uuid is added to the body and the signature only when it is non-empty, which keeps the
        // two maps matched; stype is always sent, even as an empty string.
        if (!EmptyUtils.isEmpty(uuid)){
            paramsMap.put("uuid",uuid);
            signMap.put("uuid",uuid);
        }
        signMap.put("stype", stype);
        signMap.put("method", "albums");
        signMap.put("session", eliSt);
        String endSign = PcServerSignUtils.getEndSign(eliSt, sid, signMap);
        Map<String, String> headersMap = new HashMap<>();
        headersMap.put("NAS-Sign", endSign);
        RequestBody requestBody = new RequestBody("albums", eliSt, paramsMap);
        httpUtils.postJson(url, headersMap, requestBody, new OnHttpListener<String>() {
            @Override
            public void onSuccess(String result) {
                if (listener != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        boolean isSuc = jsonObject.getBoolean("result");
                        if (isSuc) {
                            // For a data array such as
                            // [{"artist":"A","album_name":"B","count":3}], the loop yields one
                            // AudioDbType("A","B",3); an empty array yields an empty list, not
                            // null.
                            ArrayList<AudioDbType> types = new ArrayList<>();
                            JSONArray data = jsonObject.getJSONArray("data");
                            for (int x = 0; x < data.length(); x++){
                                // If any element lacks artist, album_name or count, a
                                // JSONException is thrown, the whole list is discarded and the
                                // JSON-error failure is reported.
                                JSONObject o = data.getJSONObject(x);
                                String artist = o.getString("artist");
                                String album_name = o.getString("album_name");
                                int count = o.getInt("count");
                                types.add(new AudioDbType(artist,album_name,count));
                            }
                            listener.onSuccess(url, types);
                        } else {
                            JSONObject error = jsonObject.getJSONObject("error");
                            int code = error.getInt("code");
                            String msg = error.getString("msg");
                            listener.onFailure(url, code, msg);
                        }
                    } catch (JSONException e) {
                        listener.onFailure(url, HttpErrorNo.ERR_JSON_EXCEPTION, context.getResources().getString(R.string.request_error_json_exception));
                    }
                }
            }

            @Override
            public void onFailure(Throwable throwable, int responseState, String exceptionTips) {
                if (listener != null) {
                    listener.onFailure(url, responseState, exceptionTips);
                }
            }
        });

        // Fires only after the request has been handed to postJson.
        if (listener != null) {
            listener.onStart(url);
        }
    }

    public void setOnAudioTypeListListener(OnAudioTypeListListener listener) {
        this.listener = listener;
    }

    /**
     * Must be set before list(), since the value is read when the request is built.
     */
    public void setStype(String stype){
        this.stype = stype;
    }

    public void setUuid(String uuid){
        this.uuid = uuid;
    }

    public interface OnAudioTypeListListener {
        void onStart(String url);

        void onSuccess(String url, ArrayList<AudioDbType> types);

        void onFailure(String url, int code, String msg);
    }
}
