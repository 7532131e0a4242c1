package com.lenovo.ssww.smartstorage.model.transfer;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the transfer queues. transferList is created here, before a subclass's field
 * initializers run, and is the monitor the subclasses lock, wait and notify on.
 */
public abstract class BaseTransferManager<T extends BaseTransferElement> {

    protected final List<T> transferList = new ArrayList<>();

    private volatile int concurrent;

    /**
     * @param isBackup true for the backup queues; the base keeps no state for it
     */
    protected BaseTransferManager(boolean isBackup) {
        this(isBackup, 1);
    }

    protected BaseTransferManager(boolean isBackup, int concurrent) {
        this.concurrent = concurrent;
    }

    /**
     * Most transfers running at the same time.
     */
    public int getConcurrent() {
        return concurrent;
    }

    public void setConcurrent(int concurrent) {
        this.concurrent = concurrent;
    }

    /**
     * Called when the number of queued elements changes. The screens poll the lists, so nothing
     * is done here.
     */
    protected void notifyTransferCount() {
    }

    /**
     * Called when an element has left the queue after its transfer ended.
     */
    protected void notifyTransferComplete(T element) {
    }

    /**
     * @return the element's hashCode as handle, -1 when nothing was added
     */
    public abstract int enqueue(T element);

    /**
     * @return the hashCode of the removed element, -1 when none matched
     */
    public abstract int cancel(String srcPath);

    public abstract boolean cancel();

    public abstract boolean pause();

    public abstract boolean pause(String srcPath);

    public abstract boolean resume();

    public abstract boolean resume(String srcPath);

    public abstract boolean retry();

    /**
     * Removes the failed elements.
     */
    public abstract boolean clear();

    public abstract T findElement(String srcPath);

    /**
     * @return a copy of the queue
     */
    public abstract List<T> getTransferList();

    public abstract void onDestroy();
}
