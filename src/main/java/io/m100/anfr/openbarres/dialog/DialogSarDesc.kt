/*
 * Shows a description text in a dialog, with an optional button that opens a website. Both values
 * come from the fragment's arguments, which getDialog fills and which the framework keeps when it
 * recreates the fragment. The button is visible only when a non-blank website was passed.
 */
package io.m100.anfr.openbarres.dialog

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatButton
import fr.velnerel.kotlintools.ext.gone
import fr.velnerel.kotlintools.ext.show
import io.m100.anfr.openbarres.ARG_DESC
import io.m100.anfr.openbarres.ARG_WEBSITE
import io.m100.anfr.openbarres.R

class DialogSarDesc : AbstractDialog() {

    companion object {
        /**
         * Use this factory rather than the constructor, since onCreateDialog reads its values only
         * from these arguments.
         */
        fun getDialog(desc: String, website: String?): DialogSarDesc {
            return DialogSarDesc().apply {
                arguments = Bundle().apply {
                    putString(ARG_DESC, desc)
                    putString(ARG_WEBSITE, website)
                }
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return Dialog(requireActivity()).apply {
            setContentView(R.layout.dialog_sar_desc)
            // A missing description shows as empty text rather than failing.
            findViewById<TextView>(R.id.textViewSarDesc).text = arguments?.getString(ARG_DESC, "") ?: ""
            // A null website and a blank one both hide the button, in the two branches below.
            arguments?.getString(ARG_WEBSITE)?.let {
                if (it.isNotBlank()) {
                    findViewById<AppCompatButton>(R.id.buttonGoToWebsite).show()
                    findViewById<AppCompatButton>(R.id.buttonGoToWebsite).setOnClickListener { btn ->
                        val intent = Intent(Intent.ACTION_VIEW)
                        intent.data = Uri.parse(it)
                        // Checking for a handler first shows a toast instead of letting
                        // startActivity throw when no app can open the link.
                        if (intent.resolveActivity(requireActivity().packageManager) != null) {
                            startActivity(intent)
                        } else {
                            Toast.makeText(requireActivity(), R.string.generic_no_application_for_action, Toast.LENGTH_SHORT).show()
                        }
                    }
                } else {
                    findViewById<AppCompatButton>(R.id.buttonGoToWebsite).gone()
                }
            } ?: run {
                findViewById<AppCompatButton>(R.id.buttonGoToWebsite).gone()
            }
        }
    }

}
