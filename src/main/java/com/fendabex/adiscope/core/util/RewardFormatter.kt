package com.fendabex.adiscope.core.util

import android.content.Context
import android.net.Uri
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import com.fendabex.adiscope.core.CoreManager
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

    /**
     * A sponsorship's landing URL with who joins it (the full user id of the unit) and where it was
     * picked on the offerwall.
     */
    fun buildJoinUrl(
        context: Context, landingUrl: String, unitId: String, itemId: Int, creativesId: Int, theme: String,
        adCategory: String, adSubType: String, inventory: String, rank: Int, tabStation: String, orderType: String
    ): String = Uri.parse(landingUrl).buildUpon()
        .appendQueryParameter("userId", CoreManager.getInstance().getFullUserId(unitId))
        .appendQueryParameter("unitId", unitId)
        .appendQueryParameter("itemId", itemId.toString())
        .appendQueryParameter("creativesId", creativesId.toString())
        .appendQueryParameter("theme", theme)
        .appendQueryParameter("adCategory", adCategory)
        .appendQueryParameter("adSubType", adSubType)
        .appendQueryParameter("inventory", inventory)
        .appendQueryParameter("rank", rank.toString())
        .appendQueryParameter("tabStation", tabStation)
        .appendQueryParameter("orderType", orderType)
        .appendQueryParameter("packageName", context.packageName)
        .build().toString()
}
