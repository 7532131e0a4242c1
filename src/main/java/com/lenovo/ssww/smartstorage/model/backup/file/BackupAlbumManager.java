/*
 * Runs automatic album backup for the logged-in user and device, using the backup folders stored
 * in the database. Pictures reach the upload queue in two ways. A scanning thread reports files
 * that already exist through mScanListener, and recursive file observers report files created in
 * or moved into those folders through mObserverListener. HandlerQueueThread waits on the shared
 * transfer list for WAIT elements and for the network, then starts one UploadFileThread per
 * element, up to a concurrency limit the constructor sets to 1. Progress callbacks keep a list of
 * current elements for speed reporting. On completion the element is removed, its folder's stored
 * time is advanced and the dispatcher is woken for the next element.
 */
package com.lenovo.ssww.smartstorage.model.backup.file;

import android.content.Context;
import android.os.FileObserver;

import com.lenovo.ssww.smartstorage.MyApplication;
import com.lenovo.ssww.smartstorage.constant.Constants;
import com.lenovo.ssww.smartstorage.db.bean.BackupFile;
import com.lenovo.ssww.smartstorage.db.dao.BackupFileDao;
import com.lenovo.ssww.smartstorage.model.LoginEliSt;
import com.lenovo.ssww.smartstorage.model.LoginManage;
import com.lenovo.ssww.smartstorage.model.backup.BackupType;
import com.lenovo.ssww.smartstorage.model.transfer.BaseTransferElement;
import com.lenovo.ssww.smartstorage.model.transfer.BaseTransferManager;
import com.lenovo.ssww.smartstorage.model.transfer.OnTransferFileListener;
import com.lenovo.ssww.smartstorage.model.transfer.OnTransferResultListener;
import com.lenovo.ssww.smartstorage.model.transfer.TransferState;
import com.lenovo.ssww.smartstorage.model.transfer.UploadElement;
import com.lenovo.ssww.smartstorage.model.transfer.UploadFileThread;
import com.lenovo.ssww.smartstorage.service.OneSpaceService;
import com.lenovo.ssww.smartstorage.utils.EmptyUtils;
import com.lenovo.ssww.smartstorage.utils.FileUtils;
import com.lenovo.ssww.smartstorage.utils.NetCheckUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * The inherited transferList is the upload queue. Its monitor guards every change to the queue,
 * and the dispatcher thread also waits on it.
 */
public class BackupAlbumManager extends BaseTransferManager<UploadElement> {

    private static final String TAG = "BackupAlbumManager";

    /**
     * Login used for database lookups and for the Wi-Fi-only setting. The dispatcher replaces it
     * with the current login while it polls for network.
     */
    private LoginEliSt mLoginEliSt = null;

    private ScanningFileThread mScanFileThread = null;

    /**
     * Counts elements added by scans and by observers. Only cancel() resets it to 0; finished
     * uploads do not lower it, and enqueue() does not raise it.
     */
    private int mTaskTotal = 0;

    private Context context;


