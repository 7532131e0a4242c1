package com.lenovo.ssww.smartstorage.model.transfer;

import com.lenovo.ssww.smartstorage.model.deviceapi.bean.file.OneFile;

/**
 * One device file to download into savePath. The data goes to a temp file whose name depends
 * only on the source, so a later run finds it again and resumes from the offset.
 */
public class DownloadElement extends BaseTransferElement {

    private final OneFile file;
    private boolean check = true;
    private String toName;

    public DownloadElement(OneFile file, String savePath) {
        this.file = file;
        this.srcName = file.getName();
        this.srcPath = file.getPath();
        this.toPath = savePath;
        this.size = file.getSize();
        this.tmpName = "." + srcName + "." + Integer.toHexString(srcPath.hashCode()) + ".tmp";
    }

    @Override
    public boolean isDownload() {
        return true;
    }

    public OneFile getFile() {
        return file;
    }

    /**
     * Whether the download first checks the free space on the phone.
     */
    public boolean isCheck() {
        return check;
    }

    public void setCheck(boolean check) {
        this.check = check;
    }

    /**
     * Name the finished file got, which differs from srcName when that name was taken.
     */
    public String getToName() {
        return toName;
    }

    public void setToName(String toName) {
        this.toName = toName;
    }
}
