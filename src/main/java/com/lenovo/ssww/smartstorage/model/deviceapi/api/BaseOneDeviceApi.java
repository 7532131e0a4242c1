/*
 * Holds the address, token and HTTP client shared by device API calls, and builds request URLs
 * from them. Subclasses choose a constructor: from a saved login, or from an explicit IP and port,
 * with or without a token. Each constructor reaches initHttp, so context and httpUtils exist
 * before any request is built.
 */
package com.lenovo.ssww.smartstorage.model.deviceapi.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.lenovo.ssww.smartstorage.MyApplication;
import com.lenovo.ssww.smartstorage.constant.Constants;
import com.lenovo.ssww.smartstorage.constant.HttpErrorNo;
import com.lenovo.ssww.smartstorage.http.HttpRequest;
import com.lenovo.ssww.smartstorage.model.EliVtManage;
import com.lenovo.ssww.smartstorage.model.LoginEliSt;
import com.lenovo.ssww.smartstorage.model.LoginManage;

import java.net.ConnectException;

/**
 * 设备 API 基类
 */
public abstract class BaseOneDeviceApi {
    private static final String TAG = "BaseOneDeviceApi";

    protected Context context = null;
    protected HttpRequest httpUtils = null;
    protected String eliSt = null;
    protected String sid = null;
    protected String url = null;
    /**
     * Default port until a constructor or the delayed login read sets one.
     */
    protected String port = "80";
    /**
     * Package-private so API classes in this package, such as AccessOneDeviceApi, can reuse the
     * address.
     */
    String ip = null;

    protected BaseOneDeviceApi(LoginEliSt loginEliSt) {
        // With no login, this requests a fresh token, then reads address, token and sid after
        // POST_DELAY_TIME_15 on the main thread. Until then ip, eliSt and sid stay null, and they
        // are never set if no login exists by that time.
        if (loginEliSt == null) {
            EliVtManage.getInstance().refreshEliVt();
            initHttp();
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                LoginEliSt curLoginEliSt = LoginManage.getInstance().getLoginEliSt();
                if (curLoginEliSt == null) {
                    return;
                }

                ip = curLoginEliSt.getIp();
                port = curLoginEliSt.getPort();
                eliSt = curLoginEliSt.getEliSt();
                sid = curLoginEliSt.getDevice().getSid();

                initHttp();
            }, Constants.POST_DELAY_TIME_15);
        } else {
            ip = loginEliSt.getIp();
            port = loginEliSt.getPort();
            eliSt = loginEliSt.getEliSt();
            sid = loginEliSt.getDevice().getSid();

            initHttp();
        }
    }

    protected BaseOneDeviceApi(String ip, String port) {
        this.ip = ip;
        this.port = port;

        initHttp();
    }

    protected BaseOneDeviceApi(String ip, String port, String eliSt) {
        this.ip = ip;
        this.port = port;
        this.eliSt = eliSt;

        initHttp();
    }

    private void initHttp() {
        context = MyApplication.getAppContext();
        httpUtils = new HttpRequest();
    }

    public String genOneDeviceApiUrl(String path) {
        StringBuilder sb = new StringBuilder();
        sb.append("http://").append(ip).append(":").append(port).append(path);
        return sb.toString();
    }

    public String getString(int resId) {
        // Returns an empty string instead of failing when no context has been set.
        return context != null ? context.getString(resId) : "";
    }

    /**
     * Turns a ConnectException into ERR_CONNECT_REFUSED, but leaves ERR_CONNECT_FAILED and every
     * other code unchanged.
     */
    int parseFailure(Throwable error, int errCode) {
        if (errCode != HttpErrorNo.ERR_CONNECT_FAILED && error != null && error instanceof ConnectException) {
            errCode = HttpErrorNo.ERR_CONNECT_REFUSED;
        }
        return errCode;
    }
}