    /**
     * Field initializers run before this body, so handlerQueueThread already exists here and has
     * not started. A new instance therefore always stores the login and context and starts the
     * dispatcher.
     */
    public BackupAlbumManager(LoginEliSt loginEliSt,Context context) {
        super(true);
        setConcurrent(1);
        if (!handlerQueueThread.isRunning) {
            mLoginEliSt = loginEliSt;
            this.context = context;
            handlerQueueThread.start();
        }
    }
    private final ScanningFileThread.OnScanFileListener mScanListener = new ScanningFileThread.OnScanFileListener() {

        @Override
        public void onComplete(ArrayList<UploadElement> queryFiles, int total) {
            synchronized (transferList) {
                //add all new/edit upload element
                transferList.addAll(queryFiles);
                mTaskTotal += total;

                // The state of the first scanned element decides the backing-up flag, and that
                // flag decides whether observed files are queued paused. An empty result leaves
                // the flag unchanged.
                if (!EmptyUtils.isEmpty(queryFiles)) {
                    UploadElement element = queryFiles.get(0);
                    if (element.getState() != TransferState.PAUSE) {
                        handlerQueueThread.isBackingUp = true;
                    } else {
                        handlerQueueThread.isBackingUp = false;
                    }
                }

            }

            // An interrupt during this 10 ms pause is ignored. The dispatcher is still woken and
            // the count is still published, both outside the queue lock.
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
            }
            handlerQueueThread.notifyNewUploadTask();
            notifyTransferCount();
        }

    };

    /**
     * Observers started by startBackup() and addBackup(). Only cancel() stops and clears them.
     */
    private final List<RecursiveFileObserver> mFileObserverList = new ArrayList<RecursiveFileObserver>();

    private final RecursiveFileObserver.OnObserverCallback mObserverListener = new RecursiveFileObserver.OnObserverCallback() {

        @Override
        public void onAdd(BackupFile parent, File file) {
            if (file.isFile()) {
                // Directories, names beginning with "temp_" and files that are neither pictures
                // nor videos are ignored.
                if (FileUtils.isPictureFile(file.getName()) && !file.getName().startsWith("temp_")) {
                    String upBasePath = Constants.getPicBackupPath();
                    UploadElement element = new UploadElement(file, upBasePath, true, "backup");
                    // While backup is off, the picture is queued as PAUSE. The dispatcher starts
                    // only WAIT elements, so the picture stays queued until resume() sets it to
                    // WAIT.
                    if (!handlerQueueThread.isBackingUp) {
                        element.setState(TransferState.PAUSE);
                    }
                    synchronized (transferList) {
                        transferList.add(element);
                        mTaskTotal++;
                        handlerQueueThread.notifyNewUploadTask();
                        notifyTransferCount();
                    }
                } else if(FileUtils.isVideoFile(file.getName())) {
                    OneSpaceService oneSpaceService = MyApplication.getService();
                    if(oneSpaceService != null){
                        oneSpaceService.startBackupVideo();
                    }

                }
            }
        }
    };

    /**
     * Passed to every UploadFileThread the dispatcher creates, so these callbacks run on upload
     * threads.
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
            // Frees the concurrency slot first: this element's thread leaves the active list, and
            // the dispatcher, if it is waiting for a slot, is notified.
            handlerQueueThread.notifyStopUploadTask(element);

            synchronized (transferList) {
                element.setTime(System.currentTimeMillis());
                if (element.getState() == TransferState.COMPLETE) {
                    long time = element.getFile().lastModified();
                    String srcPath = element.getSrcPath();
                    // The source folder is the path up to the separator before the file name. For
                    // "/sdcard/DCIM/Camera/a.jpg" and "a.jpg", i is 20, so srcFolder is
                    // "/sdcard/DCIM/Camera".
                    int i = srcPath.lastIndexOf(element.getSrcName());
                    String srcFolder = srcPath.substring(0, i - 1);
                    LoginEliSt nowSt = mLoginEliSt;
                    BackupFile backupFile = BackupFileDao.getBackupInfo(nowSt.getUserInfo().getUid(), nowSt.getDevice().getSn(), srcFolder, BackupType.ALBUM);
                    if (backupFile != null) {
                        // Only moves the stored time forward, so the folder record keeps the
                        // newest lastModified among its uploaded files.
                        if (time > backupFile.getTime()) {
                            backupFile.setTime(time);
                            // If the update fails, the stored folder time stays as it was; the
                            // element is still removed and reported below.
                            BackupFileDao.update(backupFile);
                        }
                    }
                    // remove the finished element
                    transferList.remove(element);
                    notifyTransferComplete(element);
                    notifyTransferCount();
                } else {
                    // remove the finished element
                    transferList.remove(element);
                    notifyTransferComplete(element);
                    notifyTransferCount();
                }
            }

            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
            }
            // After the element has left the queue, it is dropped from the current-element list,
            // and the dispatcher is woken to start the next WAIT element.
            updateElement(-1, element);
            handlerQueueThread.notifyNewUploadTask();
        }

    };

    private final HandlerQueueThread handlerQueueThread = new HandlerQueueThread(transferList,
            mUploadProgressListener);

    /**
     * Elements whose uploads have started, with their last reported speeds. getSpeed() sums these
     * speeds.
     */
    private ArrayList<BaseTransferElement> mCurElementList = null;

    /**
     * Total recomputed by each state 1 or -1 call in updateElement().
     */
    private long speedSum = 0;

    /**
     * state: 0 = started, 1 = transmitting, -1 = completed
     */
    private synchronized void updateElement(int state, BaseTransferElement element) {

        // A null or empty list is replaced by a new list that holds the element, whatever the
        // state passed in.
        if (EmptyUtils.isEmpty(mCurElementList)) {
            mCurElementList = new ArrayList<BaseTransferElement>();
            mCurElementList.add(element);
        } else {
            synchronized (mCurElementList) {
                if (state == 0) {
                    mCurElementList.add(element);
                } else {
                    speedSum = 0;
                    for (Iterator<BaseTransferElement> iterator = mCurElementList
                            .iterator(); iterator.hasNext(); ) {
                        BaseTransferElement nowElement = iterator.next();
                        // Entries match by source name, ignoring case. For state 1 the new speed
                        // is copied onto each match; for state -1 each match is removed. Example:
                        // current entries a (100) and b (50), with a call (1, a at 120), give
                        // speedSum 120 + 50 = 170.
                        if (nowElement.getSrcName().equalsIgnoreCase(element.getSrcName())) {
                            if (state == 1) {
                                speedSum += element.getSpeed();
                                nowElement.setSpeed(element.getSpeed());
                            } else if (state == -1) {
                                speedSum += nowElement.getSpeed();
                                iterator.remove();

                            }
                        } else {
                            speedSum += nowElement.getSpeed();
                        }
                    }
                }
            }
        }
    }

    /**
     * Reflects the dispatcher's flag. pause() and cancel() clear it; startBackup() and resume()
     * set it.
     */
    public boolean isBackingUp() {
        if (handlerQueueThread != null) {
            return handlerQueueThread.isBackingUp();
        }
        return false;
    }

    /**
     * Stores the album backup status for the stored login's user and device. pause() writes 0 and
     * resume() writes 1.
     */
    public void setBackupStatus(int status){
        BackupFileDao.update(mLoginEliSt.getUserInfo().getUid(), mLoginEliSt.getDevice().getSn(), BackupType.ALBUM, status);
    }

    public void startBackup() {
        // The flag is set before the login check, so it stays true even when there is no current
        // login and the method returns without starting anything.
        handlerQueueThread.isBackingUp = true;
        LoginEliSt nowSt = LoginManage.getInstance().getLoginEliSt();
        if(nowSt == null || nowSt.getUserInfo() == null || nowSt.getDevice() == null){
            return;
        }
        // Reads the current login from LoginManage, not the login stored in this manager. With no
        // stored folder records, no observers or scanner are started.
        List<BackupFile> backupFilesList = BackupFileDao.all(nowSt.getUserInfo().getUid(), nowSt.getDevice().getSn(), BackupType.ALBUM);
        if (backupFilesList != null) {
            for (BackupFile backupFile : backupFilesList) {
                RecursiveFileObserver observer = new RecursiveFileObserver(backupFile,
                        backupFile.getPath(), (FileObserver.CREATE | FileObserver.MOVED_TO),
                        mObserverListener);
                boolean isAdd = false;
                for (RecursiveFileObserver recursiveFileObserver : mFileObserverList) {
                    if (recursiveFileObserver == observer) {
                        isAdd = true;
                        break;
                    }
                }
                if (!isAdd) {
                    mFileObserverList.add(observer);
                }
            }

            // The scanner gets every stored folder record, and its results come back through
            // mScanListener.onComplete.
            mScanFileThread = new ScanningFileThread(backupFilesList, mScanListener, BackupType.ALBUM);
            if (!EmptyUtils.isEmpty(mFileObserverList)) {
                // Every listed observer starts watching before the scan thread starts.
                for (RecursiveFileObserver observer : mFileObserverList) {
                    observer.startWatching();
                }
            }
            if (mScanFileThread != null)
                mScanFileThread.start();
        }
    }

    /**
     * Clears the whole queue, the observers and the scanner, then rebuilds observers and the scan
     * from the folder records now stored.
     */
    public void stopBackup(BackupFile backupFile) {
        cancel();
        startBackup();
    }

    /**
     * The path goes to the scanner only if a scan thread exists. An observer is added and started
     * only when a stored folder record for the path exists under the stored login.
     */
    public void addBackup(String filePath) {
        if (handlerQueueThread == null) {
            return;
        }
        if (mScanFileThread != null) {
            mScanFileThread.setBackupFile(filePath);
        }
        BackupFile backupFile = BackupFileDao.getBackupInfo(mLoginEliSt.getUserInfo().getUid(),
                mLoginEliSt.getDevice().getSn(), filePath, BackupType.ALBUM);
        if (backupFile != null) {
            RecursiveFileObserver fileOserver = new RecursiveFileObserver(
                    backupFile, backupFile.getPath(), FileObserver.CREATE
                    | FileObserver.MOVED_TO,
                    mObserverListener);
            mFileObserverList.add(fileOserver);
            fileOserver.startWatching();
        }
    }

    /**
     * Sums the last reported speeds of the current elements. The result is 0 when none are
     * current.
     */
    public synchronized long getSpeed() {
        long tempSpeedSum = 0;
        if (!EmptyUtils.isEmpty(mCurElementList)) {
            synchronized (mCurElementList) {
                for (BaseTransferElement baseTransferElement : mCurElementList) {
                    tempSpeedSum += baseTransferElement.getSpeed();
                }
            }
        }
        return tempSpeedSum;
    }

    /**
     * Always returns 0.
     */
    public long getSpeedBackup(){
        return 0;
    }

    /**
     * Returns the element's hashCode as its id, or -1 for null or a refused add. mTaskTotal is not
     * changed here.
     */
    @Override
    public int enqueue(UploadElement value) {
        if (value == null) {
            return -1;
        }

        synchronized (transferList) {
            if (transferList.add(value)) {
                handlerQueueThread.notifyNewUploadTask();
                notifyTransferCount();
                return value.hashCode();
            }
        }

        return -1;
    }

    /**
     * Exact, case-sensitive comparison of source paths. The first match is returned, or null when
     * no element matches.
     */
    @Override
    public UploadElement findElement(String path) {
        synchronized (transferList) {
            for (UploadElement element : transferList) {
                if (element.getSrcPath().equals(path)) {
                    return element;
                }
            }
        }

        return null;
    }

    /**
     * Sets FAILED elements back to WAIT and leaves running ones as they are. The dispatcher is
     * woken only if fewer than the limit are START. Always returns true.
     */
    @Override
    public boolean retry() {
        if (transferList != null) {
            synchronized (transferList) {
                boolean isStart = false;
                int startCount = 0;
                for (Iterator<UploadElement> iterator = transferList.iterator(); iterator
                        .hasNext(); ) {
                    isStart = false;
                    UploadElement element = iterator.next();
                    if ((element.getState() == TransferState.START)) {
                        isStart = true;
                        startCount++;
                    }
                    if (!isStart) {
                        if (element.getState() == TransferState.FAILED) {
                            element.setOffset(element.getOffset());
                            element.setState(TransferState.WAIT);
                        }
                    }
                }
                // wake the queue thread if there is a free upload slot
                if (startCount < getConcurrent()) {
                    handlerQueueThread.notifyNewUploadTask();
                }
            }
        }

        return true;
    }

    /**
     * Stopping the uploads first marks every queued element PAUSE and clears the backing-up flag.
     * The queue is then emptied, the total reset, and every observer stopped and dropped.
     */
    @Override
    public boolean cancel() {
        handlerQueueThread.stopAllUploadThread();
        if (mScanFileThread != null && mScanFileThread.isAlive()) {
            mScanFileThread.stopScanThread();
            mScanFileThread = null;
        }
        synchronized (transferList) {
            transferList.clear();
            mTaskTotal = 0;
            for (RecursiveFileObserver recursiveFileObserver : mFileObserverList) {
                recursiveFileObserver.stopWatching();
            }
            mFileObserverList.clear();
        }
        notifyTransferCount();
        return true;
    }

    /**
     * A running element has its upload stopped before it is removed, and the dispatcher is then
     * woken to fill the freed slot. Returns the element's hashCode, or -1 if no element has that
     * path.
     */
    @Override
    public int cancel(String path) {
        UploadElement element = findElement(path);
        if (element != null) {
            boolean isStart = false;
            if (element.getState() == TransferState.START) {
                isStart = true;
            }
            if (isStart) {
                handlerQueueThread.stopUploadThread(element);
            }
            synchronized (transferList) {
                if (transferList.remove(element)) {
                    if (isStart) {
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
     * Removes only FAILED elements; other states stay queued. Always returns true.
     */
    @Override
    public boolean clear() {
        if (transferList != null) {
            synchronized (transferList) {
                for (Iterator<UploadElement> iterator = transferList.iterator(); iterator
                        .hasNext(); ) {
                    UploadElement element = iterator.next();
                    if ((element.getState() == TransferState.FAILED)) {
                        iterator.remove();
                    }
                }
            }
        }
        return true;
    }

    /**
     * Stops every upload and marks all queued elements PAUSE, then stores status 0.
     */
    @Override
    public boolean pause() {
        handlerQueueThread.stopAllUploadThread();
        setBackupStatus(0);
        return true;
    }

    /**
     * Every element not in START becomes WAIT, including paused and failed ones. The dispatcher is
     * woken if a slot is free.
     */
    @Override
    public boolean resume() {
        if (transferList != null) {
            setBackupStatus(1);
            synchronized (transferList) {
                handlerQueueThread.isBackingUp = true;
                boolean isStart = false;
                int startCount = 0;
                for (Iterator<UploadElement> iterator = transferList.iterator(); iterator
                        .hasNext(); ) {
                    isStart = false;
                    UploadElement element = iterator.next();
                    element.setOffset(element.getOffset());
                    if ((element.getState() == TransferState.START)) {
                        isStart = true;
                        startCount++;
                    }
                    if (!isStart) {
                        element.setState(TransferState.WAIT);
                    }
                }
                // wake the queue thread if there is a free upload slot
                if (startCount < getConcurrent()) {
                    handlerQueueThread.notifyNewUploadTask();
                }
            }
        }

        return true;
    }

    /**
     * Only a START element has its upload stopped and the dispatcher woken, so another WAIT
     * element can take the slot. Any found element ends as PAUSE.
     */
    @Override
    public boolean pause(String path) {
        UploadElement element = findElement(path);
        if (element == null) {
            return false;
        }
        boolean isStart = false;
        if (element.getState() == TransferState.START) {
            isStart = true;
        }
        if (isStart) {
            handlerQueueThread.stopUploadThread(element);
        }
        element.setOffset(element.getOffset());
        element.setState(TransferState.PAUSE);
        if (isStart) {
            handlerQueueThread.notifyNewUploadTask();
        }
        return true;
    }

    /**
     * Any found element is set to WAIT, whatever its state. It starts once a slot and the network
     * are free.
     */
    @Override
    public boolean resume(String path) {
        BaseTransferElement element = findElement(path);
        if (element == null) {
            return false;
        }
        element.setState(TransferState.WAIT);
        handlerQueueThread.notifyNewUploadTask();
        return true;
    }

    public int getTaskTotal() {
        return mTaskTotal;
    }

    /**
     * Stops uploads, the scanner and the observers before the dispatcher itself. The interrupt
     * ends the dispatcher's waits and its run().
     */
    @Override
    public void onDestroy() {
        cancel();
        notifyTransferCount();
        handlerQueueThread.stopThread();
    }

    /**
     * Collections.copy needs a destination at least as long as the source, so the list is first
     * filled with nulls up to the queue size. The caller gets its own list, but the element
     * objects are shared.
     */
    @Override
    public List<UploadElement> getTransferList() {
        List<UploadElement> list = null;
        synchronized (transferList) {
            list = new ArrayList<UploadElement>(Arrays.asList(new UploadElement[transferList.size()]));
            Collections.copy(list, transferList);
        }
        return list;
    }

    /**
     * dispatches queued upload elements to upload threads
     */
    private class HandlerQueueThread extends Thread {

        private final String TAG = HandlerQueueThread.class.getSimpleName();

        /**
         * Set by start() and cleared by stopThread(). The run loop checks it at the top of each
         * pass.
         */
        private boolean isRunning = false;

        /**
         * Upload threads currently running. Its size is compared with the concurrency limit.
         */
        private final List<UploadFileThread> mThreadList;

        private OnTransferFileListener<UploadElement> progressListener = null;

        /**
         * The same object as the manager's transferList, so locking either one uses the same
         * monitor.
         */
        private final List<UploadElement> mUploadList;

        /**
         * When false, files found by the observers are queued as PAUSE.
         */
        private boolean isBackingUp = true;


        public HandlerQueueThread(List<UploadElement> uploadList, OnTransferResultListener<UploadElement> onTransferListener) {
            super();
            mUploadList = uploadList;
            mThreadList = new ArrayList<UploadFileThread>();
        }

        /**
         * create upload queue thread with a progress listener
         * @param uploadList
         * @param onTransferListener
         */
        public HandlerQueueThread(List<UploadElement> uploadList, OnTransferFileListener<UploadElement> onTransferListener) {
            this.mUploadList = uploadList;
            mThreadList = new ArrayList<UploadFileThread>();
            this.progressListener = onTransferListener;
        }

        /**
         * start the queue thread once
         */
        @Override
        public synchronized void start() {
            // Calling Thread.start twice throws an exception, so the flag makes later calls do
            // nothing. Each real start also turns backing up on.
            if (isRunning == false) {
                isRunning = true;
                isBackingUp = true;
                super.start();
            }
        }

        /**
         * Clearing isRunning ends the loop at its next check. The interrupt makes a blocked wait
         * or sleep throw, and run() then returns.
         */
        public void stopThread() {
            isRunning = false;
            isBackingUp = false;
            stopAllUploadThread();
            this.interrupt();
        }

        public boolean isBackingUp() {
            return isBackingUp;
        }

        /**
         * stop all uploads and mark every queued element as paused
         */
        private synchronized void stopAllUploadThread() {
            // Turning the flag off makes observed pictures queue as PAUSE until resume().
            isBackingUp = false;
            List<UploadElement> tempUploadList = new ArrayList<UploadElement>();
            synchronized (mThreadList) {
                for (Iterator<UploadFileThread> iterator = mThreadList
                        .iterator(); iterator.hasNext(); ) {
                    UploadFileThread fileThread = iterator.next();
                    tempUploadList.add(fileThread.getElement());
                    fileThread.stopUpload();
                    iterator.remove();
                }
            }
            // when pause, re-back upload
            synchronized (mUploadList) {
                // The elements of the stopped uploads are inserted at the front of the queue. Then
                // every queued element is set to PAUSE, so the dispatcher starts none of them.
                mUploadList.addAll(0, tempUploadList);
                for (Iterator<UploadElement> iterator = mUploadList.iterator(); iterator
                        .hasNext(); ) {
                    UploadElement element = iterator.next();
                    element.setOffset(element.getOffset());
                    element.setState(TransferState.PAUSE);
                }
            }
        }

        /**
         * stop the upload thread of the given element
         * @param element
         */
        private synchronized void stopUploadThread(UploadElement element) {
            // Matches by reference and stops at most one thread.
            synchronized (mThreadList) {
                for (Iterator<UploadFileThread> iterator = mThreadList
                        .iterator(); iterator.hasNext(); ) {
                    UploadFileThread fileThread = iterator.next();
                    if (fileThread.getElement() == element) {
                        fileThread.stopUpload();
                        iterator.remove();
                        break;
                    }
                }
            }
        }

        /**
         * notify() wakes the run loop only if it is waiting on the list at that moment. If it is
         * not, the signal is lost, which is why run() looks for WAIT elements before it waits.
         */
        public void notifyNewUploadTask() {
            synchronized (mUploadList) {
                mUploadList.notify();
            }
        }

        /**
         * The upload has already finished, so its thread is only removed, not stopped. Notifying
         * this wakes the dispatcher if it is waiting for a free slot.
         */
        public void notifyStopUploadTask(UploadElement element) {
            synchronized (this) {
                synchronized (mThreadList) {
                    for (Iterator<UploadFileThread> iterator = mThreadList
                            .iterator(); iterator.hasNext(); ) {
                        UploadFileThread upThread = iterator.next();
                        if (upThread.getElement() == element) {
                            iterator.remove();
                            break;
                        }
                    }
                }
                synchronized (this) {
                    this.notify();
                }
            }
        }

        @Override
        public void run() {
            // Each pass blocks twice: on this until a slot frees, then on mUploadList until a new
            // task is signalled, unless a WAIT element is already queued.
            while (isRunning) {
                // wait while the concurrency limit is reached
                if (mThreadList.size() >= getConcurrent()) {
                    try {
                        synchronized (this) {
                            // 等待已存在子线程结束时notify
                            while (mThreadList.size() >= getConcurrent()) {
                                this.wait();
                            }
                        }
                    } catch (InterruptedException e1) {
                        // An interrupt, as sent by stopThread(), ends the dispatcher.
                        return;
                    }
                }
                try {
                    // wait for a new upload task
                    synchronized (mUploadList) {
                        // Waiting only when no WAIT element is queued means an element queued
                        // before this point is not missed, even if its notify came earlier.
                        if (mUploadList.stream().noneMatch(queued -> queued.getState() == TransferState.WAIT)) {
                            mUploadList.wait();
                        }
                    }
                } catch (InterruptedException e) {
                    return;
                }

                // re-check the limit after being woken
                if (mThreadList.size() >= getConcurrent()) {
                    continue;
                }

                // wait until the network (and Wi-Fi, if required) is available
                boolean isWifiOnly = mLoginEliSt.getUserSettings().getIsBackupAlbumOnlyWifi();
                // Polls once a minute until the network is up, and Wi-Fi too if the user setting
                // asks for it. The setting is re-read from the current login, when there is one.
                while ((isWifiOnly &&
                        !NetCheckUtil.isWifiAvailable(context))
                        || !NetCheckUtil.isNetworkAvailable(context)) {
                    try {
                        Thread.sleep(60000L);
                        LoginEliSt nowSt = LoginManage.getInstance().getLoginEliSt();
                        if (nowSt != null) {
                            mLoginEliSt = nowSt;
                            isWifiOnly = mLoginEliSt.getUserSettings().getIsBackupAlbumOnlyWifi();
                        }
                    } catch (InterruptedException e) {
                        return;
                    }
                }

                synchronized (mUploadList) {
                    // start uploads for elements in WAIT state
                    for (Iterator<UploadElement> iterator = mUploadList
                            .iterator(); iterator.hasNext(); ) {
                        // Elements in any other state, such as PAUSE, FAILED or START, are
                        // skipped. Example with a limit of 1: for [PAUSE a, WAIT b, WAIT c], b
                        // starts, the limit is reached and the loop breaks; c starts after b's
                        // completion frees the slot and wakes this thread.
                        UploadElement element = iterator.next();
                        if (element.getState() != TransferState.WAIT) {
                            continue;
                        }
                        synchronized (mThreadList) {
                            // Start a new upload thread
                            UploadFileThread upThread = new UploadFileThread(
                                    element, LoginManage.getInstance()
                                    .getLoginEliSt(), progressListener);
                            // The state is set to START before the thread starts. The break
                            // ends dispatch once the concurrency limit is reached.
                            element.setState(TransferState.START);
                            upThread.start();

                            // Add to the thread list, began transferring files
                            mThreadList.add(upThread);
                            if (mThreadList.size() >= getConcurrent()) {
                                break;
                            }
                        }
                    }
                }
            }
        }

    }
}
