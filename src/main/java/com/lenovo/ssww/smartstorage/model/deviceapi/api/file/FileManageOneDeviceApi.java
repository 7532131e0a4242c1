/*
 * Sends file-management commands (attributes, delete, rename, mkdir, move, copy) for one device to
 * the /oneapi/v1/file endpoint and reports each outcome through OnFileManageListener. Each public
 * method records its action and builds two maps from the same arguments: a body map with native
 * values and lists, and a string-only map used for signing. Both maps go to doManageFiles, which
 * signs the string map with the session and sid, posts the body as a "manage" request, and turns
 * the JSON reply into onSuccess or onFailure. Some empty-input and self-copy cases answer the
 * listener directly without sending any request.
 */
package com.lenovo.ssww.smartstorage.model.deviceapi.api.file;

import android.text.TextUtils;

import com.lenovo.ssww.smartstorage.R;
import com.lenovo.ssww.smartstorage.constant.HttpErrorNo;
import com.lenovo.ssww.smartstorage.http.OnHttpListener;
import com.lenovo.ssww.smartstorage.http.RequestBody;
import com.lenovo.ssww.smartstorage.model.LoginEliSt;
import com.lenovo.ssww.smartstorage.model.deviceapi.api.BaseOneDeviceApi;
import com.lenovo.ssww.smartstorage.model.deviceapi.bean.file.FileManageAction;
import com.lenovo.ssww.smartstorage.model.deviceapi.bean.file.OneFile;
import com.lenovo.ssww.smartstorage.utils.EmptyUtils;
import com.lenovo.ssww.smartstorage.utils.PcServerSignUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FileManageOneDeviceApi extends BaseOneDeviceApi {

    private static final String TAG = FileManageOneDeviceApi.class.getSimpleName();
    /**
     * Optional; every callback in this class is skipped while it is null.
     */
    private OnFileManageListener listener;
    /**
     * Set by each public method before its request and read again when the reply arrives, so a
     * second call on this instance before then changes the action reported for the first call.
     */
    private FileManageAction action;

    /**
     * In the early-exit cases only onSuccess or onFailure is called, with no onStart before it.
     */
    public interface OnFileManageListener {
        void onStart(String url, FileManageAction action);

        void onSuccess(String url, FileManageAction action, String result);

        void onFailure(String url, FileManageAction action, int errorCode, String errorString);
    }

    public FileManageOneDeviceApi(LoginEliSt loginEliSt) {
        super(loginEliSt);
    }


    public void setOnFileManageListener(OnFileManageListener listener) {
        this.listener = listener;
    }


    /**
     * show_hidden goes into the body as the integer 1 or 0 and into the signature map as the text
     * "1" or "0", built from the same flag so the signature describes the same request.
     */
    public void attr(OneFile oneFile, boolean isShowHiddenFiles) {
        this.action = FileManageAction.ATTR;

        Map<String, Object> tHashMap = new HashMap<>();
        tHashMap.put("cmd", "attributes");
        tHashMap.put("path", oneFile.getPath());
        tHashMap.put("show_hidden", isShowHiddenFiles ? 1 : 0);

        Map<String, String> tSignMap = new HashMap<>();
        tSignMap.put("cmd", "attributes");
        tSignMap.put("path", oneFile.getPath());
        tSignMap.put("show_hidden", isShowHiddenFiles ? "1" : "0");

        doManageFiles(tHashMap, tSignMap);
    }


    /**
     * Collects each file's path first; an empty path list is refused locally with ILLEGAL_ARGUMENT
     * and no request is sent.
     */
    public void delete(ArrayList<OneFile> oneFiles) {
        ArrayList<String> deletes = genPathArray(oneFiles);

        this.action = FileManageAction.DELETE;

        if (deletes.isEmpty()) {
            if (listener != null) {
                String url = genOneDeviceApiUrl("/oneapi/v1/file");
                listener.onFailure(url, action, HttpErrorNo.ILLEGAL_ARGUMENT, getString(R.string.error_delete_refuse));
            }

            return;
        }

        Map<String, Object> tHashMap = new HashMap<>();
        tHashMap.put("cmd", "delete");
        // {"cmd":"delete","path":["/SAPhone/p3.jpg","/SAPhone/MobileServer_log_20161017.txt"]}
        tHashMap.put("path", deletes);

        Map<String, String> tSignMap = new HashMap<>();
        tSignMap.put("cmd", "delete");
        // The signature gets the paths as one comma-joined string while the body keeps the list,
        // e.g. ["/a.jpg","/b.txt"] signs as "/a.jpg,/b.txt".
        tSignMap.put("path", TextUtils.join(",", deletes));

        doManageFiles(tHashMap, tSignMap);
    }

    /**
     * Same request as delete but takes the paths directly; an empty list is refused locally in the
     * same way.
     */
    public void deleteByPath(List<String> deleteStrs) {

        this.action = FileManageAction.DELETE;

        if (deleteStrs.isEmpty()) {
            if (listener != null) {
                String url = genOneDeviceApiUrl("/oneapi/v1/file");
                listener.onFailure(url, action, HttpErrorNo.ILLEGAL_ARGUMENT, getString(R.string.error_delete_refuse));
            }

            return;
        }

        Map<String, Object> tHashMap = new HashMap<>();
        tHashMap.put("cmd", "delete");
        // {"cmd":"delete","path":["/SAPhone/p3.jpg","/SAPhone/MobileServer_log_20161017.txt"]}
        tHashMap.put("path", deleteStrs);

        Map<String, String> tSignMap = new HashMap<>();
        tSignMap.put("cmd", "delete");
        tSignMap.put("path", TextUtils.join(",", deleteStrs));

        doManageFiles(tHashMap, tSignMap);
    }

    /**
     * Sends the file's current path and only the new name, not a new full path.
     */
    public void rename(OneFile oneFile, String newName) {
        this.action = FileManageAction.RENAME;

        String path = oneFile.getPath();

        Map<String, Object> tHashMap = new HashMap<>();
        tHashMap.put("cmd", "rename");
        tHashMap.put("path", path);
        tHashMap.put("newname", newName);

        Map<String, String> tSignMap = new HashMap<>();
        tSignMap.put("cmd", "rename");
        tSignMap.put("path", path);
        tSignMap.put("newname", newName);

        doManageFiles(tHashMap, tSignMap);
    }


    /**
     * Ensures exactly one separator between the parent and the name: path "/docs" with name "new"
     * becomes "/docs/new", and "/docs/" gives the same result.
     */
    public void mkdir(String path, String name) {
        this.action = FileManageAction.MKDIR;

        String separator = File.separator;
        if (!path.endsWith(separator)) {
            path = path + separator;
        }

        Map<String, Object> tHashMap = new HashMap<>();
        tHashMap.put("cmd", "mkdir");
        tHashMap.put("path", path + name);

        Map<String, String> tSignMap = new HashMap<>();
        tSignMap.put("cmd", "mkdir");
        tSignMap.put("path", path + name);

        doManageFiles(tHashMap, tSignMap);
    }


    /**
     * An empty list reports success with the literal {"result":true} and sends nothing; otherwise
     * overwrite is fixed at "0" and client at "android" in both maps.
     */
    public void move(ArrayList<OneFile> oneFiles, String destPath) {

        this.action = FileManageAction.MOVE;

        if (oneFiles.isEmpty()) {
            if (listener != null) {
                String url = genOneDeviceApiUrl("/oneapi/v1/file");
                listener.onSuccess(url, action, "{\"result\":true}");
            }

            return;
        }

        Map<String, Object> tHashMap = new HashMap<>();
        tHashMap.put("cmd", "move");
        tHashMap.put("path", genPathArray(oneFiles));
        tHashMap.put("todir", destPath);
        tHashMap.put("overwrite", "0");
        tHashMap.put("client", "android");

        Map<String, String> tSignMap = new HashMap<>();
        tSignMap.put("cmd", "move");
        tSignMap.put("path", TextUtils.join(",", genPathArray(oneFiles)));
        tSignMap.put("todir", destPath);
        tSignMap.put("overwrite", "0");
        tSignMap.put("client", "android");


        doManageFiles(tHashMap, tSignMap);
    }


    /**
     * Before any request, this rejects a single file whose path is destPath or a parent of it, such as
     * copying a folder into itself or into its subfolder. That case reports code 40000 with the
     * file name.
     */
    public void copy(ArrayList<OneFile> oneFiles, String destPath) {

        this.action = FileManageAction.COPE_TO_PUBLIC;

        // Only a single-item selection is checked; with several files no self-copy test runs.
        // Example: srcPath a\b with destPath a\b\c starts with a\b\ and is refused, while destPath
        // a\bc passes.
        if (oneFiles.size() == 1) {
            OneFile oneFile = oneFiles.get(0);
            String srcPath = oneFile.getPath();
            if (destPath.equals(srcPath)
                    || destPath.startsWith(srcPath.endsWith("\\") ? srcPath : srcPath + "\\")) {
                if (listener != null) {
                    String url = genOneDeviceApiUrl("/oneapi/v1/file");
                    listener.onFailure(url, action, 40000, oneFile.getName() + getString(R.string.error_copy_no_permission));
                }

                return;
            }
        }

        // Reached only after the single-file check, so an empty selection reports success without
        // a request.
        if (oneFiles.isEmpty()) {
            if (listener != null) {
                String url = genOneDeviceApiUrl("/oneapi/v1/file");
                listener.onSuccess(url, action, "{\"result\":true}");
            }

            return;
        }

        copy(destPath, genPathArray(oneFiles));
    }

    /**
     * Public entry that skips the checks above; show_progress is sent as the integer 1 in the body
     * and as "1" in the signature.
     */
    public void copy(String destPath, ArrayList<String> path) {

        this.action = FileManageAction.COPE_TO_PUBLIC;

        Map<String, Object> tHashMap = new HashMap<>();
        tHashMap.put("cmd", "copy");
        tHashMap.put("path", path);
        tHashMap.put("todir", destPath);
        tHashMap.put("show_progress", 1);

        Map<String, String> tSignMap = new HashMap<>();
        tSignMap.put("cmd", "copy");
        tSignMap.put("path", TextUtils.join(",", path));
        tSignMap.put("todir", destPath);
        tSignMap.put("show_progress", "1");

        doManageFiles(tHashMap, tSignMap);
    }

    private void doManageFiles(Map<String, Object> params, Map<String, String> signParams) {

        // Stored in the shared url field, which the reply callbacks read when the response
        // arrives.
        this.url = genOneDeviceApiUrl("/oneapi/v1/file");

        // Copies the caller's sign map so method and session are added to the copy; the body map
        // is sent as given.
        Map<String, String> signMap = new HashMap<>();
        signMap.clear();
        signMap.putAll(signParams);
        signMap.put("method", "manage");
        signMap.put("session", eliSt);

        // The signature covers the string map plus method and session, is computed with eliSt and
        // sid, and travels in the NAS-Sign header.
        String sign = PcServerSignUtils.getEndSign(eliSt, sid, signMap);

        Map<String, String> headers = new HashMap<>();
        headers.put("NAS-Sign", sign);

        httpUtils.postJson(url, headers, new RequestBody("manage", eliSt, params), new OnHttpListener<String>() {
            @Override
            public void onSuccess(String result) {
                if (listener != null) {
                    try {
                        // A reply with result true is passed on raw; result false reads error.code
                        // and error.msg; text that is not JSON or lacks result, error, code or msg
                        // lands in the catch and reports ERR_JSON_EXCEPTION.
                        JSONObject jsonObject = new JSONObject(result);
                        boolean isSuccess = jsonObject.getBoolean("result");
                        if (isSuccess) {
                            listener.onSuccess(url, action, result);
                        } else {
                            JSONObject objError = jsonObject.getJSONObject("error");
                            int code = objError.getInt("code");
                            String message = objError.getString("msg");
                            listener.onFailure(url, action, code, (message));
                        }
                    } catch (JSONException e) {
                        listener.onFailure(url, action, HttpErrorNo.ERR_JSON_EXCEPTION, context.getResources().getString(R.string.request_error_json_exception));
                    }
                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                if (listener != null) {
                    listener.onFailure(url, action, errorNo, strMsg);
                }
            }
        });

        // onStart is called only after postJson has returned, not before the request is issued.
        if (listener != null) {
            listener.onStart(url, action);
        }
    }

    /**
     * Keeps input order, and returns an empty list rather than null when EmptyUtils reports the
     * input empty.
     */
    private ArrayList<String> genPathArray(ArrayList<OneFile> oneFiles) {
        ArrayList<String> path = new ArrayList<>();
        if (!EmptyUtils.isEmpty(oneFiles)) {
            for (OneFile file : oneFiles) {
                path.add(file.getPath());
            }
        }

        return path;
    }
}
