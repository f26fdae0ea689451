package com.brareno.core;

/**
 * Callback of the older facade calls that answer with a JSON string (e.g. the retried unfinished
 * purchases). An interface, so that Unity can implement it with AndroidJavaProxy.
 */
public interface PPCallback<T> {
    void onSuccess(T result);
}
