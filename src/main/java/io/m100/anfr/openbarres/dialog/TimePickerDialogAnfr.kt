/*
 * Asks for a duration in minutes. When validate is pressed with a positive whole number, that
 * number is published on Events.eventTimeInMinutesSelect and the dialog closes; any other input
 * leaves the dialog open with the error text shown.
 */
package io.m100.anfr.openbarres.dialog

import android.app.Dialog
import android.os.Bundle
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import fr.velnerel.kotlintools.ext.show
import io.m100.anfr.openbarres.R
import io.m100.anfr.openbarres.event.Events

class TimePickerDialogAnfr : AbstractDialog() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return Dialog(requireActivity()).apply {
            setContentView(R.layout.time_picker_dialog)

            val editText = findViewById<EditText>(R.id.editTextPickerMin)
            val button = findViewById<AppCompatButton>(R.id.buttonValidate)
            val error = findViewById<TextView>(R.id.textViewError)

            button.setOnClickListener {
                // Empty input, non-numeric text, or a value outside Int range gives null here.
                val inputInt = editText.text.toString().toIntOrNull()
                // Zero and negatives are also rejected: "15" publishes 15, while "0" or "abc" only
                // reveals the error.
                if (inputInt != null && inputInt > 0) {
                    Events.eventTimeInMinutesSelect.onNext(inputInt)
                    // Dismissing through the fragment rather than the Dialog keeps the
                    // DialogFragment's own state in step with the closed window.
                    this@TimePickerDialogAnfr.dismiss()
                } else {
                    error.show()
                }
            }
        }
    }

}
