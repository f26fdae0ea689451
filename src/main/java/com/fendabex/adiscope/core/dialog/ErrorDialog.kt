/*
 * newInstance stores the title, message and icon in the fragment arguments, and onCreateDialog
 * reads them back, so a fragment recreated by the system shows the same text.
 */
package com.fendabex.adiscope.core.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment

/** 오퍼월 에러 다이얼로그: icon, title and message with one OK button; onDismiss runs when it closes. */
class ErrorDialog : DialogFragment() {
    /**
     * This is not kept in the arguments, so a recreated fragment has it null and runs nothing on
     * dismiss until it is set again.
     */
    var onDismiss: (() -> Unit)? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        return AlertDialog.Builder(requireContext())
            .setIcon(args.getInt("icon"))
            .setTitle(args.getString("title"))
            .setMessage(args.getString("message"))
            .setPositiveButton(android.R.string.ok, null)
            .create()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        onDismiss?.invoke()
    }

    companion object {
        fun newInstance(title: String, message: String, iconRes: Int) = ErrorDialog().apply {
            arguments = bundleOf("title" to title, "message" to message, "icon" to iconRes)
        }
    }
}
