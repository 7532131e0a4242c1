/*
 * Holds a method name, an eliSt value and a parameter map, and serializes them into the JSON
 * envelope that HttpRequest's postJson and postSync send. Although it extends OkHttp's
 * RequestBody, it reports no content type and its writeTo writes nothing, so HttpRequest sends it
 * only through jsonString().
 */
package com.lenovo.ssww.smartstorage.http;

import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;

import okio.BufferedSink;

import org.json.JSONObject;

public class RequestBody extends okhttp3.RequestBody {
    private String method;
    private String eliSt;
    private Map<String, Object> params;

    public RequestBody(String method,String eliSt, Map<String, Object> params) {
        this.method = method;
        this.eliSt = eliSt;
        this.params = params;
    }

    public RequestBody() {
        this.method = null;
        this.eliSt = null;
        this.params = null;
    }

    public String getMethod() {
        return method;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    /**
     * Builds an object whose keys are method, session and params, with eliSt stored under session;
     * params is nested as a JSON object.
     */
    public JSONObject json() {
        Map<String, Object> map = new HashMap<>();
        map.put("method", method);
        map.put("session", eliSt);
        map.put("params", params);
        return new JSONObject(map);
    }

    public String jsonString() {
        return json().toString();
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    @Nullable
    @Override
    public MediaType contentType() {
        // Returning null declares no media type.
        return null;
    }

    @Override
    public void writeTo(BufferedSink sink) {

    }
}
