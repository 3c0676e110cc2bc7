/*
 * Asks the user to confirm deleting a trip. Only the positive button publishes true on
 * Events.eventDeleteTrip, leaving the deletion to its subscribers; the other button just closes
 * the dialog.
 */
package io.m100.anfr.openbarres.dialog

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import io.m100.anfr.openbarres.R
import io.m100.anfr.openbarres.event.Events

class DialogDeleteTrip : AbstractDialog() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return AlertDialog.Builder(requireContext())
            .setMessage(R.string.delete_alert_message)
            .setPositiveButton(R.string.delete_button) { dialog, which ->
                Events.eventDeleteTrip.onNext(true)
                dialog?.dismiss()
            }
            .setNegativeButton(R.string.keep_button) { dialog, which ->
                dialog?.dismiss()
            }
            .show()
    }

}
