/*
 * Holds one recorded user action: its id, user id, file type word, action word, tag, client and
 * two timestamps that Gson reads from create_at and update_at. getAction turns the stored action
 * word into a string resource id rather than returning the raw text. MultipleRecent reads getFtype
 * to pick a row type. Each record also carries a list of OneFile entries.
 */
package com.lenovo.ssww.smartstorage.model.deviceapi.bean.file;

import com.google.gson.annotations.SerializedName;
import com.lenovo.ssww.smartstorage.R;

import java.util.ArrayList;

public class ActionRecord {
    private int id;
    private String uid;
    private String ftype;
    private String action;
    private String tag;
    private String client;
    @SerializedName("create_at")
    private long ctime;

    /**
     * The list starts empty, so getFileList returns a non-null list unless setFileList has stored
     * null.
     */
    private ArrayList<OneFile> fileList = new ArrayList<>();

    /**
     * Matching ignores case, so "Upload" and "UPLOAD" both return file_manage_upload. A null or
     * unrecognized word such as "delete" falls through to the general file_manage string. Calling
     * equalsIgnoreCase on the literal keeps a null action from throwing.
     */
    public int getAction() {
        if ("upload".equalsIgnoreCase(action)) {
            return R.string.file_manage_upload;
        }else if("backup".equalsIgnoreCase(action)){
            return R.string.nav_tab_backup;
        }else if("open".equalsIgnoreCase(action)){
            return R.string.nav_tab_open;
        }else if("download".equalsIgnoreCase(action)){
            return R.string.file_manage_download;
        }
        return R.string.file_manage;
    }

    public String getClient() {
        return client;
    }

    public long getCtime() {
        return ctime;
    }

    public ArrayList<OneFile> getFileList() {
        return fileList;
    }

    public String getFtype() {
        return ftype;
    }

    public int getId() {
        return id;
    }

    public String getTag() {
        return tag;
    }

    public String getUid() {
        return uid;
    }

    /**
     * utime and fid have no accessors. Apart from reflection such as Gson, they are used only by
     * toString.
     */
    @SerializedName("update_at")
    private long utime;

    private int fid;

    public void setAction(String action) {
        this.action = action;
    }

    public void setClient(String client) {
        this.client = client;
    }

    public void setCtime(long ctime) {
        this.ctime = ctime;
    }

    public void setFileList(ArrayList<OneFile> fileList) {
        this.fileList = fileList;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    @Override
    public String toString() {
        return "ActionRecord{" +
                "id=" + id +
                ", uid=" + uid +
                ", fid=" + fid +
                ", ftype='" + ftype + '\'' +
                ", action='" + action + '\'' +
                ", tag='" + tag + '\'' +
                ", client='" + client + '\'' +
                ", ctime=" + ctime +
                ", utime=" + utime +
                '}';
    }
}
