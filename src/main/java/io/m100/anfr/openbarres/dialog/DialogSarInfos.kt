/*
 * Shows a plain dialog whose content is the dialog_sar_infos layout, with no arguments or
 * listeners.
 */
package io.m100.anfr.openbarres.dialog

import android.app.Dialog
import android.os.Bundle
import io.m100.anfr.openbarres.R

class DialogSarInfos : AbstractDialog() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return Dialog(requireActivity()).apply {
            setContentView(R.layout.dialog_sar_infos)
        }
    }

}
