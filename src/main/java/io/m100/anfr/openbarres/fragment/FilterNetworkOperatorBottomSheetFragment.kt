/*
 * Shows a bottom sheet where the user picks which operators and network generations to filter by,
 * and hands the choice to a view model shared with the parent fragment. An observer on the view
 * model's selected pair sets the widgets. Clicks on rows, checkboxes and the two "all" switches
 * rewrite widget state through setCheckedOperator and setCheckedNetwork, and each of these leaves
 * at most one item of its group checked, or else only the group's switch. On register the widgets
 * are read back into two lists, sent to the view model, and the sheet is dismissed.
 */
package io.m100.anfr.openbarres.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.RadioButton
import androidx.fragment.app.viewModels
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.checkbox.MaterialCheckBox
import com.google.android.material.switchmaterial.SwitchMaterial
import io.m100.anfr.openbarres.R
import io.m100.anfr.openbarres.model.NetworkAnfr
import io.m100.anfr.openbarres.model.Operator
import io.m100.anfr.openbarres.viewmodel.ViewModelAntennes

class FilterNetworkOperatorBottomSheetFragment : BottomSheetDialogFragment() {

    /**
     * Scoped to the parent fragment rather than this sheet, so the selection written on register
     * is seen by the parent. The sheet must be shown as a child of a fragment, or
     * requireParentFragment throws.
     */
    private val viewModel: ViewModelAntennes by viewModels(ownerProducer = { requireParentFragment() })

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.bottom_sheet_filter_network_operator, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Tied to the view lifecycle, so updates stop once the sheet's view is destroyed. The pair
        // holds the selected operators first and the selected networks second.
        viewModel.selectedOperatorNetwork.observe(this.viewLifecycleOwner) {

            val selectedOperators = it?.first

            // A null pair or null list also takes this branch, because null never equals the enum
            // count. With no match in the when, no widget is changed.
            if (selectedOperators?.size != Operator.values().size) {
                // All the opertors are not selected
                when {
                    // Only the first operator found in the order Bouygues, SFR, Free, Orange is
                    // checked. For example, a list of SFR and Orange checks only SFR.
                    selectedOperators?.contains(Operator.BOUYGUES_TELECOM) == true -> {
                        setCheckedOperator(view.findViewById(R.id.radioButtonBouygues), false)
                    }
                    selectedOperators?.contains(Operator.SFR) == true -> {
                        setCheckedOperator(view.findViewById(R.id.radioButtonSfr), false)
                    }
                    selectedOperators?.contains(Operator.FREE_MOBILE) == true -> {
                        setCheckedOperator(view.findViewById(R.id.radioButtonFree), false)
                    }
                    selectedOperators?.contains(Operator.ORANGE) == true -> {
                        setCheckedOperator(view.findViewById(R.id.radioButtonOrange), false)
                    }
                }
            } else {
                // All operators are selected
                setCheckedOperator(null, true)
            }

            val selectedNetwork = it?.second

            if (selectedNetwork?.size != NetworkAnfr.values().size) {
                // All the networks are not selected
                when {
                    // Same rule as for operators: at most one checkbox, the first match in the
                    // order 2G, 3G, 4G, 5G. A list holding 3G and 5G shows only 3G.
                    selectedNetwork?.contains(NetworkAnfr.NETWORK_2G) == true -> {
                        setCheckedNetwork(view.findViewById(R.id.checkbox2G), false)
                    }
                    selectedNetwork?.contains(NetworkAnfr.NETWORK_3G) == true -> {
                        setCheckedNetwork(view.findViewById(R.id.checkbox3G), false)
                    }
                    selectedNetwork?.contains(NetworkAnfr.NETWORK_4G) == true -> {
                        setCheckedNetwork(view.findViewById(R.id.checkbox4G), false)
                    }
                    selectedNetwork?.contains(NetworkAnfr.NETWORK_5G) == true -> {
                        setCheckedNetwork(view.findViewById(R.id.checkbox5G), false)
                    }
                }
            } else {
                // All the network are selected
                setCheckedNetwork(null, true)
            }

        }

        // Clicking anywhere on the row selects its radio button and turns the all-operators switch
        // off.
        view.findViewById<LinearLayout>(R.id.selectBouygues).setOnClickListener {
            setCheckedOperator(view.findViewById(R.id.radioButtonBouygues), false)
        }

        view.findViewById<LinearLayout>(R.id.selectFree).setOnClickListener {
            setCheckedOperator(view.findViewById(R.id.radioButtonFree), false)
        }

        view.findViewById<LinearLayout>(R.id.selectOrange).setOnClickListener {
            setCheckedOperator(view.findViewById(R.id.radioButtonOrange), false)
        }

        view.findViewById<LinearLayout>(R.id.selectSFR).setOnClickListener {
            setCheckedOperator(view.findViewById(R.id.radioButtonSfr), false)
        }

        // The widget toggles itself before this listener runs. setCheckedNetwork then forces this
        // box on and every other box and the switch off, so the checkboxes act as a single choice
        // and a click never leaves the clicked box unchecked.
        view.findViewById<MaterialCheckBox>(R.id.checkbox2G).setOnClickListener {
            setCheckedNetwork(view.findViewById(R.id.checkbox2G), false)
        }

        view.findViewById<MaterialCheckBox>(R.id.checkbox3G).setOnClickListener {
            setCheckedNetwork(view.findViewById(R.id.checkbox3G), false)
        }

