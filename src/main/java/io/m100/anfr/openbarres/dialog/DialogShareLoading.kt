/*
 * Shows the dialog_share_loading layout as a dialog with no buttons or listeners. Unlike its
 * sibling dialogs, it extends DialogFragment directly.
 */
package io.m100.anfr.openbarres.dialog

import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import io.m100.anfr.openbarres.R

class DialogShareLoading : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return Dialog(requireActivity()).apply {
            setContentView(R.layout.dialog_share_loading)
        }
    }

}
