/*
 * Maps one row of the ORMLite table "user_settig_info", which holds one uid's preferences:
 * download path, automatic backup switches per media kind, Wi-Fi-only and tip flags, file
 * ordering, upload type and a time value. The public COLUMNNAME_ constants feed the @DatabaseField
 * annotations and can be reused in queries that filter by column, so each column name is written
 * once. ORMLite builds loaded rows through the no-argument constructor and sets the fields
 * directly, except id, which goes through its accessors. The other two constructors fill chosen
 * fields of a row that is not stored yet. Wrapper types let every column hold null.
 */
package com.lenovo.ssww.smartstorage.db.bean;

import androidx.annotation.NonNull;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * @describe 每个用户的设置表
 */
@DatabaseTable(tableName = "user_settig_info")
public class UserSettings {

    /**
     * These strings are the real column names, so changing one changes the name ORMLite reads and
     * writes for that field.
     */
    public static final String COLUMNNAME_TIME = "time";
    public static final String COLUMNNAME_UID = "uid";
    public static final String COLUMNNAME_ISATUO_BACKUP_VIDEO = "isAutoBackupvideo";
    public static final String COLUMNNAME_ISATUO_BACKUP_AUDIO = "isAutoBackupAudio";
    public static final String COLUMNNAME_ISAUTO_BACKUP_ALBUM = "isAutoBackupAlbum";
    public static final String COLUMNNAME_ISAUTO_BACKUP_DOC = "isAutoBackupDoc";
    public static final String COLUMNNAME_ID = "id";
    public static final String COLUMNNAME_HIDDENFILE = "showHiddenFiles";
    public static final String COLUMNNAME_DOWNLOADPAHT = "downloadPath";
    public static final String COLUMNNAME_ISPREVIEWPICONLYWIFI ="isPreviewPicOnlyWifi";
    public static final String COLUMNNAME_ISTIPTRANSFERNOTWIFE ="isTipTransferNotWifi";
    public static final String COLUMNNAME_ISBACKUPFILEONLYWIFE ="isBackupFileOnlyWifi";
    public static final String COLUMNNAME_ISBACKUPABLUMONLYWIFI ="isBackupAlbumOnlyWifi";
    public static final String COLUMNNAME_FILEORDERTYPE ="fileOrderType";
    public static final String COLUMNNAME_UPLOADTYPE ="uploadType";
    public static final String COLUMNNAME_ALWAYSTIP_UPLOADTYPE="alwaysTipUploadType";
    /**
     * The database generates id when the row is created, and useGetSet makes ORMLite read and
     * write it through getId and setId, so those two accessors must keep their names and types.
     */
    @DatabaseField(columnName = COLUMNNAME_ID, useGetSet = true, generatedId = true)
    private Long id;

    @DatabaseField(columnName = COLUMNNAME_UID)
    private String uid;

    @DatabaseField(columnName = COLUMNNAME_DOWNLOADPAHT)
    private String downloadPath;

    @DatabaseField(columnName = COLUMNNAME_ISATUO_BACKUP_VIDEO)
    private Boolean isAutoBackupVideo;

    @DatabaseField(columnName = COLUMNNAME_ISATUO_BACKUP_AUDIO)
    private Boolean isAutoBackupAudio;

    @DatabaseField(columnName = COLUMNNAME_ISAUTO_BACKUP_ALBUM)
    private Boolean isAutoBackupAlbum;

    @DatabaseField(columnName = COLUMNNAME_ISAUTO_BACKUP_DOC)
    private Boolean isAutoBackupDoc;

    @DatabaseField(columnName = COLUMNNAME_ISPREVIEWPICONLYWIFI)
    private Boolean isPreviewPicOnlyWifi;

    @DatabaseField(columnName = COLUMNNAME_ISTIPTRANSFERNOTWIFE)
    private  Boolean isTipTransferNotWifi;

    @DatabaseField(columnName = COLUMNNAME_ISBACKUPFILEONLYWIFE)
    private  Boolean isBackupFileOnlyWifi;

    @DatabaseField(columnName = COLUMNNAME_ISBACKUPABLUMONLYWIFI)
    private Boolean isBackupAlbumOnlyWifi;

    @DatabaseField(columnName = COLUMNNAME_FILEORDERTYPE)
    private Integer fileOrderType;

    @DatabaseField(columnName = COLUMNNAME_TIME)
    private Long time;
    /**
     * These initial values apply to objects made by any constructor: hidden files off, upload type
     * 1 and always-tip on. When a row is loaded, ORMLite then sets these fields from the stored
     * columns.
     */
    @DatabaseField(columnName = COLUMNNAME_HIDDENFILE)
    private Boolean showHiddenFiles = false;
    @DatabaseField(columnName = COLUMNNAME_UPLOADTYPE)
    private Integer uploadType = 1;

    @DatabaseField(columnName = COLUMNNAME_ALWAYSTIP_UPLOADTYPE)
    private Boolean alwaysTipUploadType = true;

