/*
 * Maps one row of the ORMLite table "backup_file", keyed by user id, serial number, path and type,
 * with flags, priority, time, count and status. The COLUMNNAME constants repeat the column names
 * from the annotations so queries can name columns without literals, so both must change together.
 * ORMLite builds instances through the no-arg constructor, while the full constructor creates new
 * entries with status 1.
 */
package com.lenovo.ssww.smartstorage.db.bean;

import androidx.annotation.NonNull;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "backup_file")
public class BackupFile {
    public static final String COLUMNNAME_AUTO = "auto";
    public static final String COLUMNNAME_COUNT = "count";
    public static final String COLUMNNAME_ID = "id";
    public static final String COLUMNNAME_PATH = "path";
    public static final String COLUMNNAME_PRIORITY = "priority";
    public static final String COLUMNNAME_SN = "sn";
    public static final String COLUMNNAME_STATUS = "status";
    public static final String COLUMNNAME_TIME = "time";
    public static final String COLUMNNAME_TYPE = "type";
    public static final String COLUMNNAME_UID = "uid";

    /**
     * Boxed types let these columns hold NULL; an object from the no-arg constructor keeps them
     * null until set.
     */
    @DatabaseField(
            columnName = "auto"
    )
    private Boolean auto;
    @DatabaseField(columnName = "count")
    private Long count;
    /**
     * generatedId lets the database assign the value on insert; useGetSet makes ORMLite go through
     * getId and setId instead of the field.
     */
    @DatabaseField(
            columnName = "id",
            generatedId = true,
            useGetSet = true
    )
    private Long id;
    /**
     * path, sn, type and uid together form one uniqueCombo, so the table rejects a second row with
     * all four equal while any one may repeat. For uid 5, the same path may appear once per type.
     */
    @DatabaseField(
            columnName = "path",
            uniqueCombo = true
    )
    private String path;
    @DatabaseField(columnName = "priority")
    private Integer priority;
    @DatabaseField(
            columnName = "sn",
            uniqueCombo = true
    )
    private String sn;
    @DatabaseField(columnName = "status")
    private Integer status;
    @DatabaseField(columnName = "time")
    private Long time;
    @DatabaseField(
            columnName = "type",
            uniqueCombo = true
    )
    private Integer type;
    /**
     * A primitive long, so an unset uid is 0 and never NULL.
     */
    @DatabaseField(
            columnName = "uid",
            uniqueCombo = true
    )
    private long uid;

    /**
     * ORMLite needs this constructor to build objects from query results; status stays null here.
     */
    public BackupFile() {
    }

    public BackupFile(Long id) {
        this.id = id;
    }

    /**
     * status is fixed to 1 whatever the arguments; the other values are copied as given.
     */
    public BackupFile(Long id, long uid, String sn, String path, Boolean auto, Integer type, Integer priority, Long time, Long count) {
        this.id = id;
        this.uid = uid;
        this.sn = sn;
        this.path = path;
        this.auto = auto;
        this.type = type;
        this.priority = priority;
        this.time = time;
        this.count = count;
        this.status = 1;
    }

    public Boolean getAuto() {
        return this.auto;
    }

    public Long getCount() {
        return this.count;
    }

    public Long getId() {
        return this.id;
    }

    public String getPath() {
        return this.path;
    }

    public Integer getPriority() {
        return this.priority;
    }

    public String getSn() {
        return this.sn;
    }

    public Integer getStatus() {
        return this.status;
    }

    public Long getTime() {
        return this.time;
    }

    public Integer getType() {
        return this.type;
    }

    public long getUid() {
        return this.uid;
    }

    public void setAuto(Boolean auto) {
        this.auto = auto;
    }

    public void setCount(Long count) {
        this.count = count;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setPriority(Integer priority) {
        this.priority = priority;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public void setTime(Long time) {
        this.time = time;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public void setUid(long uid) {
        this.uid = uid;
    }

    @NonNull
    public String toString() {
        StringBuilder builder = (new StringBuilder()).append("BackupFile{id=").append(this.id).append(", uid=").append(this.uid).append(", sn='").append(this.sn).append('\'').append(", path='").append(this.path).append('\'').append(", auto=").append(this.auto).append(", type=").append(this.type).append(", priority=").append(this.priority).append(", time=").append(this.time).append(", count=").append(this.count).append(", status=").append(this.status).append('}');
        return builder.toString();
    }
}
