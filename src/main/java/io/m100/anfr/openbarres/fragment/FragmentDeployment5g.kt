/*
 * Shows 5G deployment as a map or a graph, picked by a radio group that sets the page of a
 * two-page ViewPager2 whose swiping is turned off. Tapping the empty search field opens a
 * city-search activity for a result, and the returned code and name go to the view model. Its
 * city-name and operator LiveData are observed to update the field's icon and an operator filter
 * banner. A bottom sheet is opened for operator filtering, a button clears the operator, and the
 * view model is cleared when the view is destroyed.
 */
package io.m100.anfr.openbarres.fragment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityOptionsCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.findNavController
import androidx.navigation.ui.setupWithNavController
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2

import fr.velnerel.kotlintools.ext.gone
import fr.velnerel.kotlintools.ext.show

import io.m100.anfr.openbarres.R
import io.m100.anfr.openbarres.activity.ActivityMain
import io.m100.anfr.openbarres.activity.ActivitySearchCityDeployment
import io.m100.anfr.openbarres.activity.ActivitySiteTelecom
import io.m100.anfr.openbarres.viewmodel.Deployment5gViewModel

import timber.log.Timber

class FragmentDeployment5g : AbstractFragment() {

    override fun getLayoutId(): Int = R.layout.fragment_deployment_5g

    private val viewModel: Deployment5gViewModel by viewModels()

