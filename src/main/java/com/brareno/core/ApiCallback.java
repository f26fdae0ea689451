package com.brareno.core;

/**
 * Result of an older-core API call, delivered on the main thread.
 */
public interface ApiCallback<T> {
    void onSuccess(T result);

    void onError(Throwable e);
}
