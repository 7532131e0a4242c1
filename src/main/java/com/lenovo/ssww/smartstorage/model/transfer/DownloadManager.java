package com.lenovo.ssww.smartstorage.model.transfer;

import com.lenovo.ssww.smartstorage.db.bean.TransferHistory;
import com.lenovo.ssww.smartstorage.db.dao.TransferHistoryDao;
import com.lenovo.ssww.smartstorage.model.LoginEliSt;
import com.lenovo.ssww.smartstorage.model.deviceapi.api.file.DownloadFileOneDeviceApi;
import com.lenovo.ssww.smartstorage.model.deviceapi.bean.file.OneFile;

import java.io.File;
import java.util.List;
import java.util.function.Consumer;

/**
 * Singleton download queue, built like UploadManager: QueuedTransferManager runs the queue, three
 * downloads at a time. DownloadFileOneDeviceApi writes the progress to the history (type 1); this
 * class writes the paused/running status.
 */
public class DownloadManager extends QueuedTransferManager<DownloadElement, DownloadManager.DownloadThread> {

    private static final DownloadManager INSTANCE = new DownloadManager();

    protected DownloadManager() {
        super(3);
    }

    public static DownloadManager getInstance() {
        return INSTANCE;
    }

    /**
     * Also deletes the unfinished download history of the logged-in user and device.
     */
    public boolean clearDownload() {
        return cancelAndClearHistory();
    }

    @Override
    protected void clearHistory(long uid, String sn) {
        TransferHistoryDao.clear(uid, sn, 1, false);
    }

    /**
     * Queues the unfinished downloads stored for the logged-in user and device. Status 0 becomes
     * PAUSE, any other WAIT.
     */
    public void initDownloadRecord() {
        LoginEliSt loginEliSt = deviceLogin();
        if (loginEliSt == null) {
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
     * Queues a stored download that is not queued yet. It resumes from the stored length if the temp file holds at least
     * that much, else from the start.
     */
    protected void restore(String srcPath, String name, String toPath, Long size, Long length, TransferState state) {
        // A download queued before this restore is already in the list.
        if (findElement(srcPath) != null) {
            return;
        }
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
    @Override
    protected synchronized void setTransStatus(DownloadElement element, int status) {
        if (element != null) {
            updateHistory(element, history -> history.setStatus(status));
            return;
        }
        LoginEliSt loginEliSt = deviceLogin();
        if (loginEliSt != null) {
            TransferHistoryDao.update(loginEliSt.getUserInfo().getUid(), loginEliSt.getDevice().getSn(), 1, status);
        }
    }

    /**
     * Stores the length a stopped download holds on the phone in its unfinished history row, so
     * that it resumes from there after the next login.
     */
    protected synchronized void storeLength(DownloadElement element) {
        updateHistory(element, history -> history.setLength(element.getOffset()));
    }

    /**
     * Applies change to the element's unfinished history rows of the logged-in user and device and
     * stores them.
     */
    private void updateHistory(DownloadElement element, Consumer<TransferHistory> change) {
        LoginEliSt loginEliSt = deviceLogin();
        if (loginEliSt == null) {
            return;
        }
        for (TransferHistory history : TransferHistoryDao.query(loginEliSt.getUserInfo().getUid(),
                loginEliSt.getDevice().getSn(), element.getSrcPath(), element.getToPath(), false)) {
            change.accept(history);
            TransferHistoryDao.update(history);
        }
    }

    @Override
    protected DownloadThread newWorker(DownloadElement element, LoginEliSt loginEliSt) {
        return new DownloadThread(element, loginEliSt);
    }

    @Override
    protected void stopWorker(DownloadThread worker) {
        worker.stopDownload();
    }

    @Override
    protected DownloadElement elementOf(DownloadThread worker) {
        return worker.element;
    }

    /**
     * A stopped download stores its length.
     */
    private void onDownloadEnd(DownloadThread thread) {
        DownloadElement element = thread.element;
        onWorkerEnd(thread, element);
        if (element.getState() == TransferState.PAUSE) {
            storeLength(element);
        }
    }

    protected class DownloadThread extends Thread {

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
