package com.lenovo.ssww.smartstorage.model.transfer;

import com.lenovo.ssww.smartstorage.db.bean.SafeBoxTrans;
import com.lenovo.ssww.smartstorage.db.dao.SafeBoxTransferDao;
import com.lenovo.ssww.smartstorage.model.LoginEliSt;
import com.lenovo.ssww.smartstorage.utils.EmptyUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Singleton queue of safe-box uploads, the counterpart of UploadManager: QueuedTransferManager
 * runs the queue, three UploadFileThreads at a time. UploadFileApi writes the history
 * (SafeBoxTransferDao, type 2); that table has no status column, so pauses are not stored.
 */
public class UploadBoxManager extends QueuedTransferManager<UploadElement, UploadFileThread> {

    private static final UploadBoxManager INSTANCE = new UploadBoxManager();

    private UploadBoxManager() {
        super(3);
    }

    public static UploadBoxManager getInstance() {
        return INSTANCE;
    }

    /**
     * Returns 1 when the elements were queued, -1 for a null or empty list.
     */
    public int enqueue(ArrayList<UploadElement> elements) {
        if (EmptyUtils.isEmpty(elements)) {
            return -1;
        }
        synchronized (transferList) {
            transferList.addAll(elements);
            transferList.notify();
        }
        notifyTransferCount();
        return 1;
    }

    public void cancelByPid(String pid) {
        remove(findElementByPid(pid));
    }

    /**
     * Also deletes the unfinished safe-box upload history of the logged-in user and device.
     */
    public boolean clearUpload() {
        return cancelAndClearHistory();
    }

    @Override
    protected void clearHistory(long uid, String sn) {
        SafeBoxTransferDao.clear(uid, sn, 2, false);
    }

    public void pauseByPid(String pid) {
        pause(findElementByPid(pid));
    }

    public boolean resumeByPid(String pid) {
        return resume(findElementByPid(pid));
    }

    /**
     * Elements without a pid never match.
     */
    private UploadElement findElementByPid(String pid) {
        synchronized (transferList) {
            for (UploadElement element : transferList) {
                if (!EmptyUtils.isEmpty(element.getPid()) && element.getPid().equals(pid)) {
                    return element;
                }
            }
        }
        return null;
    }

    /**
     * Queues the unfinished safe-box uploads stored for the logged-in user and device whose file
     * still exists.
     */
    public void initUploadRecord() {
        LoginEliSt loginEliSt = deviceLogin();
        if (loginEliSt == null) {
            return;
        }
        List<SafeBoxTrans> list = SafeBoxTransferDao.all(loginEliSt.getUserInfo().getUid(), loginEliSt.getDevice().getSn(), 2, false);
        for (SafeBoxTrans trans : list) {
            File file = new File(trans.getSrcPath());
            // An upload queued before this restore is already in the list.
            if (file.exists() && findElement(trans.getSrcPath()) == null) {
                UploadElement element = new UploadElement(file, trans.getToPath());
                element.setId(trans.getId());
                element.setPid(trans.getPid());
                element.setOverwrite(false);
                element.setLength(trans.getLength() == null ? 0 : trans.getLength());
                enqueue(element);
            }
        }
    }

    /**
     * A finished upload frees the slot of its own thread, so a thread stopped by a pause and
     * ending late leaves the slot of the thread a resume started alone.
     */
    @Override
    protected UploadFileThread newWorker(UploadElement element, LoginEliSt loginEliSt) {
        UploadFileThread[] worker = new UploadFileThread[1];
        worker[0] = new UploadFileThread(element, loginEliSt, result -> onWorkerEnd(worker[0], result));
        return worker[0];
    }

    @Override
    protected void stopWorker(UploadFileThread worker) {
        worker.stopUpload();
    }

    @Override
    protected UploadElement elementOf(UploadFileThread worker) {
        return worker.getElement();
    }
}
