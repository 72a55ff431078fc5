package com.android.cloudgame.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on a handler's thread and lets the poster wait until it has run.
 */
public class BlockingRunnable implements Runnable {
    private final Runnable mTask;
    private boolean mDone;

    public BlockingRunnable(Runnable task) {
        mTask = task;
    }

    @Override
    public void run() {
        try {
            mTask.run();
        } finally {
            synchronized (this) {
                mDone = true;
                notifyAll();
            }
        }
    }

    /**
     * A timeout of 0 waits without limit. Returns false when the task could not be posted or the
     * time ran out before it ran.
     */
    public boolean postAndWait(Handler handler, long timeoutMs) {
        if (Looper.myLooper() == handler.getLooper()) {
            run();
            return true;
        }
        if (!handler.post(this)) {
            return false;
        }
        synchronized (this) {
            long deadline = System.currentTimeMillis() + timeoutMs;
            while (!mDone) {
                long delay = timeoutMs > 0 ? deadline - System.currentTimeMillis() : 0;
                if (timeoutMs > 0 && delay <= 0) {
                    return false;
                }
                try {
                    wait(delay);
                } catch (InterruptedException ignored) {
                }
            }
        }
        return true;
    }
}