        view.findViewById<MaterialCheckBox>(R.id.checkbox4G).setOnClickListener {
            setCheckedNetwork(view.findViewById(R.id.checkbox4G), false)
        }

        view.findViewById<MaterialCheckBox>(R.id.checkbox5G).setOnClickListener {
            setCheckedNetwork(view.findViewById(R.id.checkbox5G), false)
        }

        // Passing null matches no checkbox, so every box is cleared whether the switch was turned
        // on or off. Turning it off therefore leaves no network chosen.
        view.findViewById<SwitchMaterial>(R.id.switchAllNetwork).setOnClickListener {
            setCheckedNetwork(null, view.findViewById<SwitchMaterial>(R.id.switchAllNetwork).isChecked)
        }

        view.findViewById<SwitchMaterial>(R.id.switchAllOperator).setOnClickListener {
            setCheckedOperator(null, view.findViewById<SwitchMaterial>(R.id.switchAllOperator).isChecked)
        }

        // Each when takes only its first true branch, so the switch wins over any single item and
        // at most one item per group is sent. If nothing in a group is checked, its list stays
        // empty and is still passed on.
        view.findViewById<RadioButton>(R.id.registerButton).setOnClickListener {

            val operators = mutableListOf<Operator>()

            when {
                view.findViewById<SwitchMaterial>(R.id.switchAllOperator).isChecked -> {
                    operators.addAll(Operator.values())
                }
                view.findViewById<RadioButton>(R.id.radioButtonBouygues).isChecked -> {
                    operators += Operator.BOUYGUES_TELECOM
                }
                view.findViewById<RadioButton>(R.id.radioButtonFree).isChecked -> {
                    operators += Operator.FREE_MOBILE
                }
                view.findViewById<RadioButton>(R.id.radioButtonOrange).isChecked -> {
                    operators += Operator.ORANGE
                }
                view.findViewById<RadioButton>(R.id.radioButtonSfr).isChecked -> {
                    operators += Operator.SFR
                }
            }

            val networks = mutableListOf<NetworkAnfr>()

            when {
                view.findViewById<SwitchMaterial>(R.id.switchAllNetwork).isChecked -> {
                    networks += NetworkAnfr.values()
                }
                view.findViewById<MaterialCheckBox>(R.id.checkbox2G).isChecked -> {
                    networks += NetworkAnfr.NETWORK_2G
                }
                view.findViewById<MaterialCheckBox>(R.id.checkbox3G).isChecked -> {
                    networks += NetworkAnfr.NETWORK_3G
                }
                view.findViewById<MaterialCheckBox>(R.id.checkbox4G).isChecked -> {
                    networks += NetworkAnfr.NETWORK_4G
                }
                view.findViewById<MaterialCheckBox>(R.id.checkbox5G).isChecked -> {
                    networks += NetworkAnfr.NETWORK_5G
                }
            }

            viewModel.onOperatorAndNetworkSelected(operators, networks)

            this.dismiss()
        }
    }

    /**
     * Radio buttons are compared to button by reference, so only the passed one ends up checked,
     * and null unchecks them all. Call this only while the fragment has a view, since each !!
     * throws otherwise.
     */
    private fun setCheckedOperator(button: RadioButton?, isCheckedAll: Boolean) {
        view?.findViewById<SwitchMaterial>(R.id.switchAllOperator)!!.isChecked = isCheckedAll
        view?.findViewById<RadioButton>(R.id.radioButtonBouygues)!!.isChecked = view?.findViewById<RadioButton>(R.id.radioButtonBouygues) == button
        view?.findViewById<RadioButton>(R.id.radioButtonFree)!!.isChecked = view?.findViewById<RadioButton>(R.id.radioButtonFree) == button
        view?.findViewById<RadioButton>(R.id.radioButtonOrange)!!.isChecked = view?.findViewById<RadioButton>(R.id.radioButtonOrange) == button
        view?.findViewById<RadioButton>(R.id.radioButtonSfr)!!.isChecked = view?.findViewById<RadioButton>(R.id.radioButtonSfr) == button
    }

    /**
     * Works like setCheckedOperator, but for the network switch and the four checkboxes.
     */
    private fun setCheckedNetwork(checkbox: CheckBox?, isCheckedAll: Boolean) {
        view?.findViewById<SwitchMaterial>(R.id.switchAllNetwork)!!.isChecked = isCheckedAll
        view?.findViewById<MaterialCheckBox>(R.id.checkbox2G)!!.isChecked = checkbox == view?.findViewById<MaterialCheckBox>(R.id.checkbox2G)
        view?.findViewById<MaterialCheckBox>(R.id.checkbox3G)!!.isChecked = checkbox == view?.findViewById<MaterialCheckBox>(R.id.checkbox3G)
        view?.findViewById<MaterialCheckBox>(R.id.checkbox4G)!!.isChecked = checkbox == view?.findViewById<MaterialCheckBox>(R.id.checkbox4G)
        view?.findViewById<MaterialCheckBox>(R.id.checkbox5G)!!.isChecked = checkbox == view?.findViewById<MaterialCheckBox>(R.id.checkbox5G)
    }

    /**
     * Supplies the style the dialog is created with.
     */
    override fun getTheme(): Int {
        return R.style.BottomSheetDialog_Theme_Default
    }
}
