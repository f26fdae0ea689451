package com.brareno.core.internal.task;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.brareno.core.ApiCallback;
import com.brareno.core.exception.TimeoutException;

/**
 * Runs doWork in the background and hands its result or error to the callback on the main thread.
 * If no result arrives within the timeout, the task is cancelled and the callback gets a
 * TimeoutException; the callback hears of each task once.
 */
public abstract class TimeoutAsyncTask<R, P> extends AsyncTask<P, Integer, R> {
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final ApiCallback<R> callback;
    private final int timeout;
    private Throwable error;
    private boolean reported;

    private final Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (report()) {
                cancel(true);
                callback.onError(new TimeoutException("no response within " + timeout + " ms"));
            }
        }
    };

    public TimeoutAsyncTask(ApiCallback<R> callback, int timeout) {
        this.callback = callback;
        this.timeout = timeout;
    }

    protected abstract R doWork(P param) throws Throwable;

    @Override
    protected void onPreExecute() {
        mainHandler.postDelayed(timeoutRunnable, timeout);
    }

    @SafeVarargs
    @Override
    protected final R doInBackground(P... params) {
        try {
            return doWork(params.length > 0 ? params[0] : null);
        } catch (Throwable e) {
            error = e;
            return null;
        }
    }

    @Override
    protected void onPostExecute(R result) {
        mainHandler.removeCallbacks(timeoutRunnable);
        if (report()) {
            if (error != null) {
                callback.onError(error);
            } else {
                callback.onSuccess(result);
            }
        }
        onFinished();
    }

    @Override
    protected void onCancelled(R result) {
        mainHandler.removeCallbacks(timeoutRunnable);
        onFinished();
    }

    /** Called on the main thread once the task has ended, however it ended. */
    void onFinished() {
    }

    private synchronized boolean report() {
        boolean first = !reported && callback != null;
        reported = true;
        return first;
    }
}
