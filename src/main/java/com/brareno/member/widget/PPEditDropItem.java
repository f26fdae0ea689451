/*
 * Builds a labeled auto-complete input row from a layout, with a clear icon and a drop-down arrow,
 * set up from XML attributes for label text, hint and text size. The widget listens to its own
 * events. Clicks on the row, the clear icon and the arrow go to onClick, text edits go to
 * afterTextChanged, and focus changes on the input go to onFocusChange. The enable field, changed
 * through setEnabled, decides whether the clear icon may appear, so setEnabled and
 * afterTextChanged must apply the same rule.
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
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brareno.R;
import com.brareno.member.util.PPWidgetUtil;

public class PPEditDropItem extends RelativeLayout implements View.OnClickListener, View.OnFocusChangeListener, TextWatcher {
    private final LinearLayout llEditItem;
    private final AutoCompleteTextView edit;
    private final ImageView ivDel;
    private final ImageView ivArrowDown;

    /**
     * Mirrors the enabled state for afterTextChanged; it starts true so the clear icon works
     * before any setEnabled call.
     */
    boolean enable = true;

    public PPEditDropItem(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.pp_widget_editdropitem, this, true);
        PPWidgetUtil.setGlobalFont(this);

        // The container itself does not take focus; a click on it is passed on to the input in
        // onClick instead.
        setFocusable(false);

        llEditItem = findViewById(R.id.pp_ll_editdropitem);
        TextView tvLabel = findViewById(R.id.pp_tv_label);
        edit = findViewById(R.id.pp_edit_auto);
        ivDel = findViewById(R.id.pp_iv_delete);
        ivArrowDown = findViewById(R.id.pp_iv_arrow_down);

        edit.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);

        edit.setDropDownVerticalOffset(-4);
        edit.setDropDownBackgroundResource(R.drawable.pp_edititem_bg_normal);

        String text = PPWidgetUtil.getAttrString(getResources(), attrs, "text");
        // Without label text the label view is removed from the layout, not merely hidden.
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
            // Drops the last two characters as the unit suffix, so "16sp" is applied as 16 sp; the
            // value must end in a two-character unit.
            edit.setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(textSize.substring(0, textSize.length() - 2)));
        }

        setOnClickListener(this);
        edit.addTextChangedListener(this);
        edit.setOnFocusChangeListener(this);
        // enable still holds its initial true here, so the clear icon always gets the listener;
        // setEnabled later controls only its visibility.
        if (enable) {
            ivDel.setOnClickListener(this);
        }

        ivArrowDown.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Clearing the text also runs afterTextChanged, which hides the icon as well.
        if (v.getId() == R.id.pp_iv_delete) {
            edit.setText("");
            ivDel.setVisibility(View.GONE);
        } else if (v.getId() == R.id.pp_iv_arrow_down) {
            // The suggestion list opens only when PPWidgetUtil.isHideKeyboard returns false for
            // this window.
            if (!PPWidgetUtil.isHideKeyboard(getContext(), getWindowToken())) edit.showDropDown();
        } else {
            // Any other click, which means a click on the row itself, moves focus to the input.
            edit.requestFocus();
        }
    }

    public void selectedNextFocus(final View view) {
        // Replaces any earlier item listener, so picking a suggestion moves focus to the given
        // view, such as the next field.
        edit.setOnItemClickListener((parent, itemView, position, id) -> view.requestFocus());

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // The delete icon shows only while there is text and the widget is enabled. setEnabled
        // updates it the same way.
        if (s.length() > 0 && enable) {
            ivDel.setVisibility(View.VISIBLE);
        } else {
            ivDel.setVisibility(View.GONE);
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (v.getId() == R.id.pp_edit_auto) {
            // Swaps the row background between the focused and normal drawables to follow input
            // focus.
            llEditItem.setBackgroundResource(hasFocus ? R.drawable.pp_edititem_bg_focused : R.drawable.pp_edititem_bg_normal);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        enable = enabled;
        // Only the row and the input are disabled; the arrow icon keeps its listener and can still
        // open the list.
        edit.setEnabled(enabled);
        edit.setClickable(enabled);
        ivDel.setVisibility(enabled && edit.length() > 0 ? View.VISIBLE : View.GONE);
    }

    public AutoCompleteTextView getAutoCompleteTextView() {
        return edit;
    }

    public ImageView getIconArrow() {
        return ivArrowDown;
    }

    /**
     * Returns the current text as a plain String; empty input gives an empty string.
     */
    public String getEditValue() {
        return edit.getEditableText().toString();
    }

}
