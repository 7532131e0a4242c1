/*
 * Holds one user's profile, token pair and timestamps as mapped from JSON by Gson through the
 * @SerializedName keys. The no-argument constructor sets every field to null or zero except
 * registed, which starts at 1. When Gson builds the object through that constructor it only
 * overwrites fields whose keys are present, so absent keys keep these defaults. The COLUMNNAME
 * constants repeat the same key strings as public constants that the class itself never reads. The
 * getters and setters are plain field access with no checks.
 */
package com.lenovo.ssww.smartstorage.db.bean;

import com.google.gson.annotations.SerializedName;

public class OneServerUserInfo {

    //用户id
    @SerializedName("uid")
    private String uid;

    //用户名
    @SerializedName("username")
    private String username;

    //手机号
    @SerializedName("phone")
    private String phone;

    //用户头像路径
    @SerializedName("avatar")
    private String avatar;

    //用户昵称
    @SerializedName("nickname")
    private String nickname;

    //用户国家语言代码
    @SerializedName("nation")
    private String nation;

    //刷新令牌
    @SerializedName("refresh_token")
    private String refreshVt;

    //刷新令牌过期时间
    @SerializedName("rt_expires_in")
    private long refreshVtTime;

    //访问令牌过期时间
    @SerializedName("at_expires_in")
    private long accessVtTime;

    //访问令牌,每次访问其它服务用得到
    @SerializedName("access_token")
    private String accessVt;

    //创建时间
    @SerializedName("create_at")
    private long createAt;

    //登录时间
    @SerializedName("login_at")
    private long loginAt;

    //修改时间
    @SerializedName("update_at")
    private long updateAt;

    //是否已注册
    @SerializedName("registed")
    private int registed;

    //============================= 默认初始值 =============================
    public OneServerUserInfo() {
        // String fields start null and the four long times start at 0, so a field whose JSON key
        // is missing reads as null or 0 rather than a parsed value.
        this.uid = null;
        this.username = null;
        this.phone = null;
        this.avatar = null;
        this.nickname = null;
        this.nation = null;
        this.refreshVt = null;
        this.refreshVtTime = 0;
        this.accessVtTime = 0;
        this.accessVt = null;
        this.createAt = 0;
        this.loginAt = 0;
        this.updateAt = 0;
        // registed is the one field not defaulted to zero: an object built here, or parsed from
        // JSON without a registed key, reports 1.
        this.registed = 1;
    }

    //============================= 表字段定义 =============================
    public static final String COLUMNNAME_UID = "uid";
    public static final String COLUMNNAME_USERNAME = "username";
    public static final String COLUMNNAME_PHONE = "phone";
    public static final String COLUMNNAME_AVATAR = "avatar";
    public static final String COLUMNNAME_NICKNAME = "nickname";
    public static final String COLUMNNAME_NATION = "nation";
    public static final String COLUMNNAME_REFRESH_TOKEN = "refresh_token";
    public static final String COLUMNNAME_REFRESH_TOKEN_EXPIRES = "rt_expires_in";
    public static final String COLUMNNAME_ACCESS_TOKEN_EXPIRES = "at_expires_in";
    public static final String COLUMNNAME_ACCESS_TOKEN = "access_token";
    public static final String COLUMNNAME_CREATE_AT = "create_at";
    public static final String COLUMNNAME_LOGIN_AT = "login_at";
    public static final String COLUMNNAME_UPDATE_AT = "update_at";
    public static final String COLUMNNAME_REGISTED = "registed";

    //============================= getter&setter =============================
    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getNation() {
        return nation;
    }

    public void setNation(String nation) {
        this.nation = nation;
    }

    /**
     * refreshVt comes from the refresh_token key and refreshVtTime from rt_expires_in; the setters
     * store whatever they are given, null and 0 included, with no check on the time value.
     */
    public String getRefreshVt() {
        return refreshVt;
    }

    public void setRefreshVt(String refreshVt) {
        this.refreshVt = refreshVt;
    }

    public long getRefreshVtTime() {
        return refreshVtTime;
    }

    public void setRefreshVtTime(long refreshVtTime) {
        this.refreshVtTime = refreshVtTime;
    }

    public long getAccessVtTime() {
        return accessVtTime;
    }

    public void setAccessVtTime(long accessVtTime) {
        this.accessVtTime = accessVtTime;
    }

    /**
     * Returns the value read from access_token, or null until Gson or setAccessVt fills it.
     */
    public String getAccessVt() {
        return accessVt;
    }

    public void setAccessVt(String accessVt) {
        this.accessVt = accessVt;
    }

    public long getCreateAt() {
        return createAt;
    }

    public void setCreateAt(long createAt) {
        this.createAt = createAt;
    }

    public long getLoginAt() {
        return loginAt;
    }

    public void setLoginAt(long loginAt) {
        this.loginAt = loginAt;
    }

    public long getUpdateAt() {
        return updateAt;
    }

    public void setUpdateAt(long updateAt) {
        this.updateAt = updateAt;
    }

    /**
     * registed is read as an int from the registed key, and any integer is stored as is, not only
     * 0 or 1.
     */
    public int getRegisted() {
        return registed;
    }

    public void setRegisted(int registed) {
        this.registed = registed;
    }

    @Override
    public String toString() {
        // Builds one string from all fourteen fields in declaration order, with String values in
        // single quotes and null shown as null.
        return "OneServerUserInfo{" +
                "uid='" + uid + '\'' +
                ", username='" + username + '\'' +
                ", phone='" + phone + '\'' +
                ", avatar='" + avatar + '\'' +
                ", nickname='" + nickname + '\'' +
                ", nation='" + nation + '\'' +
                ", refreshVt='" + refreshVt + '\'' +
                ", refreshVtTime=" + refreshVtTime +
                ", accessVtTime=" + accessVtTime +
                ", accessVt='" + accessVt + '\'' +
                ", createAt=" + createAt +
                ", loginAt=" + loginAt +
                ", updateAt=" + updateAt +
                ", registed=" + registed +
                '}';
    }
}
