/*
 * Plain holder for a name, sn, admin value and uid, with no ORM or JSON annotations. The
 * COLUMNNAME constants give the external names device_username, sn, admin and device_uid, which
 * differ from the field names for name and uid.
 */
package com.lenovo.ssww.smartstorage.db.bean;

import androidx.annotation.NonNull;

public class UserInfo {

    private String name;

    private String sn;
    //是否管理员
    private Integer admin;

    private Integer uid;

    public static final String COLUMNNAME_NAME = "device_username";

    public static final String COLUMNNAME_SN = "sn";

    public static final String COLUMNNAME_ADMIN = "admin";

    public static final String COLUMNNAME_UID = "device_uid";

    public UserInfo() {
    }

    /**
     * Stores the four arguments as given. admin and uid are Integer, so null is accepted and their
     * getters then return null rather than 0.
     */
    public UserInfo(String name, String sn, Integer admin, Integer uid) {
        this.name = name;
        this.sn = sn;
        this.admin = admin;
        this.uid = uid;
    }

    public Integer getAdmin() {
        return admin;
    }

    public String getName() {
        return name;
    }

    public String getSn() {
        return sn;
    }

    public Integer getUid() {
        return uid;
    }

    public void setAdmin(Integer admin) {
        this.admin = admin;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public void setUid(Integer uid) {
        this.uid = uid;
    }

    @NonNull
    @Override
    public String toString() {
        // Builds a one-line string of the four fields in declaration order; null values print as
        // null.
        return "UserInfo{" +
                "name='" + name +
                ", sn='" + sn +
                ", admin=" + admin +
                ", uid=" + uid +
                '}';
    }
}
