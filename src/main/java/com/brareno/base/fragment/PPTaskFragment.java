/*
 * Fragment that runs a PPWorkTask behind a loading dialog and turns its result into an activity
 * result. onCreate builds a PPCallbackDialog around a callback that forwards each step to the
 * overridable methods here. onTaskLoad takes a task from getTask and attaches it to that callback,
 * so cancelling the dialog can cancel it.
 */
package com.brareno.base.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.brareno.base.callback.PPCallback;
import com.brareno.base.dialog.PPCallbackDialog;
import com.brareno.base.exception.PPException;
import com.brareno.base.task.PPWorkTask;
import com.brareno.network.PPNetworkError;

import java.io.Serializable;

public abstract class PPTaskFragment<R> extends PPFragment {

    protected PPCallbackDialog<R> ppCallback;
    private PPWorkTask<?, ?> task;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.ppCallback = new PPCallbackDialog<>(context, new PPCallback<R>() {
            @Override
            public void onPrepare() {
                PPTaskFragment.this.onPrepare();
            }

            @Override
            public void onComplete() {
                PPTaskFragment.this.onComplete();
            }

            @Override
            public void onSuccess(R result) {
                PPTaskFragment.this.onSuccess(result);
            }

            @Override
            public void onFail(PPException exception) {
                PPTaskFragment.this.onFail(exception);
            }
        });
    }

    protected abstract PPWorkTask<?, ?> getTask();

    protected void onPrepare() {}

    protected void onComplete() {}

    protected void onTaskLoad() {
        // A new task is taken only when none exists or the previous one has finished, so calling
        // onTaskLoad while a task is pending or running does nothing.
        if (this.task == null || this.task.getStatus() == PPWorkTask.Status.FINISHED) {
            this.task = getTask();
            this.ppCallback.setTask(this.task);
        }
    }

    protected void onSuccess(R result) {
        // The result must be Serializable or null, otherwise this cast throws. It is returned
        // under "value" with RESULT_OK.
        Intent data = new Intent().putExtra("value", (Serializable)result);
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    @Override
    protected void onFail(PPException exception) {
        // Unlike PPFragment.onFail, a failure here only shows an error dialog and neither sets a
        // result nor finishes the activity.
        PPNetworkError.showErrorDialog(context, exception);
    }
}
