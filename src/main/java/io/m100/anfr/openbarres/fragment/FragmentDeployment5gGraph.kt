/*
 * Shows 5G deployment bar graphs for four operators, for France or for a selected city, using a
 * Deployment5gViewModel shared with the parent fragment. Observers registered in onStart push
 * graph data into four GraphView widgets, set the title from the selected city and apply the
 * operator filter. Tapping a graph only reports an operator, or null, to the view model. Its
 * selectedOperator observer then calls setSelectedGraphView, which sets each graph's state and
 * shows or hides the card listing that operator's systems.
 */
package io.m100.anfr.openbarres.fragment

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import fr.velnerel.kotlintools.ext.gone
import fr.velnerel.kotlintools.ext.show
import io.m100.anfr.openbarres.R
import io.m100.anfr.openbarres.adapter.AdapterSystems
import io.m100.anfr.openbarres.model.GraphicData
import io.m100.anfr.openbarres.model.Operator
import io.m100.anfr.openbarres.view.GraphView
import io.m100.anfr.openbarres.viewmodel.Deployment5gViewModel

class FragmentDeployment5gGraph : AbstractFragment() {

    override fun getLayoutId() = R.layout.fragment_deployment_5g_graph

    /**
     * The view model is scoped to the parent fragment through requireParentFragment(), so other
     * child fragments of that parent get the same instance and the same city and operator state.
     */
    private val viewModel: Deployment5gViewModel by viewModels({ requireParentFragment() })

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Clears the selected city in the view model and hides the detail card right away.
        requireView().findViewById<AppCompatButton>(R.id.buttonBackToCountryView).setOnClickListener {
            viewModel.clearCity()
            requireView().findViewById<View>(R.id.cardViewGraphDataDetails).gone()
        }

