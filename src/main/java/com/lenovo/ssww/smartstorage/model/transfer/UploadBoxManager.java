package com.lenovo.ssww.smartstorage.model.transfer;

import com.lenovo.ssww.smartstorage.db.bean.SafeBoxTrans;
import com.lenovo.ssww.smartstorage.db.dao.SafeBoxTransferDao;
import com.lenovo.ssww.smartstorage.model.LoginEliSt;
import com.lenovo.ssww.smartstorage.model.LoginManage;
import com.lenovo.ssww.smartstorage.utils.EmptyUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Singleton queue of safe-box uploads, the counterpart of UploadManager: a queue thread starts one
 * UploadFileThread per WAIT element, never more than getConcurrent() at a time. Both lists are
 * guarded by transferList, which the queue thread waits on. UploadFileApi writes the history
 * (SafeBoxTransferDao, type 2); that table has no status column, so pauses are not stored.
 */
public class UploadBoxManager extends BaseTransferManager<UploadElement> {

    private static final UploadBoxManager INSTANCE = new UploadBoxManager();

    private final List<UploadFileThread> threadList = new ArrayList<>();

    private final HandlerQueueThread handlerQueueThread = new HandlerQueueThread();

    /**
     * A finished upload frees its slot; a completed one leaves the queue, others stay for
     * resume, retry or clear.
     */
    private final OnTransferResultListener<UploadElement> mUploadResultListener = new OnTransferResultListener<UploadElement>() {
        @Override
        public void onResult(UploadElement result) {
            boolean removed = false;
            synchronized (transferList) {
                Iterator<UploadFileThread> iterator = threadList.iterator();
                while (iterator.hasNext()) {
                    if (iterator.next().getElement() == result) {
                        iterator.remove();
                        break;
                    }
                }
                result.setTime(System.currentTimeMillis());
                if (result.getState() == TransferState.COMPLETE) {
                    removed = transferList.remove(result);
                }
                transferList.notify();
            }
            if (removed) {
                notifyTransferComplete(result);
                notifyTransferCount();
            }
        }
    };

