/*
 * Queries the device's file database for one file category through a paged "listdb" request to
 * /oneapi/v1/file and hands decoded, display-ready OneFile lists to OnFileDBListListener. Setters
 * store filters in fields that persist across calls. list builds a body map and a string sign map
 * from those fields, signs with eliSt and sid, and posts. On a successful reply each file gets an
 * icon, a formatted size and a formatted creation time before onSuccess. Because filters live on
 * the instance, reusing it for another query keeps earlier settings unless they are set again.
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
import com.lenovo.ssww.smartstorage.model.deviceapi.bean.file.OneFileType;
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

public class ListDbOneDeviceApi extends BaseOneDeviceApi {

    private static final String TAG = ListDbOneDeviceApi.class.getSimpleName();
    /**
     * Fixed per instance; it decides the ftype filter in list.
     */
    private final OneFileType type;
    /**
     * Page size sent as num; starts at 100 and is also overwritten by list(page, pageGroup).
     */
    private int pageNum = 100;

    private String path = null;
    /**
     * Lowercased before sending, in both maps.
     */
    private String order = "cttime_desc";
    private String uuid = "";
    private String artist = "";
    private String albumName = "";
    /**
     * Only grows: setDocumentType appends to it, and list adds five defaults when it is empty for
     * the doc category.
     */
    private final ArrayList<String> documentType = new ArrayList<>();
    /**
     * Time and duration bounds use 0 as not set; list sends a time bound only when it is above 0.
     */
    private long stTimeStart = 0;
    private long stTimeEnd = 0;
    private long ctTimeStart = 0;
    private long ctTimeEnd = 0;
    private long durationStart = 0;
    private long durationEnd = 0;
    /**
     * Cleared and refilled on every list call, so it holds just android and ios.
     */
    private final ArrayList<String> mClientList = new ArrayList<>();

    private OnFileDBListListener listener;

    public interface OnFileDBListListener {
        void onStart(String url);

        /**
         * page is the page number the server reports, and files is null when the reply has no data
         * object.
         */
        void onSuccess(String url, OneFileType type, int total, int pageCount, int page, ArrayList<OneFile> files);

        void onFailure(String url, int errorCode, String errorString);
    }

    /**
     * Stores the session string from loginEliSt, which is used in both the request and the
     * signature.
     */
    public ListDbOneDeviceApi(LoginEliSt loginEliSt, OneFileType type) {
        super(loginEliSt);
        this.eliSt = loginEliSt.getEliSt();
        this.type = type;
    }

    public void setOrder(String order) {
        this.order = order;
    }

    public void setPageNum(int pageNum) {
        this.pageNum = pageNum;
    }

    public void setOnFileListListener(OnFileDBListListener listener) {
        this.listener = listener;
    }

    public void setPath(final String path) {
        this.path = path;
    }

    public void setStTime(long stTimeStart, long stTimeEnd) {
        this.stTimeStart = stTimeStart;
        this.stTimeEnd = stTimeEnd;
    }

    public void setCtTime(long ctTimeStart, long ctTimeEnd) {
        this.ctTimeStart = ctTimeStart;
        this.ctTimeEnd = ctTimeEnd;
    }

    public void setDuration(long durationStart, long durationEnd) {
        this.durationStart = durationStart;
        this.durationEnd = durationEnd;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public void setAlbumName(String albumName) {
        this.albumName = albumName;
    }

    /**
     * Appends to the existing types rather than replacing them, so calling it twice keeps both
     * sets.
     */
    public void setDocumentType(ArrayList<String> documentType) {
        this.documentType.addAll(documentType);
    }


    /**
     * A positive pageGroup widens the page size to cover that many groups plus one: pageGroup 2
     * gives (2 + 1) * 100 = 300. Zero or a negative value leaves pageNum as it was, and the new
     * size stays for later calls.
     */
    public void list(int page, int pageGroup) {
        if (pageGroup > 0) {
            pageNum = (pageGroup + 1) * 100;
        }
        list(page);
    }

    public void list(final int page) {
        mClientList.clear();
        mClientList.add("android");
        mClientList.add("ios");
        url = genOneDeviceApiUrl("/oneapi/v1/file");
        Map<String, Object> tHashMap = new HashMap<>();
        Map<String, String> tSignMap = new HashMap<>();

        // album_name and artist always go into the body, even when empty, but enter the sign map
        // only when non-empty; uuid goes into both maps only when non-empty.
        tHashMap.put("order", order.toLowerCase());
        tHashMap.put("page", page);
        tHashMap.put("num", pageNum);
        tHashMap.put("album_name", albumName);
        tHashMap.put("artist", artist);
        tHashMap.put("client", mClientList);

        tSignMap.put("order", order.toLowerCase());
        if (!EmptyUtils.isEmpty(uuid)) {
            tHashMap.put("uuid", uuid);
            tSignMap.put("uuid", uuid);
        }
        tSignMap.put("page", Integer.toString(page));
        tSignMap.put("num", Integer.toString(pageNum));
        if (!EmptyUtils.isEmpty(albumName)) {
            tSignMap.put("album_name", albumName);
        }
        if (!EmptyUtils.isEmpty(artist)) {
            tSignMap.put("artist", artist);
        }
        tSignMap.put("client", TextUtils.join(",", mClientList));
        // For the doc category ftype is a list of extensions, comma-joined for the signature, with
        // five defaults if none were set that then stay in the field; other categories send the
        // single server type name.
        if ("doc".equals(OneFileType.getServerTypeName(type))) {
            if (documentType == null || documentType.isEmpty()) {
                documentType.add("txt");
                documentType.add("doc");
                documentType.add("xls");
                documentType.add("pdf");
                documentType.add("ppt");
            }
            tHashMap.put("ftype", documentType);
            tSignMap.put("ftype", TextUtils.join(",", documentType));
        } else {
            tHashMap.put("ftype", OneFileType.getServerTypeName(type));
            tSignMap.put("ftype", OneFileType.getServerTypeName(type));
        }
        // dir limits the query to one folder and is left out when EmptyUtils reports path empty.
        if (!EmptyUtils.isEmpty(path)) {
            tHashMap.put("dir", path);
            tSignMap.put("dir", path);
        }
        if (stTimeStart > 0) {
            tHashMap.put("sttime_start", stTimeStart);
            tSignMap.put("sttime_start", String.valueOf(stTimeStart));
        }
        if (stTimeEnd > 0) {
            tHashMap.put("sttime_end", stTimeEnd);
            tSignMap.put("sttime_end", String.valueOf(stTimeEnd));
        }

        if (ctTimeStart > 0) {
            tHashMap.put("cttime_start", ctTimeStart);
            tSignMap.put("cttime_start", String.valueOf(ctTimeStart));
        }
        if (ctTimeEnd > 0) {
            tHashMap.put("cttime_end", ctTimeEnd);
            tSignMap.put("cttime_end", String.valueOf(ctTimeEnd));
        }
        // Duration bounds travel as a pair: if either is non-zero both are sent, so setDuration(0,
        // 60) sends duration_start 0 and duration_end 60.
        if (durationStart != 0 || durationEnd != 0) {
            tHashMap.put("duration_start", durationStart);
            tHashMap.put("duration_end", durationEnd);
            tSignMap.put("duration_start", String.valueOf(durationStart));
            tSignMap.put("duration_end", String.valueOf(durationEnd));
        }

        // method and session are signed here but never put in tHashMap; they are passed to
        // RequestBody separately.
        tSignMap.put("method", "listdb");
        tSignMap.put("session", eliSt);

        String sign = PcServerSignUtils.getEndSign(eliSt, sid, tSignMap);

        Map<String, String> headMap = new HashMap<>();
        headMap.put("NAS-Sign", sign);

        httpUtils.postJson(url, headMap, new RequestBody("listdb", eliSt, tHashMap), new OnHttpListener<String>() {
            @Override
            public void onSuccess(String result) {
                if (listener != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        boolean isSuccess = jsonObject.getBoolean("result");
                        // These defaults stay when a successful reply has no data object: total,
                        // page and pageCount are 0 and files is null.
                        ArrayList<OneFile> files = null;
                        int total = 0;
                        int page = 0;
                        int pageCount = 0;
                        if (isSuccess) {
                            if (jsonObject.has("data")) {
                                JSONObject objData = jsonObject.getJSONObject("data");
                                total = objData.getInt("total");
                                page = objData.getInt("page");
                                // The server's page number goes to the callback, shadowing the
                                // page that was requested.
                                pageCount = objData.getInt("pages");

                                Type listType = new TypeToken<List<OneFile>>() {
                                }.getType();

                                // The files value is read as text and decoded by GsonUtils into
                                // List<OneFile> using the TypeToken above.
                                String strFiles = objData.getString("files");

                                files = GsonUtils.decodeJSON(strFiles, listType);

                                if (!EmptyUtils.isEmpty(files)) {
                                    for (OneFile file : files) {
                                        // Folders get the folder icon and an empty size string;
                                        // other files get an icon chosen from the name and a
                                        // formatted byte size.
                                        if (file.isDirectory()) {
                                            file.setIcon(R.drawable.file_icon_folder);
                                            file.setFmtSize("");
                                        } else {
                                            file.setIcon(FileUtils.fmtFileIcon(file.getName()));
                                            file.setFmtSize(FileUtils.fmtFileSize(file.getSize()));
                                        }

                                        // Every entry, folder or not, gets its creation time
                                        // formatted for display.
                                        file.setFmtTime(FileUtils.fmtTimeByZone(file.getCtTime()));
                                    }
                                }
                            }

                            listener.onSuccess(url, type, total, pageCount, page, files);
                        } else {
                            // A false result reads error.code and error.msg; missing keys or
                            // non-JSON text fall to the catch and report ERR_JSON_EXCEPTION.
                            JSONObject objError = jsonObject.getJSONObject("error");
                            int code = objError.getInt("code");
                            String message = objError.getString("msg");
                            listener.onFailure(url, code, (message));
                        }
                    } catch (JSONException e) {
                        listener.onFailure(url, HttpErrorNo.ERR_JSON_EXCEPTION, context.getResources().getString(R.string.request_error_json_exception));
                    }
                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                if (listener != null) {
                    listener.onFailure(url, errorNo, strMsg);
                }
            }
        });

        // onStart runs only after postJson has been called.
        if (listener != null) {
            listener.onStart(url);
        }
    }

}
