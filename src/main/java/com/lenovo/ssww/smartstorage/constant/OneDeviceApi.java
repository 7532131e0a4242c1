/*
 * Builds signed addresses for a storage device's HTTP API from the session held in a LoginEliSt.
 * Each generator takes the base URL, the device serial and eliSt from that object and puts the
 * parameters to protect into a map. It asks PcServerSignUtils.getEndSign for a signature over
 * them, then joins base URL, path constant, sign, vt and the other parameters into a query string.
 * The path constants share the /oneapi/v1 prefix and are appended to loginSt.getUrl(), so loginSt
 * must already carry a base URL, a device and eliSt.
 */
package com.lenovo.ssww.smartstorage.constant;

import android.net.Uri;

import com.lenovo.ssww.smartstorage.model.LoginEliSt;
import com.lenovo.ssww.smartstorage.model.deviceapi.bean.file.OneFile;
import com.lenovo.ssww.smartstorage.utils.PcServerSignUtils;

import java.util.HashMap;
import java.util.Map;

public class OneDeviceApi {
    private static final String ONE_API = "/oneapi";
    public static final String BOX_V1_API = ONE_API + "/v1" + "/safebox";
    public static final String USER_VI = ONE_API + "/v1" + "/user";
    public static final String USER_AVATAR = ONE_API + "/v1" + "/user/avatar";
    public static final String SYSTEM_SYS = ONE_API + "/v1" + "/sys";
    public static final String FILE_API = ONE_API + "/v1" + "/file";
    public static final String FILE_TASK_API = ONE_API + "/v1" + "/file/task";
    public static final String FILE_UPLOAD = ONE_API + "/v1" + "/file/upload";
    public static final String FILE_SPEED_API = ONE_API + "/v1" + "/file/upload/speed";
    public static final String FILE_UPLOAD_THUMB = ONE_API + "/v1" + "/file/uploadthumb";
    public static final String BACKUP_V1_API = ONE_API + "/v1" + "/backup";
    /**
     * Same string as FILE_TASK_API; both name one endpoint.
     */
    public static final String TASK_MANAGE_API = ONE_API + "/v1" + "/file/task";
    public static final String BD_SUB_V1 = ONE_API + "/v1" + "/event/ws/sub";
    public static final String SENT_DEVICE_NAME_MSG_API = ONE_API + "/v1" + "/event/pub";

    /**
     * Private, so callers reach it only through genThumbnailUrl, which adds the signed query.
     */
    private static final String FILE_THUMBNAIL = ONE_API + "/v1" + "/file/thumbnail";
    public static final String PREFIX_HTTP = "http://";

    public static final String ONE_API_DEFAULT_IP = "127.0.0.1";
    public static final String ONE_API_DEFAULT_PORT = "80";

    public static final String ONE_BACKUP_ROOT_DIR = "";

    /**
     * Thumbnail address for a file, signing only vt and path. Example: path "/a b.jpg" is signed
     * raw but sent as "%2Fa%20b.jpg", because Uri.encode escapes slashes and spaces.
     */
    public static String genThumbnailUrl(LoginEliSt loginSt, OneFile file) {
        // 转码
        String path = Uri.encode(file.getPath());
        // 签名
        Map<String, String> signParam = new HashMap<>();
        // The device serial feeds only the signature; it never appears in the URL.
        String sn = loginSt.getDevice().getSid();
        String eliSt = loginSt.getEliSt();
        signParam.put("vt", eliSt);
        // The map holds the raw path and only the query copy is escaped; both come from
        // file.getPath().
        signParam.put("path", file.getPath());
        String sign = PcServerSignUtils.getEndSign(eliSt, sn, signParam);
        // 生成url
        return loginSt.getUrl()
                + FILE_THUMBNAIL
                + "?sign=" + sign
                + "&vt=" + eliSt
                + "&path=" + path;
    }

