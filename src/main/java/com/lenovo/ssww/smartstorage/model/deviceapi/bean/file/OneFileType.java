package com.lenovo.ssww.smartstorage.model.deviceapi.bean.file;

/**
 * Category of a cloud file list.
 */
public enum OneFileType {
    ALL, PICTURE, VIDEO, AUDIO, DOC, SAFEBOX, SHARE_SPACE, SEARCH;

    /**
     * The device's ftype for the category, the same names OneFile.type uses; "all" for the lists
     * that are not one media kind.
     */
    public static String getServerTypeName(OneFileType type) {
        if (type == null) {
            return "all";
        }
        switch (type) {
            case PICTURE:
                return "pic";
            case VIDEO:
                return "video";
            case AUDIO:
                return "audio";
            case DOC:
                return "doc";
            default:
                return "all";
        }
    }

    /**
     * The ftype a search in this category sends.
     */
    public static String getSearchType(OneFileType type) {
        return getServerTypeName(type);
    }
}
