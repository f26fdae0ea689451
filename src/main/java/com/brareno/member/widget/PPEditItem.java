/*
 * Builds a labeled text input row with a clear icon from a layout, set up from XML attributes for
 * label text, hint and text size. The row listens to its own events. Clicks go to onClick, and
 * edits go to afterTextChanged, which shows the clear icon whenever there is text. Focus changes
 * on the input go to onFocusChange, which swaps the row background. Subclasses can supply another
 * layout through getWidgetLayout and reach the input through the protected edit field.
 */
package com.brareno.member.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brareno.R;
import com.brareno.member.util.PPWidgetUtil;

public class PPEditItem extends RelativeLayout implements View.OnClickListener, View.OnFocusChangeListener, TextWatcher {
    private final LinearLayout llEdititem;
    protected EditText edit;
    private final ImageView ivDel;


    /**
     * Called from the constructor before subclass fields are set, so overrides must not rely on
     * them; a replacement layout needs the same view ids looked up below.
     */
    protected int getWidgetLayout() {
        return R.layout.pp_widget_edititem;
    }


    public PPEditItem(Context context, AttributeSet attrs) {
        super(context, attrs);

        // With a non-null root, the inflated views are attached directly to this layout.
        LayoutInflater.from(context).inflate(getWidgetLayout(), this);
        PPWidgetUtil.setGlobalFont(this);

        setFocusable(false);

        llEdititem = findViewById(R.id.pp_ll_edititem);
        TextView tvLabel = findViewById(R.id.pp_tv_label);
        edit = findViewById(R.id.pp_edit);
        ivDel = findViewById(R.id.pp_iv_delete);

        edit.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);

        String text = PPWidgetUtil.getAttrString(getResources(), attrs, "text");
        // No label text removes the label view entirely.
        if (TextUtils.isEmpty(text)) {
            removeView(tvLabel);
        } else {
            tvLabel.setText(text);
            tvLabel.setVisibility(View.VISIBLE);
        }

        String hint = PPWidgetUtil.getAttrString(getResources(), attrs, "hint");
        edit.setHint(hint);

        String textSize = PPWidgetUtil.getAttrString(getResources(), attrs, "textSize");
        if (textSize != null) {
            // Treats the last two characters as the unit, so "14sp" sets a size of 14 sp.
            edit.setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(textSize.substring(0, textSize.length() - 2)));
        }

        setOnClickListener(this);
        edit.addTextChangedListener(this);
        edit.setOnFocusChangeListener(this);
        ivDel.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Clearing the text triggers afterTextChanged as well, which also hides the icon.
        if (v.getId() == R.id.pp_iv_delete) {
            edit.setText("");
            ivDel.setVisibility(View.GONE);
        } else {
            // Clicks on the row body move focus to the input.
            edit.requestFocus();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (v.getId() == R.id.pp_edit) {
            llEdititem.setBackgroundResource(hasFocus ? R.drawable.pp_edititem_bg_focused : R.drawable.pp_edititem_bg_normal);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        // The icon follows text length only: it is visible for one or more characters and gone
        // when the input is empty.
        if (s.length() > 0) {
            ivDel.setVisibility(View.VISIBLE);
        } else {
            ivDel.setVisibility(View.GONE);
        }
    }

    public EditText getEdit() {
        return edit;
    }

    public String getEditValue() {
        return edit.getEditableText().toString();
    }

}