    companion object {
        // The request code is matched in onActivityResult, and the two extra keys are read from
        // that result intent.
        const val SEARCH_CITY_REQUEST_CODE = 12
        const val SEARCHED_CITY_INSEE_EXTRA = "SEARCHED_CITY_INSEE_EXTRA"
        const val SEARCHED_CITY_NAME_EXTRA = "SEARCHED_CITY_NAME_EXTRA"
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The toolbar is wired to the nav controller with the host's appBarConfiguration, so the
        // cast requires the host activity to be ActivityMain.
        requireView().findViewById<Toolbar>(R.id.toolbar)
            .setupWithNavController(findNavController(), (requireActivity() as ActivityMain).appBarConfiguration)


        requireView().findViewById<Toolbar>(R.id.toolbar).inflateMenu(R.menu.menu_infos)

        // Only menu_info is handled here, by opening ActivitySiteTelecom; any other item falls
        // through to super.onOptionsItemSelected.
        requireView().findViewById<Toolbar>(R.id.toolbar).setOnMenuItemClickListener { menuItem ->
            when (menuItem.itemId) {
                R.id.menu_info -> {
                    startActivity(Intent(requireActivity(), ActivitySiteTelecom::class.java))
                    true
                }
                else -> super.onOptionsItemSelected(menuItem)
            }
        }

        requireView().findViewById<ViewPager2>(R.id.viewPager).adapter = ViewPagerFragmentAdapter(this)
        // With swiping disabled, the page changes only through the radio group.
        requireView().findViewById<ViewPager2>(R.id.viewPager).setUserInputEnabled(false)

        requireView().findViewById<RadioGroup>(R.id.radioGroupViewType).setOnCheckedChangeListener { radioGroup, checkedId ->
            showSelectedFragment(checkedId)
        }

        // The listener is registered first, so checking the map button here fires it and selects
        // page 0 as the starting page.
        requireView().findViewById<RadioButton>(R.id.radioButtonMapView).isChecked = true

        requireView().findViewById<EditText>(R.id.textViewSearch).setOnClickListener {
            val textHeader = requireView().findViewById<EditText>(R.id.textViewSearch).text
            // The field works as a button: when empty, it opens the search screen; when it holds a
            // city, a tap clears it instead, matching the cross icon set by the observer below.
            if (textHeader.isEmpty()) {
                val transitionName = getString(R.string.search_transition)
                val options = ActivityOptionsCompat.makeSceneTransitionAnimation(
                    requireActivity(), requireView().findViewById<EditText>(R.id.textViewSearch), transitionName
                )
                startActivityForResult(
                    Intent(requireActivity(), ActivitySearchCityDeployment::class.java),
                    SEARCH_CITY_REQUEST_CODE,
                    options.toBundle()
                )
            } else {
                viewModel.clearCity()
            }
        }

        // An empty name shows the search icon, and any other name shows the cross icon that
        // signals a tap will clear the city.
        viewModel.selectedCityName.observe(viewLifecycleOwner) { cityName ->
            requireView().findViewById<EditText>(R.id.textViewSearch).apply {
                setText(cityName)

                if (cityName.isEmpty()) {
                    setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_search_resgen, 0)
                } else {
                    setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_simple_cross_resgen, 0)
                }
            }
        }

        // A null operator hides the filter banner; otherwise the banner shows a title built from
        // the operator's localized name.
        viewModel.selectedOperator.observe(viewLifecycleOwner) { operator ->
            if (operator == null) {
                requireView().findViewById<View>(R.id.backgroundOperatorFilter).gone()
            } else {
                val filterTitle = getString(R.string.deployment_5g_filter_with_name, getString(operator.nameOperator))
                Timber.d(filterTitle)

                requireView().findViewById<TextView>(R.id.filterOperatorTextName).text = filterTitle

                requireView().findViewById<View>(R.id.backgroundOperatorFilter).show()
            }
        }

        requireView().findViewById<ImageButton>(R.id.buttonClearFilter).setOnClickListener {
            // Passing null clears the operator, and the observer above then hides the banner.
            viewModel.onOperatorSelected(null)
        }

        requireView().findViewById<AppCompatImageView>(R.id.buttonFilterOperator).setOnClickListener {
            showBottomSheetFilter()
        }
    }

    private fun showSelectedFragment(checkedId: Int) {
        if (checkedId == R.id.radioButtonGraphView) {
            requireView().findViewById<ViewPager2>(R.id.viewPager).currentItem = 1
        } else {
            requireView().findViewById<ViewPager2>(R.id.viewPager).currentItem = 0
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results from other requests or without RESULT_OK are ignored, and so is a result missing
        // either extra.
        if (requestCode == SEARCH_CITY_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            val inseeCodeSelectedCity = data?.getStringExtra(SEARCHED_CITY_INSEE_EXTRA)
            val nameSelectedCity = data?.getStringExtra(SEARCHED_CITY_NAME_EXTRA)

            if (inseeCodeSelectedCity != null && nameSelectedCity != null) {
                viewModel.onCitySelected(inseeCodeSelectedCity, nameSelectedCity)
                // Reapplies the page that matches the checked radio button after the city is set.
                showSelectedFragment(requireView().findViewById<RadioGroup>(R.id.radioGroupViewType).checkedRadioButtonId)
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // This runs each time the view is torn down, not only when the fragment itself is
        // destroyed.
        viewModel.clear()
    }

    /**
     * View pager adapter (map, graph)
     */
    private class ViewPagerFragmentAdapter(fragment: Fragment) : FragmentStateAdapter(fragment) {

        /**
         * Both pages are created once, with the adapter, and createFragment hands back these same
         * instances. Position 0 gives the map, and any other position gives the graph.
         */
        private val fragmentDeployment5gMap: FragmentDeployment5gMap = FragmentDeployment5gMap()
        private val fragmentDeployment5gGraph: FragmentDeployment5gGraph = FragmentDeployment5gGraph()

        override fun createFragment(position: Int): Fragment {
            return when (position) {
                0 -> fragmentDeployment5gMap
                else -> fragmentDeployment5gGraph
            }
        }

        /**
         * Two pages, matching the two radio buttons.
         */
        override fun getItemCount(): Int = 2
    }

    private fun showBottomSheetFilter() {
        // The bottom sheet is shown through the child fragment manager under a fixed tag.
        FilterOperatorBottomSheetFragment().show(childFragmentManager, "BOTTOM_SHEET_FILTER")
    }

}
