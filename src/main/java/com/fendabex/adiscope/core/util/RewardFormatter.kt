package com.fendabex.adiscope.core.util

import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import java.text.DecimalFormat

/** 보상 텍스트: the amount with thousands separators followed by the unit, e.g. "1,500 P". */
object RewardFormatter {
    /** Decimals are shown when the amount has them, or always (two places) when alwaysDecimal is set. */
    fun format(amount: Double, unit: String, alwaysDecimal: Boolean): String {
        val pattern = if (alwaysDecimal) "#,##0.00" else "#,##0.##"
        return "${DecimalFormat(pattern).format(amount)} $unit".trim()
    }

    fun applyColorSpan(text: String, start: Int, end: Int, color: Int): CharSequence =
        SpannableString(text).apply { setSpan(ForegroundColorSpan(color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) }
}