        // Passing null removes the operator filter; the selectedOperator observer then takes its
        // else branch and sets every graph to AllSelected.
        requireView().findViewById<AppCompatImageView>(R.id.buttonClearFilter).setOnClickListener {
            viewModel.onOperatorSelected(null)
        }


    }

    override fun onStart() {
        super.onStart()


        viewModel.graphDatas.observe(viewLifecycleOwner) {
            // An empty list swaps the graphs for the no-system message; any other list shows the
            // graph area and rebuilds all four graphs from it.
            if (it.isEmpty()) {
                displayNoSystemDeployed()
            } else {
                displayGraph()
                initContent(it)
            }
        }

        viewModel.selectedCityName.observe(viewLifecycleOwner) {
            displaySelectedCityName(it)
        }


        viewModel.selectedOperator.observe(viewLifecycleOwner) {
            // Any value not listed, including null when no filter is set, falls to the else
            // branch.
            when (it) {
                Operator.BOUYGUES_TELECOM -> {
                    setSelectedGraphView(requireView().findViewById(R.id.graphViewBouygues))
                }
                Operator.SFR -> {
                    setSelectedGraphView(requireView().findViewById(R.id.graphViewSFR))
                }
                Operator.FREE_MOBILE -> {
                    setSelectedGraphView(requireView().findViewById(R.id.graphViewFree))
                }
                Operator.ORANGE -> {
                    setSelectedGraphView(requireView().findViewById(R.id.graphViewOrange))
                }
                else -> {
                    setSelectedGraphView(null)
                }
            }

        }
    }


    private fun displaySelectedCityName(titleCity: String) {
        // An empty city name means the national view, which uses the France title and hides the
        // back button; any other name gets the city title and the button.
        if (titleCity.isNotEmpty()) {
            requireView().findViewById<TextView>(R.id.textViewDeploymentGraphTitle).text =
                getString(R.string.deployment_5g_graph_site_city_title, titleCity)

            requireView().findViewById<AppCompatButton>(R.id.buttonBackToCountryView).show()
        } else {
            requireView().findViewById<TextView>(R.id.textViewDeploymentGraphTitle).text =
                getString(R.string.deployment_5g_graph_title_france)

            requireView().findViewById<AppCompatButton>(R.id.buttonBackToCountryView).gone()

        }
    }

    /**
     * The progress bar is hidden here as well as in displayGraph, so it disappears whichever
     * branch the data takes.
     */
    private fun displayNoSystemDeployed() {

        requireView().findViewById<View>(R.id.graphCaption).gone()
        requireView().findViewById<View>(R.id.cardViewGraphDataDetails).gone()
        requireView().findViewById<View>(R.id.linearLayoutDatas).gone()
        requireView().findViewById<View>(R.id.progressBar).gone()
        requireView().findViewById<View>(R.id.noSystem).show()
    }

    private fun displayGraph() {
        requireView().findViewById<View>(R.id.noSystem).gone()
        requireView().findViewById<View>(R.id.progressBar).gone()
        requireView().findViewById<View>(R.id.graphCaption).show()
        requireView().findViewById<View>(R.id.linearLayoutDatas).show()
    }

    private fun initContent(graphicDatas: List<GraphicData>) {
        // Both maxima are taken across all operators, so the four graphs share one scale:
        // in_service values 120, 80 and 40 give maxInService 120 for each graph. maxOrNull is null
        // only for an empty list, and that case falls back to 1.
        val maxInService = graphicDatas.map { it.in_service }.maxOrNull() ?: 1
        val maxWaiting = graphicDatas.map { it.waiting }.maxOrNull() ?: 1

        // firstOrNull gives null when this operator has no entry, and that null is passed on to
        // the GraphView.
        val graphicBouyguesData =
            graphicDatas.firstOrNull { it.operatorType == Operator.BOUYGUES_TELECOM }
        val graphViewBouygues = requireView().findViewById<GraphView>(R.id.graphViewBouygues)
        graphViewBouygues.initContent(
            graphicBouyguesData,
            maxInService,
            maxWaiting,
            getString(Operator.BOUYGUES_TELECOM.nameOperator)
        )
        // The click only updates the view model; the visible selection changes later, when the
        // selectedOperator observer runs.
        graphViewBouygues.setOnClickListener {
            onGraphViewClick(requireView().findViewById(R.id.graphViewBouygues), Operator.BOUYGUES_TELECOM)
        }
        // A graph still marked Selected from an earlier pass goes through setSelectedGraphView
        // again, so the detail card shows the newly loaded data for that operator.
        if (graphViewBouygues.state == GraphView.State.Selected) {
            setSelectedGraphView(requireView().findViewById(R.id.graphViewBouygues))
        }

        val graphicFreeData =
            graphicDatas.firstOrNull { it.operatorType == Operator.FREE_MOBILE }
        val graphViewFree = requireView().findViewById<GraphView>(R.id.graphViewFree)
        graphViewFree.initContent(
            graphicFreeData,
            maxInService,
            maxWaiting,
            getString(Operator.FREE_MOBILE.nameOperator)
        )
        graphViewFree.setOnClickListener {
            onGraphViewClick(requireView().findViewById(R.id.graphViewFree), Operator.FREE_MOBILE)
        }
        if (graphViewFree.state == GraphView.State.Selected) {
            setSelectedGraphView(requireView().findViewById(R.id.graphViewFree))
        }

        val graphicOrangeData =
            graphicDatas.firstOrNull { it.operatorType == Operator.ORANGE }
        val graphViewOrange = requireView().findViewById<GraphView>(R.id.graphViewOrange)
        graphViewOrange.initContent(
            graphicOrangeData,
            maxInService,
            maxWaiting,
            getString(Operator.ORANGE.nameOperator)
        )
        graphViewOrange.setOnClickListener {
            onGraphViewClick(requireView().findViewById(R.id.graphViewOrange), Operator.ORANGE)
        }
        if (graphViewOrange.state == GraphView.State.Selected) {
            setSelectedGraphView(requireView().findViewById(R.id.graphViewOrange))
        }

        val graphicSFRData =
            graphicDatas.firstOrNull { it.operatorType == Operator.SFR }
        val graphViewSFR = requireView().findViewById<GraphView>(R.id.graphViewSFR)
        graphViewSFR.initContent(
            graphicSFRData,
            maxInService,
            maxWaiting,
            getString(Operator.SFR.nameOperator)
        )
        graphViewSFR.setOnClickListener {
            onGraphViewClick(requireView().findViewById(R.id.graphViewSFR), Operator.SFR)
        }
        if (graphViewSFR.state == GraphView.State.Selected) {
            setSelectedGraphView(requireView().findViewById(R.id.graphViewSFR))
        }
    }

    /**
     * The detail card is handled first: a graph's data fills it and a null graph hides it. With a
     * graph, all four graphs are reset to Unselected before the chosen one is marked, so just one
     * graph ends up Selected. With null, all four become AllSelected.
     */
    private fun setSelectedGraphView(graphView: GraphView?){
        showDetailForGraphDatas(graphView?.data)
        if(graphView != null){
            requireView().findViewById<GraphView>(R.id.graphViewBouygues).state =
                GraphView.State.Unselected
            requireView().findViewById<GraphView>(R.id.graphViewOrange).state =
                GraphView.State.Unselected
            requireView().findViewById<GraphView>(R.id.graphViewSFR).state =
                GraphView.State.Unselected
            requireView().findViewById<GraphView>(R.id.graphViewFree).state =
                GraphView.State.Unselected
            graphView.state = GraphView.State.Selected
        }else{
            requireView().findViewById<GraphView>(R.id.graphViewBouygues).state =
                GraphView.State.AllSelected
            requireView().findViewById<GraphView>(R.id.graphViewOrange).state =
                GraphView.State.AllSelected
            requireView().findViewById<GraphView>(R.id.graphViewSFR).state =
                GraphView.State.AllSelected
            requireView().findViewById<GraphView>(R.id.graphViewFree).state =
                GraphView.State.AllSelected
        }
    }

    // Clicking the already selected operator clears the filter
    private fun onGraphViewClick(graphView: GraphView, operator: Operator) {
        // Works as a toggle: tapping an Unselected graph, or any graph while all are AllSelected,
        // selects that operator, while tapping a graph in any other state, such as Selected,
        // clears the filter.
        if (graphView.state == GraphView.State.Unselected || graphView.state == GraphView.State.AllSelected) {
            viewModel.onOperatorSelected(operator)
        } else {
            viewModel.onOperatorSelected(null)
        }

    }


    private fun showDetailForGraphDatas(graphicData: GraphicData?) {
        if (graphicData != null) {
            requireView().findViewById<View>(R.id.cardViewGraphDataDetails).show()
            val nameOperator =
                graphicData.operatorType?.let { getString(it.nameOperator) } ?: ""


            val recyclerViewSystems =
                requireView().findViewById<RecyclerView>(R.id.recyclerViewSystems)

            // The layout manager and adapter are set up the first time details are shown. Later
            // calls reuse the same AdapterSystems, replace its systems list and operator name, and
            // rebind every row with notifyDataSetChanged because the whole list has changed.
            if (recyclerViewSystems.adapter == null) {
                recyclerViewSystems.layoutManager = LinearLayoutManager(requireActivity())
                recyclerViewSystems.adapter =
                    AdapterSystems(nameOperator, graphicData.systems)
            } else {
                val adapterSystems =
                    recyclerViewSystems.adapter as AdapterSystems
                adapterSystems.systems = graphicData.systems
                adapterSystems.operatorName = nameOperator
                recyclerViewSystems.adapter?.notifyDataSetChanged()
            }
        } else {
            // With no graph data the detail card is hidden.
            requireView().findViewById<View>(R.id.cardViewGraphDataDetails).gone()
        }
    }

}
