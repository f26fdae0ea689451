/*
 * Builds a short toast without showing it; the caller calls show.
 */
package com.fendabex.adiscope.core.widget

import android.content.Context
import android.widget.Toast

object ToastHelper {
    @JvmStatic
    fun makeToast(context: Context, text: String): Toast = Toast.makeText(context, text, Toast.LENGTH_SHORT)
}
