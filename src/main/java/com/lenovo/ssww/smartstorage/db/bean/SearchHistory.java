/*
 * Maps one row of the ORMLite table search_history, where each user and search text pair can
 * appear only once. uid and content form a unique pair through uniqueCombo, and time is also NOT
 * NULL. The id is generated by the database, and ORMLite builds objects through the empty
 * constructor while using getId and setId for that column.
 */
package com.lenovo.ssww.smartstorage.db.bean;

import androidx.annotation.NonNull;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "search_history")
public class SearchHistory {
    //============================= 表字段定义 =============================
    //两个字段联合有唯一性，所以下面必须都要设置uniqueCombo=true

    //主键id
    public static final String COLUMNNAME_ID = "id";
    //当前用户id
    public static final String COLUMNNAME_UID = "uid";
    //搜索内容
    public static final String COLUMNNAME_CONTENT = "content";
    //是否成功
    public static final String COLUMNNAME_SUCCESS = "success";
    //搜索类型
    public static final String COLUMNNAME_TYPE = "type";
    //搜索时间
    public static final String COLUMNNAME_TIME = "time";

    //============================= 默认初始值 =============================
    public SearchHistory() {
    }

    //============================= 其它构造器 =============================
    public SearchHistory(Long uid, String content, Long time) {
        // Fills the three NOT NULL columns besides id, so the object can be inserted directly,
        // while success and type stay null. For example, calling new SearchHistory(5L, "abc", t)
        // twice makes the second insert fail, while the same text under uid 6 is accepted.
        this.uid = uid;
        this.content = content;
        this.time = time;
    }

    @DatabaseField(columnName = COLUMNNAME_ID, generatedId = true, useGetSet = true)
    private Long id;

    /**
     * uniqueCombo on both uid and content makes the pair unique, not either column alone; a
     * repeated content for a different uid is allowed.
     */
    @DatabaseField(columnName = COLUMNNAME_UID, canBeNull = false, uniqueCombo = true)
    private Long uid;

    @DatabaseField(columnName = COLUMNNAME_CONTENT, canBeNull = false, uniqueCombo = true)
    private String content;

    /**
     * success and type are nullable, and no constructor sets them; they stay null until their
     * setters run or a row is loaded.
     */
    @DatabaseField(columnName = COLUMNNAME_SUCCESS)
    private Boolean success;

    @DatabaseField(columnName = COLUMNNAME_TYPE)
    private Integer type;

    @DatabaseField(columnName = COLUMNNAME_TIME, canBeNull = false)
    private Long time;

    //============================= getter&setter =============================
    public String getContent() {
        return content;
    }

    public Long getId() {
        return id;
    }

    public Boolean getSuccess() {
        return success;
    }

    public Long getTime() {
        return time;
    }

    public Integer getType() {
        return type;
    }

    public Long getUid() {
        return uid;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }

    public void setTime(Long time) {
        this.time = time;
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
        // Prints all six fields with content quoted; null values print as null.
        return "SearchHistory{" +
                "id=" + id +
                ", uid=" + uid +
                ", content='" + content + '\'' +
                ", success=" + success +
                ", type=" + type +
                ", time=" + time +
                '}';
    }
}
