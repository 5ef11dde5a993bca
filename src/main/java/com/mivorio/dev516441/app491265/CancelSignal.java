package com.mivorio.dev516441.app491265;

/**
 * Tells a task running on another thread to stop: the owner calls cancel(), the task checks
 * isCancelled() as it goes.
 */
public class CancelSignal {
    /**
     * Volatile, so a cancel() on one thread is seen by the task's thread.
     */
    private volatile boolean cancelled;

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
