/*
 * Builds a signed directory-listing request for the device's /oneapi/v1/file endpoint and turns
 * the JSON reply into display-ready OneFile objects for a listener. Callers set filters through
 * the setters (area or area list, clients, directory-type mode, order, listener), then call one of
 * the list overloads. Every overload ends in list(String), which stores page, page size and type
 * on the instance for later calls. Each parameter is written twice: as a typed value in the JSON
 * body, and as a string in a header map that PcServerSignUtils signs into the NAS-Sign header.
 */
package com.lenovo.ssww.smartstorage.model.deviceapi.api.file;

import android.text.TextUtils;

import com.lenovo.ssww.smartstorage.R;
import com.lenovo.ssww.smartstorage.constant.HttpErrorNo;
import com.lenovo.ssww.smartstorage.http.OnHttpListener;
import com.lenovo.ssww.smartstorage.http.RequestBody;
import com.lenovo.ssww.smartstorage.model.LoginEliSt;
import com.lenovo.ssww.smartstorage.model.deviceapi.api.BaseOneDeviceApi;
import com.lenovo.ssww.smartstorage.model.deviceapi.bean.file.OneFile;
import com.lenovo.ssww.smartstorage.utils.EmptyUtils;
import com.lenovo.ssww.smartstorage.utils.FileUtils;
import com.lenovo.ssww.smartstorage.utils.PcServerSignUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 一体机：列出目录下的文件
 */

public class ListDirOneDeviceApi extends BaseOneDeviceApi {
    private static final String TAG = "ListDirOneDeviceApi";

    private OnFileListListener listener;
    private final String path;

    //multi fields
    private ArrayList<String> clientList = new ArrayList<>();
    /**
     * Last requested type; list() with no arguments reuses it, so a plain refresh repeats the
     * previous filter.
     */
    private String type = "all";

    //optional fields
    private String order = "name_asc";
    /**
     * Single area filter, sent only while areaList is empty.
     */
    private int area = 0;
    private ArrayList<Integer> areaList = new ArrayList<>();

    /**
     * When true (the default), the type string is sent as ftype unchanged; when false, a type
     * other than "all" is expanded into a list that starts with "dir".
     */
    private boolean isDirType = true;
    /**
     * Page size; 0 or below leaves both page and num out of the request. page and pageNum persist
     * across calls, so list(int, String) keeps whatever size an earlier call set.
     */
    private int pageNum = 100;
    private int page = 0;

    /**
     * Read from the user settings once at construction, so a later change to the setting only
     * takes effect in a new instance.
     */
    private final boolean showAllFiles;

    public ListDirOneDeviceApi(LoginEliSt loginEliSt, String path) {
        super(loginEliSt);
        // The session string is placed both in the signed header map and in the request body.
        this.eliSt = loginEliSt.getEliSt();
        this.path = path;
        showAllFiles = loginEliSt.getUserSettings().getShowHiddenFiles();
    }


    public void list(){
        list(this.type);
    }

    public void list(int cur_page,String type){
        this.page = cur_page;
        list(type);
    }
    public void list(int cur_page,int num,String type){
        this.page = cur_page;
        this.pageNum = num;
        list(type);
    }

