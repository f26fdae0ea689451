/*
 * Shows the sorting options as a single-choice dialog with the constructor's option already
 * checked. Tapping an option sends it back as a fragment result and closes the dialog.
 */
package com.fendabex.adiscope.core.widget

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.setFragmentResult
import com.fendabex.adiscope.core.uimodel.SortingOption

/**
 * 정렬 옵션 선택 시트. The chosen option goes back as the fragment result "d", bundle key "result".
 */
class SortingOptionFragment(private val selected: SortingOption = SortingOption.RECOMMENDED) : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // List positions equal the enum ordinals, so the selected index is selected.ordinal and
        // which indexes straight back into entries.
        val options = SortingOption.entries
        return AlertDialog.Builder(requireContext())
            .setSingleChoiceItems(options.map { it.displayName }.toTypedArray(), selected.ordinal) { _, which ->
                setFragmentResult("d", bundleOf("result" to options[which]))
                dismiss()
            }
            .create()
    }
}
