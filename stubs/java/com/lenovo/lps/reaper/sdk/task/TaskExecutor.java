package com.lenovo.lps.reaper.sdk.task;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the analytics SDK's task queue (com.lenovo.lps.reaper.sdk.task), whose library is
 * not in the checkout: runs tasks one after another on a background thread.
 */
public final class TaskExecutor {

    private static final TaskExecutor INSTANCE = new TaskExecutor();

    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static TaskExecutor getInstance() {
        return INSTANCE;
    }

    public void execute(int type, Runnable task) {
        executor.execute(task);
    }
}
