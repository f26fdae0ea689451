package com.fendabex.adiscope.core.theme

import android.content.Context
import android.graphics.Color
import com.fendabex.adiscope.core.dialog.ErrorDialog
import com.fendabex.adiscope.core.type.DialogType
import com.fendabex.adiscope.core.type.ErrorType
import com.fendabex.adiscope.sdk.R
import com.fendabex.adiscope.util.ResId

/**
 * 오퍼월 테마 색상. The list screen sets it from the unit's theme; rows, tabs, the carousel and the
 * dialogs read the same colour.
 */
object ThemeColors {
    var backgroundColor: Int = Color.rgb(0x3D, 0x5A, 0xFE)

    val instance: ThemeColors get() = this

    val accentColor: Int get() = backgroundColor

    val themeColor: Int get() = backgroundColor

    fun primaryColor(): Int = backgroundColor

    fun createDialog(title: String, message: String, iconRes: Int, onDismiss: () -> Unit = {}): ErrorDialog =
        ErrorDialog.newInstance(title, message, iconRes).also { it.onDismiss = onDismiss }

    /**
     * The texts are the strings nps_offerwall_dialog_<error>_text1 and _text2, or without an error
     * nps_offerwall_dialog_<type>_text1/2; text2 may show the reward (%1$s).
     */
    fun createDialog(
        context: Context, type: DialogType, error: ErrorType? = null, onDismiss: (() -> Unit)? = null,
        iconRes: Int? = null, reward: String = ""
    ): ErrorDialog {
        val name = "nps_offerwall_dialog_${error?.resName ?: type.name.lowercase()}_text"
        return createDialog(
            context.getString(ResId.getStringId(context, name + "1")),
            context.getString(ResId.getStringId(context, name + "2"), reward),
            iconRes ?: R.drawable.nps_ic_error, onDismiss ?: {}
        )
    }
}
