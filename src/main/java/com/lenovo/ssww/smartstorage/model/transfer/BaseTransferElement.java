package com.lenovo.ssww.smartstorage.model.transfer;

/**
 * Data common to a queued transfer and a stored history row. Equality is identity: the queues
 * remove elements with list.remove and hand out hashCode() as the task handle.
 */
public abstract class BaseTransferElement {

    /**
     * Id of the history row, 0 when the element was not restored from one.
     */
    protected long id;
    protected String srcName;
    protected String srcPath;
    protected String toPath;
    protected String pid;
    protected String tmpName;
    protected long size;
    protected long length;
    protected long offset;
    protected long speed;
    protected long time;
    protected volatile TransferState state = TransferState.WAIT;
    protected TransferException exception = TransferException.NONE;

    public abstract boolean isDownload();

    public boolean isRecord() {
        return false;
    }

    public long getId() {
        return id;
    }

    public String getSrcName() {
        return srcName;
    }

    public String getSrcPath() {
        return srcPath;
    }

    public String getToPath() {
        return toPath;
    }

    public String getPid() {
        return pid;
    }

    public String getTmpName() {
        return tmpName;
    }

    public long getSize() {
        return size;
    }

    public long getLength() {
        return length;
    }

    public void setLength(long length) {
        this.length = length;
    }

    public long getOffset() {
        return offset;
    }

    public void setOffset(long offset) {
        this.offset = offset;
    }

    public long getSpeed() {
        return speed;
    }

    public void setSpeed(long speed) {
        this.speed = speed;
    }

    /**
     * Milliseconds, as System.currentTimeMillis().
     */
    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public TransferState getState() {
        return state;
    }

    public void setState(TransferState state) {
        this.state = state;
    }

    public TransferException getException() {
        return exception;
    }

    public void setException(TransferException exception) {
        this.exception = exception;
    }
}
