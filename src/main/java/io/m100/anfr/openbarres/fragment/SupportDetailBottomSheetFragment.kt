/*
 * Bottom sheet that lists support data for one support, operator and generation. getInstance
 * stores the three keys as arguments. Once the view exists, the sheet fetches the activity-scoped
 * Deployment5gViewModel, asks it for the matching support data and fills the recycler with the
 * result, logging any error. It keeps the subscription so onDestroyView can dispose it, and the
 * info button opens the telecom site activity.
 */
package io.m100.anfr.openbarres.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import fr.velnerel.rxtools.ext.fromIOToMain
import io.m100.anfr.openbarres.R
import io.m100.anfr.openbarres.activity.ActivitySiteTelecom
import io.m100.anfr.openbarres.adapter.AdapterSupports
import io.m100.anfr.openbarres.rest.model.SupportData
import io.m100.anfr.openbarres.viewmodel.Deployment5gViewModel
import io.reactivex.disposables.Disposable
import kotlinx.android.synthetic.main.bottom_sheet_support_detail.*
import timber.log.Timber

class SupportDetailBottomSheetFragment : BottomSheetDialogFragment() {

    companion object {
        const val EXTRA_SUPPORT_ID = "SUPPORT_ID"
        const val EXTRA_OPERATOR = "EXTRA_OPERATOR"
        const val EXTRA_GENERATION = "EXTRA_GENERATION"
        /**
         * Build the sheet through this so the three values survive fragment recreation as
         * arguments; getData reads them back under the same keys.
         */
        fun getInstance(supportId: String, operator: String, generation: String) =
            SupportDetailBottomSheetFragment().apply {
                arguments = Bundle().apply {
                    putString(EXTRA_SUPPORT_ID, supportId)
                    putString(EXTRA_OPERATOR, operator)
                    putString(EXTRA_GENERATION, generation)
                }
            }
    }

    private var disposable: Disposable? = null
    private var viewModel: Deployment5gViewModel? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.bottom_sheet_support_detail, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Activity scope means the sheet shares the activity's view model instance instead of
        // creating its own.
        viewModel = ViewModelProvider(requireActivity()).get(Deployment5gViewModel::class.java)
        getData()
    }

    override fun onDestroyView() {
        // Disposing here stops a late result from touching the recycler after its view is gone.
        disposable?.dispose()
        super.onDestroyView()
    }

    private fun getData() {
        // A missing argument falls back to an empty string instead of failing; requireArguments
        // still throws when no bundle was set at all.
        val operator = requireArguments().getString(EXTRA_OPERATOR, "")
        val generation = requireArguments().getString(EXTRA_GENERATION, "")
        val supportId = requireArguments().getString(EXTRA_SUPPORT_ID, "")
        disposable = viewModel?.getSupportData(supportId, operator, generation)
            ?.fromIOToMain()
            ?.subscribe({
                initBottomSheet(it)
            }, {
                Timber.e(it)
            })
    }

    private fun initBottomSheet(supports: List<SupportData>) {
        supportDataRecycler.layoutManager = LinearLayoutManager(requireContext())
        supportDataRecycler.adapter = AdapterSupports(requireContext(), supports)

        infoButton.setOnClickListener {
            startActivity(Intent(requireActivity(), ActivitySiteTelecom::class.java))
        }
    }

    override fun getTheme() = R.style.BottomSheetDialog_Theme_Default

}
