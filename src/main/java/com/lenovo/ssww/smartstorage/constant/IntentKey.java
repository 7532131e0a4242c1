/*
 * Fixed string keys, one constant per value, so code that stores a value and code that reads it
 * back use the same literal. Every value here is distinct, so any two of these keys can sit in one
 * key-value bundle without overwriting each other. The values are compile-time constants, so Java
 * copies them into the classes that use them, and changing one means rebuilding those callers too.
 * Some values differ from their constant names, and only the value is matched at lookup.
 */
package com.lenovo.ssww.smartstorage.constant;

public class IntentKey {
    public static final String INVITE_CODE = "inviteCode";
    public static final String TITLE = "title";
    /**
     * Stored under "publicToPath", not the constant name; IS_FROM_GUIDE likewise maps to
     * "isFreshmanGuide".
     */
    public static final String PUBLIC_TO_UPLOAD_PATH = "publicToPath";
    public static final String LOCAL_FILE_TYPE = "localFileType";
    public static final String IS_ADMIN = "isAdminItem";
    public static final String DEVICE_UUID = "uuid";
    public static final String IS_PC_CLIENT = "isPcClient";
    public static final String BACKUP_CLIENT_TYPE = "backupClient";
    public static final String BACKUP_FILE_TYPE = "backupType";
    public static final String IS_SHOW_FILE_MANAGE = "showManageView";
    public static final String IS_FROM_VAULT = "isFromVault";
    public static final String IS_FROM_PUBLIC = "isFromPublicPage";
    public static final String IS_FROM_BOX = "isFromBoxPage";
    public static final String FROM_WHERE_TO_BOX = "fromWhere";
    public static final String IS_INITIALIZED = "isInitialized";
    public static final String SEARCH_DOC_TYPE = "docTypeList";
    public static final String IS_ARTIST_PAGE = "isArtist";
    public static final String CLIENT_TYPE = "client";
    public static final String IS_DELETE_TERMINAL = "isDelete";
    public static final String SAFE_BOX_SALT = "salt";
    public static final String AUDIO_ARTIST_NAME = "artistName";
    public static final String AUDIO_ALBUM_NAME = "albumName";
    public static final String YEA_TIME_LINE = "yearTimeLine";
    public static final String SN = "sn";
    public static final String ST_CODE = "stCode";
    public static final String IS_BIND_DEVICE = "isBindDevice";
    public static final String AVATAR_PATH = "avatarPath";
    public static final String IS_FROM_GUIDE = "isFreshmanGuide";
    public static final String IS_CHANGE_DEVICE = "isChangeDevice";
    public static final String RESET_UUID = "resetUuid";
    public static final String RECENT_TAG = "tag";
    public static final String UPDATE_NAME_TYPE = "nameType";
    public static final String UID = "uid";
    public static final String REQUEST_RESULT = "requestResult";
    public static final String CLIP_IMAGE_PATH = "clipImagePath";

    // 业务固定 key
    public static final String ONE_FILE_TYPE = "type";
    /**
     * The only uppercase value here; keys match case-sensitively, so "pdf_file_key" would not find
     * it.
     */
    public static final String PDF_URL_KEY = "PDF_FILE_KEY";
    // 搜索界面路径标识
    public static final String SEARCH_PATH = "mSearchPath";
    // 网页加载时的ID
    public static final String WEB_VIEW_LOAD_ID = "mLoadId";
}
