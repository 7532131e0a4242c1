/*
 * Holds one link record for a device: sid, platform, domain, sn, tag, a numeric state, and
 * creation and update times. Gson fills it by field name, with no renamed keys. Device.getSignSid
 * reads getSid from its m2m or Agora instance.
 */
package com.lenovo.ssww.smartstorage.db.bean;

public class Link {
    private long create_at;
    private String domain;
    private String platform;
    private String sid;
    private String sn;
    /**
     * Primitive fields default to 0 when the JSON omits them, so a state of 0 looks the same as a
     * missing one.
     */
    private int state;
    private String tag;
    private long update_at;

    public long getCreate_at() {
        return this.create_at;
    }

    public String getDomain() {
        return this.domain;
    }

    public String getPlatform() {
        return this.platform;
    }

    /**
     * Returns null when the JSON carried no sid, and getSignSid passes that on unchanged.
     */
    public String getSid() {
        return this.sid;
    }

    public String getSn() {
        return this.sn;
    }

    public int getState() {
        return this.state;
    }

    public String getTag() {
        return this.tag;
    }

    public long getUpdate_at() {
        return this.update_at;
    }

    public void setCreate_at(long createAt) {
        this.create_at = createAt;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setUpdate_at(long updateAt) {
        this.update_at = updateAt;
    }

    public String toString() {
        StringBuilder builder = (new StringBuilder()).append("Link{sid='").append(this.sid).append('\'').append(", platform='").append(this.platform).append('\'').append(", domain='").append(this.domain).append('\'').append(", sn='").append(this.sn).append('\'').append(", tag='").append(this.tag).append('\'').append(", state=").append(this.state).append(", create_at=").append(this.create_at).append(", update_at=").append(this.update_at).append('}');
        return builder.toString();
    }
}
