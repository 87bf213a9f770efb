package com.google.android.gsf.login;

import android.os.Message;

/**
 * Runs a backend task on its own thread; the task fills the reply's data, which is then sent to
 * the reply's handler unless the thread was cancelled first.
 */
public class CancelableCallbackThread extends Thread {
    private final Runnable mTask;
    private final Message mReply;
    private volatile boolean mCancelled;

    private CancelableCallbackThread(Runnable task, Message reply) {
        mTask = task;
        mReply = reply;
    }

    public static CancelableCallbackThread startThread(Runnable task, Message reply) {
        CancelableCallbackThread thread = new CancelableCallbackThread(task, reply);
        thread.start();
        return thread;
    }

    /** The reply will not be sent. */
    public void cancel() {
        mCancelled = true;
    }

    @Override
    public void run() {
        mTask.run();
        if (!mCancelled) {
            mReply.sendToTarget();
        }
    }
}
