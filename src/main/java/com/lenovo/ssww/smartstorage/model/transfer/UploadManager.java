/*
 * Queues local files for upload and runs them through one background dispatcher thread, which
 * starts one UploadFileThread per element in WAIT state until getConcurrent() threads are running.
 * The element list comes from the base class and is the same object the dispatcher holds as
 * mUploadList, so both sides lock the same monitor. Each finished or stopped thread calls back
 * through mUploadResultListener. That callback frees the slot, drops COMPLETE elements and wakes
 * the dispatcher again. Pause and resume state is also written to TransferHistoryDao rows, and
 * initUploadRecord reads those rows back so unfinished uploads are restored.
 */
package com.lenovo.ssww.smartstorage.model.transfer;

import com.lenovo.ssww.smartstorage.db.bean.TransferHistory;
import com.lenovo.ssww.smartstorage.db.dao.TransferHistoryDao;
import com.lenovo.ssww.smartstorage.model.LoginEliSt;
import com.lenovo.ssww.smartstorage.model.LoginManage;
import com.lenovo.ssww.smartstorage.utils.EmptyUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class UploadManager extends BaseTransferManager<UploadElement> {

    private static final String TAG = "UploadManager";

    /**
     * Created when the class loads, and the constructor starts the dispatcher, so the queue thread
     * runs from the first access onward.
     */
    private static final UploadManager INSTANCE = new UploadManager();

    private final HandlerQueueThread handlerQueueThread;

    /**
     * Passed to every UploadFileThread the dispatcher starts, so it runs on the upload thread that
     * reports, not on the caller of the public methods.
     */
    private final OnTransferResultListener<UploadElement> mUploadResultListener = new OnTransferResultListener<UploadElement>() {
        @Override
        public void onResult(UploadElement result) {
            //1.首先通知线程池移除当前任务
            handlerQueueThread.notifyStopUploadTask(result);

            //2.更新状态
            synchronized (transferList) {
                result.setTime(System.currentTimeMillis());
                // Only COMPLETE elements leave the list here; FAILED or PAUSE results stay so
                // clear(), retry() and resume() can still reach them.
                if (result.getState() == TransferState.COMPLETE) {
                    transferList.remove(result);
                    notifyTransferComplete(result);
                    notifyTransferCount();
                }
            }

            try {
                // The queue thread looks for WAIT elements before each mUploadList.wait(), so the
                // notify below is not lost even if it comes before that wait.
                Thread.sleep(100);
            } catch (InterruptedException e) {

            }
            //3.再次通知线程池增加新任务
            handlerQueueThread.notifyNewUploadTask();
        }
    };

    /**
     * Removes only FAILED elements; WAIT, PAUSE and running ones are kept, and the result is true
     * even when nothing was removed.
     */
    @Override
    public boolean clear() {
        if (transferList != null) {
            synchronized (transferList) {
                Iterator<UploadElement> iterator = transferList.iterator();
                while (iterator.hasNext()) {
                    UploadElement element = iterator.next();
                    if (element.getState() == TransferState.FAILED) {
                        iterator.remove();
                    }
                }
            }
        }
        return true;
    }

    @Override
    public boolean retry() {

        if (transferList != null) {
            synchronized (transferList) {
                Iterator<UploadElement> iterator = transferList.iterator();
                int inTheTransfer = 0;
                while (iterator.hasNext()) {
                    UploadElement element = iterator.next();
                    if (element.getState() == TransferState.START) {
                        inTheTransfer++;
                    } else {
                        if (element.getState() == TransferState.FAILED) {
                            element.setState(TransferState.WAIT);
                        }
                    }
                }
                if (inTheTransfer < getConcurrent()) {
                    handlerQueueThread.notifyNewUploadTask();
                }
            }
        }
        return true;
    }

    /**
     * Publishes the count before stopping, then stopThread pauses every element and ends the
     * dispatcher loop.
     */
    @Override
    public void onDestroy() {
        notifyTransferCount();
        handlerQueueThread.stopThread();
    }

    /**
     * Owns the running UploadFileThreads and decides when each waiting element gets one; it waits
     * on itself for a free slot and on mUploadList for work.
     */
    private class HandlerQueueThread extends Thread {
        private final String TAG = HandlerQueueThread.class.getSimpleName();
        /**
         * Same object as the manager's transferList, so synchronized blocks on either name exclude
         * each other.
         */
        private final List<UploadElement> mUploadList;
        /**
         * Counts against getConcurrent(); a thread leaves it when it is stopped or when it reports
         * through the listener.
         */
        private final List<UploadFileThread> mThreadList;
        // Stopped threads not ended yet, and the elements resumed meanwhile; guarded by mThreadList.
        private final List<UploadFileThread> mStoppingList = new ArrayList<>();
        private final List<UploadElement> mResumedList = new ArrayList<>();
        private final OnTransferResultListener<UploadElement> listener;
        /**
         * Set by start() and cleared by stopThread(); the run loop and its two waits check it to
         * end.
         */
        private boolean isRunning = false;

        public HandlerQueueThread(List<UploadElement> uploadList, OnTransferResultListener<UploadElement> uploadListener) {
            mUploadList = uploadList;
            mThreadList = new ArrayList<>();
            listener = uploadListener;
        }


        /**
         * Moves every running thread to mStoppingList before marking all elements PAUSE, so none
         * can be dispatched again until its old thread reports back.
         */
        private synchronized void stopAllUploadThread() {
            synchronized (mThreadList) {
                Iterator<UploadFileThread> iterator = mThreadList.iterator();
                while (iterator.hasNext()) {
                    UploadFileThread next = iterator.next();
                    next.stopUpload();
                    mStoppingList.add(next);
                    iterator.remove();
                }
                // Pending resumes are dropped because everything is being paused.
                mResumedList.clear();
            }
            synchronized (mUploadList) {
                Iterator<UploadElement> iterator1 = mUploadList.iterator();
                while (iterator1.hasNext()) {
                    iterator1.next().setState(TransferState.PAUSE);
                }
            }
        }

        /**
         * Matches by pid when both sides have a non-empty pid, and by srcPath otherwise. Only the
         * first match is stopped and removed.
         */
        private synchronized void stopUploadThread(UploadElement element) {
            synchronized (mThreadList) {
                Iterator<UploadFileThread> iterator = mThreadList.iterator();
                while (iterator.hasNext()) {
                    UploadFileThread next = iterator.next();
                    if (!EmptyUtils.isEmpty(next.getElement().getPid()) && !EmptyUtils.isEmpty(element.getPid())) {
                        if (next.getElement().getPid().equals(element.getPid())) {
                            // stopUpload does not wait for the thread to end; keeping it in
                            // mStoppingList blocks a second thread on the same element until
                            // notifyStopUploadTask removes it.
                            next.stopUpload();
                            mStoppingList.add(next);
                            iterator.remove();
                            break;
                        }
                    } else if (next.getElement().getSrcPath().equals(element.getSrcPath())) {
                        next.stopUpload();
                        mStoppingList.add(next);
                        iterator.remove();
                        break;
                    }
                }
            }
        }

        /**
         * Wakes one thread waiting on mUploadList, which is the "new work" wait in run; the
         * free-slot wait on this is woken by notifyStopUploadTask instead.
         */
        public void notifyNewUploadTask() {
            synchronized (mUploadList) {
                mUploadList.notify();
            }
        }

        /**
         * Called with mUploadList held, taking mThreadList inside it, the same order run uses
         * while dispatching.
         */
        private boolean hasWaitingElement() {
            synchronized (mThreadList) {
                for (UploadElement element : mUploadList) {
                    if (element.getState() == TransferState.WAIT && !isStopping(element)) {
                        return true;
                    }
                }
            }
            return false;
        }

        // Call with mThreadList held.
        private boolean isStopping(UploadElement element) {
            for (UploadFileThread thread : mStoppingList) {
                // Matches by identity, so an equal but distinct element object is not treated as
                // stopping.
                if (thread.getElement() == element) {
                    return true;
                }
            }
            return false;
        }

        // A resume given while the element's stopped thread still runs is applied when it ends.
        private void setResumed(UploadElement element, boolean resumed) {
            // Any pending resume for the element is cleared first, so a pause after a resume
            // cancels it; a resume is kept only while a stopped thread for that element is still
            // running.
            synchronized (mThreadList) {
                mResumedList.remove(element);
                if (resumed && isStopping(element)) {
                    mResumedList.add(element);
                }
            }
        }

        /**
         * Runs when an upload thread reports, whether it finished, failed or was stopped; the
         * thread was already moved to mStoppingList if it was stopped, so the loop below finds it
         * only in the normal case.
         */
        public void notifyStopUploadTask(UploadElement element) {
            synchronized (this) {
                synchronized (mThreadList) {
                    Iterator<UploadFileThread> iterator = mThreadList.iterator();
                    while (iterator.hasNext()) {
                        UploadFileThread next = iterator.next();
                        if (next.getElement() == element) {
                            iterator.remove();
                            break;
                        }
                    }
                    // A stopped thread ends by marking its element PAUSE; a resume given meanwhile wins.
                    if (mStoppingList.removeIf(t -> t.getElement() == element) && mResumedList.remove(element)
                            && element.getState() != TransferState.COMPLETE) {
                        // Because of short-circuiting, mResumedList is touched only when a
                        // stopping entry was removed, and a COMPLETE element is never put back in
                        // the queue.
                        element.setState(TransferState.WAIT);
                    }
                }
                synchronized (this) {
                    // Wakes run if it waits for a free slot, since mThreadList just shrank.
                    notify();
                }
            }
        }

        @Override
        public void run() {
            // Every pass waits on mUploadList only while no element is in WAIT with no stopped
            // thread still running, so such an element is picked up once a slot is free.
            while (isRunning) {
                // First waits until fewer than getConcurrent() threads run, then waits for work,
                // so a wake-up for work never starts threads beyond the limit.
                if (mThreadList.size() >= getConcurrent()) {
                    try {
                        synchronized (this) {
                            while (isRunning && mThreadList.size() >= getConcurrent()) {
                                // Left when notifyStopUploadTask frees a slot, or by the interrupt
                                // from stopThread after isRunning is false.
                                wait();
                            }
                        }
                    } catch (InterruptedException e) {
                    }
                }
                try {
                    synchronized (mUploadList) {
                        //等待新任务通知
                        while (isRunning && !hasWaitingElement()) {
                            mUploadList.wait();
                        }
                    }
                } catch (InterruptedException e) {
                }
                // Counts again before dispatching, so no thread starts while every slot is taken.
                if (mThreadList.size() >= getConcurrent()) {
                    continue;
                }
                synchronized (mUploadList) {
                    Iterator<UploadElement> iterator = mUploadList.iterator();
                    synchronized (mThreadList) {
                        while (iterator.hasNext()) {
                            UploadElement uploadElement = iterator.next();
                            // Example with getConcurrent() at 3, one thread running and four WAIT
                            // elements: two threads start, then the break leaves the other two for
                            // a later pass.
                            if (uploadElement.getState() == TransferState.WAIT && !isStopping(uploadElement)) {
                                // Each thread gets the login state current at dispatch time, not
                                // at enqueue time.
                                UploadFileThread thread = new UploadFileThread(uploadElement, LoginManage.getInstance().getLoginEliSt(), listener);
                                // Set before the lock is released, so hasWaitingElement and later
                                // passes no longer see this element as waiting.
                                uploadElement.setState(TransferState.START);
                                mThreadList.add(thread);
                                thread.start();
                                if (mThreadList.size() >= getConcurrent()) {
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }

        @Override
        public synchronized void start() {
            if (!isRunning) {
                isRunning = true;
                super.start();
            }
        }

        /**
         * isRunning is cleared before the interrupt, so when wait throws InterruptedException the
         * loops see false and run returns.
         */
        public void stopThread() {
            isRunning = false;
            stopAllUploadThread();
            //中断 异步线程队列
            interrupt();
        }
    }

    private UploadManager() {
        // The dispatcher must be built after super so it receives the list the base class created.
        super(false, 3);
        handlerQueueThread = new HandlerQueueThread(transferList, mUploadResultListener);
        if (!handlerQueueThread.isRunning) {
            handlerQueueThread.start();
        }
    }

    public static UploadManager getInstance() {
        return INSTANCE;
    }


    /**
     * Returns the element's hashCode, the same value enqueue returned for it, or -1 when no
     * element has that srcPath or it was already gone.
     */
    @Override
    public int cancel(String srcPath) {
        UploadElement element = findElement(srcPath);
        if (element != null) {
            boolean isRunning = element.getState() == TransferState.START;
            if (isRunning) {
                handlerQueueThread.stopUploadThread(element);
            }
            synchronized (transferList) {
                // If the element was START, its slot was freed by stopUploadThread, so the
                // dispatcher is woken to fill it.
                if (transferList.remove(element)) {
                    if (isRunning)
                        handlerQueueThread.notifyNewUploadTask();
                    notifyTransferCount();
                    return element.hashCode();
                }
            }
        }
        return -1;
    }

    /**
     * Same steps as cancel(srcPath) but looks up by pid and returns nothing; an empty pid never
     * matches.
     */
    public void cancelByPid(String pid) {
        UploadElement element = findElementByPid(pid);
        if (element != null) {
            boolean isRunning = element.getState() == TransferState.START;
            if (isRunning) {
                handlerQueueThread.stopUploadThread(element);
            }
            synchronized (transferList) {
                if (transferList.remove(element)) {
                    if (isRunning)
                        handlerQueueThread.notifyNewUploadTask();
                    notifyTransferCount();
                    element.hashCode();
                }
            }
        }
    }

    /**
     * Stops every thread, then drops all elements; history rows are left, unlike clearUpload.
     */
    @Override
    public boolean cancel() {
        handlerQueueThread.stopAllUploadThread();
        synchronized (transferList) {
            transferList.clear();
        }
        notifyTransferCount();
        return true;
    }

    /**
     * Marks every element PAUSE and writes status 0 to all of this user's and device's history
     * rows, the value initUploadRecord reads back as PAUSE.
     */
    @Override
    public boolean pause() {
        handlerQueueThread.stopAllUploadThread();
        setTransStatus(true, null, 0);
        return true;
    }

    /**
     * CHECKING counts as running here too, so its thread is stopped; returns false only when no
     * element has that srcPath.
     */
    @Override
    public boolean pause(String srcPath) {
        UploadElement element = findElement(srcPath);
        if (element == null) {
            return false;
        }
        boolean isRunning = element.getState() == TransferState.START || element.getState() == TransferState.CHECKING;
        if (isRunning) {
            handlerQueueThread.stopUploadThread(element);
        }
        // Clears any pending resume, so a stopped thread that reports later leaves the element in
        // PAUSE.
        handlerQueueThread.setResumed(element, false);
        element.setState(TransferState.PAUSE);

        setTransStatus(false, element, 0);

        if (isRunning) {
            // The stopped upload freed a slot, so another WAIT element may start.
            handlerQueueThread.notifyNewUploadTask();
        }
        return true;
    }

    /**
     * Same steps as pause(srcPath), looked up by pid, with no result.
     */
    public void pauseByPid(String pid) {
        UploadElement element = findElementByPid(pid);
        if (element != null) {
            boolean isRunning = element.getState() == TransferState.START || element.getState() == TransferState.CHECKING;
            if (isRunning) {
                handlerQueueThread.stopUploadThread(element);
            }
            handlerQueueThread.setResumed(element, false);
            element.setState(TransferState.PAUSE);

            setTransStatus(false, element, 0);
            if (isRunning) {
                handlerQueueThread.notifyNewUploadTask();
            }
        }
    }

    /**
     * Writes status 1 for all rows, then sets every element not in START to WAIT; elements whose
     * stopped thread still runs are recorded so its later PAUSE report is overridden.
     */
    @Override
    public boolean resume() {
        if (transferList != null) {
            synchronized (transferList) {
                setTransStatus(true, null, 1);
                Iterator<UploadElement> iterator = transferList.iterator();
                int inTheTransfer = 0;
                while (iterator.hasNext()) {
                    UploadElement element = iterator.next();
                    element.setOffset(element.getOffset());
                    if (element.getState() == TransferState.START) {
                        inTheTransfer++;
                    } else {
                        handlerQueueThread.setResumed(element, true);
                        element.setState(TransferState.WAIT);
                    }
                }
                // Example: with getConcurrent() at 3 and two START elements, one slot is free and
                // the dispatcher is woken.
                if (inTheTransfer < getConcurrent()) {
                    handlerQueueThread.notifyNewUploadTask();
                }
            }
        }
        return true;
    }

    /**
     * Already running or CHECKING elements are left as they are and true is returned; otherwise
     * the element goes to WAIT and its row gets status 1.
     */
    @Override
    public boolean resume(String srcPath) {
        UploadElement element = findElement(srcPath);
        if (element == null) {
            return false;
        }
        synchronized (transferList) {
            if (element.getState() == TransferState.START || element.getState() == TransferState.CHECKING) {
                return true;
            }
            handlerQueueThread.setResumed(element, true);
            element.setState(TransferState.WAIT);
        }

        setTransStatus(false, element, 1);

        handlerQueueThread.notifyNewUploadTask();
        return true;
    }

    /**
     * Same as resume(srcPath) but found by pid; returns false when no element has it.
     */
    public boolean resumeByPid(String pid) {
        UploadElement element = findElementByPid(pid);
        if (element == null) {
            return false;
        }
        synchronized (transferList) {
            if (element.getState() == TransferState.START || element.getState() == TransferState.CHECKING) {
                return true;
            }
            handlerQueueThread.setResumed(element, true);
            element.setState(TransferState.WAIT);
        }

        setTransStatus(false, element, 1);

        handlerQueueThread.notifyNewUploadTask();
        return true;
    }

    /**
     * Does nothing without login state, user info and device; rows whose source file no longer
     * exists are skipped and stay in the history table.
     */
    public void initUploadRecord() {
        LoginEliSt loginEliSt = LoginManage.getInstance().getLoginEliSt();
        if (loginEliSt != null && loginEliSt.getUserInfo() != null && loginEliSt.getDevice() != null) {
            List<TransferHistory> transferHistories = TransferHistoryDao.all(loginEliSt.getUserInfo().getUid(), loginEliSt.getDevice().getSn(), 2, false);
            for (TransferHistory history : transferHistories) {
                File file = new File(history.getSrcPath());
                if (file.exists()) {
                    UploadElement element = new UploadElement(file, history.getToPath());
                    element.setId(history.getId());
                    element.setPid(history.getPid());
                    element.setOverwrite(false);
                    TransferState transferState = TransferState.WAIT;
                    // Status 0 is what pause writes, so paused uploads come back paused and every
                    // other status is queued as WAIT.
                    if (history.getStatus() == 0) {
                        transferState = TransferState.PAUSE;
                    }
                    element.setState(transferState);
                    element.setLength(history.getLength());
                    synchronized (transferList) {
                        // A row whose upload was queued before this restore is already in the list.
                        if (transferList.stream().noneMatch(e -> e.getId() == element.getId()) && transferList.add(element)) {
                            handlerQueueThread.notifyNewUploadTask();
                            notifyTransferCount();
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns 1 if the list changed and -1 for an empty input; the dispatcher is woken once for
     * the whole batch.
     */
    public int enqueue(ArrayList<UploadElement> elements) {
        if (EmptyUtils.isEmpty(elements)) {
            return -1;
        }

        synchronized (transferList) {
            if (transferList.addAll(elements)) {
                handlerQueueThread.notifyNewUploadTask();
                notifyTransferCount();
                return 1;
            }
        }
        return -1;
    }

    /**
     * Returns the element's hashCode as its handle, matching the value cancel(srcPath) returns, or
     * -1 for null.
     */
    @Override
    public int enqueue(UploadElement element) {
        if (element != null) {
            synchronized (transferList) {
                if (transferList.add(element)) {
                    //唤醒上传线程
                    handlerQueueThread.notifyNewUploadTask();
                    notifyTransferCount();
                    return element.hashCode();
                }
            }
        }
        return -1;
    }

    /**
     * Besides stopping and dropping every upload, deletes the stored history rows; login state,
     * user info and device are read without null checks, so all must be present.
     */
    public boolean clearUpload() {
        handlerQueueThread.stopAllUploadThread();
        synchronized (transferList) {
            transferList.clear();
            TransferHistoryDao.clear(LoginManage.getInstance().getLoginEliSt().getUserInfo().getUid(), LoginManage.getInstance().getLoginEliSt().getDevice().getSn(), 2, false);
        }
        notifyTransferCount();
        return true;
    }

    /**
     * Returns the first element whose srcPath equals the argument; every element's srcPath must be
     * non-null.
     */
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
     * Elements with an empty pid are skipped, so a null or empty argument never matches them.
     */
    public UploadElement findElementByPid(String pid) {
        synchronized (transferList) {
            for (UploadElement element : transferList) {
                if (!EmptyUtils.isEmpty(element.getPid())) {
                    if (element.getPid().equals(pid)) {
                        return element;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Copies under the lock so callers can iterate without it; the elements themselves are shared,
     * not copied.
     */
    @Override
    public List<UploadElement> getTransferList() {
        synchronized (transferList) {
            //浅拷贝
            ArrayList<UploadElement> clone = new ArrayList<>(Arrays.asList(new UploadElement[transferList.size()]));
            Collections.copy(clone, transferList);
            return clone;
        }
    }

    /**
     * With all true, every row for the current user and device gets the status; otherwise only
     * rows whose id equals element's id are updated, and element must be non-null.
     */
    public void setTransStatus(boolean all, UploadElement element, int status) {
        LoginEliSt loginEliSt = LoginManage.getInstance().getLoginEliSt();
        // User info and device are needed only for the bulk update; the single-element path needs
        // only login state.
        if (loginEliSt == null || (all && (loginEliSt.getUserInfo() == null || loginEliSt.getDevice() == null))) {
            return;
        }
        if (all) {
            TransferHistoryDao.update(loginEliSt.getUserInfo().getUid(), loginEliSt.getDevice().getSn(),
                    2, status);
        } else {
            List<TransferHistory> query = TransferHistoryDao.query(element.id);
            if (!EmptyUtils.isEmpty(query)) {
                for (TransferHistory e : query) {
                    // Compared as primitive longs, so the match is by value and not by Long object
                    // identity.
                    if (e.getId().longValue() == element.getId()) {
                        e.setStatus(status);
                        TransferHistoryDao.update(e);
                    }
                }
            }
        }
    }
}
