/*
 * Loads the device list from the server and marks, for each device, which remote connection
 * platforms it can use before handing the list to an OnListDeviceListener. list calls onStart,
 * then sends an authorized GET with no query parameters. On a true result the data array is
 * decoded into DeviceInfo objects with Gson. Each DeviceInfo's Device is then changed in place
 * from its links, so the listener receives those same objects with the agora and m2m flags and
 * links filled in. A false result or an unparsable reply ends in onFailure instead.
 */
package com.lenovo.ssww.smartstorage.model.serverapi.api;

import com.google.gson.reflect.TypeToken;
import com.lenovo.ssww.smartstorage.MyApplication;
import com.lenovo.ssww.smartstorage.R;
import com.lenovo.ssww.smartstorage.constant.HttpErrorNo;
import com.lenovo.ssww.smartstorage.constant.OneServerApi;
import com.lenovo.ssww.smartstorage.db.bean.Device;
import com.lenovo.ssww.smartstorage.db.bean.DeviceInfo;
import com.lenovo.ssww.smartstorage.db.bean.Link;
import com.lenovo.ssww.smartstorage.http.OnHttpListener;
import com.lenovo.ssww.smartstorage.utils.EmptyUtils;
import com.lenovo.ssww.smartstorage.utils.GsonUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OneServerListDeviceApi extends OneServerBaseApi {
    private static final String TAG = "OneServerListDeviceApi";
    private OnListDeviceListener onListDeviceListener;

    public OneServerListDeviceApi() {
    }

    public void list() {
        url = OneServerApi.ONE_SERVER_DEVICES;
        if (onListDeviceListener != null) {
            onListDeviceListener.onStart(url);
        }

        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer " + eliVt);
        // This get overload takes the headers before the url and has no parameter map.
        httpUtils.get(headers, url, new OnHttpListener<String>() {
            @Override
            public void onSuccess(String response) {
                if (onListDeviceListener == null) return;
                try {
                    JSONObject jo = new JSONObject(response);
                    boolean result = jo.getBoolean("result");
                    if (result) {
                        // The TypeToken subclass preserves the DeviceInfo element type, so Gson
                        // can build typed objects instead of generic maps.
                        Type listType = new TypeToken<List<DeviceInfo>>() {
                        }.getType();

                        ArrayList<DeviceInfo> devices = GsonUtils.decodeJSON(jo.getString("data"), listType);
                        if (!EmptyUtils.isEmpty(devices)) {
                            // Platforms are matched by exact, case-sensitive string, and links
                            // with any other platform are ignored. Calling equals on the literal
                            // means a null platform is skipped rather than throwing. Example:
                            // links [agora, m2m] set both flags and both links, while links [m2m]
                            // set only the m2m flag and leave the agora fields as the Device
                            // already had them.
                            for (DeviceInfo deviceInfo : devices) {
                                Device device = deviceInfo.getDevice();
                                ArrayList<Link> links = deviceInfo.getLinks();
                                if (!EmptyUtils.isEmpty(links)) {
                                    for (Link link : links) {
                                        if ("agora".equals(link.getPlatform())) {
                                            device.setAgora(true);
                                            device.setAgoraLink(link);
                                        } else if ("m2m".equals(link.getPlatform())) {
                                            device.setM2m(true);
                                            device.setM2mLink(link);
                                        }
                                    }
                                } else {
                                    // no link list: fall back to the single m2m link
                                    Link link = deviceInfo.getM2m();
                                    // Only the DeviceInfo's own m2m entry is consulted here. A
                                    // device with neither links nor an m2m entry keeps its flags
                                    // unchanged.
                                    if (link != null) {
                                        device.setM2m(true);
                                        device.setM2mLink(link);
                                    }
                                }
                            }
                        }
                        // onSuccess runs even when the decoded list is empty, so an empty device
                        // list counts as a success, not a failure.
                        onListDeviceListener.onSuccess(url, devices);
                    } else {
                        String error = jo.getJSONObject("error").getString("msg");
                        int errorCode = jo.getJSONObject("error").getInt("code");
                        onListDeviceListener.onFailure(url, errorCode, error);
                    }

                } catch (JSONException e) {
                    onListDeviceListener.onFailure(url, HttpErrorNo.ERR_JSON_EXCEPTION, MyApplication.getAppContext().getResources().getString(R.string.request_error_json_exception));
                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                if (onListDeviceListener != null) {
                    onListDeviceListener.onFailure(url, errorNo, strMsg);
                }
            }
        });
    }


    public interface OnListDeviceListener {
        void onStart(String url);

        void onSuccess(String url, ArrayList<DeviceInfo> devices);

        void onFailure(String url, int errorNo, String strMsg);
    }

    public void setOnListDeviceListener(OnListDeviceListener onListDeviceListener) {
        this.onListDeviceListener = onListDeviceListener;
    }
}
