/*
 * Fetches one page of files for a tag from the device's /oneapi/v1/file endpoint using the
 * operation command "file", and passes only non-folder entries to an OnRecentListListener. Page
 * and tag come with each list call, while the page size num is fixed at construction. Parameters
 * go into the JSON body and, as strings plus method and session, into the header map that is
 * signed into the NAS-Sign header. Gson decodes the files array into OneFile objects. Each one
 * then gets icon, size and time strings before the listener is called.
 */
package com.lenovo.ssww.smartstorage.model.deviceapi.api.file;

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
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 一体机：文件操作类
 */
public class OperationFileOneDeviceApi extends BaseOneDeviceApi {
    private static final String TAG = "OperationFileOneDeviceApi";

    private OnRecentListListener listener;
    /**
     * Page size sent as num on every call of this instance.
     */
    private final int num;

    public OperationFileOneDeviceApi(LoginEliSt loginEliSt, int num) {
        super(loginEliSt);
        this.eliSt = loginEliSt.getEliSt();
        this.num = num;
    }

    /**
     * 获取：按标签分页的文件列表（不含文件夹）
     */
    public void list(int cur_page,String tag) {
        url = genOneDeviceApiUrl("/oneapi/v1/file");

        Map<String,Object> ph = new HashMap<>();
        // page is sent as a string in both body and header, while num is an int in the body and a
        // string in the header.
        ph.put("page", String.valueOf(cur_page));
        ph.put("cmd", "file");
        ph.put("tag", tag);
        ph.put("num", num);

        Map<String,String> headMap = new HashMap<>();
        headMap.put("page", String.valueOf(cur_page));
        headMap.put("cmd", "file");
        headMap.put("tag", tag);
        // The header map mirrors the body, because only headMap feeds the NAS-Sign signature.
        headMap.put("num", Integer.toString(num));
        headMap.put("method", "operation");
        headMap.put("session",eliSt);

        String str = PcServerSignUtils.getEndSign(eliSt,sid,headMap);
        Map<String,String> handMap = new HashMap<>();

        handMap.put("NAS-Sign", str);


        httpUtils.postJson(url, handMap, new RequestBody("operation",eliSt,ph), new OnHttpListener<String>() {
            @Override
            public void onSuccess(String response) {
                // Without a listener the reply is not parsed.
                if (listener != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        boolean result = jsonObject.getBoolean("result");
                        if (result) {
                            int total = 0;
                            int pageSum = 0;
                            int cur_page = 0;
                            ArrayList<OneFile> datas = null;

                            // Without a data object the listener gets zeros and a null list, not
                            // an empty one.
                            if(jsonObject.has("data")){
                                JSONObject data = jsonObject.getJSONObject("data");
                                total = data.getInt("total");
                                cur_page = data.getInt("page");
                                pageSum = data.getInt("pages");
                                Type type = new TypeToken<List<OneFile>>() {}.getType();
                                // Gson decodes the files array's JSON text in one step; an entry
                                // missing a key keeps that OneFile field's default instead of
                                // failing the page.
                                datas = GsonUtils.decodeJSON(data.getString("files"), type);

                                if (!EmptyUtils.isEmpty(datas)) {
                                    // An explicit Iterator lets folders be removed while walking
                                    // the ArrayList; removing inside a for-each loop would throw
                                    // ConcurrentModificationException.
                                    for(Iterator iterator = datas.iterator(); iterator.hasNext();) {
                                        OneFile file = (OneFile) iterator.next();
                                        if(file.isDirectory()){
                                            iterator.remove();
                                            continue;
                                        }else{
                                            file.setIcon(FileUtils.fmtFileIcon(file.getName()));
                                            file.setFmtSize(FileUtils.fmtFileSize(file.getSize()));
                                        }

                                        // Remaining files show their creation time.
                                        file.setFmtTime(FileUtils.fmtTimeByZone(file.getCtTime()));

                                    }
                                }
                            }

                            // total and pages are passed on as the server sent them, not reduced
                            // for removed folders. The list can therefore hold fewer than num
                            // entries even when more pages follow.
                            listener.onSuccess(url, total, pageSum, cur_page, datas);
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


    public void setOnRecentListListener(OnRecentListListener listener) {
        this.listener = listener;
    }

    public interface OnRecentListListener {
        void onStart(String url);
        void onSuccess(String url, int total, int pageSum, int cur_page, ArrayList<OneFile> oneFiles);
        void onFailure(String url, int code, String msg);
    }
}
