package com.lenovo.ssww.smartstorage.model.transfer;

import com.lenovo.ssww.smartstorage.db.bean.TransferHistory;
import com.lenovo.ssww.smartstorage.db.dao.TransferHistoryDao;
import com.lenovo.ssww.smartstorage.model.LoginEliSt;
import com.lenovo.ssww.smartstorage.model.LoginManage;
import com.lenovo.ssww.smartstorage.model.deviceapi.api.file.DownloadFileOneDeviceApi;
import com.lenovo.ssww.smartstorage.model.deviceapi.bean.file.OneFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Singleton download queue, built like UploadManager: a queue thread starts one download thread
 * per WAIT element, never more than getConcurrent() at a time. Both lists are guarded by
 * transferList, which the queue thread waits on. DownloadFileOneDeviceApi writes the progress to
 * the history (type 1); this class writes the paused/running status.
 */
public class DownloadManager extends BaseTransferManager<DownloadElement> {

    private static final DownloadManager INSTANCE = new DownloadManager();

    private final List<DownloadThread> threadList = new ArrayList<>();

    private final HandlerQueueThread handlerQueueThread = new HandlerQueueThread();

    protected DownloadManager() {
        super(false, 3);
        handlerQueueThread.start();
    }

    public static DownloadManager getInstance() {
        return INSTANCE;
    }

    @Override
    public int enqueue(DownloadElement element) {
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
        DownloadElement element;
        synchronized (transferList) {
            element = findElement(srcPath);
            if (element == null) {
                return -1;
            }
            stopThread(element);
            transferList.remove(element);
            transferList.notify();
        }
        notifyTransferCount();
        return element.hashCode();
    }

    /**
     * Empties the queue; the history stays, unlike clearDownload().
     */
    @Override
    public boolean cancel() {
        synchronized (transferList) {
            stopAllThread();
            transferList.clear();
        }
        notifyTransferCount();
        return true;
    }

    /**
     * Also deletes the unfinished download history of the logged-in user and device.
     */
    public boolean clearDownload() {
        cancel();
        LoginEliSt loginEliSt = LoginManage.getInstance().getLoginEliSt();
        if (loginEliSt != null && loginEliSt.getUserInfo() != null && loginEliSt.getDevice() != null) {
            clearHistory(loginEliSt.getUserInfo().getUid(), loginEliSt.getDevice().getSn());
        }
        return true;
    }

    protected void clearHistory(long uid, String sn) {
        TransferHistoryDao.clear(uid, sn, 1, false);
    }

    @Override
    public boolean pause() {
        synchronized (transferList) {
            stopAllThread();
        }
        setTransStatus(null, 0);
        return true;
    }

    @Override
    public boolean pause(String srcPath) {
        DownloadElement element;
        synchronized (transferList) {
            element = findElement(srcPath);
            if (element == null) {
                return false;
            }
            stopThread(element);
            element.setState(TransferState.PAUSE);
            transferList.notify();
        }
        setTransStatus(element, 0);
        return true;
    }

