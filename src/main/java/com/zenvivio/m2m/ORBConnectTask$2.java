package com.zenvivio.m2m;

class ORBConnectTask$2 implements Runnable {
ORBConnectTask task;

private void onPreExecute() {
    task.mCanceled = false;
    task.startTime = System.currentTimeMillis();
}

private void onFinished(Boolean Succeed) {
    if (Succeed) {
        if (task.m2mListener != null) {
            task.m2mListener.onComplete(task.mErrorcode);
        }
    }
    task.logMessage(task.logTag, "Thread finsh ");
    if (task.pendingRunnable != null) {
        m2m_internal.Companion.getExecutor().remove(task.pendingRunnable);
        task.pendingRunnable = null;
    }
}

public void run() {
    onPreExecute();

    new Thread(new Runnable() {
        public void run() {
            int timeLimit = 30 * 2;

            while (timeLimit-- > 0) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }

                if (task.pendingRunnable == null) {
                    break;
                }
            }

            if (task.pendingRunnable != null) {
                m2m_internal.Companion.getExecutor().remove(task.pendingRunnable);
                task.pendingRunnable = null;
                task.logMessage(task.logTag, "Thread need Interrupted ");
            }
        }
    }).start();

    onFinished(task.startTask());
}
}
