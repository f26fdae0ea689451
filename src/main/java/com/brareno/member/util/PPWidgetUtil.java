package com.brareno.member.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.IBinder;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

/**
 * Helpers of the member widgets: the SDK font, XML attributes read by name, the keyboard.
 */
public class PPWidgetUtil {
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    private PPWidgetUtil() {
    }

    /**
     * Gives every text view under the view the SDK's font (the system sans-serif).
     */
    public static void setGlobalFont(View view) {
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            textView.setTypeface(Typeface.SANS_SERIF, textView.getTypeface() == null ? Typeface.NORMAL : textView.getTypeface().getStyle());
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setGlobalFont(group.getChildAt(i));
            }
        }
    }

    /**
     * The android: attribute of that name as text (a string reference gives the string, a size its
     * value and unit, e.g. "14.0sp"); null when the attribute is absent.
     */
    public static String getAttrString(Resources resources, AttributeSet attrs, String name) {
        if (attrs == null) {
            return null;
        }
        int resId = attrs.getAttributeResourceValue(ANDROID_NS, name, 0);
        return resId != 0 ? resources.getString(resId) : attrs.getAttributeValue(ANDROID_NS, name);
    }

    /**
     * Hides the soft keyboard of that window; true when it was showing.
     */
    public static boolean isHideKeyboard(Context context, IBinder windowToken) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        return imm != null && imm.hideSoftInputFromWindow(windowToken, 0);
    }
}
