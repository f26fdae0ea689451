/*
 * Adapts AsyncTask to PPCallback: subclasses supply doWork, start runs it on the shared thread
 * pool, and the callback gets its events on the main thread. doInBackground stores any exception
 * in a field that onPostExecute reads later, so a failure travels beside a null result.
 */
package com.brareno.base.task;

import android.os.AsyncTask;

import com.brareno.base.callback.PPCallback;
import com.brareno.base.exception.PPCancelException;
import com.brareno.base.exception.PPException;

/**
 * Runs doWork on a background thread and reports on the main thread: onPrepare before, then
 * onComplete and onSuccess or onFail. A cancelled task fails with a PPCancelException.
 */
@SuppressWarnings("deprecation")
public abstract class PPWorkTask<R, C extends PPCallback<R>> extends AsyncTask<Void, Void, R> {
    protected final C callback;
    /**
     * Written on the worker thread and read in onPostExecute; AsyncTask orders the two.
     */
    private PPException exception;

    protected PPWorkTask(C callback) {
        this.callback = callback;
    }

    protected abstract R doWork() throws PPException;

    public PPWorkTask<R, C> start() {
        // The thread pool lets tasks run in parallel, unlike plain execute, which runs them one at
        // a time.
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return this;
    }

    public void cancel() {
        cancel(true);
    }

    public boolean isCanceled() {
        return isCancelled();
    }

    @Override
    protected void onPreExecute() {
        if (callback != null) {
            callback.onPrepare();
        }
    }

    @Override
    protected R doInBackground(Void... voids) {
        try {
            return doWork();
        } catch (PPException e) {
            exception = e;
        } catch (Exception e) {
            // Any other exception becomes a PPException with code -1 and the original message.
            exception = new PPException(-1, e.getMessage(), e);
        }
        return null;
    }

    @Override
    protected void onPostExecute(R result) {
        if (callback == null) {
            return;
        }
        callback.onComplete();
        if (exception != null) {
            callback.onFail(exception);
        } else {
            callback.onSuccess(result);
        }
    }

    @Override
    protected void onCancelled(R result) {
        if (callback == null) {
            return;
        }
        callback.onComplete();
        callback.onFail(new PPCancelException());
    }
}
