/*
 * A plain Dialog whose content is a lone ProgressBar on a transparent window with no title.
 * Touches outside do not close it, while the back key still cancels it as it does for any
 * cancelable Dialog.
 */
package com.brareno.base.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;
import android.widget.ProgressBar;

/**
 * Loading dialog: a spinner on a clear window, closed by back (cancel) only.
 */
public class PPLoadDialog extends Dialog {
    public PPLoadDialog(Context context) {
        super(context);
        setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android throws when a window feature is
        // requested after content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(new ProgressBar(getContext()));
        if (getWindow() != null) {
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }
}
