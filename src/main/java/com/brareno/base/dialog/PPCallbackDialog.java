/*
 * Shows a loading dialog while a callback-driven operation runs. onPrepare shows it and onComplete
 * dismisses it, and each then passes on to the PPCallback base behaviour built from the wrapped
 * callback. Cancelling the dialog cancels the task attached through setTask, and any failure after
 * that cancel is dropped.
 */
package com.brareno.base.dialog;

import android.content.Context;
import android.content.DialogInterface;

import com.brareno.base.callback.PPCallback;
import com.brareno.base.exception.PPCancelException;
import com.brareno.base.exception.PPException;
import com.brareno.base.task.PPWorkTask;

public class PPCallbackDialog<R> extends PPCallback<R> implements DialogInterface.OnCancelListener {

    private final PPLoadDialog loadDialog;
    private PPWorkTask<?, ?> task;

    public PPCallbackDialog(Context context, PPCallback<R> ppCallback) {
        super(ppCallback);
        this.loadDialog = new PPLoadDialog(context);
        // Registering this object routes any cancel of the loading dialog into onCancel below.
        this.loadDialog.setOnCancelListener(this);
    }

    public void setTask(PPWorkTask<?, ?> task) {
        this.task = task;
    }

    @Override
    public void onPrepare() {
        // The isShowing check keeps a repeated onPrepare from calling show a second time.
        if (!loadDialog.isShowing()) {
            loadDialog.show();
        }
        super.onPrepare();
    }

    @Override
    public void onComplete() {
        if (loadDialog.isShowing()) {
            loadDialog.dismiss();
        }
        super.onComplete();
    }

    @Override
    public void onFail(PPException exception) {
        // A failure is passed on only when no task is attached or the task was not cancelled, so a
        // user cancel produces no error callback.
        if (this.task == null || !this.task.isCanceled()) {
            super.onFail(exception);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (this.task != null) {
            this.task.cancel();
        } else {
            // 백그라운드에서 task 생성이 안된 경우, 로딩 다이얼로그를 직접 생성한 경우,  예외처리 콜백을 요청한다.
            super.onFail(new PPCancelException());
        }
    }
}