    /**
     * Every element not downloading goes back to WAIT, failed ones included.
     */
    @Override
    public boolean resume() {
        setTransStatus(null, 1);
        synchronized (transferList) {
            for (DownloadElement element : transferList) {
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
        DownloadElement element;
        synchronized (transferList) {
            element = findElement(srcPath);
            if (element == null) {
                return false;
            }
            element.setState(TransferState.WAIT);
            transferList.notify();
        }
        setTransStatus(element, 1);
        return true;
    }

    @Override
    public boolean retry() {
        synchronized (transferList) {
            for (DownloadElement element : transferList) {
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
            Iterator<DownloadElement> iterator = transferList.iterator();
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
    public DownloadElement findElement(String srcPath) {
        synchronized (transferList) {
            for (DownloadElement element : transferList) {
                if (element.getSrcPath().equals(srcPath)) {
                    return element;
                }
            }
        }
        return null;
    }

    @Override
    public List<DownloadElement> getTransferList() {
        synchronized (transferList) {
            return new ArrayList<>(transferList);
        }
    }

    /**
     * Stops every download and ends the queue thread.
     */
    @Override
    public void onDestroy() {
        notifyTransferCount();
        handlerQueueThread.isRunning = false;
        synchronized (transferList) {
            stopAllThread();
        }
        handlerQueueThread.interrupt();
    }

    /**
     * Queues the unfinished downloads stored for the logged-in user and device. Status 0 becomes
     * PAUSE, any other WAIT.
     */
    public void initDownloadRecord() {
        LoginEliSt loginEliSt = LoginManage.getInstance().getLoginEliSt();
        if (loginEliSt == null || loginEliSt.getUserInfo() == null || loginEliSt.getDevice() == null) {
            return;
        }
        List<TransferHistory> histories = TransferHistoryDao.all(loginEliSt.getUserInfo().getUid(), loginEliSt.getDevice().getSn(), 1, false);
        for (TransferHistory history : histories) {
            Integer status = history.getStatus();
            restore(history.getSrcPath(), history.getName(), history.getToPath(), history.getSize(), history.getLength(),
                    status != null && status == 0 ? TransferState.PAUSE : TransferState.WAIT);
        }
    }

    /**
     * Queues a stored download. It resumes from the stored length if the temp file holds at least
     * that much, else from the start.
     */
    protected void restore(String srcPath, String name, String toPath, Long size, Long length, TransferState state) {
        OneFile file = new OneFile();
        file.setPath(srcPath);
        file.setName(name);
        file.setSize(size == null ? 0 : size);
        DownloadElement element = new DownloadElement(file, toPath);
        File tmp = new File(toPath + File.separator + element.getTmpName());
        long offset = tmp.exists() && length != null ? Math.min(tmp.length(), length) : 0;
        element.setOffset(offset);
        element.setLength(offset);
        element.setState(state);
        enqueue(element);
    }

    /**
     * Writes the status of the unfinished history rows: all of this user and device when element
     * is null, else the element's row. Status 0 is restored as PAUSE.
     */
    protected synchronized void setTransStatus(DownloadElement element, int status) {
        LoginEliSt loginEliSt = LoginManage.getInstance().getLoginEliSt();
        if (loginEliSt == null || loginEliSt.getUserInfo() == null || loginEliSt.getDevice() == null) {
            return;
        }
        long uid = loginEliSt.getUserInfo().getUid();
        String sn = loginEliSt.getDevice().getSn();
        if (element == null) {
            TransferHistoryDao.update(uid, sn, 1, status);
        } else {
            for (TransferHistory history : TransferHistoryDao.query(uid, sn, element.getSrcPath(), element.getToPath(), false)) {
                history.setStatus(status);
                TransferHistoryDao.update(history);
            }
        }
    }

    /**
     * Stores the length a stopped download holds on the phone in its unfinished history row, so
     * that it resumes from there after the next login.
     */
    protected synchronized void storeLength(DownloadElement element) {
        LoginEliSt loginEliSt = LoginManage.getInstance().getLoginEliSt();
        if (loginEliSt == null || loginEliSt.getUserInfo() == null || loginEliSt.getDevice() == null) {
            return;
        }
        for (TransferHistory history : TransferHistoryDao.query(loginEliSt.getUserInfo().getUid(),
                loginEliSt.getDevice().getSn(), element.getSrcPath(), element.getToPath(), false)) {
            history.setLength(element.getOffset());
            TransferHistoryDao.update(history);
        }
    }

    /**
     * Call with transferList held. Stops every download and marks every element PAUSE.
     */
    private void stopAllThread() {
        for (DownloadThread thread : threadList) {
            thread.stopDownload();
        }
        threadList.clear();
        for (DownloadElement element : transferList) {
            element.setState(TransferState.PAUSE);
        }
    }

    /**
     * Call with transferList held.
     */
    private void stopThread(DownloadElement element) {
        Iterator<DownloadThread> iterator = threadList.iterator();
        while (iterator.hasNext()) {
            DownloadThread thread = iterator.next();
            if (thread.element == element) {
                thread.stopDownload();
                iterator.remove();
            }
        }
    }

    /**
     * A finished download frees its slot; a completed one leaves the queue, others stay for
     * resume, retry or clear. A stopped one stores its length.
     */
    private void onDownloadEnd(DownloadThread thread) {
        DownloadElement element = thread.element;
        boolean removed = false;
        synchronized (transferList) {
            threadList.remove(thread);
            element.setTime(System.currentTimeMillis());
            if (element.getState() == TransferState.COMPLETE) {
                removed = transferList.remove(element);
            }
            transferList.notify();
        }
        if (removed) {
            notifyTransferComplete(element);
            notifyTransferCount();
        } else if (element.getState() == TransferState.PAUSE) {
            storeLength(element);
        }
    }

    private class HandlerQueueThread extends Thread {

        private volatile boolean isRunning = true;

        @Override
        public void run() {
            while (isRunning) {
                synchronized (transferList) {
                    DownloadElement next = null;
                    if (threadList.size() < getConcurrent()) {
                        for (DownloadElement element : transferList) {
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
                    DownloadThread thread = new DownloadThread(next, LoginManage.getInstance().getLoginEliSt());
                    next.setState(TransferState.START);
                    threadList.add(thread);
                    thread.start();
                }
            }
        }
    }

    private class DownloadThread extends Thread {

        private final DownloadElement element;
        private final LoginEliSt loginEliSt;
        private volatile DownloadFileOneDeviceApi api;
        private volatile boolean isInterrupt = false;

        DownloadThread(DownloadElement element, LoginEliSt loginEliSt) {
            this.element = element;
            this.loginEliSt = loginEliSt;
        }

        @Override
        public void run() {
            try {
                api = new DownloadFileOneDeviceApi(loginEliSt, element);
                // download() clears the api's stop flag when it starts, so a stop that came
                // earlier is repeated at the first progress report.
                api.setOnDownloadFileListener(new OnTransferFileListener<DownloadElement>() {
                    @Override
                    public void onStart(String url, DownloadElement e) {
                    }

                    @Override
                    public void onTransmission(String url, DownloadElement e) {
                        if (isInterrupt) api.stopDownload();
                    }

                    @Override
                    public void onComplete(String url, DownloadElement e) {
                    }
                });
                if (!isInterrupt) {
                    api.download(true);
                }
            } catch (Exception e) {
                element.setState(TransferState.FAILED);
                element.setException(TransferException.UNKNOWN_EXCEPTION);
            }
            onDownloadEnd(this);
        }

        void stopDownload() {
            isInterrupt = true;
            DownloadFileOneDeviceApi downloadApi = api;
            if (downloadApi != null) {
                downloadApi.stopDownload();
            }
        }
    }
}
