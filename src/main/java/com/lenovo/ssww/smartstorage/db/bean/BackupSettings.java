/*
 * Maps one row of the ORMLite table "backup_setting_info", holding, per uid and serial number, an
 * overall automatic-backup switch plus one switch per media kind. The COLUMNNAME constants
 * duplicate the annotation column names and must match them exactly. That includes the lowercase v
 * in "isAutoBackupvideo". ORMLite builds instances through the no-arg constructor. New rows come
 * from the full constructor, and the per-kind switches are read and changed through the accessors.
 */
package com.lenovo.ssww.smartstorage.db.bean;

import androidx.annotation.NonNull;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "backup_setting_info")
public class BackupSettings {
    public static final String COLUMNNAME_ID = "id";
    public static final String COLUMNNAME_ISATUO_BACKUP = "isAutoBackup";
    public static final String COLUMNNAME_ISATUO_BACKUP_AUDIO = "isAutoBackupAudio";
    /**
     * This column alone ends in a lowercase "video"; queries must use this exact spelling.
     */
    public static final String COLUMNNAME_ISATUO_BACKUP_VIDEO = "isAutoBackupvideo";
    public static final String COLUMNNAME_ISAUTO_BACKUP_ALBUM = "isAutoBackupAlbum";
    public static final String COLUMNNAME_ISAUTO_BACKUP_DOC = "isAutoBackupDoc";
    public static final String COLUMNNAME_SN = "sn";
    public static final String COLUMNNAME_UID = "uid";

    /**
     * No accessor reads or writes this flag; only the full constructor sets it, and toString shows
     * it.
     */
    @DatabaseField(
            columnName = "isAutoBackup"
    )
    private Boolean isAutoBackup;
    @DatabaseField(
            columnName = "isAutoBackupAlbum"
    )
    private Boolean isAutoBackupAlbum;
    @DatabaseField(
            columnName = "isAutoBackupAudio"
    )
    private Boolean isAutoBackupAudio;
    @DatabaseField(
            columnName = "isAutoBackupDoc"
    )
    private Boolean isAutoBackupDoc;
    @DatabaseField(
            columnName = "isAutoBackupvideo"
    )
    private Boolean isAutoBackupVideo;
    /**
     * The database assigns the id on insert, and ORMLite reaches it through getId and setId
     * because of useGetSet.
     */
    @DatabaseField(
            columnName = "id",
            generatedId = true,
            useGetSet = true
    )
    private Long id;
    /**
     * Neither sn nor uid is marked unique, so the schema allows several rows for the same pair.
     */
    @DatabaseField(
            columnName = "sn"
    )
    private String sn;
    /**
     * Held as text here, while BackupFile keeps its uid as a long.
     */
    @DatabaseField(
            columnName = "uid"
    )
    private String uid;

    public BackupSettings() {
    }

    /**
     * Argument order differs from field order: video comes after the overall switch, then audio,
     * album and doc. All are Boolean, so swapped positions still compile.
     */
    public BackupSettings(String uid, String sn, Boolean isAutoBackup, Boolean isAutoBackupVideo, Boolean isAutoBackupAudio, Boolean isAutoBackupAlbum, Boolean isAutoBackupDoc) {
        this.uid = uid;
        this.sn = sn;
        this.isAutoBackup = isAutoBackup;
        this.isAutoBackupVideo = isAutoBackupVideo;
        this.isAutoBackupAudio = isAutoBackupAudio;
        this.isAutoBackupAlbum = isAutoBackupAlbum;
        this.isAutoBackupDoc = isAutoBackupDoc;
    }

    public Boolean getAutoBackupAlbum() {
        return this.isAutoBackupAlbum;
    }

    public Boolean getAutoBackupAudio() {
        return this.isAutoBackupAudio;
    }

    public Boolean getAutoBackupDoc() {
        return this.isAutoBackupDoc;
    }

    public Boolean getAutoBackupVideo() {
        return this.isAutoBackupVideo;
    }

    public Long getId() {
        return this.id;
    }

    public String getSn() {
        return this.sn;
    }

    public String getUid() {
        return this.uid;
    }

    public void setAutoBackupAlbum(Boolean autoBackupAlbum) {
        this.isAutoBackupAlbum = autoBackupAlbum;
    }

    public void setAutoBackupAudio(Boolean autoBackupAudio) {
        this.isAutoBackupAudio = autoBackupAudio;
    }

    public void setAutoBackupDoc(Boolean autoBackupDoc) {
        this.isAutoBackupDoc = autoBackupDoc;
    }

    public void setAutoBackupVideo(Boolean autoBackupVideo) {
        this.isAutoBackupVideo = autoBackupVideo;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    @NonNull
    public String toString() {
        StringBuilder builder = (new StringBuilder()).append("BackupSettings{id=").append(this.id).append(", uid='").append(this.uid).append('\'').append(", sn='").append(this.sn).append('\'').append(", isAutoBackup=").append(this.isAutoBackup).append(", isAutoBackupVideo=").append(this.isAutoBackupVideo).append(", isAutoBackupAudio=").append(this.isAutoBackupAudio).append(", isAutoBackupAlbum=").append(this.isAutoBackupAlbum).append(", isAutoBackupDoc=").append(this.isAutoBackupDoc).append('}');
        return builder.toString();
    }
}
