/*
 * Turns a stored history row, from either the transfer history table or the safe-box table, into
 * an element for the transfer lists. Both public constructors pass the same ten columns to one
 * private constructor, which unboxes nullable numbers to 0, fixes the state at COMPLETE and maps
 * the stored exception name back to the enum.
 */
package com.lenovo.ssww.smartstorage.model.transfer;

import com.lenovo.ssww.smartstorage.db.bean.SafeBoxTrans;
import com.lenovo.ssww.smartstorage.db.bean.TransferHistory;

/**
 * A stored history row as shown in the transfer lists.
 */
public class TransferRecord extends BaseTransferElement {

    private final boolean isDownload;

    public TransferRecord(TransferHistory history) {
        this(history.getId(), history.getType(), history.getName(), history.getSrcPath(), history.getToPath(),
                history.getPid(), history.getSize(), history.getLength(), history.getTime(), history.getException());
    }

    public TransferRecord(SafeBoxTrans trans) {
        this(trans.getId(), trans.getType(), trans.getName(), trans.getSrcPath(), trans.getToPath(),
                trans.getPid(), trans.getSize(), trans.getLength(), trans.getTime(), trans.getException());
    }

    private TransferRecord(Long id, Integer type, String name, String srcPath, String toPath, String pid,
                           Long size, Long length, Long time, String exception) {
        this.id = unbox(id);
        // Only type 1 reads as a download; any other type, null included, gives isDownload()
        // false.
        this.isDownload = type != null && type == 1;
        this.srcName = name;
        this.srcPath = srcPath;
        this.toPath = toPath;
        this.pid = pid;
        this.size = unbox(size);
        this.length = unbox(length);
        this.time = unbox(time);
        this.state = TransferState.COMPLETE;
        // The row holds the exception's name; a null or unknown name reads as NONE.
        for (TransferException e : TransferException.values()) {
            // Comparing names rather than calling valueOf means a null or unknown name throws
            // nothing, since valueOf would throw IllegalArgumentException.
            if (e.name().equals(exception)) {
                this.exception = e;
            }
        }
    }

    /**
     * A null column becomes 0 instead of throwing a NullPointerException on auto-unboxing.
     */
    private static long unbox(Long value) {
        return value == null ? 0 : value;
    }

    @Override
    public boolean isDownload() {
        return isDownload;
    }

    @Override
    public boolean isRecord() {
        return true;
    }
}
