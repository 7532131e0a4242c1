/*
 * Wraps OkHttp for asynchronous GET, form POST, JSON POST, PUT and multipart upload calls, plus
 * two blocking calls that return the response body as a string. Each asynchronous method stores
 * its listener in the callBack field, builds a Request and enqueues it with a MyCallback.
 * MyCallback turns the outcome into onSuccess or onFailure through the private callback overloads,
 * which post to a main-looper Handler. Because callBack is a single field, starting another
 * request on the same instance changes the listener that earlier pending responses report to.
 * Failure reports replace the error code with ERR_NETWORK whenever no network is available at
 * delivery time.
 */
package com.lenovo.ssww.smartstorage.http;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.lenovo.ssww.smartstorage.MyApplication;
import com.lenovo.ssww.smartstorage.constant.HttpErrorNo;
import com.lenovo.ssww.smartstorage.utils.NetCheckUtil;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpRequest<T> {
    private final OkHttpClient okHttpClient;
    private static final int TIMEOUT = 30000;
    private final Handler mHandler;
    /**
     * Overwritten by every public asynchronous method before its request is built, and read on the
     * main thread when a result is delivered.
     */
    private OnHttpListener<String> callBack;
    private static final String TAG = "HttpRequest";
    private static final MediaType MEDIA_TYPE_JSON = MediaType.parse("application/json; charset=utf-8");
    private static long COUNTER = 0;

    public HttpRequest(){
        this(TIMEOUT);
    }

    public HttpRequest(int timeout){
        COUNTER++;
        // The client comes from OkHttpUtil for the given timeout, so configuration such as
        // connection pooling is decided there, not here.
        okHttpClient = OkHttpUtil.getInstance().getOkHttpClient(timeout);
        // Bound to the main looper so listener methods run on the UI thread, whichever OkHttp
        // worker thread produced the response.
        mHandler = new Handler(Looper.getMainLooper());
    }

    private void callback(String body) {
        mHandler.post(() -> {
            // The null check runs inside the posted runnable, so it sees whatever listener is set
            // when the message is handled, not when it was posted.
            if (callBack != null) {
                callBack.onSuccess(body);
            }
        });
    }

    private void callback(int errorCode, String errorMessage) {
        callback(null, errorCode, errorMessage);
    }

    /**
     * The network check happens on delivery. For example, a 500 response that arrives while the
     * device is offline is reported as ERR_NETWORK, but with the server's message kept.
     */
    private void callback(Throwable error, int errorCode, String errorMessage) {
        mHandler.post(() -> {
            if (callBack != null) {
                if (NetCheckUtil.isNetworkAvailable(MyApplication.getAppContext())) {
                    callBack.onFailure(error, errorCode, errorMessage);
                } else {
                    callBack.onFailure(error, HttpErrorNo.ERR_NETWORK, errorMessage);
                }
            }
        });
    }

    /**
     * Request.Builder.url throws IllegalArgumentException for a string it cannot parse as an HTTP
     * URL (for instance one without a scheme), which lands in the catch.
     */
    public void get(String url, OnHttpListener<String> onHttpListener) {
        this.callBack = onHttpListener;
        try {
            Request request = new Request.Builder().url(url).build();
            okHttpClient.newCall(request).enqueue(new MyCallback(url));
        } catch (IllegalArgumentException e) {
            defaultCallback();
        }
    }

    /**
     * Query values go through addQueryParameter, which percent-encodes them, so a value "a b" is
     * sent as a%20b after any query already in the url.
     */
    public void get(String url, Map<String, String> params, OnHttpListener<String> onHttpListener) {
        this.callBack = onHttpListener;
        try {
            Request.Builder builder = new Request.Builder();
            // HttpUrl.parse returns null for an unparsable url, which is handled like the catch
            // below.
            HttpUrl parsedUrl = HttpUrl.parse(url);
            if (parsedUrl == null) {
                defaultCallback();
                return;
            }
            HttpUrl.Builder urlBuilder = parsedUrl.newBuilder();
            // A null params map sends the url unchanged.
            if (params != null) {
                for (String s : params.keySet()) {
                    urlBuilder.addQueryParameter(s, params.get(s));
                }
            }
            Request request = builder.url(urlBuilder.build()).get().build();
            okHttpClient.followSslRedirects();
            // MyCallback receives the url as passed in, without the added query string.
            okHttpClient.newCall(request).enqueue(new MyCallback(url));
        } catch (IllegalArgumentException e) {
            defaultCallback();
        }
    }

    /**
     * Headers.Builder.add throws IllegalArgumentException for names or values with characters HTTP
     * forbids, so bad headers also end in the catch.
     */
    public void get(Map<String, String> headers, String url, OnHttpListener<String> onHttpListener) {
        this.callBack = onHttpListener;
        try {
            Headers.Builder headerBuilder = new Headers.Builder();
            if (headers != null) {
                for (String s : headers.keySet()) {
                    headerBuilder.add(s, headers.get(s));
                }
            }

            // headers(...) replaces every header already on the builder, so it must come before
            // anything else that would add headers.
            Request request = new Request.Builder().headers(headerBuilder.build()).url(url).get().build();
            okHttpClient.newCall(request).enqueue(new MyCallback(url));
        } catch (IllegalArgumentException e) {
            defaultCallback();
        }
    }

    /**
     * Combines the query-parameter handling of the params overload with the header handling of the
     * headers overload; the listener is taken as a raw OnHttpListener.
     */
    public void get(String url, Map<String, String> headers, Map<String, String> params, OnHttpListener onHttpListener) {
        this.callBack = onHttpListener;
        try {
            Request.Builder builder = new Request.Builder();
            HttpUrl parsedUrl = HttpUrl.parse(url);
            if (parsedUrl == null) {
                defaultCallback();
                return;
            }
            HttpUrl.Builder urlBuilder = parsedUrl.newBuilder();
            if (params != null) {
                for (String s : params.keySet()) {
                    urlBuilder.addQueryParameter(s, params.get(s));
                }
            }

            Headers.Builder headerBuilder = new Headers.Builder();
            if (headers != null) {
                for (String s : headers.keySet()) {
                    headerBuilder.add(s, headers.get(s));
                }
            }

            Request request = builder.url(urlBuilder.build()).headers(headerBuilder.build()).get().build();
            okHttpClient.newCall(request).enqueue(new MyCallback(url));
        } catch (IllegalArgumentException e) {
            defaultCallback();
        }
    }

    /**
     * Params are sent as an application/x-www-form-urlencoded body; a null map gives an empty
     * form.
     */
    public void post(String url, Map<String, String> params, OnHttpListener<String> onHttpListener) {
        this.callBack = onHttpListener;
        try {

            FormBody.Builder builder = new FormBody.Builder();
            if (params != null) {
                for (String s : params.keySet()) {
                    builder.add(s, params.get(s));
                }
            }
           builder.build();

            // The body comes from a fresh build() of the same builder, so it carries every field
            // added above.
            Request request = new Request.Builder()
                    .url(url)
                    .post(builder.build())
                    .build();

            okHttpClient.newCall(request).enqueue(new MyCallback(url));
        } catch (IllegalArgumentException e) {
            defaultCallback();
        }
    }

    /**
     * Same form body as the three-argument post, with the given headers attached.
     */
    public void post(String url, Map<String, String> headers, Map<String, String> params, OnHttpListener onHttpListener) {
        this.callBack = onHttpListener;
        try {

            FormBody.Builder builder = new FormBody.Builder();
            if (params != null) {
                for (String s : params.keySet()) {
                    builder.add(s, params.get(s));
                }
            }
            builder.build();

            Headers.Builder headerBuilder = new Headers.Builder();
            if (headers != null) {
                for (String s : headers.keySet()) {
                    headerBuilder.add(s, headers.get(s));
                }
            }

            Request request = new Request.Builder()
                    .url(url)
                    .headers(headerBuilder.build())
                    .post(builder.build())
                    .build();

            okHttpClient.newCall(request).enqueue(new MyCallback(url));
        } catch (IllegalArgumentException e) {
            defaultCallback();
        }
    }

    /**
     * The body is the JSON envelope from RequestBody.jsonString(). A null params throws
     * NullPointerException out of this method, because only IllegalArgumentException is caught.
     */
    public void postJson(String url, com.lenovo.ssww.smartstorage.http.RequestBody params, OnHttpListener<String> onHttpListener) {
        this.callBack = onHttpListener;
        try {

            String jsonStr = params.jsonString();

            // The charset in MEDIA_TYPE_JSON (utf-8) decides how the string is encoded into bytes.
            okhttp3.RequestBody body = okhttp3.RequestBody.create(MEDIA_TYPE_JSON, jsonStr);
            Request request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .build();
            okHttpClient.newCall(request).enqueue(new MyCallback(url));
        } catch (IllegalArgumentException e) {
            defaultCallback();
        }
    }

    /**
     * Same JSON envelope as the three-argument postJson, sent with the given headers.
     */
    public void postJson(String url, Map<String, String> headers, com.lenovo.ssww.smartstorage.http.RequestBody params, OnHttpListener<String> onHttpListener) {
        this.callBack = onHttpListener;
        try {

            Headers.Builder headerBuilder = new Headers.Builder();
            if (headers != null) {
                for (String s : headers.keySet()) {
                    headerBuilder.add(s, headers.get(s));
                }
            }

            String jsonStr = params.jsonString();

            okhttp3.RequestBody body = okhttp3.RequestBody.create(MEDIA_TYPE_JSON, jsonStr);
            Request request = new Request.Builder()
                    .url(url)
                    .headers(headerBuilder.build())
                    .post(body)
                    .build();

            okHttpClient.newCall(request).enqueue(new MyCallback(url));
        } catch (IllegalArgumentException e) {
            defaultCallback();
        }
    }

    /**
     * Builds a multipart form in which File values become octet-stream parts named by the
     * Uri-encoded file name, other non-null values become text parts via toString(), and null
     * values are skipped. For example, {"dir": 5, "f": a file named "a b.txt"} gives a text part
     * "5" and a file part named a%20b.txt. params must not be null, since it is iterated without a
     * check.
     */
    public void uploadFile(String url, Map<String, String> headers, Map<String, Object> params, OnHttpListener<String> onHttpListener) {
        this.callBack = onHttpListener;
        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.setType(MultipartBody.FORM);

        for (String key : params.keySet()) {
            Object object = params.get(key);
            if (!(object instanceof File)) {
                if (object != null) {
                    builder.addFormDataPart(key, object.toString());
                }
            } else {
                File file = (File) object;
                String fileName = Uri.encode(file.getName());
                builder.addFormDataPart(key, fileName, okhttp3.RequestBody.create(MediaType.parse("application/octet-stream"), file));
            }
        }

        Headers.Builder headerBuilder = new Headers.Builder();
        if (headers != null) {
            for (String s : headers.keySet()) {
                headerBuilder.add(s, headers.get(s));
            }
        }

        MultipartBody requestBody = builder.build();
        // Unlike the other methods, any exception here is reported to the listener as ERR_DEFAULT
        // with the exception's text.
        try {
            Request request = new Request.Builder().url(url).headers(headerBuilder.build()).post(requestBody).build();
            okHttpClient.newCall(request).enqueue(new MyCallback(url));
        } catch (Exception e) {
            callback(HttpErrorNo.ERR_DEFAULT, e.toString());
        }
    }

    /**
     * Blocking variant: File values in params are skipped, and the bytes are sent instead as the
     * single part named "file". The body string is returned even for non-200 statuses, and null is
     * returned when the call fails with IOException.
     */
    public Object uploadFile(String url, Map<String, String> headers, Map<String, Object> params, String fileName, byte[] fileBytes) {
        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.setType(MultipartBody.FORM);

        for (String key : params.keySet()) {
            Object object = params.get(key);
            if (!(object instanceof File)) {
                if (object != null) {
                    builder.addFormDataPart(key, object.toString());
                }
            }
        }

        Headers.Builder headerBuilder = new Headers.Builder();
        if (headers != null) {
            for (String s : headers.keySet()) {
                headerBuilder.add(s, headers.get(s));
            }
        }

        builder.addFormDataPart("file", Uri.encode(fileName, "UTF-8"), okhttp3.RequestBody.create(MediaType.parse("application/octet-stream"), fileBytes));


        MultipartBody requestBody = builder.build();
        Request request = new Request.Builder().url(url).headers(headerBuilder.build()).post(requestBody).build();
        Call call = okHttpClient.newCall(request);
        try {
            // execute() blocks the calling thread until the response arrives; Android rejects
            // network I/O on the main thread, so this must run elsewhere.
            Response response = call.execute();
            return response.body().string();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Sends the same JSON envelope as postJson but waits for the reply, returning the body string,
     * or null after an IllegalArgumentException or IOException. Its error path consults the
     * callBack left by an earlier asynchronous call on this instance.
     */
    public Object postSync(String url, Map<String, String> headers, com.lenovo.ssww.smartstorage.http.RequestBody params) {
        try {

            Headers.Builder headerBuilder = new Headers.Builder();
            if (headers != null) {
                for (String s : headers.keySet()) {
                    headerBuilder.add(s, headers.get(s));
                }
            }

            String jsonStr = params.jsonString();

            okhttp3.RequestBody body = okhttp3.RequestBody.create(MEDIA_TYPE_JSON, jsonStr);
            Request request = new Request.Builder()
                    .url(url)
                    .headers(headerBuilder.build())
                    .post(body)
                    .build();

            Call call = okHttpClient.newCall(request);
            Response response = call.execute();
            return response.body().string();
        } catch (IllegalArgumentException | IOException e) {
            defaultCallback();
        }
        return null;
    }


    /**
     * Sends params as a JSON object, not a form. For example, {"name": "x"} goes out as
     * {"name":"x"} in a PUT body with the JSON media type.
     */
    public void put(String url, Map<String, String> headers, Map<String, String> params, OnHttpListener onHttpListener) {
        this.callBack = onHttpListener;
        try {

            FormBody.Builder builder = new FormBody.Builder();
            if (params != null) {
                for (String s : params.keySet()) {
                    builder.add(s, params.get(s));
                }
            }
            builder.build();

            Headers.Builder headerBuilder = new Headers.Builder();
            if (headers != null) {
                for (String s : headers.keySet()) {
                    headerBuilder.add(s, headers.get(s));
                }
            }
            JSONObject j = new JSONObject(params);
            okhttp3.RequestBody body = okhttp3.RequestBody.create(MEDIA_TYPE_JSON, j.toString());
            Request request = new Request.Builder()
                    .url(url)
                    .headers(headerBuilder.build())
                    .put(body)
                    .build();


            okHttpClient.newCall(request).enqueue(new MyCallback(url));
        } catch (IllegalArgumentException e) {
            defaultCallback();
        }
    }


    private void defaultCallback() {
        if (callBack != null) {
            NetCheckUtil.isNetworkAvailable(MyApplication.getAppContext());
        }
    }

    /**
     * Runs on an OkHttp worker thread and turns each call's outcome into exactly one of the
     * callback overloads.
     */
    private class MyCallback implements Callback {
        private final String url;

        MyCallback(String url) {
            this.url = url;
        }

        @Override
        public void onFailure(Call call, IOException e) {
            String errorMessage = e.toString();
            callback(e, HttpErrorNo.ERR_DEFAULT, errorMessage);
        }

        @Override
        public void onResponse(Call call, Response response) {
            int errorCode = response.code();
            // Only status 200 counts as success. A 201 or 204, for example, goes to onFailure with
            // that code and the response body as the message.
            if (errorCode != 200) {
                String errorMessage = null;
                try {
                    errorMessage = response.body().string();
                } catch (IOException ex) {
                    // When the error body cannot be read, the status line's reason phrase is used
                    // instead.
                    errorMessage = response.message();
                }

                callback(errorCode, errorMessage);
                return;
            }
            // Reading the body can throw; any exception here becomes ERR_DEFAULT with the
            // exception's message.
            try {
                String body = response.body().string();
                // Probes the body as JSON; the "result" value is not used.
                try {
                    new JSONObject(body).getBoolean("result");
                } catch (JSONException e) {
                }
                // JSON and non-JSON bodies alike reach onSuccess, because the probe's
                // JSONException is swallowed.
                callback(body);
            } catch (Exception e) {
                String errMessage = e.getMessage();
                callback(HttpErrorNo.ERR_DEFAULT, errMessage);
            }
        }
    }
}
