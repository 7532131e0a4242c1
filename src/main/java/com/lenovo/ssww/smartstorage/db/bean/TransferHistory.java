/*
 * Maps one row of the ORMLite table trans_history, holding source and target paths, sizes, timing,
 * completion, backup details, a status and a pid. ORMLite creates objects through the empty
 * constructor and sets fields directly, except id, which the database generates and ORMLite
 * accesses through getId and setId because of useGetSet. type, name, srcPath and toPath are NOT
 * NULL and must be set before insert. Both multi-argument constructors set status to 1, while the
 * empty and id-only constructors leave it null. No constructor sets exception, backupPath or
 * backupType.
 */
package com.lenovo.ssww.smartstorage.db.bean;

import androidx.annotation.NonNull;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 功能描述：传输记录信息界面的数据库bean
 */
@DatabaseTable(tableName = "trans_history")
public class TransferHistory {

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
    //是否是备份文件
    public static final String COLUMNNAME_BACKUP = "isBackup";
    //备份文件路径
    public static final String COLUMNNAME_BACKUP_PATH = "backupPath";
    //备份类型
    public static final String COLUMNNAME_BACKUP_TYPE = "backupType";
    //pid
    public static final String COLUMNNAME_PID = "pid";
    //状态
    public static final String COLUMNNAME_STATUS = "status";

    /**
     * The database assigns id on insert. Because of useGetSet, renaming or retyping getId or setId
     * breaks how ORMLite reads and writes this column.
     */
    @DatabaseField(columnName = COLUMNNAME_ID, generatedId = true, useGetSet = true)
    private Long id;
    @DatabaseField(columnName = COLUMNNAME_UID)
    private Long uid;
    @DatabaseField(columnName = COLUMNNAME_SN)
    private String sn;
    /**
     * These four columns are canBeNull = false, so creating a row with any of them null is
     * rejected by the database.
     */
    @DatabaseField(columnName = COLUMNNAME_TYPE, canBeNull = false)
    private Integer type;
    @DatabaseField(columnName = COLUMNNAME_NAME, canBeNull = false)
    private String name;
    @DatabaseField(columnName = COLUMNNAME_SRCPATH, canBeNull = false)
    private String srcPath;
    @DatabaseField(columnName = COLUMNNAME_TOPATH, canBeNull = false)
    private String toPath;
    @DatabaseField(columnName = COLUMNNAME_SIZE)
    private Long size;
    @DatabaseField(columnName = COLUMNNAME_LENGTH)
    private Long length;
    @DatabaseField(columnName = COLUMNNAME_DURATION)
    private Long duration;
    @DatabaseField(columnName = COLUMNNAME_TIME)
    private Long time;
    /**
     * isComplete and isBackup are nullable Booleans, so each can hold true, false or null in a
     * stored row.
     */
    @DatabaseField(columnName = COLUMNNAME_COMPLETE)
    private Boolean isComplete;
    @DatabaseField(columnName = COLUMNNAME_EXCEPTION)
    private String exception;
    /**
     * The field is named isBackup while its accessors are getBackup and setBackup. ORMLite maps
     * this column through the field itself, since useGetSet is not set here, so the accessor names
     * do not affect storage.
     */
    @DatabaseField(columnName = COLUMNNAME_BACKUP)
    private Boolean isBackup;
    /**
     * backupPath and backupType are nullable text columns that no constructor sets.
     */
    @DatabaseField(columnName = COLUMNNAME_BACKUP_PATH)
    private String backupPath;
    @DatabaseField(columnName = COLUMNNAME_BACKUP_TYPE)
    private String backupType;
    /**
     * status is nullable. The two long constructors put 1 here; other paths leave it null until
     * setStatus runs or a database load sets it.
     */
    @DatabaseField(columnName = COLUMNNAME_STATUS)
    private Integer status;
    @DatabaseField(columnName = COLUMNNAME_PID)
    private String pid;


    //============================= 默认初始值 =============================
    public TransferHistory() {
    }

    /**
     * Sets only the key. The NOT NULL columns stay null, so inserting this object as is fails, and
     * status is left null rather than 1.
     */
    public TransferHistory(Long id) {
        this.id = id;
    }

    //============================= 其它构造器 =============================
    public TransferHistory(Long id, Long uid, String sn, Integer type, String name, String srcPath, String toPath, Long size, Long length, Long duration, Long time, Boolean isComplete, Boolean isBackup) {
        // Copies each argument without checks and then sets status to 1; pid, exception,
        // backupPath and backupType stay null.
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
        this.isBackup = isBackup;
        this.status = 1;
    }

    /**
     * Same as the constructor above except that it also takes pid. status is again forced to 1, so
     * a caller that needs another status must call setStatus afterwards.
     */
    public TransferHistory(Long id, Long uid, String sn, Integer type, String name, String srcPath, String toPath, Long size, Long length, Long duration, Long time, Boolean isComplete, Boolean isBackup, String pid) {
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
        this.isBackup = isBackup;
        this.pid = pid;
        this.status = 1;
    }

    //============================= getter&setter =============================
    public Boolean getBackup() {
        // Returns the stored isBackup Boolean, which may be null; unboxing it directly throws on
        // rows saved without a value.
        return isBackup;
    }

    public String getBackupType() {
        return backupType;
    }

    public Long getDuration() {
        return duration;
    }

    public String getException() {
        return exception;
    }

    public Long getId() {
        return id;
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

    /**
     * Returns the stored status: 1 after either long constructor, and null after the empty or
     * id-only one unless it was set later.
     */
    public Integer getStatus() {
        return status;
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

    public void setBackup(Boolean backup) {
        isBackup = backup;
    }

    public void setBackupType(String backupType) {
        this.backupType = backupType;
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

    public void setStatus(Integer status) {
        this.status = status;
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
        // Prints every field except exception in declaration order, quoting String values; nulls
        // print as null.
        return "TransferHistory{" +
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
                ", isBackup=" + isBackup +
                ", backupPath='" + backupPath + '\'' +
                ", backupType='" + backupType + '\'' +
                ", pid='" + pid + '\'' +
                ", status=" + status +
                '}';
    }
}
