/*
 * Describes one backup user, either parsed from JSON by Gson or built with the constructor. Four
 * fields take their JSON keys from @SerializedName, and the others are matched by their own field
 * names. createTime and updateTime have no getters, so outside reflection they show up only in
 * toString. clientName has no setter, so it changes only through the constructor or reflection.
 */
package com.lenovo.ssww.smartstorage.model.deviceapi.bean.backup;

import com.google.gson.annotations.SerializedName;

public class BackupUser {

    private String uid;
    private String uuid;
    @SerializedName("client_name")
    private String clientName;
    @SerializedName("display_name")
    private String displayName;
    private String name;
    /**
     * Gson fills this from the create_at key. The long is kept in whatever unit the source sends,
     * and no conversion happens here.
     */
    @SerializedName("create_at")
    private long createTime;
    @SerializedName("update_at")
    private long updateTime;
    private int udelete;

    public BackupUser(String uid, String uuid, String clientName,
                      String displayName, String name, long createTime, long updateTime, int isUserDelete) {
        this.uid = uid;
        this.uuid = uuid;
        this.clientName = clientName;
        this.displayName = displayName;
        this.name = name;
        this.createTime = createTime;
        this.updateTime = updateTime;
        this.udelete = isUserDelete;
    }

    public String getClientName() {
        return clientName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public int getIsUserDelete() {
        return udelete;
    }

    public String getName() {
        return name;
    }

    public String getUid() {
        return uid;
    }

    public String getUuid() {
        return uuid;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    @Override
    public String toString() {
        return "BackupUser{" +
                "uid='" + uid + '\'' +
                ", uuid='" + uuid + '\'' +
                ", clientName='" + clientName + '\'' +
                ", displayName='" + displayName + '\'' +
                ", name='" + name + '\'' +
                ", createTime=" + createTime +
                ", updateTime=" + updateTime +
                ", isUserDelete=" + udelete +
                '}';
    }
}
