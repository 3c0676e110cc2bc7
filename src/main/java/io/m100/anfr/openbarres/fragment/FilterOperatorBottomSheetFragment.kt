/*
 * A bottom sheet that lets the user choose one mobile operator, or all of them, as a filter. It
 * shows and writes back the selection held in a view model it shares with its parent fragment. On
 * opening, observing selectedOperator checks the matching radio button. Tapping a row only moves
 * that local check. The register button turns the checked button into an Operator (null for
 * "all"), sends it to the view model and closes the sheet.
 */
package io.m100.anfr.openbarres.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import androidx.fragment.app.viewModels
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import io.m100.anfr.openbarres.R
import io.m100.anfr.openbarres.model.Operator
import io.m100.anfr.openbarres.viewmodel.Deployment5gViewModel
import kotlinx.android.synthetic.main.bottom_sheet_filter_operator.*

class FilterOperatorBottomSheetFragment : BottomSheetDialogFragment() {

    // Shared with the parent fragment, which owns the selected operator
    private val viewModel: Deployment5gViewModel by viewModels(ownerProducer = { requireParentFragment() })

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.bottom_sheet_filter_operator, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // This runs on each emission while the view exists, so the buttons match the current
        // filter when the sheet opens. Null, and any operator that has no button of its own, falls
        // to the "all" button.
        viewModel.selectedOperator.observe(viewLifecycleOwner) { operator ->
            val button = when (operator) {
                Operator.BOUYGUES_TELECOM -> radioButtonBouygues
                Operator.SFR -> radioButtonSfr
                Operator.FREE_MOBILE -> radioButtonFree
                Operator.ORANGE -> radioButtonOrange
                else -> radioButtonAll
            }
            setCheckedButton(button)
        }

        // These rows change only the on-screen check. Nothing reaches the view model until the
        // register button is pressed, so closing the sheet any other way discards the choice.
        selectAll.setOnClickListener { setCheckedButton(radioButtonAll) }
        selectBouygue.setOnClickListener { setCheckedButton(radioButtonBouygues) }
        selectFree.setOnClickListener { setCheckedButton(radioButtonFree) }
        selectOrange.setOnClickListener { setCheckedButton(radioButtonOrange) }
        selectsfr.setOnClickListener { setCheckedButton(radioButtonSfr) }
        registerButton.setOnClickListener {
            // setCheckedButton leaves exactly one button checked. When "all" is the checked one,
            // every branch fails and null is sent as the "all" choice.
            val operator = when {
                radioButtonBouygues.isChecked -> Operator.BOUYGUES_TELECOM
                radioButtonFree.isChecked -> Operator.FREE_MOBILE
                radioButtonOrange.isChecked -> Operator.ORANGE
                radioButtonSfr.isChecked -> Operator.SFR
                else -> null
            }
            viewModel.onOperatorSelected(operator)
            dismiss()
        }
    }

    override fun getTheme(): Int = R.style.BottomSheetDialog_Theme_Default

    // Every button is set explicitly, with no RadioGroup involved, so only the passed button ends
    // up checked. For example, passing radioButtonFree unchecks the other four.
    private fun setCheckedButton(radioButton: RadioButton) {
        radioButtonAll.isChecked = radioButtonAll == radioButton
        radioButtonBouygues.isChecked = radioButtonBouygues == radioButton
        radioButtonFree.isChecked = radioButtonFree == radioButton
        radioButtonOrange.isChecked = radioButtonOrange == radioButton
        radioButtonSfr.isChecked = radioButtonSfr == radioButton
    }

}
