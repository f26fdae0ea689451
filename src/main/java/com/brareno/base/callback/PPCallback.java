package com.brareno.base.callback;

import com.brareno.base.exception.PPException;

/**
 * Result callback of the SDK. Each event is passed on to the wrapped callback, if there is one.
 */
public class PPCallback<R> {
    protected PPCallback<R> mCallback;

    public PPCallback() {}

    public PPCallback(PPCallback<R> callback) {
        mCallback = callback;
    }

    public void onPrepare() {
        if (mCallback != null) {
            mCallback.onPrepare();
        }
    }

    public void onSuccess(R result) {
        if (mCallback != null) {
            mCallback.onSuccess(result);
        }
    }

    public void onFail(PPException exception) {
        if (mCallback != null) {
            mCallback.onFail(exception);
        }
    }

    public void onComplete() {
        if (mCallback != null) {
            mCallback.onComplete();
        }
    }
}
