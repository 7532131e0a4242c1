/*
 * Represents one row of a sectioned photo grid. A header row holds a title string and an item row
 * holds one OneFile, depending on which constructor is used.
 */
package com.lenovo.ssww.smartstorage.model.deviceapi.bean.file;

import com.chad.library.adapter.base.entity.JSectionEntity;

import java.util.ArrayList;

public class GridPhotoSection extends JSectionEntity {
    /**
     * This field is final and set by the constructor. Header rows keep oneFile null, and item rows
     * keep header null.
     */
    private final boolean isHeader;
    private OneFile oneFile;
    public ArrayList<OneFile> mFileList = new ArrayList<>();

    private String header;

    public GridPhotoSection(String header) {
        super();
        this.header = header;
        isHeader = true;
    }

    public GridPhotoSection(OneFile oneFile) {
        super();
        isHeader = false;
        this.oneFile = oneFile;
    }

    public String getHeader() {
        return header;
    }

    public OneFile getOneFile() {
        return oneFile;
    }

    @Override
    public boolean isHeader() {
        return isHeader;
    }
}
