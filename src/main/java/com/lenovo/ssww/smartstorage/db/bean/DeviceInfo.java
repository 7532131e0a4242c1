/*
 * Gson target for one device record: owner uid, name, domain, admin and delete flags, creation and
 * access times, a nested Device, an m2m link and a list of links. JSON keys match the snake_case
 * field names except "link" and "m2m", which are named explicitly. When a key is missing, object
 * fields stay null and numeric fields stay 0.
 */
package com.lenovo.ssww.smartstorage.db.bean;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class DeviceInfo {
    /**
     * Copied as received; no unit or conversion is applied here.
     */
    private long access_at;
    private int admin;
    private long create_at;
    private Device device;
    private String domain;
    private int is_delete;
    /**
     * The JSON key is the singular "link". A missing key leaves links null rather than empty, so
     * callers must check before iterating.
     */
    @SerializedName("link")
    private ArrayList<Link> links;
    /**
     * Separate from the m2mLink inside Device; nothing here copies one into the other.
     */
    @SerializedName("m2m")
    private Link m2m;
    private String name;
    private String sn;
    private String uid;

    public long getAccess_at() {
        return this.access_at;
    }

    public int getAdmin() {
        return this.admin;
    }

    public long getCreate_at() {
        return this.create_at;
    }

    public Device getDevice() {
        return this.device;
    }

    public String getDomain() {
        return this.domain;
    }

    public int getIs_delete() {
        return this.is_delete;
    }

    /**
     * Returns the held list itself, so changes made through it alter this object.
     */
    public ArrayList<Link> getLinks() {
        return this.links;
    }

    public Link getM2m() {
        return this.m2m;
    }

    public String getName() {
        return this.name;
    }

    public String getSn() {
        return this.sn;
    }

    public String getUid() {
        return this.uid;
    }

    public void setAccess_at(long accessAt) {
        this.access_at = accessAt;
    }

    public void setAdmin(int admin) {
        this.admin = admin;
    }

    public void setCreate_at(long createAt) {
        this.create_at = createAt;
    }

    public void setDevice(Device device) {
        this.device = device;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public void setIs_delete(int isDelete) {
        this.is_delete = isDelete;
    }

    public void setLinks(ArrayList<Link> links) {
        this.links = links;
    }

    public void setM2m(Link m2m) {
        this.m2m = m2m;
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

    public String toString() {
        StringBuilder builder = (new StringBuilder()).append("DeviceInfo{uid='").append(this.uid).append('\'').append(", domain='").append(this.domain).append('\'').append(", name='").append(this.name).append('\'').append(", sn='").append(this.sn).append('\'').append(", admin=").append(this.admin).append(", is_delete=").append(this.is_delete).append(", create_at=").append(this.create_at).append(", access_at=").append(this.access_at).append(", device=").append(this.device).append(", m2m=").append(this.m2m).append(", links=").append(this.links).append('}');
        return builder.toString();
    }
}
