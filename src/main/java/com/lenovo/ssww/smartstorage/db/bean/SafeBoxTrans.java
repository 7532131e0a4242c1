/*
 * Maps one row of the ORMLite table safebox_trans_history, with each @DatabaseField naming its
 * column through a COLUMNNAME constant. ORMLite creates objects through the empty constructor and
 * fills fields directly, except id, which it reads and writes through getId and setId because of
 * useGetSet. The database assigns id on insert. type, name, srcPath and toPath are NOT NULL
 * columns and must be set before a row is created. The multi-argument constructor prefills most
 * fields but leaves exception and pid null.
 */
package com.lenovo.ssww.smartstorage.db.bean;

import androidx.annotation.NonNull;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 功能描述：保险箱传输记录信息的数据库bean
 */
@DatabaseTable(tableName = "safebox_trans_history")
public class SafeBoxTrans {

    //============================= 表字段定义 =============================
    public static final String COLUMNNAME_ID = "id";
    public static final String COLUMNNAME_UID = "uid";
    public static final String COLUMNNAME_SN = "sn";

    //类型
    public static final String COLUMNNAME_TYPE = "type";
    //文件或文件夹名称
    public static final String COLUMNNAME_NAME = "name";
    //源路径
    public static final String COLUMNNAME_SRCPATH = "srcPath";
    //目标路径
    public static final String COLUMNNAME_TOPATH = "toPath";
    //文件大小
    public static final String COLUMNNAME_SIZE = "size";
    //文件展示时候的长度
    public static final String COLUMNNAME_LENGTH = "length";
    //用时
    public static final String COLUMNNAME_DURATION = "duration";
    //记录发生时间
    public static final String COLUMNNAME_TIME = "time";
    //是否完成
    public static final String COLUMNNAME_COMPLETE = "isComplete";
    //异常
    public static final String COLUMNNAME_EXCEPTION = "exception";
    //pid
    public static final String COLUMNNAME_PID = "pid";

    /**
     * generatedId lets the database assign the key when the row is created, so id is normally null
     * before insert. useGetSet makes ORMLite go through getId and setId, so those two methods must
     * keep their names and types.
     */
    @DatabaseField(columnName = COLUMNNAME_ID, generatedId = true, useGetSet = true)
    private Long id;
    @DatabaseField(columnName = COLUMNNAME_UID)
    private Long uid;
    @DatabaseField(columnName = COLUMNNAME_SN)
    private String sn;
    /**
     * type, name, srcPath and toPath are declared canBeNull = false, so creating a row with any of
     * them null is rejected by the database.
     */
    @DatabaseField(columnName = COLUMNNAME_TYPE, canBeNull = false)
    private Integer type;
    @DatabaseField(columnName = COLUMNNAME_NAME, canBeNull = false)
    private String name;
    @DatabaseField(columnName = COLUMNNAME_SRCPATH, canBeNull = false)
    private String srcPath;
    @DatabaseField(columnName = COLUMNNAME_TOPATH, canBeNull = false)
    private String toPath;
    /**
     * size, length, duration and time are nullable Long columns; a row saved without them stores
     * null, and getters return null rather than 0.
     */
    @DatabaseField(columnName = COLUMNNAME_SIZE)
    private Long size;
    @DatabaseField(columnName = COLUMNNAME_LENGTH)
    private Long length;
    @DatabaseField(columnName = COLUMNNAME_DURATION)
    private Long duration;
    @DatabaseField(columnName = COLUMNNAME_TIME)
    private Long time;
    /**
     * isComplete is a nullable Boolean, so a row can hold true, false or null; callers of
     * getIsComplete must handle null before unboxing.
     */
    @DatabaseField(columnName = COLUMNNAME_COMPLETE)
    private Boolean isComplete;
    @DatabaseField(columnName = COLUMNNAME_EXCEPTION)
    private String exception;
    /**
     * pid is a text column that no constructor sets; it is filled only by setPid or when ORMLite
     * loads the row.
     */
    @DatabaseField(columnName = COLUMNNAME_PID)
    private String pid;

    //============================= 默认初始值 =============================
    public SafeBoxTrans() {
    }

    /**
     * Sets only the key. Every other field, including the four NOT NULL ones, stays null, so
     * inserting this object as is would fail on type, name, srcPath and toPath.
     */
    public SafeBoxTrans(Long id) {
        this.id = id;
    }

    //============================= 其它构造器 =============================
    public SafeBoxTrans(Long id, Long uid, String sn, Integer type, String name, String srcPath, String toPath, Long size, Long length, Long duration, Long time, Boolean isComplete) {
        // Copies each argument as given with no checks; exception and pid are not parameters and
        // remain null.
        this.id = id;
        this.uid = uid;
        this.sn = sn;
        this.type = type;
        this.name = name;
        this.srcPath = srcPath;
        this.toPath = toPath;
        this.size = size;
        this.length = length;
        this.duration = duration;
        this.time = time;
        this.isComplete = isComplete;
    }

    //============================= getter&setter =============================
    public Long getDuration() {
        return duration;
    }

    public String getException() {
        return exception;
    }

    public Long getId() {
        return id;
    }

    public Boolean getIsComplete() {
        return isComplete;
    }

    public Long getLength() {
        return length;
    }

    public String getName() {
        return name;
    }

    public String getPid() {
        return pid;
    }

    public Long getSize() {
        return size;
    }

    public String getSn() {
        return sn;
    }

    public String getSrcPath() {
        return srcPath;
    }

    public Long getTime() {
        return time;
    }

    public String getToPath() {
        return toPath;
    }

    public Integer getType() {
        return type;
    }

    public Long getUid() {
        return uid;
    }

    public void setDuration(Long duration) {
        this.duration = duration;
    }

    public void setException(String exception) {
        this.exception = exception;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setIsComplete(Boolean isComplete) {
        this.isComplete = isComplete;
    }

    public void setLength(Long length) {
        this.length = length;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public void setSize(Long size) {
        this.size = size;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public void setSrcPath(String srcPath) {
        this.srcPath = srcPath;
    }

    public void setTime(Long time) {
        this.time = time;
    }

    public void setToPath(String toPath) {
        this.toPath = toPath;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public void setUid(Long uid) {
        this.uid = uid;
    }

    @NonNull
    @Override
    public String toString() {
        // Lists the fields in declaration order except exception, quoting String values; null
        // fields print as null.
        return "SafeBoxTrans{" +
                "id=" + id +
                ", uid=" + uid +
                ", sn='" + sn + '\'' +
                ", type=" + type +
                ", name='" + name + '\'' +
                ", srcPath='" + srcPath + '\'' +
                ", toPath='" + toPath + '\'' +
                ", size=" + size +
                ", length=" + length +
                ", duration=" + duration +
                ", time=" + time +
                ", isComplete=" + isComplete +
                ", pid='" + pid + '\'' +
                '}';
    }
}
