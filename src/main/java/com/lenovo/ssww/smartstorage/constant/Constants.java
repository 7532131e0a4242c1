/*
 * Holds shared constants plus helpers that build the backup and safebox folder paths. Size units,
 * delays, auth strings and client tags are fixed values, while the external-storage paths are
 * computed once, when the class loads. Backup and safebox paths use backslash separators and are
 * rebuilt on every call from the currently selected backup path id. Because nothing is cached,
 * they follow any change of that id.
 */
package com.lenovo.ssww.smartstorage.constant;

import android.os.Build;
import android.os.Environment;

import com.lenovo.ssww.smartstorage.utils.BackupPathIdUtil;

public class Constants {

    /**
     * Binary units: MB_1 = 1024 × 1024 = 1048576 and MB_500 = 524288000. They are long, so
     * expressions built from them are evaluated in long arithmetic.
     */
    public static final long KB_1 = 1024;
    public static final long KB_100 = 100 * KB_1;
    public static final long MB_1 = 1024 * KB_1;
    public static final long MB_2 = 2 * MB_1;
    public static final long MB_20 = 20 * MB_1;
    public static final long MB_30 = 30 * MB_1;
    public static final long MB_100 = 100 * MB_1;
    public static final long MB_500 = 500 * MB_1;

    public static final String DEVICE_MODEL = Build.MODEL;

    /** The FileProvider that the manifest declares, which hands local files to other apps. */
    public static final String FILE_PROVIDER_AUTHORITY = "com.lenovo.ssww.smartstorage.fileprovider";

    /**
     * 移动端手机相机默认上传文件路径
     */
    public static final String PHONE_CAMERA_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + "/DCIM/Camera";
    /**
     * The public Download folder. getSdPath appends the app folder to it, giving
     * <external>/Download/Lenovo/SswwSmartstorage, which differs from DEFAULT_APP_PATH
     * (<external>/Lenovo/SswwSmartstorage).
     */
    public static final String LOCAL_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Download";
    public static final String DEFAULT_APP_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Lenovo/SswwSmartstorage";
    public static final String DEFAULT_DOWNLOAD_DIR_NAME = "/Download";
    public static final String PRE_DOWNLOAD_PATH = "/Dir";

    /**
     * For the first group, the numeric suffix equals the value divided by 100 (15 → 1500). 1M is
     * 60 × 1000 = 60000, 5M is 5 × 60000 = 300000, and AUTO stands apart at 350.
     */
    public final static int POST_DELAY_TIME_10 = 1000;
    public final static int POST_DELAY_TIME_15 = 1500;
    public final static int POST_DELAY_TIME_20 = 2000;
    public final static int POST_DELAY_TIME_30 = 3000;
    public final static int POST_DELAY_TIME_35 = 3500;
    public final static int POST_DELAY_TIME_50 = 5000;
    public final static int POST_DELAY_TIME_1M = 60 * POST_DELAY_TIME_10;
    public final static int POST_DELAY_TIME_5M = POST_DELAY_TIME_1M * 5;
    public final static int POST_DELAY_TIME_AUTO = 350;

    public static final String PC_SIGN_VT1 = "&app_sec";
    public static final String PC_SIGN_VT2 = "ret=";

    public static final String GRANT_TYPE_REFRESH_TOKEN = "refresh_token";
    public static final String AUTH_HTTP_HEAD_WORD = "Bearer ";
    public static final String AUTH_CLIENT_ID = "smart-storage";

    public static final String REALM_ID = "LenovoConsumer";
    public static final String TAG_MY_ROOT_PATH = "/Lenovo/SswwSmartstorage/";

    public static String LOGOUT_SERVER_CLIENT = "server";

    /**
     * Every prefix and type folder ends in a backslash, so the pieces join directly as prefix + id
     * + "\\" + type with no separator logic.
     */
    public static final String PATH_BACKUP_START = "backup\\";
    public static final String PATH_SAFE_START = "safebox\\";
    public static final String PATH_PUBLIC_ROOT = "public\\";

    public static final String FILE_TYPE_AUDIO = "Music\\";
    public static final String FILE_TYPE_DOC = "Document\\";
    public static final String FILE_TYPE_PIC = "Image\\";
    public static final String FILE_TYPE_VIDEO = "Video\\";
    public static final String FILE_TYPE_OTHER = "Other\\";


    public static final String NO_PERMISSION_UUID = "device_has_no_storage_permission_goto_request_storage_permission";
    public static final String RID = "www.storage-service.example";

    public static final String CLIENT_PC = "PcClient";
    public static final String CLIENT_PHONE = "PhoneClient";
    public static final String CLIENT = "android";

    public static final String INVITE_CODE_PRE = "lenovo_";

    /**
     * 选中的备份目录 id
     */
    public static String BACKUP_PATH_ID  = "";

    /**
     * Asks BackupPathIdUtil on every call instead of returning BACKUP_PATH_ID, so the result
     * tracks whatever id that utility currently holds.
     */
    public static String getBackupPathId() {
        return BackupPathIdUtil.builderId().getBackupPathId();
    }


    /**
     * 获取备份文件夹根目录
     * 最终文件夹
     */
    public static String getBackupRootPath() {
        // Example: with id "abc" this returns backup\abc\, and getAudioBackupPath then returns
        // backup\abc\Music\.
        return PATH_BACKUP_START + getBackupPathId()+"\\";
    }


    /**
     * 获取音频备份文件夹
     * 最终文件夹
     */
    public static String getAudioBackupPath() {
        return getBackupRootPath() + FILE_TYPE_AUDIO;
    }


    /**
     * 获取DOC备份文件夹
     * 最终文件夹
     */
    public static String getDocBackupPath() {
        return getBackupRootPath() + FILE_TYPE_DOC;
    }

    /**
     * 获取图片备份文件夹
     * 最终文件夹
     */
    public static String getPicBackupPath() {

        return getBackupRootPath() + FILE_TYPE_PIC;
    }

    /**
     * 获取视频备份文件夹
     * 最终文件夹
     */
    public static String getVideoBackupPath() {
        return getBackupRootPath() + FILE_TYPE_VIDEO;
    }

    /**
     * 获取其他备份文件夹
     * 最终文件夹
     */
    public static String getOtherBackupPath() {
        return getBackupRootPath() + FILE_TYPE_OTHER;
    }

    public static String getSdPath() {
        String strPath = "";
        // Only MEDIA_MOUNTED counts; read-only or removed storage falls back to the system root
        // directory, which is a different path from the app folder.
        boolean exist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        if (exist) {
            strPath = LOCAL_PATH+"/Lenovo/SswwSmartstorage";
        } else {
            strPath = Environment.getRootDirectory().toString();
        }
        return strPath;

    }


    /**
     * Same layout as the backup tree, but under the safebox prefix; for id "abc", getSafePicPath
     * gives safebox\abc\Image\. Both trees share one id.
     */
    public static String getSafeRootPath() {
        return PATH_SAFE_START + getBackupPathId() + "\\";
    }

    public static String getSafeAudioPath() {
        return getSafeRootPath() + FILE_TYPE_AUDIO;
    }

    public static String getSafeDocPath() {
        return getSafeRootPath() + FILE_TYPE_DOC;
    }

    public static String getSafePicPath() {

        return getSafeRootPath() + FILE_TYPE_PIC;
    }

    public static String getSafeVideoPath() {
        return getSafeRootPath() + FILE_TYPE_VIDEO;
    }

    public static String getSafeOtherPath() {
        return getSafeRootPath() + FILE_TYPE_OTHER;
    }
}
