package com.lenovo.ssww.smartstorage.model.phone;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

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

    /**
     * Groups the files by folder, the folders in the order of their first file, which is also the
     * folder's cover.
     */
    public static List<PhotoDirectory> groupByFolder(List<LocalFile> files, int mediaType) {
        Map<String, PhotoDirectory> directories = new LinkedHashMap<>();
        for (LocalFile file : files) {
            File parent = file.getFile().getParentFile();
            String key = parent == null ? "" : parent.getAbsolutePath();
            PhotoDirectory directory = directories.get(key);
            if (directory == null) {
                directory = new PhotoDirectory(parent == null ? "" : parent.getName(), file.getPath(), mediaType);
                directories.put(key, directory);
            }
            directory.getPhotos().add(file);
        }
        return new ArrayList<>(directories.values());
    }
}
