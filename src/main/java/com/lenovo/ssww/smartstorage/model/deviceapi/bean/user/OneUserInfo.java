/*
 * Gson-mapped record of one user's account data, filled from JSON and read back through getters.
 * Most fields take their JSON key from the field name, while the login and creation times come
 * from login_at and create_at and are kept as unparsed strings. admin is also a string, so callers
 * compare its text rather than test a boolean. toString prints every field and quotes all of them
 * except id.
 */
package com.lenovo.ssww.smartstorage.model.deviceapi.bean.user;

import com.google.gson.annotations.SerializedName;

public class OneUserInfo {
    /**
     * Stays 0 when the JSON has no id, because the class has only the implicit no-argument
     * constructor and Gson leaves absent fields at their defaults.
     */
    private int id;
    private String uid;
    private String uuid;
    private String nickname;
    private String email;
    private String phone;
    private String avatar;
    private String remark;
    private String admin;

    /**
     * The annotation, not the field name, fixes the JSON key, so removing it would make Gson look
     * for a loginTime key and leave this null.
     */
    @SerializedName("login_at")
    private String loginTime;
    /**
     * Uses the same mapping for the creation time, read from create_at.
     */
    @SerializedName("create_at")
    private String createTime;

    public String getAdmin() {
        return admin;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getCreateTime() {
        return createTime;
    }

    public String getEmail() {
        return email;
    }

    public int getId() {
        return id;
    }

    public String getLoginTime() {
        return loginTime;
    }

    public String getNickname() {
        return nickname;
    }

    public String getPhone() {
        return phone;
    }

    public String getRemark() {
        return remark;
    }

    public String getUid() {
        return uid;
    }

    public String getUuid() {
        return uuid;
    }

    public void setAdmin(String admin) {
        this.admin = admin;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setLoginTime(String loginTime) {
        this.loginTime = loginTime;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    @Override
    public String toString() {
        return "OneUserInfo{" +
                "id=" + id +
                ", uid='" + uid + '\'' +
                ", uuid='" + uuid + '\'' +
                ", nickname='" + nickname + '\'' +
                ", email='" + email + '\'' +
                ", phone='" + phone + '\'' +
                ", avatar='" + avatar + '\'' +
                ", remark='" + remark + '\'' +
                ", admin='" + admin + '\'' +
                ", loginTime='" + loginTime + '\'' +
                ", createTime='" + createTime + '\'' +
                '}';
    }

}
