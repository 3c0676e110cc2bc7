/*
 * Shows the device's SAR values. initDAS asks ApiHelper to refresh the record for this device's
 * manufacturer and model, then reads the first stored Sar whether the request succeeded or failed,
 * and initDatasDas fills the views from it. An HTTP failure also fills an error text, so stored
 * values can appear next to the error. The info and source-description dialogs are added as child
 * fragments, and their references are kept so onStop can dismiss them. The content layout is shown
 * and the progress bar removed only once every field has been written.
 */
package io.m100.anfr.openbarres.fragment

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.RelativeSizeSpan
import android.text.style.UnderlineSpan
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.res.ResourcesCompat
import androidx.navigation.fragment.findNavController
import androidx.navigation.ui.setupWithNavController

import com.google.android.material.appbar.AppBarLayout

import fr.velnerel.kotlintools.ext.gone
import fr.velnerel.kotlintools.ext.hide
import fr.velnerel.kotlintools.ext.show
import fr.velnerel.rxtools.ext.fromIOToMain

import io.m100.anfr.openbarres.R
import io.m100.anfr.openbarres.activity.ActivityMain
import io.m100.anfr.openbarres.dialog.DialogSarDesc
import io.m100.anfr.openbarres.dialog.DialogSarInfos
import io.m100.anfr.openbarres.model.Sar
import io.m100.anfr.openbarres.rest.ApiHelper
import io.m100.anfr.openbarres.utils.CustomTypefaceSpan
import io.reactivex.rxkotlin.addTo
import org.kodein.di.generic.instance

import retrofit2.HttpException

import timber.log.Timber

/**
 * Fragment inflated from fragment_das whose views are filled once per view creation by the
 * request, then local read, then binding chain.
 */
class FragmentDas : AbstractFragment() {

    override fun getLayoutId(): Int = R.layout.fragment_das

    /**
     * Resolved through the Kodein instance delegate, so the ApiHelper is obtained on first use in
     * initDAS rather than at construction.
     */
    private val apiHelper by instance<ApiHelper>()

    /**
     * Only the most recently opened dialog of each kind is referenced, because every click
     * replaces the previous value.
     */
    private var dialogSarDesc: DialogSarDesc? = null
    private var dialogSarInfos: DialogSarInfos? = null

    // ---------------------------------------------------------------------------------------------------------------------------------------------------------------------
    // LIFECYCLE
    // ---------------------------------------------------------------------------------------------------------------------------------------------------------------------

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // === TOOLBAR === //
        val toolbar = requireView().findViewById<AppBarLayout>(R.id.appBarLayout).findViewById<Toolbar>(R.id.toolbar)
        // The cast requires the host activity to be ActivityMain; any other host throws
        // ClassCastException here.
        toolbar.setupWithNavController(
            navController = findNavController(),
            configuration = (requireActivity() as ActivityMain).appBarConfiguration
        )
        // The title goes into a separate text view inside the toolbar, written after navigation
        // setup.
        requireView().findViewById<AppBarLayout>(R.id.appBarLayout).findViewById<AppCompatTextView>(R.id.textViewtoolbarTitle).text = getString(R.string.das_title_menu)

