/*
 * Event-bus message that carries what a viewer screen needs to open files. Each of the three
 * constructors fills one case: a list of device files with a start index and file type, a list of
 * local image files with a start index, or a single tapped file. Fields that a constructor does
 * not set keep their defaults: lists stay empty, file and fileType stay null, and startIndex stays
 * 0.
 */
package com.lenovo.ssww.smartstorage.model.eventbus;

import com.lenovo.ssww.smartstorage.model.deviceapi.bean.file.OneFile;
import com.lenovo.ssww.smartstorage.model.deviceapi.bean.file.OneFileType;

import java.io.File;
import java.util.ArrayList;

public class EventFileMsg {
    private ArrayList<OneFile> oneFilesList = new ArrayList<>();
    private OneFileType fileType;//当前界面文件类型
    private OneFile file;//当前界面点击的item文件
    private int startIndex;//当前图片，文件需要显示的索引
    private ArrayList<File> picList = new ArrayList<>();//图片集合
    private boolean isLocalPicture;

    //文件
    public EventFileMsg(int startIndex, boolean isLocalPicture, ArrayList<OneFile> oneFilesList, OneFileType oneFileType) {
        this.startIndex = startIndex;
        this.isLocalPicture = isLocalPicture;
        // Stores the caller's list object itself, so later changes to it show up here too; passing
        // null replaces the empty default.
        this.oneFilesList = oneFilesList;
        this.fileType = oneFileType;
    }

    //本地图片
    public EventFileMsg(int startIndex, boolean isLocalPicture, ArrayList<File> picList) {
        this.startIndex = startIndex;
        this.isLocalPicture = isLocalPicture;
        this.picList = picList;
    }

    //单文件
    public EventFileMsg(OneFile oneFile) {
        this.file = oneFile;
    }

    public OneFile getFile() {
        return file;
    }

    public OneFileType getFileType() {
        return fileType;
    }

    public ArrayList<OneFile> getOneFileList() {
        return oneFilesList;
    }

    public ArrayList<File> getPicList() {
        return picList;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public boolean isLocalPicture() {
        return isLocalPicture;
    }

    public void setFile(OneFile file) {
        this.file = file;
    }

    public void setFileType(OneFileType fileType) {
        this.fileType = fileType;
    }

    public void setOneFileList(ArrayList<OneFile> oneFilesList) {
        this.oneFilesList = oneFilesList;
    }
}
