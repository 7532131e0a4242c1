/*
 * Describes one storage device and how to reach it: LAN address and ports, WAN address, domain,
 * identity strings, and two optional links. Gson fills it from JSON, mapping "lan_ip" and
 * "api_port" onto renamed fields and other keys by field name. Field initializers supply defaults
 * when a key is absent. getSignSid picks which of three sids to use from the isM2m and isAgora
 * flags and their links. The COLUMNNAME constants are plain strings; this class has no table
 * mapping.
 */
package com.lenovo.ssww.smartstorage.db.bean;

import com.google.gson.annotations.SerializedName;
import com.lenovo.ssww.smartstorage.utils.EmptyUtils;

public class Device {
    public static final String COLUMNNAME_API_PORT = "device_api_port";
    public static final String COLUMNNAME_DOMAIN = "device_domain";
    public static final String COLUMNNAME_ISLAN = "device_isLan";
    public static final String COLUMNNAME_LANIP = "device_lanIp";
    public static final String COLUMNNAME_LANPORT = "device_lanPort";
    public static final String COLUMNNAME_MAC = "device_mac";
    public static final String COLUMNNAME_MODEL = "device_model";
    public static final String COLUMNNAME_NAME = "device_name";
    public static final String COLUMNNAME_PRODUCT = "device_product";
    public static final String COLUMNNAME_SID = "device_sid";
    public static final String COLUMNNAME_SN = "device_sn";
    public static final String COLUMNNAME_VERNO = "device_verNo";
    public static final String COLUMNNAME_VERSION = "device_version";
    public static final String COLUMNNAME_WANIP = "device_wanIp";

    /**
     * getSignSid reads these links only while the matching isAgora or isM2m flag is true.
     */
    private Link agoraLink;
    private String domain;
    private boolean isAgora;
    private boolean isLan;
    private boolean isM2m;
    @SerializedName("lan_ip")
    private String lanIp;
    /**
     * Ports default to "80" as text when the JSON omits them; being Strings, they get no numeric
     * checks.
     */
    private String lanPort = "80";
    private Link m2mLink;
    private String mac;
    private String model;
    private String name;
    private String product;
    private String sid;
    private String sn;
    /**
     * JSON "api_port" fills localPort, which is unrelated to lanPort; each has its own default.
     */
    @SerializedName("api_port")
    private String localPort = "80";
    private String verno;
    private String version;
    /**
     * Stays at the loopback address unless JSON or setWanIp supplies another.
     */
    private String wanIp = "127.0.0.1";

    public Link getAgoraLink() {
        return this.agoraLink;
    }

    public String getDomain() {
        return this.domain;
    }

    public String getLanIp() {
        return EmptyUtils.isEmpty(this.lanIp) ? "127.0.0.1" : this.lanIp;
    }

    public String getLanPort() {
        return this.lanPort;
    }

    public String getLocalPort() {
        return this.localPort;
    }

    public Link getM2mLink() {
        return this.m2mLink;
    }

    public String getMac() {
        return this.mac;
    }

    public String getModel() {
        // Unlike getLanIp, this writes the "LPC-STD" fallback back into the field. toString prints
        // null before the first getModel call and "LPC-STD" after it.
        if (EmptyUtils.isEmpty(model)) model = "LPC-STD";
        return this.model;
    }

    public String getName() {
        return this.name;
    }

    public String getProduct() {
        return this.product;
    }

    public String getSid() {
        return this.sid;
    }

    // Prefers the sid of an active M2M link, then of an Agora link, else the device's own sid
    public String getSignSid() {
        // A set flag with a null link falls through to the next choice. With isM2m true but no
        // m2mLink, and isAgora true with an agoraLink, the Agora sid is returned. With both
        // unusable, the device's own sid is returned, even if null.
        if (this.isM2m && this.m2mLink != null) {
            return this.m2mLink.getSid();
        } else {
            return this.isAgora && this.agoraLink != null ? this.agoraLink.getSid() : this.sid;
        }
    }

    public String getSn() {
        return this.sn;
    }

    /**
     * getVerNo and getVerno, like setVerNo and setVerno, are two spellings over the one verno
     * field, so each pair sees the other's writes.
     */
    public String getVerNo() {
        return this.verno;
    }

    public String getVerno() {
        return this.verno;
    }

    public String getVersion() {
        return this.version;
    }

    public String getWanIp() {
        return this.wanIp;
    }

    public boolean isAgora() {
        return this.isAgora;
    }

    public boolean isLan() {
        return this.isLan;
    }

    public boolean isM2m() {
        return this.isM2m;
    }

    public void setAgora(boolean agora) {
        this.isAgora = agora;
    }

    public void setAgoraLink(Link agoraLink) {
        this.agoraLink = agoraLink;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public void setLan(boolean lan) {
        this.isLan = lan;
    }

    public void setLanIp(String lanIp) {
        this.lanIp = lanIp;
    }

    public void setLanPort(String lanPort) {
        this.lanPort = lanPort;
    }

    public void setLocalPort(String localPort) {
        this.localPort = localPort;
    }

    public void setM2m(boolean m2m) {
        this.isM2m = m2m;
    }

    public void setM2mLink(Link m2mLink) {
        this.m2mLink = m2mLink;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setProduct(String product) {
        this.product = product;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public void setVerNo(String verNo) {
        this.verno = verNo;
    }

    public void setVerno(String verno) {
        this.verno = verno;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setWanIp(String wanIp) {
        this.wanIp = wanIp;
    }

    /**
     * Prints raw fields, so lanIp and model appear without the fallbacks their getters apply.
     */
    public String toString() {
        StringBuilder builder = (new StringBuilder()).append("Device{mac='").append(this.mac).append('\'').append(", sn='").append(this.sn).append('\'').append(", name='").append(this.name).append('\'').append(", wanIp='").append(this.wanIp).append('\'').append(", localPort='").append(this.localPort).append('\'').append(", lanPort='").append(this.lanPort).append('\'').append(", domain='").append(this.domain).append('\'').append(", lanIp='").append(this.lanIp).append('\'').append(", isLan=").append(this.isLan).append(", version='").append(this.version).append('\'').append(", verno='").append(this.verno).append('\'').append(", sid='").append(this.sid).append('\'').append(", product='").append(this.product).append('\'').append(", model='").append(this.model).append('\'').append(", isM2m=").append(this.isM2m).append(", isAgora=").append(this.isAgora).append(", m2mLink=").append(this.m2mLink).append(", agoraLink=").append(this.agoraLink).append('}');
        return builder.toString();
    }
}
