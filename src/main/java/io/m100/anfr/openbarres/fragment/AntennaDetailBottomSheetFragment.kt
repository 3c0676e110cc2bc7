/*
 * Shows the antennas of one support in a bottom sheet. The support id arrives through the fragment
 * arguments, and the data comes from a view-model shared with the parent fragment. The loaded list
 * is reshaped into (operator, SupportSystem) rows for AdapterAntennes. The single request
 * subscription is kept so it can be disposed when the view is destroyed.
 */
package io.m100.anfr.openbarres.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import fr.velnerel.rxtools.ext.fromIOToMain

import io.m100.anfr.openbarres.R
import io.m100.anfr.openbarres.adapter.AdapterAntennes
import io.m100.anfr.openbarres.rest.model.SupportData
import io.m100.anfr.openbarres.rest.model.SupportSystem
import io.m100.anfr.openbarres.viewmodel.ViewModelAntennes
import io.reactivex.disposables.Disposable

import timber.log.Timber

class AntennaDetailBottomSheetFragment : BottomSheetDialogFragment() {

    private var disposable: Disposable? = null
    /**
     * Scoped to the parent fragment, so the sheet shares the parent's instance;
     * requireParentFragment throws if the sheet is not shown as a child fragment.
     */
    protected lateinit var viewModelAntennas: ViewModelAntennes

    companion object {

        const val EXTRA_SUPPORT_ID = "SUPPORT_ID"

        /**
         * The id is stored in the arguments rather than a field, so it is still available when the
         * fragment is recreated.
         */
        fun getInstance(supportId: String) = AntennaDetailBottomSheetFragment().apply {
            this.arguments = Bundle().apply {
                putString(EXTRA_SUPPORT_ID, supportId)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.bottom_sheet_record, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        viewModelAntennas = ViewModelProvider(requireParentFragment()).get(ViewModelAntennes::class.java)

        getData()
    }

    override fun onDestroyView() {
        // Stops a pending request from reaching initBottomSheet after the view is gone, where
        // requireView would throw.
        disposable?.dispose()
        super.onDestroyView()
    }


    // region [GET DATA]
    /**
     * Récupération des éléments.
     */
    private fun getData() {
        disposable = viewModelAntennas.getSupportData(
                requireActivity(),
                requireArguments().getString(EXTRA_SUPPORT_ID, "")
        )
                .fromIOToMain()
                .subscribe(
                        {
                            initBottomSheet(it)
                        },
                        {
                            // Errors are only logged, and the sheet then stays without an adapter.
                            Timber.e(it)
                        }
                )
    }

    private fun initBottomSheet(supports: List<SupportData>) {
        requireView().findViewById<RecyclerView>(R.id.recyclerViewAntennes).apply {
            layoutManager = LinearLayoutManager(requireContext())

            // Pairs (operator, systems of one generation joined together), sorted by generation
            val list = supports
                .groupBy { it.operator }
                .flatMap { operatorEntry ->
                    operatorEntry.value.flatMap {
                        // Each support yields one row per generation. For example, systems (X, 4),
                        // (Y, 4) and (Z, 5) of operator A give (A, "X / Y", 4) and (A, "Z", 5).
                        // Two supports of the same operator are not merged, so the same operator
                        // and generation can appear twice.
                        it.systems
                            .groupBy { it.generation }
                            .map {
                                SupportSystem(
                                    it.value.joinToString(separator = " / ") {
                                        it.system
                                    },
                                    it.key
                                )
                            }
                            .map {
                                operatorEntry.key to it
                            }
                    }
                }
                .sortedBy { it.second.generation }

            adapter = AdapterAntennes(requireContext(), list)
        }
    }
    // endregion

    override fun getTheme(): Int {
        return R.style.BottomSheetDialog_Theme_Default
    }

}
