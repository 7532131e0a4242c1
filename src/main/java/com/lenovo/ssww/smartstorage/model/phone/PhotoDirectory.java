package com.lenovo.ssww.smartstorage.model.phone;

import java.util.ArrayList;
import java.util.List;

/**
 * A phone folder with its media files. mediaType: 1 pictures, 2 videos, 3 audio, 4 documents.
 */
public class PhotoDirectory {

    private final String name;
    private final String coverPath;
    private final int mediaType;
    private final List<LocalFile> photos = new ArrayList<>();

    public PhotoDirectory(String name, String coverPath, int mediaType) {
        this.name = name;
        this.coverPath = coverPath;
        this.mediaType = mediaType;
    }

    public String getName() {
        return name;
    }

    /**
     * Path of the folder's first file.
     */
    public String getCoverPath() {
        return coverPath;
    }

    public int getMediaType() {
        return mediaType;
    }

    public List<LocalFile> getPhotos() {
        return photos;
    }
}
