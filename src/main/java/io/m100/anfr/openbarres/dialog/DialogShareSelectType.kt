/*
 * Asks whether sharing should be standard or advanced and publishes the choice on
 * Events.eventSelectTypeIsAdvanced.
 */
package io.m100.anfr.openbarres.dialog

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import io.m100.anfr.openbarres.R
import io.m100.anfr.openbarres.event.Events

class DialogShareSelectType : AbstractDialog() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return AlertDialog.Builder(requireContext())
            .setMessage(R.string.share_select_type_alert_message)
            .setPositiveButton(R.string.share_select_type_standard) { dialog, which ->
                Events.eventSelectTypeIsAdvanced.onNext(false)
                dialog?.dismiss()
            }
            .setNegativeButton(R.string.share_select_type_advanced) { dialog, which ->
                Events.eventSelectTypeIsAdvanced.onNext(true)
                dialog?.dismiss()
            }
            .show()
    }

}