        // Runs after super so requireView() already returns the inflated layout.
        initDAS()
    }

    override fun onStop() {
        super.onStop()

        // The safe calls make this a no-op when a dialog was never opened or has no dialog yet.
        dialogSarInfos?.dialog?.dismiss()
        dialogSarDesc?.dialog?.dismiss()
    }

    // ---------------------------------------------------------------------------------------------------------------------------------------------------------------------
    // PRIVATE
    // ---------------------------------------------------------------------------------------------------------------------------------------------------------------------

    private fun initDAS() {
        // With a title of length n, the bold span covers 0 until n, and the space plus bracketed
        // unit from n to the end get the regular font at 80% size.
        val dasTitle = getString(R.string.das_title)
        // For a unit string U this yields "(U)", which is appended after a single space.
        val dasUnit = String.format("(%s)", getString(R.string.das_unit))
        requireView().findViewById<TextView>(R.id.textViewTitleDAS).text = SpannableStringBuilder().apply {
            append(dasTitle)
            append(" ")
            append(dasUnit)
            // The not-null assertion throws if the font resource cannot be loaded.
            setSpan(
                CustomTypefaceSpan(families = null, typeface = ResourcesCompat.getFont(requireContext(), R.font.opensans_bold)!!),
                0,
                dasTitle.length,
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE
            )
            setSpan(
                CustomTypefaceSpan(families = null, typeface = ResourcesCompat.getFont(requireContext(), R.font.opensans_regular)!!),
                dasTitle.length,
                this.length,
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE
            )
            // Uses the same range as the regular-font span, so only the space and the unit shrink.
            setSpan(RelativeSizeSpan(0.8f), dasTitle.length, this.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        }

        // Each tap creates a fresh dialog. commitAllowingStateLoss lets the add go through even
        // after state was saved, though such a dialog is not restored.
        requireView().findViewById<AppCompatImageView>(R.id.imageViewInfoDas).setOnClickListener {
            dialogSarInfos = DialogSarInfos()
            childFragmentManager.beginTransaction().add(dialogSarInfos!!, "dialog_sar_infos").commitAllowingStateLoss()
        }

        // === GET DAS INFOS === //
        // call repo to refresh sar info
        apiHelper.getSarForManufacturerAndModel(manufacturer = Build.MANUFACTURER, model = Build.MODEL)
            .fromIOToMain()
            .subscribe({
                // success
                getDasFromDb()
            }, {
                // failed
                Timber.e(it)

                // Only HTTP errors put a message on screen. Any other error is only logged. Both
                // paths fall through to getDasFromDb, so stored data is still shown.
                if (it is HttpException) {
                    // For example, a response with message "Not Found" and code 404 reads as the
                    // error text followed by " : Not Found (404)".
                    requireView().findViewById<TextView>(R.id.textViewErrorDas).text = String.format("%s : %s (%d)", getString(R.string.das_error_get_datas), it.message(), it.code())
                    requireView().findViewById<View>(R.id.textViewErrorDas).show()
                }

                // display db content
                getDasFromDb()
            })
            .addTo(disposables)
    }

    private fun getDasFromDb(){
        // Takes the first Sar object with no filter on model. If realm is null or nothing is
        // stored, das is null and every field shows its placeholder.
        val sar = realm?.where(Sar::class.java)?.findFirst()
        initDatasDas(das = sar)
    }

    /**
     * A null das is handled exactly like a record whose fields are all blank. Each null or blank
     * value becomes "?" or the "distance ?" form.
     */
    private fun initDatasDas(das: Sar?) {
        // Display head
        if (das?.sar_head_man.isNullOrBlank()) {
            requireView().findViewById<TextView>(R.id.textViewTitleDasHeadManufacturerValue).text = "?"
        } else {
            // This branch is reached only when the value is not blank, so the "?" fallback is
            // never used here.
            requireView().findViewById<TextView>(R.id.textViewTitleDasHeadManufacturerValue).text = das?.sar_head_man ?: "?"
        }

        // Display body
        if (das?.sar_body_man.isNullOrBlank()) {
            requireView().findViewById<TextView>(R.id.textViewTitleDasBodyManufacturerValue).text = "?"

        } else {
            requireView().findViewById<TextView>(R.id.textViewTitleDasBodyManufacturerValue).text = das?.sar_body_man ?: "?"

        }
        if (das?.sar_member_man.isNullOrBlank()) {
            requireView().findViewById<TextView>(R.id.textViewTitleDasMemberManufacturerValue).text = "?"
        } else {
            requireView().findViewById<TextView>(R.id.textViewTitleDasMemberManufacturerValue).text = das?.sar_member_man ?: "?"
        }
        // A distance of d is rendered as the distance label, " : ", and das_distance_to_value
        // formatted with d. Without d, the label is followed by " ?".
        if (das?.sar_body_distance_man.isNullOrBlank()) {
            requireView().findViewById<TextView>(R.id.textViewTitleDasBodyManufacturerDistance).text = String.format("%s ?", getString(R.string.das_distance))
        } else {
            requireView().findViewById<TextView>(R.id.textViewTitleDasBodyManufacturerDistance).text = String.format("%s : %s", getString(R.string.das_distance), getString(R.string.das_distance_to_value, das?.sar_body_distance_man ?: ""))
        }

        // Hide/Display source
        if (das?.sar_source.isNullOrBlank()) {
            // Uses gone(), while the ANFR views below use hide(), so the two groups use different
            // helpers.
            requireView().findViewById<View>(R.id.textViewDasSource).gone()
        } else {
            val source = getString(R.string.das_source, das?.sar_source ?: "")
            requireView().findViewById<View>(R.id.textViewDasSource).show()

            // The source is made clickable and underlined only when there is a link or a
            // description to open. Otherwise it is plain text.
            if (!das?.source_link.isNullOrBlank() || !das?.source_description.isNullOrBlank()) {
                requireView().findViewById<TextView>(R.id.textViewDasSource).setOnClickListener {

                    // Without a description, a tap opens source_link directly. With one, the
                    // dialog receives both the description and the link.
                    if (das?.source_description.isNullOrBlank()) {
                        // Display raw source url
                        // create default browser intent
                        val browserIntent = Intent(Intent.ACTION_VIEW).apply {
                            data = Uri.parse(das?.source_link ?: "")
                        }
                        // activate intent if it has something to handle it
                        if (browserIntent.resolveActivity(requireActivity().packageManager) != null) {
                            startActivity(browserIntent)
                        } else {
                            Toast.makeText(requireActivity(), R.string.generic_no_application_for_action, Toast.LENGTH_SHORT).show()
                        }
                    } else {
                        // Display description via dialog
                        dialogSarDesc = DialogSarDesc.getDialog(desc = das?.source_description ?: "", website = das?.source_link ?: "")
                        dialogSarDesc?.let {
                            childFragmentManager.beginTransaction().add(it, "dialog_sar_desc").commitAllowingStateLoss()
                        }
                    }
                }

                val spannable = SpannableString(source)
                // The underline covers the whole source string.
                spannable.setSpan(UnderlineSpan(), 0, spannable.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
                requireView().findViewById<TextView>(R.id.textViewDasSource).text = spannable
            } else {
                requireView().findViewById<TextView>(R.id.textViewDasSource).text = source
            }
        }

        // Hide/display no data message
        if (das?.sar_head_man.isNullOrBlank() && das?.sar_body_man.isNullOrBlank() && das?.sar_member_man.isNullOrBlank()) {
            // The no-data message depends only on the three manufacturer values. The body distance
            // is not checked.
            requireView().findViewById<View>(R.id.textViewDasNoDatas).show()
        } else {
            requireView().findViewById<View>(R.id.textViewDasNoDatas).gone()
        }

        // Hide/Display ANFR measures
        if (das?.sar_body_anfr.isNullOrBlank() && das?.sar_head_anfr.isNullOrBlank() && das?.sar_member_anfr.isNullOrBlank()) {
            // When none of the three ANFR measures exist, the section title, separator and every
            // row are hidden together.
            requireView().findViewById<View>(R.id.textViewTitleMeasuresAnfrDas).hide()
            requireView().findViewById<View>(R.id.viewSep).hide()
            requireView().findViewById<View>(R.id.textViewTitleDasHeadAnfrValue).hide()
            requireView().findViewById<View>(R.id.textViewTitleDasHeadAnfr).hide()
            requireView().findViewById<View>(R.id.textViewTitleDasBodyAnfrValue).hide()
            requireView().findViewById<View>(R.id.textViewTitleDasBodyAnfr).hide()
            requireView().findViewById<View>(R.id.textViewTitleDasBodyAnfrDistance).hide()
            requireView().findViewById<View>(R.id.textViewTitleDasMemberAnfrValue).hide()
            requireView().findViewById<View>(R.id.textViewTitleDasMemberAnfr).hide()
        } else {
            requireView().findViewById<View>(R.id.textViewTitleMeasuresAnfrDas).show()
            requireView().findViewById<View>(R.id.viewSep).show()

            // Each ANFR row is toggled on its own. "?" is still written into hidden rows, so no
            // value from an earlier binding remains in them.
            if (das?.sar_head_anfr.isNullOrBlank()) {
                requireView().findViewById<View>(R.id.textViewTitleDasHeadAnfrValue).hide()
                requireView().findViewById<View>(R.id.textViewTitleDasHeadAnfr).hide()
                requireView().findViewById<TextView>(R.id.textViewTitleDasHeadAnfrValue).text = "?"
            } else {
                requireView().findViewById<View>(R.id.textViewTitleDasHeadAnfrValue).show()
                requireView().findViewById<View>(R.id.textViewTitleDasHeadAnfr).show()
                requireView().findViewById<TextView>(R.id.textViewTitleDasHeadAnfrValue).text = das?.sar_head_anfr ?: "?"
            }
            // The body row also owns the distance line, which is shown or hidden together with the
            // body value.
            if (das?.sar_body_anfr.isNullOrBlank()) {
                requireView().findViewById<View>(R.id.textViewTitleDasBodyAnfrValue).hide()
                requireView().findViewById<View>(R.id.textViewTitleDasBodyAnfr).hide()
                requireView().findViewById<View>(R.id.textViewTitleDasBodyAnfrDistance).hide()
                requireView().findViewById<TextView>(R.id.textViewTitleDasBodyAnfrValue).text = "?"
            } else {
                requireView().findViewById<View>(R.id.textViewTitleDasBodyAnfrValue).show()
                requireView().findViewById<View>(R.id.textViewTitleDasBodyAnfr).show()
                requireView().findViewById<TextView>(R.id.textViewTitleDasBodyAnfrValue).text = das?.sar_body_anfr ?: "?"
                requireView().findViewById<View>(R.id.textViewTitleDasBodyAnfrDistance).show()
                if (das?.sar_body_distance_anfr.isNullOrBlank()) {
                    requireView().findViewById<TextView>(R.id.textViewTitleDasBodyAnfrDistance).text = String.format("%s ?", getString(R.string.das_distance))
                } else {
                    requireView().findViewById<TextView>(R.id.textViewTitleDasBodyAnfrDistance).text = String.format("%s : %s", getString(R.string.das_distance), getString(R.string.das_distance_to_value, das?.sar_body_distance_anfr ?: ""))
                }
            }
            // The member row follows the same pattern as the head row.
            if (das?.sar_member_anfr.isNullOrBlank()) {
                requireView().findViewById<View>(R.id.textViewTitleDasMemberAnfrValue).hide()
                requireView().findViewById<View>(R.id.textViewTitleDasMemberAnfr).hide()
                requireView().findViewById<TextView>(R.id.textViewTitleDasMemberAnfrValue).text = "?"
            } else {
                requireView().findViewById<View>(R.id.textViewTitleDasMemberAnfrValue).show()
                requireView().findViewById<View>(R.id.textViewTitleDasMemberAnfr).show()
                requireView().findViewById<TextView>(R.id.textViewTitleDasMemberAnfrValue).text = das?.sar_member_anfr ?: "?"
            }
        }

        // This is reached from both the success and the error callback, so loading always ends
        // once binding finishes.
        requireView().findViewById<View>(R.id.constraintLayoutDas).show()
        requireView().findViewById<View>(R.id.progressBarLoadingDas).gone()
    }
}
