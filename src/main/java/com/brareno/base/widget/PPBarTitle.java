/*
 * Inflates its own layout into itself and holds the title view and two buttons. setTitle sets the
 * text, and each button-listener setter also sets that button's visibility.
 */
package com.brareno.base.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brareno.R;

/**
 * Title bar of the SDK screens: a prev button, the title and a close button. A button shows only
 * while it has a listener.
 */
public class PPBarTitle extends LinearLayout {
    private final TextView tvTitle;
    private final View btnPrev;
    private final View btnClose;

    public PPBarTitle(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Attaching to this puts the layout's views inside the bar, so the findViewById calls
        // below find them.
        LayoutInflater.from(context).inflate(R.layout.pp_widget_bar_title, this, true);
        tvTitle = findViewById(R.id.pp_tv_title);
        btnPrev = findViewById(R.id.pp_btn_prev);
        btnClose = findViewById(R.id.pp_btn_close);
    }

    public void setTitle(CharSequence title) {
        tvTitle.setText(title);
    }

    public void setPrevButtonListener(View.OnClickListener listener) {
        setButton(btnPrev, listener);
    }

    public void setCloseButtonListener(View.OnClickListener listener) {
        setButton(btnClose, listener);
    }

    private static void setButton(View button, View.OnClickListener listener) {
        button.setOnClickListener(listener);
        // INVISIBLE still takes up the button's space in the layout, unlike GONE.
        button.setVisibility(listener != null ? View.VISIBLE : View.INVISIBLE);
    }
}