    private UploadBoxManager() {
        super(false, 3);
        handlerQueueThread.start();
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

    @Override
    public int enqueue(UploadElement element) {
        if (element == null) {
            return -1;
        }
        synchronized (transferList) {
            transferList.add(element);
            transferList.notify();
        }
        notifyTransferCount();
        return element.hashCode();
    }

    @Override
    public int cancel(String srcPath) {
        return remove(findElement(srcPath));
    }

    public void cancelByPid(String pid) {
        remove(findElementByPid(pid));
    }

    private int remove(UploadElement element) {
        if (element == null) {
            return -1;
        }
        synchronized (transferList) {
            stopUploadThread(element);
            if (!transferList.remove(element)) {
                return -1;
            }
            transferList.notify();
        }
        notifyTransferCount();
        return element.hashCode();
    }

    /**
     * Empties the queue; the history stays, unlike clearUpload().
     */
    @Override
    public boolean cancel() {
        synchronized (transferList) {
            stopAllUploadThread();
            transferList.clear();
        }
        notifyTransferCount();
        return true;
    }

    /**
     * Also deletes the unfinished safe-box upload history of the logged-in user and device.
     */
    public boolean clearUpload() {
        cancel();
        LoginEliSt loginEliSt = LoginManage.getInstance().getLoginEliSt();
        if (loginEliSt != null && loginEliSt.getUserInfo() != null && loginEliSt.getDevice() != null) {
            SafeBoxTransferDao.clear(loginEliSt.getUserInfo().getUid(), loginEliSt.getDevice().getSn(), 2, false);
        }
        return true;
    }

    @Override
    public boolean pause() {
        synchronized (transferList) {
            stopAllUploadThread();
        }
        return true;
    }

    @Override
    public boolean pause(String srcPath) {
        return pause(findElement(srcPath));
    }

    public void pauseByPid(String pid) {
        pause(findElementByPid(pid));
    }

    private boolean pause(UploadElement element) {
        if (element == null) {
            return false;
        }
        synchronized (transferList) {
            stopUploadThread(element);
            element.setState(TransferState.PAUSE);
            transferList.notify();
        }
        return true;
    }

    /**
     * Every element not uploading goes back to WAIT, failed ones included.
     */
    @Override
    public boolean resume() {
        synchronized (transferList) {
            for (UploadElement element : transferList) {
                if (element.getState() != TransferState.START) {
                    element.setState(TransferState.WAIT);
                }
            }
            transferList.notify();
        }
        return true;
    }

    @Override
    public boolean resume(String srcPath) {
        return resume(findElement(srcPath));
    }

    public boolean resumeByPid(String pid) {
        return resume(findElementByPid(pid));
    }

    private boolean resume(UploadElement element) {
        if (element == null) {
            return false;
        }
        synchronized (transferList) {
            element.setState(TransferState.WAIT);
            transferList.notify();
        }
        return true;
    }

    @Override
    public boolean retry() {
        synchronized (transferList) {
            for (UploadElement element : transferList) {
                if (element.getState() == TransferState.FAILED) {
                    element.setState(TransferState.WAIT);
                }
            }
            transferList.notify();
        }
        return true;
    }

    @Override
    public boolean clear() {
        synchronized (transferList) {
            Iterator<UploadElement> iterator = transferList.iterator();
            while (iterator.hasNext()) {
                if (iterator.next().getState() == TransferState.FAILED) {
                    iterator.remove();
                }
            }
        }
        notifyTransferCount();
        return true;
    }

    @Override
    public UploadElement findElement(String srcPath) {
        synchronized (transferList) {
            for (UploadElement element : transferList) {
                if (element.getSrcPath().equals(srcPath)) {
                    return element;
                }
            }
        }
        return null;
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

    @Override
    public List<UploadElement> getTransferList() {
        synchronized (transferList) {
            return new ArrayList<>(transferList);
        }
    }

    /**
     * Queues the unfinished safe-box uploads stored for the logged-in user and device whose file
     * still exists.
     */
    public void initUploadRecord() {
        LoginEliSt loginEliSt = LoginManage.getInstance().getLoginEliSt();
        if (loginEliSt == null || loginEliSt.getUserInfo() == null || loginEliSt.getDevice() == null) {
            return;
        }
        List<SafeBoxTrans> list = SafeBoxTransferDao.all(loginEliSt.getUserInfo().getUid(), loginEliSt.getDevice().getSn(), 2, false);
        for (SafeBoxTrans trans : list) {
            File file = new File(trans.getSrcPath());
            if (file.exists()) {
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
     * Stops every upload and ends the queue thread.
     */
    @Override
    public void onDestroy() {
        notifyTransferCount();
        handlerQueueThread.isRunning = false;
        synchronized (transferList) {
            stopAllUploadThread();
        }
        handlerQueueThread.interrupt();
    }

    /**
     * Call with transferList held. Stops every upload and marks every element PAUSE.
     */
    private void stopAllUploadThread() {
        for (UploadFileThread thread : threadList) {
            thread.stopUpload();
        }
        threadList.clear();
        for (UploadElement element : transferList) {
            element.setState(TransferState.PAUSE);
        }
    }

    /**
     * Call with transferList held.
     */
    private void stopUploadThread(UploadElement element) {
        Iterator<UploadFileThread> iterator = threadList.iterator();
        while (iterator.hasNext()) {
            UploadFileThread thread = iterator.next();
            if (thread.getElement() == element) {
                thread.stopUpload();
                iterator.remove();
            }
        }
    }

    private class HandlerQueueThread extends Thread {

        private volatile boolean isRunning = true;

        @Override
        public void run() {
            while (isRunning) {
                synchronized (transferList) {
                    UploadElement next = null;
                    if (threadList.size() < getConcurrent()) {
                        for (UploadElement element : transferList) {
                            if (element.getState() == TransferState.WAIT) {
                                next = element;
                                break;
                            }
                        }
                    }
                    if (next == null) {
                        try {
                            transferList.wait();
                        } catch (InterruptedException e) {
                        }
                        continue;
                    }
                    // Each thread gets the login as it is when the thread starts.
                    UploadFileThread thread = new UploadFileThread(next, LoginManage.getInstance().getLoginEliSt(), mUploadResultListener);
                    next.setState(TransferState.START);
                    threadList.add(thread);
                    thread.start();
                }
            }
        }
    }
}
