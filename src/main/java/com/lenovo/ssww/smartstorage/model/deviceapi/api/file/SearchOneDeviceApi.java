/*
 * Runs a file-name search against the device's /oneapi/v1/file endpoint with the method "searchdb"
 * and hands the matches to an OnSearchFileListener. An optional path and uuid are set through the
 * setters before search is called with the type list, client list and name pattern. Each parameter
 * goes into the JSON body and, as a string, into the header map that PcServerSignUtils signs into
 * the NAS-Sign header. The reply's files are decoded with Gson and given icon, size and time
 * strings; folders stay in the result.
 */
package com.lenovo.ssww.smartstorage.model.deviceapi.api.file;

import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.lenovo.ssww.smartstorage.R;
import com.lenovo.ssww.smartstorage.constant.HttpErrorNo;
import com.lenovo.ssww.smartstorage.http.OnHttpListener;
import com.lenovo.ssww.smartstorage.http.RequestBody;
import com.lenovo.ssww.smartstorage.model.LoginEliSt;
import com.lenovo.ssww.smartstorage.model.deviceapi.api.BaseOneDeviceApi;
import com.lenovo.ssww.smartstorage.model.deviceapi.bean.file.OneFile;
import com.lenovo.ssww.smartstorage.utils.EmptyUtils;
import com.lenovo.ssww.smartstorage.utils.FileUtils;
import com.lenovo.ssww.smartstorage.utils.GsonUtils;
import com.lenovo.ssww.smartstorage.utils.PcServerSignUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 一体机：搜索文件列表
 */

public class SearchOneDeviceApi extends BaseOneDeviceApi {
    private static final String TAG = "SearchOneDeviceApi";

    private OnSearchFileListener listener;
    /**
     * Defaults to null and, unless set, is sent as null in both the body and the signed map.
     */
    private String path = null;
    /**
     * Sent only when non-empty, i.e. after setUuid with a value.
     */
    private String uuid = "";

    private final String pdate1 = null;
    private final String pdate2 = null;

    public SearchOneDeviceApi(LoginEliSt loginEliSt) {
        super(loginEliSt);
        this.eliSt = loginEliSt.getEliSt();
    }

    /**
     * 获取：ftype类型列表，client终端列表，搜索的文件名关键字
     */
    public void search(ArrayList<String> ftypes,ArrayList<String> clients,String pattern) {
        url = genOneDeviceApiUrl("/oneapi/v1/file");

        Map<String,Object> ph = new HashMap<>();
        Map<String,String> headMap = new HashMap<>();

        ph.put("path", path);
        ph.put("ftype", ftypes);
        ph.put("client", clients);
        ph.put("pattern", pattern);
        // Order and count are fixed: newest first by time, up to 200 results, and no page
        // parameter is sent.
        ph.put("order", "time_desc");
        ph.put("num", 200);
        if(!EmptyUtils.isEmpty(uuid)){
            ph.put("uuid", uuid);
            headMap.put("uuid", uuid);
        }

        headMap.put("path", path);
        // List parameters are signed as comma-joined strings, e.g. [doc, pdf] becomes "doc,pdf",
        // while the body carries the lists themselves.
        headMap.put("ftype", TextUtils.join(",",ftypes));
        headMap.put("client", TextUtils.join(",",clients));
        headMap.put("pattern", pattern);
        headMap.put("order", "time_desc");
        headMap.put("num", "200");

        if(!EmptyUtils.isEmpty(pdate1) && !EmptyUtils.isEmpty(pdate2)){
            ph.put("pdate1", pdate1);
            ph.put("pdate2", pdate2);
            headMap.put("pdate1", pdate1);
            headMap.put("pdate2", pdate2);
        }

        headMap.put("method", "searchdb");
        headMap.put("session",eliSt);
        // The signature is computed only over headMap, so a body parameter also needs its string
        // form there to be signed.
        String str = PcServerSignUtils.getEndSign(eliSt,sid,headMap);
        Map<String,String> handMap = new HashMap<>();

        handMap.put("NAS-Sign", str);

        httpUtils.postJson(url, handMap, new RequestBody("searchdb",eliSt,ph), new OnHttpListener<String>() {
            @Override
            public void onSuccess(String response) {
                // Without a listener the reply is not parsed.
                if (listener != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        boolean result = jsonObject.getBoolean("result");
                        if (result) {

                            // data is required here: a successful reply without it throws
                            // JSONException and is reported as a failure.
                            JSONObject data = jsonObject.getJSONObject("data");
                            int total = data.getInt("total");
                            int cur_page = data.getInt("page");
                            int pageSum = data.getInt("pages");
                            // Stays null when data has no files key, so listeners must accept a
                            // null list.
                            ArrayList<OneFile> oneFiles = null;

                            if(data.has("files")){
                                Type type = new TypeToken<List<OneFile>>() {}.getType();
                                // Gson decodes the files array's text in one step; an entry
                                // missing a key keeps that OneFile field's default.
                                oneFiles = GsonUtils.decodeJSON(data.getString("files"), type);

                                if(!EmptyUtils.isEmpty(oneFiles)){
                                    for (OneFile file : oneFiles) {
                                        // Folders get the folder icon and an empty size; files get
                                        // an icon chosen from their name and a size formatted from
                                        // their byte count. Both show their creation time.
                                        if(file.isDirectory()){
                                            file.setIcon(R.drawable.file_icon_folder);
                                            file.setFmtSize("");
                                        }else {
                                            file.setIcon(FileUtils.fmtFileIcon(file.getName()));
                                            file.setFmtSize(FileUtils.fmtFileSize(file.getSize()));
                                        }

                                        file.setFmtTime(FileUtils.fmtTimeByZone(file.getCtTime()));
                                    }
                                }
                            }

                            // total, pages and page are taken from the server even though the
                            // request sends no page.
                            listener.onSuccess(url, total, pageSum, cur_page, oneFiles);
                        } else {
                            JSONObject error = jsonObject.getJSONObject("error");
                            int code = error.getInt("code");
                            String msg = error.getString("msg");
                            listener.onFailure(url, code, msg);
                        }
                    } catch (JSONException e) {
                        // Malformed JSON, or a missing result or error key, is reported as
                        // ERR_JSON_EXCEPTION.
                        listener.onFailure(url, HttpErrorNo.ERR_JSON_EXCEPTION,context.getResources().getString(R.string.request_error_json_exception));
                    }
                }
            }

            @Override
            public void onFailure(Throwable throwable, int errorNo, String strMsg) {
                if (listener != null) {
                    listener.onFailure(url, errorNo, strMsg);
                }
            }
        });

        // Called only after the request has been handed to httpUtils.
        if (listener != null) {
            listener.onStart(url);
        }
    }

    public void setOnFileListListener(OnSearchFileListener listener) {
        this.listener = listener;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public interface OnSearchFileListener {
        void onStart(String url);
        void onSuccess(String url, int total, int pageSum, int cur_page, ArrayList<OneFile> oneFiles);
        void onFailure(String url, int code, String msg);
    }


}