    /**
     * Same as the OneFile overload, but takes the path directly for callers that hold only a
     * string.
     */
    public static String genThumbnailUrl(LoginEliSt loginSt, String originPath) {
        // 转码
        String path = Uri.encode(originPath);
        // 签名
        Map<String, String> signParam = new HashMap<>();
        String sn = loginSt.getDevice().getSid();
        String eliSt = loginSt.getEliSt();
        signParam.put("vt", eliSt);
        signParam.put("path", originPath);
        String sign = PcServerSignUtils.getEndSign(eliSt, sn, signParam);
        // 生成url
        return loginSt.getUrl()
                + FILE_THUMBNAIL
                + "?sign=" + sign
                + "&vt=" + eliSt
                + "&path=" + path;
    }

    /**
     * Download address that signs four pairs (vt, client, path, action) and appends the same four,
     * with action fixed to download. A pair added to the query but not to the map would travel
     * unsigned.
     */
    public static String genDownloadUrl(LoginEliSt loginSt, OneFile file) {
        // 转码
        String path = Uri.encode(file.getPath());
        // 签名
        Map<String, String> signParam = new HashMap<>();
        String sn = loginSt.getDevice().getSid();
        String eliSt = loginSt.getEliSt();
        signParam.put("vt", eliSt);
        signParam.put("client", "android");
        signParam.put("path", file.getPath());
        signParam.put("action", "download");
        String sign = PcServerSignUtils.getEndSign(eliSt, sn, signParam);
        // 生成url
        return loginSt.getUrl()
                + FILE_API
                + "/download"
                + "?sign=" + sign
                + "&vt=" + eliSt
                + "&path=" + path
                + "&action=download"
                + "&client=android";
    }

    /**
     * Identical to genDownloadUrl, including the /download endpoint, except that action is open in
     * both the signed map and the query.
     */
    public static String genOpenUrl(LoginEliSt loginSt, OneFile file) {
        // 转码
        String path = Uri.encode(file.getPath());
        // 签名
        Map<String, String> signParam = new HashMap<>();
        String sn = loginSt.getDevice().getSid();
        String eliSt = loginSt.getEliSt();
        signParam.put("vt", eliSt);
        signParam.put("client", "android");
        signParam.put("path", file.getPath());
        signParam.put("action", "open");
        String sign = PcServerSignUtils.getEndSign(eliSt, sn, signParam);
        // 生成url
        return loginSt.getUrl()
                + FILE_API
                + "/download"
                + "?sign=" + sign
                + "&vt=" + eliSt
                + "&path=" + path
                + "&action=open"
                + "&client=android";
    }

    /**
     * Avatar address for uid; no path is involved, so nothing is escaped. The current time in
     * milliseconds is signed and sent as time, so two calls give different URLs.
     */
    public static String getAvatarUrl(LoginEliSt loginSt, String uid) {
        // 签名
        Map<String, String> signParam = new HashMap<>();
        String sn = loginSt.getDevice().getSid();
        String eliSt = loginSt.getEliSt();
        String timestamp = String.valueOf(System.currentTimeMillis());
        signParam.put("vt", eliSt);
        signParam.put("uid", uid);
        signParam.put("time", timestamp);
        String sign = PcServerSignUtils.getEndSign(eliSt, sn, signParam);
        // 生成url
        return loginSt.getUrl()
                + USER_AVATAR
                + "?sign=" + sign
                + "&vt=" + eliSt
                + "&uid=" + uid
                + "&time=" + timestamp;
    }

    /**
     * Plain download address: the /download endpoint with only vt and path signed, and no client
     * or action pair, unlike genDownloadUrl and genOpenUrl.
     */
    public static String getFileUrl(LoginEliSt loginSt, String originPath) {
        // 转码
        String path = Uri.encode(originPath);
        // 签名
        Map<String, String> signParam = new HashMap<>();
        String sn = loginSt.getDevice().getSid();
        String eliSt = loginSt.getEliSt();
        signParam.put("vt", eliSt);
        signParam.put("path", originPath);
        String sign = PcServerSignUtils.getEndSign(eliSt, sn, signParam);
        // 生成url
        return loginSt.getUrl()
                + FILE_API
                + "/download"
                + "?sign=" + sign
                + "&vt=" + eliSt
                + "&path=" + path;
    }
}
