/*
 * Carries an artist, an album name and a count. It implements Serializable, so Java serialization
 * writes out all three fields.
 */
package com.lenovo.ssww.smartstorage.model.deviceapi.bean.file;

import java.io.Serializable;

public class AudioDbType implements Serializable {
    private String artist;
    /**
     * Only the constructor sets this field. Unlike artist and count, it has no setter.
     */
    private String albumName;
    private int count;

    public AudioDbType(String artist, String albumName, int count) {
        this.artist = artist;
        this.albumName = albumName;
        this.count = count;
    }

    public String getAlbumName() {
        return albumName;
    }

    public String getArtist() {
        return artist;
    }

    public int getCount() {
        return count;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }


    public void setCount(int count) {
        this.count = count;
    }

    /**
     * count is printed inside quotes even though it is an int.
     */
    @Override
    public String toString() {
        return "AudioDbType{" +
                "artist='" + artist + '\'' +
                ", albumName='" + albumName + '\'' +
                ", count='" + count + '\'' +
                '}';
    }
}
