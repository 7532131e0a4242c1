/*
 * Reports the client's measured speed and connection type to the device under the current login.
 * Each report is a separate signed POST to /oneapi/v1/user with method "report" and no listener,
 * so replies and failures go unobserved.
 */
package com.lenovo.ssww.smartstorage.model.deviceapi.api;

import com.lenovo.ssww.smartstorage.http.RequestBody;
import com.lenovo.ssww.smartstorage.model.LoginManage;
import com.lenovo.ssww.smartstorage.net.proxy.P2pType;
import com.lenovo.ssww.smartstorage.utils.EmptyUtils;
import com.lenovo.ssww.smartstorage.utils.PcServerSignUtils;

import java.util.HashMap;
import java.util.Map;

public class ReportApi extends BaseOneDeviceApi {

    /**
     * Uses the current login; when there is none, the base class fills the address and token only
     * after a delay, and reports sent before then use its defaults.
     */
    public ReportApi() {
        super(LoginManage.getInstance().getLoginEliSt());
    }

    /**
     * Sends two requests, speed first and then type; an empty type sends only the speed.
     */
    public void report(int speed, String type) {
        reportSpeed(speed);
        reportType(type);
    }

    public void reportSpeed(int speed) {
        Map parameters = new HashMap<String, Object>();
        Map mapNASSign = new HashMap<String, String>();

        parameters.put("session", eliSt);
        // The body carries the speed as a number, while the signed map needs its text form, e.g.
        // 512 and "512".
        parameters.put("client_speed", speed);

        mapNASSign.put("session", eliSt);
        mapNASSign.put("method", "report");
        mapNASSign.put("client_speed", String.valueOf(speed));

        // Signed with the session token and the device sid taken from the login.
        String sign = PcServerSignUtils.getEndSign(eliSt, sid, mapNASSign);

        Map mapHeader = new HashMap<String, String>();
        mapHeader.put("NAS-Sign", sign);

        RequestBody mRequestBody = new RequestBody("report", eliSt, parameters);
        httpUtils.postJson(genOneDeviceApiUrl("/oneapi/v1/user"), mapHeader, mRequestBody, null);

    }

    public void reportType(String type) {

        if (!EmptyUtils.isEmpty(type)) {
            Map parameters = new HashMap<String, Object>();
            Map mapNASSign = new HashMap<String, String>();

            parameters.put("session", eliSt);
            // Body and signature both hold the mapped category, not the raw type text.
            parameters.put("connect_type", getType(type));

            mapNASSign.put("session", eliSt);
            mapNASSign.put("method", "report");
            mapNASSign.put("connect_type", getType(type));

            String sign = PcServerSignUtils.getEndSign(eliSt, sid, mapNASSign);

            Map mapHeader = new HashMap<String, String>();
            mapHeader.put("NAS-Sign", sign);

            RequestBody mRequestBody = new RequestBody("report", eliSt, parameters);
            httpUtils.postJson(genOneDeviceApiUrl("/oneapi/v1/user"), mapHeader, mRequestBody, null);
        }
    }

    /**
     * Compares the raw type, ignoring case, with the text forms of P2pType values: LAN gives
     * "LAN", either P2P value gives "P2P", and anything else, including unknown text, gives
     * "RELAY".
     */
    public String getType(String type){
        if(String.valueOf(P2pType.LAN).equalsIgnoreCase(type)){
            return "LAN";
        }else if(String.valueOf(P2pType.P2P_TCP).equalsIgnoreCase(type) || String.valueOf(P2pType.P2P_UDP).equalsIgnoreCase(type)){
            return "P2P";
        }else{
            return "RELAY";
        }
    }
}
