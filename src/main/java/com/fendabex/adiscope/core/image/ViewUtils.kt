/*
 * Converts dp to pixels and gives a join button state-based background and text colours.
 */
package com.fendabex.adiscope.core.image

import android.content.res.ColorStateList
import android.content.res.Resources
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.widget.TextView

/** 화면 단위 변환과 참여 버튼 스타일. */
object ViewUtils {
    /**
     * Uses the system display density, so it needs no context.
     */
    fun dpToPx(dp: Float): Float = dp * Resources.getSystem().displayMetrics.density

    /** The button takes the pressed colours while pressed and while disabled; radius in dp. */
    fun applyJoinButtonStyle(
        joinBtn: TextView, normalColor: Int, pressedColor: Int, cornerRadius: Float,
        normalTextColor: Int, pressedTextColor: Int
    ) {
        fun shape(color: Int) = GradientDrawable().apply {
            this.cornerRadius = dpToPx(cornerRadius)
            setColor(color)
        }
        // The minus sign on state_enabled matches the disabled state. Both rows take the pressed
        // colours.
        val dimmed = arrayOf(intArrayOf(android.R.attr.state_pressed), intArrayOf(-android.R.attr.state_enabled))
        joinBtn.background = StateListDrawable().apply {
            dimmed.forEach { addState(it, shape(pressedColor)) }
            // The empty state set matches any state, so it must be added last or it would hide the
            // pressed and disabled shapes.
            addState(intArrayOf(), shape(normalColor))
        }
        // dimmed plus the empty set gives three rows, paired in order with the three colours:
        // pressed, then disabled, then default.
        joinBtn.setTextColor(ColorStateList(dimmed + intArrayOf(), intArrayOf(pressedTextColor, pressedTextColor, normalTextColor)))
    }
}