    /**
     * Parameter order differs from field order: album comes before audio, so swapping those two
     * arguments silently swaps the two switches. isAutoBackupDoc is a primitive boolean that is
     * boxed on assignment, so it can never be null here. id, showHiddenFiles, uploadType and
     * alwaysTipUploadType keep their initial values, and id stays null until the row is created.
     */
    public UserSettings(String uid, String downloadPath, Boolean isAutoBackupVideo, Boolean isAutoBackupAlbum, Boolean isAutoBackupAudio, boolean isAutoBackupDoc, Boolean isPreviewPicOnlyWifi, Boolean isTipTransferNotWifi, Boolean isBackupFileOnlyWifi, Boolean isBackupAlbumOnlyWifi, Integer fileOrderType, Long time) {
        this.uid = uid;
        this.downloadPath = downloadPath;
        this.isAutoBackupVideo = isAutoBackupVideo;
        this.isAutoBackupAlbum = isAutoBackupAlbum;
        this.isAutoBackupAudio = isAutoBackupAudio;
        this.isAutoBackupDoc = isAutoBackupDoc;
        this.isPreviewPicOnlyWifi = isPreviewPicOnlyWifi;
        this.isTipTransferNotWifi = isTipTransferNotWifi;
        this.isBackupFileOnlyWifi = isBackupFileOnlyWifi;
        this.isBackupAlbumOnlyWifi = isBackupAlbumOnlyWifi;
        this.fileOrderType = fileOrderType;
        this.time = time;
    }

    /**
     * Every field other than uid is left at null or its initial value, for example uploadType 1
     * and showHiddenFiles false.
     */
    public UserSettings(String uid) {
        this.uid = uid;
    }

    /**
     * ORMLite uses this no-argument constructor to create objects for query results before it
     * fills their fields.
     */
    public UserSettings() {
    }

    public String getDownloadPath() {
        return downloadPath;
    }

    public Integer getFileOrderType() {
        return fileOrderType;
    }

    public Long getId() {
        return id;
    }

    /**
     * The Boolean and Integer getters return null when the column is null, so a caller that
     * assigns the result to a boolean or int gets a NullPointerException on unboxing.
     */
    public Boolean getIsBackupAlbumOnlyWifi() {
        return isBackupAlbumOnlyWifi;
    }

    public Boolean getIsTipTransferNotWifi() {
        return isTipTransferNotWifi;
    }

    public Boolean getShowHiddenFiles() {
        return showHiddenFiles;
    }

    public Long getTime() {
        return time;
    }

    public String getUid() {
        return uid;
    }

    /**
     * alwaysTipUploadType and uploadType have setters but no getters in this class, so outside
     * code sees their values only through toString and the stored row.
     */
    public void setAlwaysTipUploadType(Boolean alwaysTipUploadType) {
        this.alwaysTipUploadType = alwaysTipUploadType;
    }

    public void setFileOrderType(Integer fileOrderType) {
        this.fileOrderType = fileOrderType;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setIsBackupAlbumOnlyWifi(Boolean isBackupAlbumOnlyWifi) {
        this.isBackupAlbumOnlyWifi = isBackupAlbumOnlyWifi;
    }

    public void setIsTipTransferNotWifi(Boolean isTipTransferNotWifi) {
        this.isTipTransferNotWifi = isTipTransferNotWifi;
    }

    public void setShowHiddenFiles(Boolean showHiddenFiles) {
        this.showHiddenFiles = showHiddenFiles;
    }

    public void setTime(Long time) {
        this.time = time;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setUploadType(Integer uploadType) {
        this.uploadType = uploadType;
    }

    @NonNull
    @Override
    public String toString() {
        // Prints every mapped field in declaration order, including fields that have no accessors.
        // uid and downloadPath are quoted, and null values print as null.
        return "UserSettings{" +
                "id=" + id +
                ", uid='" + uid + '\'' +
                ", downloadPath='" + downloadPath + '\'' +
                ", isAutoBackupVideo=" + isAutoBackupVideo +
                ", isAutoBackupAudio=" + isAutoBackupAudio +
                ", isAutoBackupAlbum=" + isAutoBackupAlbum +
                ", isAutoBackupDoc=" + isAutoBackupDoc +
                ", isPreviewPicOnlyWifi=" + isPreviewPicOnlyWifi +
                ", isTipTransferNotWifi=" + isTipTransferNotWifi +
                ", isBackupFileOnlyWifi=" + isBackupFileOnlyWifi +
                ", isBackupAlbumOnlyWifi=" + isBackupAlbumOnlyWifi +
                ", fileOrderType=" + fileOrderType +
                ", time=" + time +
                ", showHiddenFiles=" + showHiddenFiles +
                ", uploadType=" + uploadType +
                ", alwaysTipUploadType=" + alwaysTipUploadType +
                '}';
    }
}
