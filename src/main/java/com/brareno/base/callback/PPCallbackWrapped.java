package com.brareno.base.callback;

import com.brareno.base.exception.PPException;

/**
 * Receives results of type T and reports to an original callback of type R. Without an override,
 * a success value is handed on as it is.
 */
public class PPCallbackWrapped<R, T> extends PPCallback<T> {
    protected PPCallback<R> mOriginal;

    public PPCallbackWrapped(PPCallback<R> original) {
        mOriginal = original;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onSuccess(T result) {
        onOriginalSuccess((R) result);
    }

    public void onOriginalSuccess(R result) {
        if (mOriginal != null) {
            mOriginal.onSuccess(result);
        }
    }

    @Override
    public void onFail(PPException exception) {
        if (mOriginal != null) {
            mOriginal.onFail(exception);
        }
    }

    @Override
    public void onPrepare() {
        if (mOriginal != null) {
            mOriginal.onPrepare();
        }
    }

    @Override
    public void onComplete() {
        if (mOriginal != null) {
            mOriginal.onComplete();
        }
    }
}
