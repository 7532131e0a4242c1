/*
 * Holds the string and timestamp fields of one terminal record, filled by Gson from JSON.
 * @SerializedName maps the snake_case keys display_name, create_at and update_at onto camelCase
 * fields, and the other fields match their JSON keys by name. Only some fields have accessors:
 * ouid, opid, createTime and updateTime can be filled by deserialization but can only be read back
 * through toString. ouname has a getter but no setter.
 */
package com.lenovo.ssww.smartstorage.model.serverapi.bean;

import com.google.gson.annotations.SerializedName;

public class BoxTerminalBean {
    private String sn;
    private String uid;
    private String uuid;
    private String client;
    private String model;
    private String name;
    @SerializedName("display_name")
    private String displayName;
    private String ouid;
    private String opid;
    private String ouname;

    /**
     * Both timestamps are primitive longs, so when create_at or update_at is absent from the JSON,
     * Gson leaves them at 0.
     */
    @SerializedName("create_at")
    private long createTime;

    @SerializedName("update_at")
    private long updateTime;

    public String getClient() {
        return client;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getModel() {
        return model;
    }

    public String getName() {
        return name;
    }

    public String getOuname() {
        return ouname;
    }

    public String getSn() {
        return sn;
    }

    public String getUid() {
        return uid;
    }

    public String getUuid() {
        return uuid;
    }

    public void setClient(String client) {
        this.client = client;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    /**
     * Prints every field, including those without getters, so it is the only outside view of ouid,
     * opid and the two timestamps. Null strings appear inside the quotes, as in sn='null'.
     */
    @Override
    public String toString() {
        return "BoxTerminalBean{" +
                "sn='" + sn + '\'' +
                ", uid='" + uid + '\'' +
                ", uuid='" + uuid + '\'' +
                ", client='" + client + '\'' +
                ", model='" + model + '\'' +
                ", name='" + name + '\'' +
                ", displayName='" + displayName + '\'' +
                ", ouid='" + ouid + '\'' +
                ", opid='" + opid + '\'' +
                ", ouname='" + ouname + '\'' +
                ", createTime=" + createTime +
                ", updateTime=" + updateTime +
                '}';
    }
}
