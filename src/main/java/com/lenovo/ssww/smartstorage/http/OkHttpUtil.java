package com.lenovo.ssww.smartstorage.http;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * One OkHttp client per timeout, all sharing the connection pool and dispatcher of the first.
 */
public class OkHttpUtil {

    private static final OkHttpUtil INSTANCE = new OkHttpUtil();

    private final OkHttpClient mBaseClient = new OkHttpClient();
    private final Map<Integer, OkHttpClient> mClients = new HashMap<>();

    public static OkHttpUtil getInstance() {
        return INSTANCE;
    }

    /**
     * timeoutMs applies to connecting, reading and writing.
     */
    public synchronized OkHttpClient getOkHttpClient(int timeoutMs) {
        OkHttpClient client = mClients.get(timeoutMs);
        if (client == null) {
            client = mBaseClient.newBuilder()
                    .connectTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                    .readTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                    .writeTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                    .build();
            mClients.put(timeoutMs, client);
        }
        return client;
    }
}
