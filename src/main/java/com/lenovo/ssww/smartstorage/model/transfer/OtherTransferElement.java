package com.lenovo.ssww.smartstorage.model.transfer;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A copy or move task on the device, as the file/task list call returns it (Gson).
 * state: 0 and 1 running, -1 failed, 3 cancelled, 4 done. endTime is in seconds.
 */
public class OtherTransferElement {

    private String pid;
    private int state;
    private long size;
    private long length;
    @SerializedName("err_code")
    private int errCode;
    @SerializedName("task_failed")
    private List<TaskFailed> taskFailed;
    @SerializedName("src_path")
    private List<String> srcPath;
    @SerializedName("to_path")
    private String toPath;
    @SerializedName("end_time")
    private long endTime;
    private int total;

    /**
     * One file of the task that failed.
     */
    public static class TaskFailed {
        private int errno;
        @SerializedName("err_msg")
        private String errMsg;

        public int getErrno() {
            return errno;
        }

        public String getErrMsg() {
            return errMsg;
        }
    }

    public String getPid() {
        return pid;
    }

    public int getState() {
        return state;
    }

    public long getSize() {
        return size;
    }

    public long getLength() {
        return length;
    }

    public int getErrCode() {
        return errCode;
    }

    public List<TaskFailed> getTaskFailed() {
        return taskFailed;
    }

    public List<String> getSrcPath() {
        return srcPath;
    }

    public String getToPath() {
        return toPath;
    }

    public long getEndTime() {
        return endTime;
    }

    public int getTotal() {
        return total;
    }
}
