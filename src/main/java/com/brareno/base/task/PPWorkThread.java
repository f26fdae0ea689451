package com.brareno.base.task;

import android.os.AsyncTask;

import java.util.concurrent.Executor;

/**
 * The SDK's worker threads (those PPWorkTask runs on), for calls that take an Executor.
 */
public class PPWorkThread {

    private PPWorkThread() {
    }

    @SuppressWarnings("deprecation")
    public static Executor getExecutor() {
        return AsyncTask.THREAD_POOL_EXECUTOR;
    }
}
