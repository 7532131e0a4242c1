/*
 * Queues document files for upload and runs them through one dispatcher thread that allows a
 * single upload at a time. Folder scans and recursive file watchers both add UploadElement entries
 * to the shared transferList, and each addition raises mTaskTotal. The dispatcher takes WAIT
 * entries, marks them START and gives each to an UploadFileThread. That thread's callbacks update
 * the per-file speed list and, when it finishes, remove the entry and wake the dispatcher again.
 * Pause, resume, retry and cancel change element states under the transferList lock and then
 * notify the dispatcher, and startBackup is what begins scanning and watching.
 */
package com.lenovo.ssww.smartstorage.model.backup.file;

import android.content.Context;
import android.os.FileObserver;

import com.lenovo.ssww.smartstorage.constant.Constants;
import com.lenovo.ssww.smartstorage.db.bean.BackupFile;
import com.lenovo.ssww.smartstorage.db.dao.BackupFileDao;
import com.lenovo.ssww.smartstorage.model.LoginEliSt;
import com.lenovo.ssww.smartstorage.model.LoginManage;
import com.lenovo.ssww.smartstorage.model.backup.BackupType;
import com.lenovo.ssww.smartstorage.model.transfer.BaseTransferElement;
import com.lenovo.ssww.smartstorage.model.transfer.BaseTransferManager;
import com.lenovo.ssww.smartstorage.model.transfer.OnTransferFileListener;
import com.lenovo.ssww.smartstorage.model.transfer.TransferState;
import com.lenovo.ssww.smartstorage.model.transfer.UploadElement;
import com.lenovo.ssww.smartstorage.model.transfer.UploadFileThread;
import com.lenovo.ssww.smartstorage.utils.EmptyUtils;
import com.lenovo.ssww.smartstorage.utils.FileUtils;
import com.lenovo.ssww.smartstorage.utils.NetCheckUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class BackupDocManager extends BaseTransferManager<UploadElement> {

    private static final String TAG = "BackupDocManager";
    private Context context;
    private LoginEliSt mLoginEliSt = null;
    private ScanningFileThread mScanFileThread = null;
    /**
     * Running count of files queued by scans and watchers; only cancel() resets it, and finished
     * uploads do not lower it.
     */
    private int mTaskTotal = 0;


    /**
     * Receives a finished folder scan and appends its elements under the transferList lock. The
     * backing-up flag is then taken from the state of the first scanned element: a PAUSE element
     * clears the flag and any other state sets it.
     */
    private final ScanningFileThread.OnScanFileListener mScanListener = new ScanningFileThread.OnScanFileListener() {
        @Override
        public void onComplete(ArrayList<UploadElement> scaningFileList, int scaningCount) {
            synchronized (transferList) {
                transferList.addAll(scaningFileList);
                mTaskTotal += scaningCount;

                if (!EmptyUtils.isEmpty(scaningFileList)) {
                    BaseTransferElement element = scaningFileList.get(0);
                    handlerQueueThread.isBackingUp = element.getState() != TransferState.PAUSE ? true : false;
                }
            }

            try {
                Thread.sleep(10);

            } catch (InterruptedException e) {
            }

            // The dispatcher is woken outside the transferList lock; it moves on only if a WAIT
            // element is queued or this notify reaches it while it waits on the list.
            handlerQueueThread.notifyNewUploadTask();
            notifyTransferCount();
        }

    };

    private final List<RecursiveFileObserver> mFileObserverList = new ArrayList<RecursiveFileObserver>();
    /**
     * Called for each created or moved-in path under a watched folder.
     */
    private final RecursiveFileObserver.OnObserverCallback mObserverListener = new RecursiveFileObserver.OnObserverCallback() {

        @Override
        public void onAdd(BackupFile backupFile, File addFile) {

            // Only regular files that FileUtils.isDoc rejects are dropped; directories and paths
            // that are no longer files get past this check and are queued.
            if (addFile.isFile() && !FileUtils.isDoc(addFile.getName())) return;

            String parentPath = Constants.getDocBackupPath();

            UploadElement element = new UploadElement(
                    addFile, parentPath, true, "backup");

            synchronized (transferList) {

                // While backup is stopped, new files are queued as PAUSE, so they wait for
                // resume() instead of being dispatched.
                if (!handlerQueueThread.isBackingUp)
                    element.setState(TransferState.PAUSE);

                transferList.add(element);
                mTaskTotal++;
                handlerQueueThread.notifyNewUploadTask();
                notifyTransferCount();
            }
        }

    };

    /**
     * Upload callbacks: start and progress keep mCurElementList current for getSpeed(), and
     * completion frees the dispatcher slot before the element is removed and listeners are told.
     */
    private final OnTransferFileListener<UploadElement> mUploadProgressListener = new OnTransferFileListener<UploadElement>() {

        @Override
        public void onStart(String url, UploadElement element) {
            updateElement(0, element);
        }

        @Override
        public void onTransmission(String url, UploadElement element) {
            updateElement(1, element);
        }

        @Override
        public void onComplete(String url, UploadElement element) {
            // Frees the element's slot in mThreadList and wakes the dispatcher if it is waiting
            // for a free slot.
            handlerQueueThread.notifyStopUploadTask(element);

            synchronized (transferList) {

                element.setTime(System.currentTimeMillis());

                if (element.getState() == TransferState.COMPLETE) {

                    long lastModified = element.getFile().lastModified();
                    String filePath = element.getSrcPath();
                    // Cuts off the file name and the separator before it to get the parent folder;
                    // for example, /sdcard/Docs/a.pdf with the name a.pdf gives /sdcard/Docs,
                    // which is then looked up as a DOC backup path.
                    String key = filePath.substring(0, filePath.lastIndexOf(element.getSrcName()) - 1);
                    BackupFile info = BackupFileDao.getBackupInfo(mLoginEliSt.getUserInfo().getUid(), mLoginEliSt.getDevice().getSn(), key, BackupType.DOC);
                    // The stored time only moves forward: a newer file modification time replaces
                    // it, and an older or equal one leaves it unchanged.
                    if (info != null && (lastModified > info.getTime())) {
                        info.setTime(lastModified);
                        // If the update fails, the element is still removed below, and later
                        // scans may queue the file again.
                        BackupFileDao.update(info);
                    }

                    transferList.remove(element);
                    notifyTransferComplete(element);

                    notifyTransferCount();


                } else {
                    // Any other end state also removes the element and reports it the same way,
                    // without touching the backup record.
                    transferList.remove(element);
                    notifyTransferComplete(element);

                    notifyTransferCount();
                }
            }

            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
            }

            // Drops the element from the speed list after it has left the queue, so getSpeed() no
            // longer counts it.
            updateElement(-1, element);

            handlerQueueThread.notifyNewUploadTask();
        }
    };

    private final HandlerQueueThread handlerQueueThread;
    private ArrayList<BaseTransferElement> mCurElementList = null;

    /**
     * Concurrency is fixed at one upload. The login and context are stored only when the
     * dispatcher is not yet running, which always holds for the thread built just above.
     */
    public BackupDocManager(LoginEliSt loginEliSt, Context context) {
        super(true);

        handlerQueueThread = new HandlerQueueThread(
                transferList, mUploadProgressListener);

        setConcurrent(1);

        if (!handlerQueueThread.isRunning) {
            mLoginEliSt = loginEliSt;
            this.context = context;
            handlerQueueThread.start();
        }
    }

    /**
     * Step 0 adds the element, step 1 copies its speed onto entries with the same source name
     * (case-insensitive), and step -1 removes all such entries. When the list is null or empty,
     * the element is added whatever the step is, so the first call of any kind creates the list.
     */
    private synchronized void updateElement(int step, BaseTransferElement element) {
        if (EmptyUtils.isEmpty(mCurElementList)) {
            mCurElementList = new ArrayList<BaseTransferElement>();
            mCurElementList.add(element);
            return;
        }

        //waitting mCurElementList lock...
        synchronized (mCurElementList) {

            switch (step) {
                case 0:
                    mCurElementList.add(element);
                    break;

                default:
                    Iterator<BaseTransferElement> iter = mCurElementList.iterator();
                    while (iter.hasNext()) {
                        BaseTransferElement node = iter.next();

                        if (node.getSrcName().equalsIgnoreCase(element.getSrcName())) {
                            switch (step) {
                                case 1:
                                    node.setSpeed(element.getSpeed());
                                    break;

                                case -1:
                                    iter.remove();

                                    break;
                            }
                        }
                    }
                    break;
            }

        }

    }

    /**
     * Adds one more folder. The scan thread is given the path if a scan thread exists, and a
     * watcher starts only if a DOC backup record matches this user, device and path.
     */
    public void addBackup(String backupPath) {

        if (handlerQueueThread == null) return;

        if (mScanFileThread != null)
            mScanFileThread.setBackupFile(backupPath);

        BackupFile backupInfo = BackupFileDao.getBackupInfo(mLoginEliSt.getUserInfo().getUid(), mLoginEliSt.getDevice().getSn(), backupPath, BackupType.DOC);
        if (backupInfo != null) {

            RecursiveFileObserver observer = new RecursiveFileObserver(
                    backupInfo, backupInfo.getPath(),
                    FileObserver.CREATE | FileObserver.MOVED_TO,
                    mObserverListener);

            mFileObserverList.add(observer);

            observer.startWatching();
        }
    }

    /**
     * Removes only FAILED elements; waiting, paused and running ones stay. Always returns true.
     */
    @Override
    public boolean clear() {
        if (transferList != null) {
            synchronized (transferList) {
                Iterator<UploadElement> iter = transferList.iterator();
                while (iter.hasNext()) {
                    UploadElement element = iter.next();
                    if (element.getState() == TransferState.FAILED)
                        iter.remove();
                }
            }
        }
        return true;
    }

    /**
     * A running element's upload thread is stopped first. Returns the element's hashCode as its id
     * if it was removed, otherwise -1; the dispatcher is woken only when a running slot was freed.
     */
    @Override
    public int cancel(String srcPath) {
        UploadElement element = findElement(srcPath);
        if (element != null) {
            boolean isRunning = element.getState() == TransferState.START ? true : false;
            if (isRunning && handlerQueueThread != null) {
                handlerQueueThread.stopUploadThread(element);
            }

            synchronized (transferList) {

                if (transferList.remove(element)) {
                    if (isRunning) {
                        handlerQueueThread.notifyNewUploadTask();
                    }

                    notifyTransferCount();

                    return element.hashCode();
                }
            }
        }
        return -1;
    }

    /**
     * Adds up the speeds of the elements tracked in mCurElementList, or returns 0 when none are
     * tracked. The method lock, shared with updateElement, keeps the list from being replaced
     * during the sum.
     */
    public synchronized long getSpeed() {

        if (EmptyUtils.isEmpty(mCurElementList)) return 0;

        long speed = 0;

        //waitting mCurElementList lock...
        synchronized (mCurElementList) {
            Iterator<BaseTransferElement> iter = mCurElementList.iterator();
            while (iter.hasNext()) {
                BaseTransferElement node = iter.next();
                speed += node.getSpeed();
            }
        }

        return speed;
    }

    public long getSpeedBackup() {
        return 0;
    }

    public int getTaskTotal() {
        return mTaskTotal;
    }

    @Override
    public List<UploadElement> getTransferList() {
        synchronized (transferList) {
            // The copy is first filled with nulls up to the source size, because Collections.copy
            // needs a destination at least as long as the source; every slot is then overwritten,
            // giving a snapshot.
            List<UploadElement> mList = new ArrayList(Arrays.asList(new UploadElement[transferList.size()]));
            Collections.copy(mList, transferList);

            return mList;

        }
    }

    public boolean isBackingUp() {
        if (handlerQueueThread != null) {
            return handlerQueueThread.isBackingUp();
        }
        return false;
    }

    /**
     * Stops the dispatcher and all uploads, then the scan thread if it is still alive, then every
     * watcher.
     */
    @Override
    public void onDestroy() {
        notifyTransferCount();
        handlerQueueThread.stopThread();

        if (mScanFileThread != null && mScanFileThread.isAlive()) {
            mScanFileThread.stopScanThread();
            mScanFileThread = null;
        }

        synchronized (transferList) {
            for (RecursiveFileObserver observer : mFileObserverList)
                observer.stopWatching();

            mFileObserverList.clear();
        }
    }

    /**
     * Exact, case-sensitive match on the source path; returns the first match or null.
     */
    @Override
    public UploadElement findElement(String srcPath) {
        synchronized (transferList) {
            Iterator<UploadElement> iter = transferList.iterator();
            while (iter.hasNext()) {
                UploadElement node = iter.next();

                if (node.getSrcPath().equals(srcPath)) {
                    return node;
                }
            }
        }
        return null;
    }

    /**
     * Stops the element's upload if it is running and marks it PAUSE; a freed slot wakes the
     * dispatcher so the next WAIT element can start.
     */
    @Override
    public boolean pause(String srcPath) {
        UploadElement element = findElement(srcPath);
        if (element == null) return false;

        boolean isRunning = element.getState() == TransferState.START ? true : false;
        if (isRunning && handlerQueueThread != null) {
            handlerQueueThread.stopUploadThread(element);
        }

        element.setOffset(element.getOffset());
        element.setState(TransferState.PAUSE);

        if (isRunning) handlerQueueThread.notifyNewUploadTask();
        return true;
    }

    /**
     * Stops every upload, marks every queued element PAUSE and stores status 0 for the user's DOC
     * backups.
     */
    @Override
    public boolean pause() {
        if (handlerQueueThread != null) {
            handlerQueueThread.stopAllUploadThread();
            setBackupStatus(0);
        }
        return true;
    }

    public void setBackupStatus(int status) {
        BackupFileDao.update(mLoginEliSt.getUserInfo().getUid(), mLoginEliSt.getDevice().getSn(), BackupType.DOC, status);
    }

    /**
     * Stops uploads and scanning, empties the queue, resets the task total and stops all watchers;
     * startBackup must run again before anything is watched.
     */
    @Override
    public boolean cancel() {
        if (handlerQueueThread != null) {
            handlerQueueThread.stopAllUploadThread();
        }

        if (mScanFileThread != null && mScanFileThread.isAlive()) {
            mScanFileThread.stopScanThread();
            mScanFileThread = null;
        }

        synchronized (transferList) {
            transferList.clear();
            mTaskTotal = 0;

            if (mFileObserverList != null) {
                for (RecursiveFileObserver observer : mFileObserverList)
                    observer.stopWatching();

                mFileObserverList.clear();

            }
        }

        notifyTransferCount();

        return true;
    }

    /**
     * Turns FAILED elements back into WAIT and leaves PAUSE elements paused. START elements are
     * counted, and the dispatcher is woken only if fewer than the concurrency limit are running.
     */
    @Override
    public boolean retry() {
        if (transferList != null) {
            synchronized (transferList) {

                boolean isRunning = false;
                int concurrentCount = 0;

                Iterator<UploadElement> iter = transferList.iterator();
                while (iter.hasNext()) {
                    UploadElement element = iter.next();

                    isRunning = element.getState() == TransferState.START ? true : false;
                    if (isRunning) {
                        concurrentCount++;
                        continue;
                    }

                    if (element.getState() == TransferState.FAILED) {
                        element.setOffset(element.getOffset());
                        element.setState(TransferState.WAIT);
                    }
                }

                if (concurrentCount < getConcurrent()) {
                    handlerQueueThread.notifyNewUploadTask();
                }
            }
        }
        return true;
    }

    /**
     * Sets WAIT whatever the current state is.
     */
    @Override
    public boolean resume(String srcPath) {
        BaseTransferElement element = findElement(srcPath);
        if (element == null) return false;

        element.setState(TransferState.WAIT);
        handlerQueueThread.notifyNewUploadTask();
        return true;
    }

    /**
     * Stores status 1, sets the backing-up flag and moves every element that is not running to
     * WAIT, FAILED and PAUSE alike. For example, with one START element and a limit of 1, no
     * notify is sent because no slot is free.
     */
    @Override
    public boolean resume() {

        if (transferList != null) {
            setBackupStatus(1);
            synchronized (transferList) {

                handlerQueueThread.isBackingUp = true;

                BaseTransferElement element = null;
                boolean isRunning = false;
                int concurrentCount = 0;

                Iterator<UploadElement> iter = transferList.iterator();
                while (iter.hasNext()) {
                    element = iter.next();

                    element.setOffset(element.getOffset());

                    isRunning = element.getState() == TransferState.START ? true : false;
                    if (isRunning) {
                        concurrentCount++;
                        continue;
                    }

                    element.setState(TransferState.WAIT);
                }

                if (concurrentCount < getConcurrent()) {
                    handlerQueueThread.notifyNewUploadTask();
                }
            }
        }

        return true;
    }

    /**
     * Returns -1 for null or a refused add, otherwise the element's hashCode, the same id that
     * cancel(String) returns.
     */
    @Override
    public int enqueue(UploadElement element) {
        if (element == null) return -1;

        synchronized (transferList) {
            if (!transferList.add(element)) return -1;

            handlerQueueThread.notifyNewUploadTask();

            notifyTransferCount();

            return element.hashCode();
        }
    }

    /**
     * Dispatcher thread: it shares the manager's transferList as mUploadList and keeps one
     * UploadFileThread per running element in mThreadList. Locks are taken in the order this then
     * mThreadList, or mUploadList then mThreadList.
     */
    private class HandlerQueueThread extends Thread {
        private final List<UploadElement> mUploadList;
        private final List<UploadFileThread> mThreadList;
        private static final String TAG = "Backup HandlerQueue";
        private boolean isRunning = false;

        private OnTransferFileListener<UploadElement> progressListener = null;


        /**
         * Global pause flag: the watcher callback reads it to queue new files as PAUSE. It is set
         * by start, resume(), startBackup and the scan listener, and cleared by the stop methods.
         */
        private boolean isBackingUp = true;

        public HandlerQueueThread(List<UploadElement> uploadList,
                                  OnTransferFileListener<UploadElement> listener) {
            mUploadList = uploadList;
            mThreadList = new ArrayList<UploadFileThread>();
            progressListener = listener;
        }

        /**
         * Stops each running upload and drops it from mThreadList, then, under the list lock,
         * marks every queued element PAUSE.
         */
        private synchronized void stopAllUploadThread() {
            isBackingUp = false;
            ArrayList<UploadElement> uploadList = new ArrayList<UploadElement>();

            //weiting mThreadList lock...
            synchronized (mThreadList) {
                Iterator<UploadFileThread> iter = mThreadList.iterator();
                while (iter.hasNext()) {
                    UploadFileThread thread = iter.next();
                    uploadList.add(thread.getElement());
                    thread.stopUpload();
                    iter.remove();
                }
            }

            //waiting mUploadList lock...
            synchronized (mUploadList) {
                mUploadList.addAll(0, uploadList);

                Iterator<UploadElement> iter = mUploadList.iterator();
                while (iter.hasNext()) {
                    UploadElement element = iter.next();

                    element.setOffset(element.getLength());
                    element.setState(TransferState.PAUSE);
                }
            }
        }

        /**
         * Stops and forgets the single upload thread whose element is this exact instance; the
         * element's state is left as it is.
         */
        private synchronized void stopUploadThread(UploadElement element) {
            //waiting mThreadList lock...
            synchronized (mThreadList) {
                Iterator<UploadFileThread> iter = mThreadList.iterator();
                while (iter.hasNext()) {
                    UploadFileThread thread = iter.next();
                    if (thread.getElement() == element) {
                        thread.stopUpload();
                        iter.remove();
                        break;
                    }
                }
            }
        }

        public boolean isBackingUp() {
            if (isBackingUp) return true;
            return false;
        }

        public void notifyNewUploadTask() {
            //waiting mUploadList lock...
            synchronized (mUploadList) {
                mUploadList.notify();
            }
        }


        /**
         * Called from the completion callback; notify on this wakes run() if it is waiting for a
         * free slot.
         */
        public void notifyStopUploadTask(UploadElement element) {
            synchronized (this) {
                //waitting mThreadList lock...
                synchronized (mThreadList) {
                    Iterator<UploadFileThread> it = mThreadList.iterator();

                    while (it.hasNext()) {
                        UploadFileThread thread = it.next();
                        if (thread.getElement() == element) {
                            it.remove();
                            break;
                        }
                    }

                }

                this.notify();
            }
        }

        /**
         * Each pass waits on this object while all slots are busy, then, unless a WAIT element is
         * queued, waits on the list for a new-task notify before dispatching.
         */
        public void run() {
            while (isRunning) {

                try {
                    synchronized (this) {
                        // Blocks while every slot is taken until notifyStopUploadTask wakes it; an
                        // interrupt, such as the one stopThread sends, ends the thread here.
                        if (mThreadList.size() >= getConcurrent()) {
                            this.wait();
                        }
                    }
                } catch (InterruptedException e) {
                    return;
                }

                //waiting mUploadList lock...
                try {
                    synchronized (mUploadList) {
                        if (mUploadList.stream().noneMatch(queued -> queued.getState() == TransferState.WAIT)) {
                            mUploadList.wait();
                        }
                    }

                } catch (InterruptedException e) {
                }

                // The limit is checked again, because a wake on the list does not mean a slot is
                // free.
                if (mThreadList.size() >= getConcurrent())
                    continue;

                // Reads the album-only-Wi-Fi setting. While it is on and Wi-Fi is unavailable, the
                // thread checks once a minute and reads the setting again each time.
                boolean isWifiOnly = mLoginEliSt.getUserSettings().getIsBackupAlbumOnlyWifi();
                while (isRunning && isWifiOnly && !NetCheckUtil.isWifiAvailable(context)) {
                    try {
                        Thread.sleep(60000);
                        isWifiOnly = mLoginEliSt.getUserSettings().getIsBackupAlbumOnlyWifi();
                    } catch (InterruptedException e) {
                    }
                }

                //waiting mUploadList lock...
                synchronized (mUploadList) {
                    Iterator<UploadElement> iter = mUploadList.iterator();

                    //waiting mThreadList lock...
                    synchronized (mThreadList) {
                        while (iter.hasNext()) {
                            UploadElement element = iter.next();

                            // Only WAIT elements start; PAUSE, FAILED and already-running START
                            // elements are skipped.
                            if (element.getState() != TransferState.WAIT) continue;

                            UploadFileThread uploadThread = new UploadFileThread(
                                    element, LoginManage.getInstance().getLoginEliSt(), progressListener);
                            // The state is set to START before the thread starts, so pause and
                            // cancel recognise it as holding a slot.
                            element.setState(TransferState.START);
                            uploadThread.start();

                            mThreadList.add(uploadThread);

                            // Stops starting uploads once the limit is reached, so with
                            // concurrency 1 only the first WAIT element is dispatched in each
                            // pass.
                            if (mThreadList.size() >= getConcurrent()) break;
                        }
                    }
                }
            }
        }

        /**
         * Guards against a second start; isRunning is set before super.start() so that the loop
         * condition in run holds from the first check.
         */
        public synchronized void start() {
            if (!isRunning) {
                isRunning = true;
                isBackingUp = true;
                super.start();
            }
        }

        /**
         * Clearing isRunning ends the loop, and the interrupt breaks a wait on this object; an
         * interrupt during the list wait or the Wi-Fi sleep is caught and ignored.
         */
        public void stopThread() {
            isRunning = false;
            isBackingUp = false;
            stopAllUploadThread();

            interrupt();
        }
    }

    /**
     * Reads the current login, loads every DOC backup record for this user and device, builds a
     * watcher per record, starts all watchers and then a new scan thread over the records. If the
     * login, user or device is missing, it returns early with the flag still set.
     */
    public void startBackup() {
        handlerQueueThread.isBackingUp = true;
        LoginEliSt loginEliSt = LoginManage.getInstance().getLoginEliSt();
        if (null == loginEliSt || null == loginEliSt.getUserInfo() || null == loginEliSt.getDevice()) {
            return;
        }
        List<BackupFile> list = BackupFileDao.all(loginEliSt.getUserInfo().getUid(), loginEliSt.getDevice().getSn(), BackupType.DOC);
        if (list != null) {

            boolean isContain = false;
            for (BackupFile backupFile : list) {
                RecursiveFileObserver temp = new RecursiveFileObserver(backupFile,
                        backupFile.getPath(),
                        FileObserver.CREATE | FileObserver.MOVED_TO,
                        mObserverListener);
                for (RecursiveFileObserver observer : mFileObserverList) {
                    if (observer == temp) {
                        isContain = true;
                        break;
                    } else {
                        isContain = false;
                    }
                }
                if (!isContain) {
                    mFileObserverList.add(temp);
                }
            }

            mScanFileThread = new ScanningFileThread(list,
                    mScanListener, BackupType.DOC);

            if (!EmptyUtils.isEmpty(mFileObserverList)) {
                for (RecursiveFileObserver observer : mFileObserverList) {
                    observer.startWatching();
                }
            }

            if (mScanFileThread != null) mScanFileThread.start();
        }
    }

    /**
     * Restarts backup: cancel() clears the queue and watchers, then startBackup() rebuilds them
     * from the stored records; the argument is not used.
     */
    public void stopBackup(BackupFile backupFile) {
        cancel();
        startBackup();
    }

}
