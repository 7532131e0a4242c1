package com.lenovo.ssww.smartstorage.model.transfer;

import com.lenovo.ssww.smartstorage.model.LoginEliSt;
import com.lenovo.ssww.smartstorage.model.LoginManage;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Queue of DownloadManager and UploadBoxManager: a queue thread starts one worker thread per WAIT
 * element, never more than getConcurrent() at a time. The lists are guarded by transferList,
 * which the queue thread waits on.
 */
abstract class QueuedTransferManager<T extends BaseTransferElement, W extends Thread> extends BaseTransferManager<T> {

    private final List<W> threadList = new ArrayList<>();

    private final List<W> stoppingList = new ArrayList<>();

    private final List<T> resumedList = new ArrayList<>();

    private final HandlerQueueThread handlerQueueThread = new HandlerQueueThread();

    protected QueuedTransferManager(int concurrent) {
        super(false, concurrent);
        handlerQueueThread.start();
    }

    /**
     * A worker that transfers element with the given login and ends with onWorkerEnd.
     */
    protected abstract W newWorker(T element, LoginEliSt loginEliSt);

    protected abstract void stopWorker(W worker);

    protected abstract T elementOf(W worker);

    /**
     * Deletes the unfinished history of the user and device.
     */
    protected abstract void clearHistory(long uid, String sn);

    /**
     * Stores status 0 (paused) or 1 (running) in the element's unfinished history row, or in all
     * of the logged-in user and device when element is null. The base stores nothing.
     */
    protected void setTransStatus(T element, int status) {
    }

    /**
     * @return the current login when it has user info and a device, else null
     */
    protected static LoginEliSt deviceLogin() {
        LoginEliSt loginEliSt = LoginManage.getInstance().getLoginEliSt();
        if (loginEliSt == null || loginEliSt.getUserInfo() == null || loginEliSt.getDevice() == null) {
            return null;
        }
        return loginEliSt;
    }

    @Override
    public int enqueue(T element) {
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

    protected int remove(T element) {
        if (element == null) {
            return -1;
        }
        synchronized (transferList) {
            stopThread(element);
            if (!transferList.remove(element)) {
                return -1;
            }
            transferList.notify();
        }
        notifyTransferCount();
        return element.hashCode();
    }

    /**
     * Empties the queue; the history stays, unlike cancelAndClearHistory().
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
     * Also deletes the unfinished history of the logged-in user and device.
     */
    protected boolean cancelAndClearHistory() {
        cancel();
        LoginEliSt loginEliSt = deviceLogin();
        if (loginEliSt != null) {
            clearHistory(loginEliSt.getUserInfo().getUid(), loginEliSt.getDevice().getSn());
        }
        return true;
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
        return pause(findElement(srcPath));
    }

    protected boolean pause(T element) {
        if (element == null) {
            return false;
        }
        synchronized (transferList) {
            stopThread(element);
            resumedList.remove(element);
            element.setState(TransferState.PAUSE);
            transferList.notify();
        }
        setTransStatus(element, 0);
        return true;
    }

    /**
     * Every element not transferring goes back to WAIT, failed ones included.
     */
    @Override
    public boolean resume() {
        setTransStatus(null, 1);
        synchronized (transferList) {
            for (T element : transferList) {
                if (element.getState() != TransferState.START) {
                    setWait(element);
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

    protected boolean resume(T element) {
        if (element == null) {
            return false;
        }
        synchronized (transferList) {
            if (element.getState() == TransferState.START) {
                return true;
            }
            setWait(element);
            transferList.notify();
        }
        setTransStatus(element, 1);
        return true;
    }

    @Override
    public boolean retry() {
        synchronized (transferList) {
            for (T element : transferList) {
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
            Iterator<T> iterator = transferList.iterator();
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
    public T findElement(String srcPath) {
        synchronized (transferList) {
            for (T element : transferList) {
                if (element.getSrcPath().equals(srcPath)) {
                    return element;
                }
            }
        }
        return null;
    }

    @Override
    public List<T> getTransferList() {
        synchronized (transferList) {
            return new ArrayList<>(transferList);
        }
    }

    /**
     * Stops every transfer and ends the queue thread.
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
     * Frees the worker's slot; a completed element leaves the queue, others stay for resume,
     * retry or clear.
     */
    protected void onWorkerEnd(W worker, T element) {
        boolean removed = false;
        synchronized (transferList) {
            threadList.remove(worker);
            // A stopped worker ends by marking its element PAUSE; a resume given meanwhile wins.
            if (stoppingList.remove(worker) && resumedList.remove(element)
                    && element.getState() != TransferState.COMPLETE) {
                element.setState(TransferState.WAIT);
            }
            element.setTime(System.currentTimeMillis());
            if (element.getState() == TransferState.COMPLETE) {
                removed = transferList.remove(element);
            }
            transferList.notify();
        }
        if (removed) {
            notifyTransferComplete(element);
            notifyTransferCount();
        }
    }

    /**
     * Call with transferList held. Stops every worker and marks every element PAUSE.
     */
    private void stopAllThread() {
        for (W worker : threadList) {
            stopWorker(worker);
        }
        stoppingList.addAll(threadList);
        threadList.clear();
        resumedList.clear();
        for (T element : transferList) {
            element.setState(TransferState.PAUSE);
        }
    }

    /**
     * Call with transferList held.
     */
    private void stopThread(T element) {
        Iterator<W> iterator = threadList.iterator();
        while (iterator.hasNext()) {
            W worker = iterator.next();
            if (elementOf(worker) == element) {
                stopWorker(worker);
                stoppingList.add(worker);
                iterator.remove();
            }
        }
    }

    /**
     * Call with transferList held.
     */
    private boolean isStopping(T element) {
        for (W worker : stoppingList) {
            if (elementOf(worker) == element) {
                return true;
            }
        }
        return false;
    }

    /**
     * Call with transferList held. If a stopped worker of the element has not ended yet, WAIT is
     * set again when it ends, as that worker marks the element PAUSE.
     */
    private void setWait(T element) {
        element.setState(TransferState.WAIT);
        if (isStopping(element) && !resumedList.contains(element)) {
            resumedList.add(element);
        }
    }

    private class HandlerQueueThread extends Thread {

        private volatile boolean isRunning = true;

        @Override
        public void run() {
            while (isRunning) {
                synchronized (transferList) {
                    T next = null;
                    if (threadList.size() < getConcurrent()) {
                        for (T element : transferList) {
                            if (element.getState() == TransferState.WAIT && !isStopping(element)) {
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
                    // Each worker gets the login as it is when the worker starts.
                    W worker = newWorker(next, LoginManage.getInstance().getLoginEliSt());
                    next.setState(TransferState.START);
                    threadList.add(worker);
                    worker.start();
                }
            }
        }
    }
}
