/*
 * Mutable holder for one timeline entry: a time label kept as a string, a path and a count. The
 * constructor sets all three together, setters change them later, and toString prints them for
 * logging.
 */
package com.lenovo.ssww.smartstorage.model.deviceapi.bean.file;

public class TimeLineInfo {
    private String time;
    private String path;
    private int count;

    /**
     * Stores the arguments as given, with no checks, so null strings and any count are accepted.
     */
    public TimeLineInfo(String time, String path, int count) {
        this.time = time;
        this.path = path;
        this.count = count;
    }

    public int getCount() {
        return count;
    }

    public String getPath() {
        return path;
    }

    public String getTime() {
        return time;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setTime(String time) {
        this.time = time;
    }

    @Override
    public String toString() {
        return "TimeLineInfo{" +
                "time='" + time + '\'' +
                ", path='" + path + '\'' +
                ", count=" + count +
                '}';
    }
}
