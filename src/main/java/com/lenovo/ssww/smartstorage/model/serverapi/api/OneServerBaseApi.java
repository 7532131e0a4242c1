/*
 * Base for the server request classes. Each instance creates its own HttpRequest and, if server
 * user info exists, captures the eliVt value sent as the Bearer token.
 */
package com.lenovo.ssww.smartstorage.model.serverapi.api;

import com.lenovo.ssww.smartstorage.http.HttpRequest;
import com.lenovo.ssww.smartstorage.model.LoginManage;

public class OneServerBaseApi {
    protected String url = null;
    protected HttpRequest httpUtils;
    protected String eliVt;

    protected OneServerBaseApi() {
        httpUtils = new HttpRequest();
        if (LoginManage.getInstance().getOneServerUserInfo() != null){
            eliVt = LoginManage.getInstance().getOneServerUserInfo().getAccessVt();
        }
    }
}
