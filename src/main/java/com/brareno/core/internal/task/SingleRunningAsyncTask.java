package com.brareno.core.internal.task;

import com.brareno.core.ApiCallback;

/**
 * A TimeoutAsyncTask that TaskRunner never runs alongside another task of the same name.
 */
public abstract class SingleRunningAsyncTask<R, P> extends TimeoutAsyncTask<R, P> {
    public SingleRunningAsyncTask(ApiCallback<R> callback, int timeout) {
        super(callback, timeout);
    }

    /** Tasks with the same name run one after another. */
    public String getTaskName() {
        return getClass().getName();
    }

    @Override
    void onFinished() {
        TaskRunner.finished(this);
    }
}
