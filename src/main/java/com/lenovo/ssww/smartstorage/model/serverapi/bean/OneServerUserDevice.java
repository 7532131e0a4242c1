/*
 * Describes one user-and-device entry read from server JSON. Flags are stored as ints and exposed
 * as booleans, and a nested OneServerUserInfo holds the user's profile. Gson maps the snake_case
 * keys create_at, is_delete and access_at, plus the key user, onto the fields. used and space can
 * also be set directly, and getPlatName and getUsername both read the name from the nested
 * profile.
 */
package com.lenovo.ssww.smartstorage.model.serverapi.bean;

import com.google.gson.annotations.SerializedName;
import com.lenovo.ssww.smartstorage.db.bean.OneServerUserInfo;

public class OneServerUserDevice {
    private String uid = null;   // 用户远端ID
    private String domain = null;
    private String name = null;
    private String sn = null;
    @SerializedName("create_at")
    private long   createAt = 0;//创建时间
    /**
     * Only the value 1 counts as admin in isAdmin; 0, 2 or any other number reads as false.
     */
    private int   admin = 0;//是否是管理员
    @SerializedName("is_delete")
    private int   isDelete = 0;

    @SerializedName("access_at")
    private long   accessAt = 0;
    /**
     * Filled from the JSON key user. It stays null when that key is absent, which getUsername
     * checks for.
     */
    @SerializedName("user")
    private OneServerUserInfo userInfo = null;

    private long used = 0;
    private long space = 0;

    public int getAdmin() {
        return admin;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the same value as getUsername, including the empty string when userInfo is null.
     */
    public String getPlatName() {
        return getUsername();
    }

    public String getSn() {
        return sn;
    }

    public long getSpace() {
        return space;
    }

    public String getUid() {
        return uid;
    }

    public long getUsed() {
        return used;
    }

    public OneServerUserInfo getUserInfo() {
        return userInfo;
    }

    /**
     * Returns "" when userInfo is null; otherwise returns whatever userInfo.getUsername() gives.
     */
    public String getUsername() {
        if (userInfo == null) {
            return "";
        }
        return userInfo.getUsername();
    }

    public boolean isAdmin() {
        return admin == 1;
    }

    /**
     * Same rule as isAdmin: is_delete must equal exactly 1.
     */
    public boolean isDelete() {
        return (isDelete == 1);
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public void setSpace(long space) {
        this.space = space;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setUsed(long used) {
        this.used = used;
    }

    public void setUserInfo(OneServerUserInfo userInfo) {
        this.userInfo = userInfo;
    }

    /**
     * userInfo is appended through its own toString, or as null when absent.
     */
    @Override
    public String toString() {
        return "OneServerUserDevice{" +
                "uid='" + uid + '\'' +
                ", domain='" + domain + '\'' +
                ", name='" + name + '\'' +
                ", sn='" + sn + '\'' +
                ", createAt=" + createAt +
                ", admin=" + admin +
                ", isDelete=" + isDelete +
                ", accessAt=" + accessAt +
                ", userInfo=" + userInfo +
                ", used=" + used +
                ", space=" + space +
                '}';
    }
}
