/*
 * Runs one upload on its own thread. run() builds the UploadFileApi, forwards its start and
 * progress events, and then routes both the api's own completion and the thread's end through
 * finish(), which fires only once. stopUpload() may come from another thread at any moment, before
 * or after the api exists.
 */
package com.lenovo.ssww.smartstorage.model.transfer;

import com.lenovo.ssww.smartstorage.model.LoginEliSt;
import com.lenovo.ssww.smartstorage.model.deviceapi.api.file.UploadFileApi;

/**
 * Runs UploadFileApi for one element and ends with exactly one final callback: onResult, or
 * onComplete of the file listener. upload() returns without a callback when the file is gone,
 * and returns before the callback while a picture or video still sends its thumbnail; the
 * thread then waits for it while the state stays START, up to THUMB_WAIT_MS.
 */
public class UploadFileThread extends Thread {

    /**
     * Eleven thumbnail attempts of up to 30 s each, 2 s apart.
     */
    private static final long THUMB_WAIT_MS = 6 * 60 * 1000;

    private final UploadElement element;
    private final LoginEliSt loginEliSt;
    private OnTransferResultListener<UploadElement> resultListener;
    private OnTransferFileListener<UploadElement> fileListener;
    /**
     * Guards isFinished and is what run() waits on for a late completion from the api.
     */
    private final Object lock = new Object();
    /**
     * Written by the upload thread and read by stopUpload() on another thread.
     */
    private volatile UploadFileApi uploadFileApi;
    /**
     * Covers a stop that arrives before uploadFileApi is set: run() then marks the element PAUSE
     * and skips upload().
     */
    private volatile boolean isInterrupt = false;
    private boolean isFinished = false;

    /**
     * Completion goes through finish(), so the api's callback and the end of run() cannot both
     * report.
     */
    private final OnTransferFileListener<UploadElement> apiListener = new OnTransferFileListener<UploadElement>() {
        @Override
        public void onStart(String url, UploadElement e) {
            if (fileListener != null) fileListener.onStart(url, e);
        }

        @Override
        public void onTransmission(String url, UploadElement e) {
            if (fileListener != null) fileListener.onTransmission(url, e);
        }

        @Override
        public void onComplete(String url, UploadElement e) {
            finish(url);
        }
    };

    /**
     * Each constructor sets exactly one listener, so finish() calls either onResult or onComplete,
     * never both.
     */
    public UploadFileThread(UploadElement element, LoginEliSt loginEliSt, OnTransferResultListener<UploadElement> listener) {
        this.element = element;
        this.loginEliSt = loginEliSt;
        this.resultListener = listener;
    }

    public UploadFileThread(UploadElement element, LoginEliSt loginEliSt, OnTransferFileListener<UploadElement> listener) {
        this.element = element;
        this.loginEliSt = loginEliSt;
        this.fileListener = listener;
    }

    public UploadElement getElement() {
        return element;
    }

    @Override
    public void run() {
        try {
            uploadFileApi = new UploadFileApi(loginEliSt, element);
            uploadFileApi.setOnUploadFileListener(apiListener);
            if (isInterrupt) {
                element.setState(TransferState.PAUSE);
            } else {
                uploadFileApi.upload();
            }
        } catch (Exception e) {
            // Any failure while building or running the api leaves a state other than START, so
            // the wait below is skipped.
            element.setState(TransferState.FAILED);
            element.setException(TransferException.UNKNOWN_EXCEPTION);
        }
        synchronized (lock) {
            // If upload() returns with the state still START, the loop waits up to 6 minutes. An
            // api onComplete calls finish(), which sets isFinished and notifies, and the loop
            // exits. wait(left) recomputes the remaining time after each wakeup.
            long end = System.currentTimeMillis() + THUMB_WAIT_MS;
            long left;
            while (!isFinished && element.getState() == TransferState.START
                    && (left = end - System.currentTimeMillis()) > 0) {
                try {
                    lock.wait(left);
                } catch (InterruptedException e) {
                    // An interrupt ends the wait; a state still START then becomes FAILED below.
                    break;
                }
            }
            if (!isFinished && element.getState() == TransferState.START) {
                element.setState(TransferState.FAILED);
            }
        }
        // Does nothing if the api already finished; otherwise it reports with a null url.
        finish(null);
    }

    public void stopUpload() {
        isInterrupt = true;
        // The field is read once, so the null check and the call use the same api.
        UploadFileApi api = uploadFileApi;
        if (api != null) {
            api.stopUpload();
        }
    }

    private void finish(String url) {
        synchronized (lock) {
            if (isFinished) {
                return;
            }
            isFinished = true;
            lock.notifyAll();
        }
        // The listeners run outside lock, so they can take other locks without holding this one.
        if (resultListener != null) {
            resultListener.onResult(element);
        }
        if (fileListener != null) {
            fileListener.onComplete(url, element);
        }
    }
}