    /**
     * 获取：文件列表
     * @param type all 所有，doc 文档包括txt doc xls pdf ppt，其他值按该类型过滤
     */
    public void list(String type){
        // Stored before the request is built, so later list() calls repeat this type.
        this.type = type;

        url = genOneDeviceApiUrl("/oneapi/v1/file");

        Map<String,Object> ph = new HashMap<>();
        Map<String,String> headMap = new HashMap<>();
        // A non-empty area list wins over the single area: the body gets the list and the header
        // map gets the comma-joined form, e.g. [1, 3] becomes "1,3".
        if(!EmptyUtils.isEmpty(areaList)){
            ph.put("area",areaList);
            headMap.put("area", TextUtils.join(",",areaList));
        }else {
            ph.put("area", area);
            headMap.put("area", Integer.toString(area));
        }
        // The client list always goes into the body, even when empty, but enters the signed header
        // map only when it has entries.
        ph.put("client",clientList);
        if(clientList.size()>0){
            headMap.put("client", TextUtils.join(",",clientList));
        }
        // An empty path is sent as "" in the body and is left out of the header map entirely.
        if(EmptyUtils.isEmpty(path)){
            ph.put("path","");
        }else{
            ph.put("path", path);
            headMap.put("path", path);
        }
        // Example: with isDirType false and type "doc", ftype becomes [dir, txt, doc, xls, pdf,
        // ppt] in the body and "dir,txt,doc,xls,pdf,ppt" in the header. With type "all" or
        // isDirType true, ftype is the plain string (this.type equals the parameter here).
        if(isDirType || "all".equalsIgnoreCase(type)){
            ph.put("ftype", this.type);
            headMap.put("ftype", this.type);
        }else{
            ArrayList<String> list = new ArrayList<>();
            list.add("dir");
            if("doc".equals(type)){
                list.add("txt");
                list.add("doc");
                list.add("xls");
                list.add("pdf");
                list.add("ppt");
            }else{
                list.add(type);
            }

            ph.put("ftype", list);
            headMap.put("ftype",TextUtils.join(",", list));
        }

        // With the defaults this sends page 0 and num 100.
        if(pageNum>0){
            ph.put("page",page);
            ph.put("num",pageNum);
            headMap.put("page", Integer.toString(page));
            headMap.put("num",Integer.toString(pageNum));
        }
        // Lower-cased in both maps so the signed value matches the body, e.g. "NAME_ASC" becomes
        // "name_asc".
        ph.put("order",order.toLowerCase());
        headMap.put("order",order.toLowerCase());

        ph.put("show_hidden", showAllFiles ? 1 : 0);
        headMap.put("show_hidden", showAllFiles ? "1" : "0");

        // method and session are signed but are not put into ph; RequestBody receives them
        // separately as "list" and eliSt.
        headMap.put("method", "list");
        headMap.put("session",eliSt);

        // The signature is computed only over headMap, so a body parameter added without its
        // string twin in headMap is not covered by NAS-Sign.
        String str = PcServerSignUtils.getEndSign(eliSt,sid,headMap);
        Map<String,String> handMap = new HashMap<>();
        handMap.put("NAS-Sign",str);

        httpUtils.postJson(url, handMap, new RequestBody("list",eliSt,ph), new OnHttpListener<String>() {
            @Override
            public void onSuccess(String response) {
                // Without a listener the response is not parsed at all.
                if (listener != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        boolean result = jsonObject.getBoolean("result");
                        if (result) {
                            ArrayList<OneFile> datas = new ArrayList<>();
                            int total = 0;
                            int pageSum = 0;
                            int cur_page = 0;
                            ArrayList<OneFile> oneFiles = new ArrayList<>();
                            // If the reply has no data object, the listener still gets onSuccess,
                            // with total, pages and page at 0 and an empty list.
                            if(jsonObject.has("data")){
                                JSONObject data = jsonObject.getJSONObject("data");
                                total = data.getInt("total");
                                cur_page = data.getInt("page");
                                pageSum = data.getInt("pages");
                                JSONArray files = data.getJSONArray("files");
                                if(files.length() != 0){
                                    // Every field is read with a strict getter. One entry missing
                                    // any key throws JSONException, and the whole page is then
                                    // reported as ERR_JSON_EXCEPTION rather than as a partial
                                    // list.
                                    for(int i = 0; i < files.length(); i++) {
                                        JSONObject file = files.getJSONObject(i);
                                        int id = file.getInt("id");
                                        String uid = file.getString("uid");
                                        String uuid = file.getString("uuid");
                                        String name = file.getString("name");
                                        String r_path = file.getString("path");
                                        // The locals type and area shadow the fields of the same
                                        // name; the fields themselves are not changed here.
                                        String type = file.getString("type");
                                        long size = file.getLong("size");
                                        int hidden = file.getInt("hidden");
                                        int duration = file.getInt("duration");
                                        long ctTime = file.getLong("cttime");
                                        long modTime = file.getLong("modtime");
                                        long upTime = file.getLong("uptime");
                                        long stTime = file.getLong("sttime");
                                        int star = file.getInt("star");
                                        int udelete = file.getInt("udelete");
                                        String srcDir = file.getString("srcdir");
                                        int fdelete = file.getInt("fdelete");
                                        int area = file.getInt("area");
                                        oneFiles.add(new OneFile(id,uid,uuid,r_path,name,type,size,hidden,duration,ctTime,modTime,upTime,stTime,star,srcDir,udelete,fdelete,area));
                                    }

                                    for (OneFile file : oneFiles) {
                                        // Share entries get the share icons and their modification
                                        // time. Normal entries get the regular icons and, through
                                        // the inner check, their creation time. Folders always get
                                        // an empty size string.
                                        if(file.isPcShare()){
                                            if(file.isDirectory()){
                                                file.setIcon(R.drawable.file_icon_folder_share);
                                                file.setFmtSize("");
                                            }else{
                                                file.setIcon(FileUtils.fmtPcShareFileIcon(file.getName()));
                                                file.setContentDescription(R.string.file_manage_share);
                                                file.setFmtSize(FileUtils.fmtFileSize(file.getSize()));
                                            }
                                            file.setFmtTime(FileUtils.fmtTimeByZone(file.getModTime()));
                                        }else{//Normal
                                            if (file.isDirectory()) {
                                                file.setIcon(R.drawable.file_icon_folder);
                                                file.setFmtSize("");
                                            }else{
                                                file.setIcon(FileUtils.fmtFileIcon(file.getName()));
                                                file.setFmtSize(FileUtils.fmtFileSize(file.getSize()));
                                            }
                                            if(file.isPcShare()){
                                                file.setFmtTime(FileUtils.fmtTimeByZone(file.getModTime()));
                                            }else{
                                                file.setFmtTime(FileUtils.fmtTimeByZone(file.getCtTime()));
                                            }
                                        }
                                        // Names starting with "~$" and entries with a non-zero
                                        // fdelete are dropped after formatting. total and pages
                                        // still come from the server, so datas can be shorter than
                                        // the page the server returned.
                                        if(file.getName().startsWith("~$") || file.getFileDelete() != 0){
                                            continue;//skip temp and deleted files
                                        }
                                        datas.add(file);
                                    }
                                }
                            }

                            // path is the instance's requested path, not a value from the reply.
                            listener.onSuccess(url,path,total,pageSum,cur_page,datas);
                        } else {
                            JSONObject error = jsonObject.getJSONObject("error");
                            int code = error.getInt("code");
                            String msg = error.getString("msg");
                            listener.onFailure(url, code, msg);
                        }

                    } catch (JSONException e) {
                        // Malformed JSON, or a missing result or error key, ends up here with a
                        // localized message taken from context.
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

    /**
     * 存储区域过滤（未设置区域列表时使用）
     * @param area    存储区域类型
     */
    public void setArea(int area) {
        this.area = area;
    }

    /**
     * 存储区域列表过滤，非空时优先于单个区域
     */
    public void setAreaList(ArrayList<Integer> areaList) {
        this.areaList = areaList;
    }

    /**
     * 终端筛选
     * @param clientList 终端类型列表
     */
    public void setClientList(ArrayList<String> clientList) {
        // Keeps the caller's list object itself, so later changes the caller makes to that list
        // show up in the next request.
        this.clientList = clientList;
    }

    /**
     * 以 ftype 的 type 过滤列出文件
     * @param dirType     false 且类型不是 all 时，ftype 为 dir 加类型列表；否则直接使用类型
     */
    public void setDirType(boolean dirType) {
        isDirType = dirType;
    }

    public void setOnFileListListener(OnFileListListener listener) {
        this.listener = listener;
    }



    public void setOrder(String order) {
        // Lower-cased when the request is sent, so letter case here does not matter; it must not
        // be null, because list() calls toLowerCase on it.
        this.order = order;
    }

    /**
     * onSuccess passes the filtered files plus the server's totals. onFailure carries the server's
     * error code and message, a transport error from httpUtils, or ERR_JSON_EXCEPTION.
     */
    public interface OnFileListListener {
        void onStart(String url);
        void onSuccess(String url, String path, int total, int pageSum, int cur_page, ArrayList<OneFile> oneFiles);
        void onFailure(String url, int code, String msg);
    }

}
