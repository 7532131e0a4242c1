/*
 * Holds one file entry as a serializable value: identity and location fields (id, uid, uuid, path,
 * name, type, srcDir), size, timestamps, deletion flags and an area code, plus display fields
 * (section, icon, fmtTime, fmtSize, contentDescription) that callers fill through setters.
 * Equality and hashing depend only on path, so hash-based collections treat two entries with the
 * same non-empty path as one file, whatever their other fields hold. Type checks compare the type
 * string without regard to case, while isGif looks at the name's extension instead.
 */
package com.lenovo.ssww.smartstorage.model.deviceapi.bean.file;

import com.lenovo.ssww.smartstorage.R;
import com.lenovo.ssww.smartstorage.utils.EmptyUtils;

import java.io.Serializable;

public class OneFile implements Serializable {
    private int id = 0;
    private String uid;
    private String uuid;
    /**
     * Sole key for equals and hashCode; a null or empty path makes an instance equal only to
     * itself.
     */
    private String path = null;

    private String name = null;
    private String type = null;
    private long size = 0;
    private int hidden = 0;
    private int duration = 0;//视频、音频播放时长
    private long cttime = 0;
    private long modtime = 0;
    private long uptime = 0;
    private long sttime = 0;
    private int star = 0;
    private String srcDir;

    //装饰区域
    private int section = 0;//文件列表中，标识当前文件属于哪个板块
    /**
     * Every instance, including those built by the full constructor, starts with the default file
     * icon until setIcon replaces it.
     */
    private int icon = R.drawable.icon_file_default;//图标资源
    private String fmtTime = null;//格式化后的时间
    private String fmtSize = null;//格式化后的文件大小
    private int fDelete = 0;//文件是否被删除
    //文件所属区域：1-PC共享 2-保险箱 8-公共文件
    private int area ;
    private int isUserDelete = 0;//是否用户主动删除
    /**
     * Stays at -1 until setContentDescription is called.
     */
    private int contentDescription = -1;//列表内容辅助功能内容

    public OneFile() {
    }

    /**
     * Fills every stored data field from the arguments in one step; section, icon, fmtTime,
     * fmtSize and contentDescription are not parameters and keep their initial values.
     */
    public OneFile(int id, String uid, String uuid, String path, String name, String type, long size,
                   int hidden, int duration, long cttime, long modtime, long uptime, long sttime,
                   int star, String srcDir, int isUserDelete, int fDelete, int area) {
        this.id = id;
        this.uid = uid;
        this.uuid = uuid;
        this.path = path;
        this.name = name;
        this.type = type;
        this.size = size;
        this.hidden = hidden;
        this.duration = duration;
        this.cttime = cttime;
        this.modtime = modtime;
        this.uptime = uptime;
        this.sttime = sttime;
        this.star = star;
        this.srcDir = srcDir;
        this.isUserDelete = isUserDelete;
        this.fDelete = fDelete;
        this.area = area;
    }

    /**
     * The same instance is equal at once; otherwise both objects must be OneFile, both paths must
     * be non-empty as judged by EmptyUtils.isEmpty, and the paths must match by String.equals. So
     * two distinct new OneFile() objects compare false, and id, name and the other fields never
     * affect the result.
     */
    @SuppressWarnings("EqualsReplaceableByObjectsCall")
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o instanceof OneFile) {
            OneFile file = (OneFile) o;
            if (EmptyUtils.isEmpty(this.path) || EmptyUtils.isEmpty(file.path)) {
                return false;
            } else {
                return this.path.equals(file.path);
            }
        }
        return false;
    }

    /**
     * Stays consistent with equals because equal instances hold equal path strings; a null path
     * hashes to 0.
     */
    @Override
    public int hashCode() {
        return path == null ? 0 : path.hashCode();
    }

    public int getContentDescription() {
        return contentDescription;
    }

    public long getCtTime() {
        return cttime;
    }

    public int getDuration() {
        return duration;
    }

    public int getFileArea() {
        return area;
    }

    public int getFileDelete() {
        return fDelete;
    }

    public String getFmtSize() {
        return fmtSize;
    }

    public String getFmtTime() {
        return fmtTime;
    }

    public int getIcon() {
        return icon;
    }

    public int getId() {
        return id;
    }

    public int getIsUserDelete() {
        return isUserDelete;
    }

    public long getModTime() {
        return modtime;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public int getSection() {
        return section;
    }

    public long getSize() {
        return size;
    }

    public long getStTime() {
        return sttime;
    }

    public String getType() {
        return type;
    }

    public String getUid() {
        return uid;
    }

    public long getUptime() {
        return uptime;
    }

    public String getUuid() {
        return uuid;
    }

    /**
     * The literal is the receiver, so a null type gives false instead of throwing, and "AUDIO"
     * matches as well as "audio"; the other type checks work the same way.
     */
    public boolean isAudio() {
        return "audio".equalsIgnoreCase(this.type);
    }

    public boolean isDirectory() {
        return "dir".equalsIgnoreCase(this.type);
    }

    public boolean isDocument() {
        return "doc".equalsIgnoreCase(this.type);
    }

    /**
     * Decided by the name suffix, not by type, so an entry of type "pic" named a.GIF is both a
     * picture and a GIF; a null name gives false, and lowercasing uses the default locale.
     */
    public boolean isGif() {
        return this.name != null && this.name.toLowerCase().endsWith(".gif");
    }

    /**
     * Area codes must match exactly: 1 here, 2 for isSafeBox, 8 for isPublicFile; any other value,
     * including the default 0, satisfies none of the three.
     */
    public boolean isPcShare() {
        return area == 1;
    }

    public boolean isPicture() {
        return "pic".equalsIgnoreCase(this.type);
    }

    public boolean isPublicFile() {
        return area == 8;
    }

    public boolean isSafeBox() {
        return area == 2;
    }

    public boolean isVideo() {
        return "video".equalsIgnoreCase(this.type);
    }

    public void setContentDescription(int contentDescription) {
        this.contentDescription = contentDescription;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setFileArea(int area) {
        this.area = area;
    }

    public void setFileDelete(int fDelete) {
        this.fDelete = fDelete;
    }

    public void setFmtSize(String fmtSize) {
        this.fmtSize = fmtSize;
    }

    public void setFmtTime(String fmtTime) {
        this.fmtTime = fmtTime;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setSection(int section) {
        this.section = section;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setUptime(long uptime) {
        this.uptime = uptime;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    /**
     * Prints the data and display fields but leaves out fDelete, area, isUserDelete and
     * contentDescription; uid and uuid appear without quotes.
     */
    @Override
    public String toString() {
        return "OneFile{" +
                "section=" + section +
                ", id=" + id +
                ", uid=" + uid +
                ", uuid=" + uuid +
                ", path='" + path + '\'' +
                ", name='" + name + '\'' +
                ", type='" + type + '\'' +
                ", size=" + size +
                ", hidden=" + hidden +
                ", duration=" + duration +
                ", ctTime=" + cttime +
                ", modTime=" + modtime +
                ", uptime=" + uptime +
                ", stTime=" + sttime +
                ", star=" + star +
                ", srcDir='" + srcDir + '\'' +
                ", icon=" + icon +
                ", fmtTime='" + fmtTime + '\'' +
                ", fmtSize='" + fmtSize + '\'' +
                '}';
    }
}
