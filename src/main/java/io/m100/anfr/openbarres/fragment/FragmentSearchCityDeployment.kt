/*
 * Lets the user find a city by typing in a search view, then returns the chosen city to the
 * activity that started this screen. onViewCreated sets up the toolbar, the list layout and its
 * dividers, gets the view model and observes its searched cities. onActivityCreated then wires the
 * search view so that each text change asks the view model to search. Results come back through
 * that observer and replace the list adapter. Tapping a city puts its insee and name into a
 * RESULT_OK intent and finishes the activity.
 */
package io.m100.anfr.openbarres.fragment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.m100.anfr.openbarres.R
import io.m100.anfr.openbarres.adapter.AdapterCityAntenna
import io.m100.anfr.openbarres.rest.model.CityAntennas5G
import io.m100.anfr.openbarres.viewmodel.CitySearchViewModel

class FragmentSearchCityDeployment : AbstractFragment() {

    protected lateinit var viewModel: CitySearchViewModel

    override fun getLayoutId(): Int = R.layout.fragment_search_city_deployment

    override
    fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (this.requireActivity() as AppCompatActivity).setSupportActionBar(this.requireView().findViewById(R.id.toolbar))
        (this.requireActivity() as AppCompatActivity).supportActionBar?.let {
            // Clearing the title leaves only the up/home button in the toolbar.
            it.title = null
            it.setDisplayHomeAsUpEnabled(true)
            it.setHomeButtonEnabled(true)
        }

        this.requireView().findViewById<RecyclerView>(R.id.recyclerViewCities)
                .layoutManager = LinearLayoutManager(this.requireActivity())

        this.requireView().findViewById<RecyclerView>(R.id.recyclerViewCities)
                .addItemDecoration(DividerItemDecoration(this.requireView().findViewById<RecyclerView>(R.id.recyclerViewCities).context, DividerItemDecoration.VERTICAL))

        // The provider is scoped to this fragment, so the view model is not shared with the
        // activity.
        this.viewModel = ViewModelProvider(this).get(CitySearchViewModel::class.java)

        // The observer is tied to the view lifecycle, so updates stop once the view is destroyed;
        // each emission builds a new adapter.
        this.viewModel.searchedCities.observe(this.viewLifecycleOwner, Observer {
            this.displayCities(it)
        })
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        this.requireView().findViewById<SearchView>(R.id.searchViewForms).setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextChange(newText: String?): Boolean {
                // A null query empties the list with a fresh adapter instead of searching.
                if (newText == null) {
                    clearDisplayedCities()
                } else {
                    viewModel.searchCitiesForName(newText)
                }
                return true
            }

            // Searching already happens on every change, so submitting only drops focus to hide
            // the keyboard.
            override fun onQueryTextSubmit(query: String?): Boolean {
                this@FragmentSearchCityDeployment.requireView().findViewById<SearchView>(R.id.searchViewForms).clearFocus()
                return true
            }
        })
        // Focus is requested at start so the user can type straight away.
        this.requireView().findViewById<SearchView>(R.id.searchViewForms).requestFocus()
    }

    private fun clearDisplayedCities() {
        // This adapter has no items and a click handler that does nothing.
        this.requireView().findViewById<RecyclerView>(R.id.recyclerViewCities).adapter = AdapterCityAntenna(this.requireContext(), emptyList()) {}
    }

    private fun displayCities(cities: List<CityAntennas5G>) {
        // The click lambda receives the tapped CityAntennas5G.
        this.requireView().findViewById<RecyclerView>(R.id.recyclerViewCities).adapter = AdapterCityAntenna(this.requireContext(), cities) {
            this@FragmentSearchCityDeployment.requireView().findViewById<SearchView>(R.id.searchViewForms).clearFocus()

            val intent = Intent()
            intent.putExtra("SEARCHED_CITY_INSEE_EXTRA", it.insee)
            intent.putExtra("SEARCHED_CITY_NAME_EXTRA", it.name)
            // The result is set before finish so that it is returned with the closing activity.
            this.requireActivity().setResult(Activity.RESULT_OK, intent)
            this@FragmentSearchCityDeployment.requireActivity().finish()
        }
    }
}
