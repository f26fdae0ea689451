package com.fendabex.adiscope.util.nrest;

/**
 * Result of {@link Executor#executeAsync}, delivered on the main thread.
 */
public interface Callback<T> {
    void onResponse(Executor<T> executor, Response<T> response);

    void onFailure(Executor<T> executor, Throwable t);
}
