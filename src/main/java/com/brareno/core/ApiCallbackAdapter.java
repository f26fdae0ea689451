package com.brareno.core;

import com.brareno.core.internal.util.PPLog;

/**
 * ApiCallback with empty handlers; callers override the events they need. An unhandled error is
 * logged.
 */
public class ApiCallbackAdapter<T> implements ApiCallback<T> {
    @Override
    public void onSuccess(T result) {
    }

    @Override
    public void onError(Throwable e) {
        PPLog.w("pplus", "api call failed", e);
    }
}
