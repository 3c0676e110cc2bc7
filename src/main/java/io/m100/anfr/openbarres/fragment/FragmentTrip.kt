/*
 * Shows one recorded trip on a map and in a horizontal bar graph, and lets the user step to other
 * trips, filter the antenna layer, and delete, edit or share the trip. StateViewModel combines the
 * Realm trip list, sorted by id descending, with the current id in tripIdObs and emits a TripData
 * through stateObs. manageStateShowData then stores the shown measures in measuresCurrentTrip and
 * draws them. A measure is selected either by the graph's snap position or by the first measure of
 * a newly drawn trip; selecting enlarges its symbol, moves a single info-window symbol and
 * recolours the graph labels. The dot menu opens and closes through chained ConstraintSet
 * transitions, and only the last step of each chain enables the menu button again.
 */
package io.m100.anfr.openbarres.fragment

import android.animation.Animator
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.AutoTransition
import androidx.transition.Transition
import androidx.transition.TransitionManager

import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.jakewharton.rx.ReplayingShare
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.plugins.annotation.LineOptions
import com.mapbox.mapboxsdk.plugins.annotation.OnSymbolClickListener
import com.mapbox.mapboxsdk.plugins.annotation.Symbol
import com.mapbox.mapboxsdk.plugins.annotation.SymbolManager
import com.mapbox.mapboxsdk.plugins.annotation.SymbolOptions
import com.mapbox.mapboxsdk.utils.ColorUtils

import fr.velnerel.kotlintools.ext.getDrawableCompat
import fr.velnerel.kotlintools.ext.gone
import fr.velnerel.kotlintools.ext.show
import fr.velnerel.kotlintools.ext.snackbar
import fr.velnerel.kotlintools.ext.toUnixTimestamp
import fr.velnerel.rxtools.ext.fromIOToMain

import io.m100.anfr.openbarres.R
import io.m100.anfr.openbarres.TRIP_ID
import io.m100.anfr.openbarres.activity.ActivityTripEdit
import io.m100.anfr.openbarres.adapter.AdapterGraph
import io.m100.anfr.openbarres.dialog.DialogDeleteTrip
import io.m100.anfr.openbarres.dialog.DialogShareLoading
import io.m100.anfr.openbarres.dialog.DialogShareSelectType
import io.m100.anfr.openbarres.event.Events
import io.m100.anfr.openbarres.model.Measure
import io.m100.anfr.openbarres.model.NetworkAnfr
import io.m100.anfr.openbarres.model.Operator
import io.m100.anfr.openbarres.model.Trip
import io.m100.anfr.openbarres.rest.ApiHelper
import io.m100.anfr.openbarres.rest.model.MeasureShare
import io.m100.anfr.openbarres.rest.model.ResponseShare
import io.m100.anfr.openbarres.telephony.TelephonyManagerAnfr
import io.m100.anfr.openbarres.viewmodel.AbstractStateViewModel
import io.m100.anfr.openbarres.viewmodel.AntennasQuery
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.Observables
import io.reactivex.rxkotlin.addTo
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import io.realm.RealmList
import io.realm.RealmResults
import io.realm.Sort

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.TimeUnit

import kotlin.math.abs

import kotlinx.android.synthetic.main.fragment_trip.*
import kotlinx.android.synthetic.main.popup_map.view.*

import org.kodein.di.generic.instance

import timber.log.Timber

/**
 * Map screen for one trip; the map, the line and measure symbol managers, realm and the disposable
 * containers it uses are not declared in this class and come from AbstractFragmentMap.
 */
class FragmentTrip : AbstractFragmentMap() {

    /**
     * Drawable handed to the base class as the icon for antenna features drawn from the GeoJSON
     * source.
     */
    override fun iconBitmap(): Drawable {
        return requireContext().getDrawableCompat(R.drawable.icon_pylone_blue_resgen)
    }

    /**
     * Base GeoJSON address; addGeoJson appends the generation and operator query parameters to it.
     */
    override fun getGeoJsonUrl(): String = getString(R.string.url_anfr) + getString(R.string.api_url_suffix) + "geojson"

    /**
     * Called before the base view is built, so bubbleLayout is ready whatever super triggers.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflated with no parent and never attached; it is only measured and drawn into a bitmap
        // by SymbolGenerator.
        bubbleLayout = inflater.inflate(R.layout.popup_map, null)
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    /**
     * Serialized with Gson into each measure symbol's data, so a symbol click can be mapped back
     * to its index in the filtered measure list and the graph.
     */
    data class MeasureData(
        val index: Int
    )

    /**
     * Assigned in onViewCreated; every observer, click handler and map callback below reads it and
     * needs that assignment to have happened first.
     */
    private lateinit var viewModelState: StateViewModel

    /**
     * May be set before the view is created; when still null, onViewCreated builds one from the
     * TRIP_ID argument.
     */
    var viewModelStateFactory: StateViewModel.Factory? = null

    // --- infowindow symbol
    private lateinit var bubbleLayout: View
    /**
     * Created in onMapManagersReady; a separate manager so that deleteAll on it removes only the
     * info window and never a measure symbol.
     */
    private lateinit var infoWindowSymbolManager: SymbolManager
    /**
     * One info-window symbol reused for every selection: displayInfoWindow creates it once and
     * afterwards only moves it; resetMap sets it back to null.
     */
    private var infoWindow: Symbol? = null

    // --- measure
    private val mapSymbolMeasure = mutableMapOf<Long, Pair<Symbol, Measure>>()
    /**
     * Every symbol created for the trip currently shown; cleared by resetMap.
     */
    private val measureSymbols = mutableListOf<Symbol>()
    /**
     * Symbol currently drawn at ICON_SIZE_BIG; selectSymbolForId shrinks it back when another one
     * is chosen.
     */
    private var selectedSymbol: Symbol? = null

    /**
     * Header date, header hour range and info-window timestamp formats; all three are given epoch
     * milliseconds.
     */
    private val sdf = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
    private val sdfHours = SimpleDateFormat("HH:mm", Locale.getDefault())
    private val sdfDateHours = SimpleDateFormat("dd/MM/yyyy - HH:mm:ss", Locale.getDefault())

    private val gson = Gson()

    /**
     * Each position reported by the graph's snap listener; onActivityCreated debounces it before
     * selecting a measure.
     */
    private val snappedPositionObs = PublishSubject.create<Int>()

    /**
     * Forwards snap positions from SnapScrollListener into snappedPositionObs.
     */
    private val listener = object : OnSnapPositionChangeListener {
        override fun onSnapPositionChange(position: Int) {
            this@FragmentTrip.snappedPositionObs.onNext(position)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A factory set beforehand wins; requireArguments throws if the fragment was created with
        // no arguments.
        if (viewModelStateFactory == null) {
            viewModelStateFactory =
                StateViewModel.Factory(
                    requireArguments().getLong(TRIP_ID),
                    State.Load,
                    requireActivity().application
                )
        }

        // Scoped to the activity, so an existing StateViewModel is reused across view recreation
        // and the factory, with its trip id, is only used when none exists yet.
        viewModelState = ViewModelProviders.of(requireActivity(), viewModelStateFactory).get(StateViewModel::class.java)

        // Load draws nothing; each ShowData resets and redraws the map, header and graph for the
        // emitted trip.
        viewModelState.stateObs
            .fromIOToMain()
            .subscribe { state ->
                when (state) {
                    State.Load -> {
                        // nothing to do
                    }
                    is State.ShowData -> manageStateShowData(state.trip)
                }
            }
            .addTo(disposables)

        // The button is disabled until the last step of the expand or collapse chain turns it back
        // on, so two chains cannot run at the same time.
        imageViewDotMenu.setOnClickListener {
            imageViewDotMenu.isEnabled = false
            // The flag is flipped at once, before the animations finish; a cancelled step runs the
            // opposite chain without touching it.
            if (dotMenuIsCollapse) expandDotMenu() else collapseDotMenu()
            dotMenuIsCollapse = !dotMenuIsCollapse
        }

        // True moves to the next trip and false to the previous one; either changes tripIdObs,
        // which leads to a new ShowData through the trip stream.
        Events.eventClickNavigationIsNext
            .fromIOToMain()
            .subscribe({
                if (it) {
                    viewModelState.nextTrip()
                } else {
                    viewModelState.prevTrip()
                }
            }, { Timber.e(it) })
            .addTo(disposables)

        // The event carries the choice made in DialogShareSelectType: true asks for the advanced
        // share with every measure and all fields.
        Events.eventSelectTypeIsAdvanced
            .fromIOToMain()
            .subscribe({ startGetShareLinkFromDatas(it) }, { Timber.e(it) })
            .addTo(disposables)

        // Opens the network/operator filter; the chosen filter comes back through
        // viewModelAntennas.selectedOperatorNetwork observed in onMapReadyToUse.
        buttonFilter.setOnClickListener {
            showBottomSheetFilter()
        }

        // Clearing filters also goes through selectedOperatorNetwork, which hides the filter label
        // and reloads the GeoJSON without parameters.
        buttonClearFilter.setOnClickListener {
            viewModelAntennas.clearFilters()
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The first reported position is dropped, and a 150 ms debounce means that while the graph
        // keeps snapping only the position it settles on selects a measure.
        snappedPositionObs.skip(1)
            .debounce(150, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // Called without cameraUpdate, so the default true eases the map to the selected
                // symbol.
                initMeasureForPosition(it)
            }, { Timber.e(it) })
            .addTo(disposables)
    }

    override fun onStart() {
        super.onStart()

        // Only the first measure of each batch is turned into an AntennasQuery; an empty batch or
        // a null query emits nothing, and distinctUntilChanged resets the default operator and
        // network only when the query differs by equals from the last one.
        Events.newWSMeasureEvent
            .flatMap { measures ->
                AntennasQuery
                    .fromMeasure(measures.firstOrNull())
                    ?.let { antennasQuery -> Observable.just(antennasQuery) }
                    ?: Observable.empty()
            }
            .distinctUntilChanged()
            .fromIOToMain()
            .subscribe {
                viewModelAntennas.setDefaultOperatorAndNetwork(
                    requireActivity(),
                    it.operatorName,
                    it.network
                )
            }
            .addTo(startStopDisposables)
    }

    /**
     * Dialogs added with commitAllowingStateLoss are dismissed here so none stays on screen after
     * the fragment stops.
     */
    override fun onStop() {
        super.onStop()
        dialogShareLoading?.dialog?.dismiss()
        dialogShareSelectType?.dialog?.dismiss()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Writes the id of the trip shown now back into the arguments, so a factory rebuilt after
        // recreation starts from that trip rather than the one the fragment was opened with.
        arguments?.putLong(TRIP_ID, viewModelState.tripIdObs.value ?: 0L)
    }

    override fun onDestroyView() {
        // Annotations are removed before the base class tears the view down, while the managers
        // still exist.
        resetMap()
        super.onDestroyView()
    }

    /**
     * Runs before any info window can be shown; displayInfoWindow and resetMap use this lateinit
     * manager.
     */
    override fun onMapManagersReady(mapView: MapView, map: MapboxMap, style: Style) {
        infoWindowSymbolManager = SymbolManager(mapView, map, style)
    }

    /**
     * Removes the line, all measure symbols and the info window of the previous trip before
     * another one is drawn.
     */
    private fun resetMap() {
        lineManager?.deleteAll()
        measuresSymbolManager?.deleteAll()
        selectedSymbol?.let {
            measuresSymbolManager?.delete(it)
            selectedSymbol = null
        }
        measureSymbols.clear()
        // Guarding on infoWindow keeps this from touching the lateinit manager before a window was
        // ever created.
        if (infoWindow != null) {
            infoWindowSymbolManager.deleteAll()
            infoWindow = null
        }
    }

    /**
     * position indexes measuresCurrentTrip, the same filtered list the graph adapter and the
     * symbol data use; an index out of range gives a null measure and the labels show
     * placeholders.
     */
    private fun initMeasureForPosition(position: Int, cameraUpdate: Boolean = true) {
        // -- map
        val measure = viewModelState.measuresCurrentTrip?.getOrNull(position)

        measure?.let {
            // Symbols are found by the measure's date, the key used when they were created in
            // manageStateShowData.
            selectSymbolForId(it.date, cameraUpdate)
        }

        // -- graph bottom
        val operatorName = measure?.operatorName?.let { "$it - " } ?: ""
        // "999" is shown as N/A, and a missing measure or value as "-"; for "-85" the label reads
        // "-85" followed by the unit string.
        val signalStrength = if (measure?.tm_dbm == "999") "N/A" else measure?.tm_dbm ?: "-"
        // 5G NSA measures get a fixed "5G (NR/NSA)" label instead of their stored type and radio.
        if (measure?.is5G_NSA() == true) { // 5G_NR NSA
            textViewValueGraphSelected.text = String.format("%s %s", signalStrength, getString(R.string.generic_signal_strength_unit))
            textViewSignalType.text = String.format(
                "%s %s%s (%s)",
                getString(R.string.generic_my_network),
                operatorName,
                "5G",
                "NR/NSA"
            )
        } else {
            textViewValueGraphSelected.text = String.format("%s %s", signalStrength, getString(R.string.generic_signal_strength_unit))
            // A null or "UNKNOWN" type or radio is shown as "---".
            val tmType = measure?.tm_type?.takeIf { it != "UNKNOWN" } ?: "---"
            val signalType = measure?.radio?.takeIf { it != "UNKNOWN" } ?: "---"
            textViewSignalType.text = String.format(
                "%s %s%s (%s)",
                getString(R.string.generic_my_network),
                operatorName,
                tmType,
                signalType
            )
        }
        // The colour is chosen from the same dBm string as the label, so a missing value still
        // gets a colour from getColorFromDbm.
        val signalColor = TelephonyManagerAnfr.getColorFromDbm(requireContext(), measure?.tm_dbm)

        textViewValueGraphSelected.setTextColor(signalColor)
        // -1 when no adapter exists yet.
        val oldPos = (recyclerViewGraph.adapter as AdapterGraph?)?.posSelected ?: -1
        // With no item animator the two rebound bars change at once instead of cross-fading.
        recyclerViewGraph.itemAnimator = null
        (recyclerViewGraph.adapter as AdapterGraph?)?.posSelected = position
        // Posted so the notifications run after the current layout or scroll pass; only the old
        // and new selected bars are rebound.
        recyclerViewGraph.post {
            recyclerViewGraph?.adapter?.notifyItemChanged(oldPos)
            recyclerViewGraph?.adapter?.notifyItemChanged(position)
        }
    }

    // ------------------------
    // -- IHM
    // ------------------------

    private fun initGraph(measures: List<Measure>) {
        // The first call builds the graph; later calls for another trip reuse the adapter and swap
        // its list.
        if (recyclerViewGraph.adapter == null) {
            // The height read from the laid-out view is handed to AdapterGraph; this happens only
            // when the adapter is first created.
            val height = recyclerViewGraph.measuredHeight

            val metrics = DisplayMetrics()
            requireActivity().windowManager.defaultDisplay.getMetrics(metrics)
            val deviceWidth: Int = metrics.widthPixels

            val barWidth = resources.getDimensionPixelSize(R.dimen.width_bar_graph)
            val margin = resources.getDimensionPixelSize(R.dimen.margin_bar_graph)
            val separatorSize = resources.getDimensionPixelSize(R.dimen.sep_graph_width)

            // Padding of about half the screen on both sides lets the first and last bars scroll
            // to the centre where the snap helper picks them; with width 1080, bar 20, margin 4
            // and separator 1 it is 540 - 20 - 4 + 2 = 518 px.
            val padding = (deviceWidth / 2) - barWidth - margin + (2 * separatorSize)

            recyclerViewGraph.setPadding(padding, 0, padding, 0)

            // LinearSnapHelper snaps the bar nearest the centre; SnapScrollListener reports that
            // position to listener.
            val snapHelper = LinearSnapHelper()
            snapHelper.attachToRecyclerView(recyclerViewGraph)
            recyclerViewGraph.layoutManager = LinearLayoutManager(
                requireContext(),
                RecyclerView.HORIZONTAL,
                false
            )
            recyclerViewGraph.adapter = AdapterGraph(requireActivity(), measures, height)
            recyclerViewGraph.addOnScrollListener(SnapScrollListener(listener, snapHelper))
        } else {
            (recyclerViewGraph.adapter as AdapterGraph?)?.posSelected = 0
            (recyclerViewGraph.adapter as AdapterGraph?)?.measures = measures
            recyclerViewGraph.adapter?.notifyDataSetChanged()
            (recyclerViewGraph.layoutManager as LinearLayoutManager?)?.smoothScrollToPosition(recyclerViewGraph, null, 0)
        }
    }

    /**
     * Redraws everything for one trip: navigation flags, stored measures, map reset, header,
     * symbols and line, camera, graph and first selection, in that order.
     */
    private fun manageStateShowData(tripData: StateViewModel.TripData) {
        val trip = tripData.trip
        Timber.d("manageStateShowData ${trip.id}")
        // Only measures flagged show_in_trip are drawn, so every index below refers to this
        // filtered list, not to trip.measures.
        val measures = trip.measures.filter { it.show_in_trip }

        // Pushes the flags computed by StateViewModel to whatever shows the previous/next
        // controls.
        Events.eventNavigationHasNext.onNext(tripData.hasNext)
        Events.eventNavigationHasPrev.onNext(tripData.hasPrevious)

        // Must be stored before initMeasureForPosition runs, since it reads the measures from
        // here.
        viewModelState.measuresCurrentTrip = measures

        // Clears the previous trip's annotations before the new ones are created.
        resetMap()
        // ## top header
        textViewTripName.text = trip.name
        // Trip times are stored in seconds and converted to milliseconds for the formatter (3600 s
        // becomes 3,600,000 ms); an endDate of 0 uses the format without an end hour.
        textViewDate.text = if (trip.endDate != 0L) {
            getString(
                R.string.parcours_date_format,
                sdf.format(TimeUnit.SECONDS.toMillis(trip.startDate)),
                sdfHours.format(TimeUnit.SECONDS.toMillis(trip.startDate)),
                sdfHours.format(TimeUnit.SECONDS.toMillis(trip.endDate))
            )
        } else {
            getString(
                R.string.parcours_date_no_end_format,
                sdf.format(TimeUnit.SECONDS.toMillis(trip.startDate)),
                sdfHours.format(TimeUnit.SECONDS.toMillis(trip.startDate))
            )
        }
        val measureNumber = measures.size
        textViewNbMeasures.text = measureNumber.toString()
        // Plural form chosen from the count, so one measure and several measures get different
        // words.
        textViewMesures.text = requireContext().resources.getQuantityString(R.plurals.plurals_measure, measureNumber)

        // ## center map
        if (measures.isNotEmpty()) {
            val pointsBounds = mutableListOf<LatLng>()

            // Every measure gets a symbol, with a missing coordinate placed at 0.0; only measures
            // whose latLng is non-null go into pointsBounds, which feeds the line and the camera.
            val measureSymbolOptions = measures.mapIndexed { index, measure ->
                val point = LatLng(
                    measure.latitude?.toDouble() ?: 0.0,
                    measure.longitude?.toDouble() ?: 0.0
                )
                if (measure.latLng != null) {
                    pointsBounds.add(point)
                }

                // The data holds the index, the icon depends on the signal strength, and a text
                // size of 0 hides any label.
                SymbolOptions()
                    .withLatLng(point)
                    .withData(gson.toJsonTree(MeasureData(index = index)))
                    .withIconImage(TelephonyManagerAnfr.getMapSymbolNameFromDbm(measure.tm_dbm))
                    .withTextSize(0f)
                    .withIconSize(ICON_SIZE_NORMAL)
            }

            // Symbols come back in the order of the options, so symbol i belongs to measures[i];
            // two measures with the same date share one map entry and the later one is kept.
            measuresSymbolManager?.create(measureSymbolOptions)?.let {
                measureSymbols.addAll(it)
                it.forEachIndexed { index, symbol ->
                    mapSymbolMeasure[measures[index].date] = Pair(symbol, measures[index])
                }
            }

            // Line through the located measures in list order, drawn in the app's blue at width 2.
            val options = LineOptions()
                .withLineColor(
                    ColorUtils.colorToRgbaString(
                        ContextCompat.getColor(requireContext(), R.color.anfr_blue)
                    )
                )
                .withLineWidth(2f)
                .withLatLngs(pointsBounds)
            lineManager?.create(options)

            // Two or more points fit the camera to their bounds with 200 px padding; a single
            // point is centred at zoom 18; with none the camera does not move.
            if (pointsBounds.size > 1) {
                val latLngBounds = LatLngBounds.Builder()
                    .includes(pointsBounds)
                    .build()
                map?.animateCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, 200))
            } else if (pointsBounds.isNotEmpty()) {
                map?.animateCamera(
                    CameraUpdateFactory.newCameraPosition(
                        CameraPosition.Builder()
                            .target(pointsBounds.first())
                            .zoom(18.0)
                            .build()
                    )
                )
            }

            // ## graph
            if (trip.isValid) {
                // A trip still valid in Realm shows its measures; otherwise the graph is filled
                // with an empty list.
                initGraph(measures)
            } else {
                initGraph(RealmList())
            }

            // ** select first
            initMeasureForPosition(0, false)
        }
    }

    /**
     * Starts the trip stream once the map can be used, then wires symbol clicks and the antenna
     * filter.
     */
    override fun onMapReadyToUse(style: Style, map: MapboxMap) {
        // ## Trip datas
        viewModelState.getTrip()

        // A symbol with no data is not consumed (false); otherwise the click only scrolls the
        // graph and does not select the symbol itself.
        measuresSymbolManager?.addClickListener(OnSymbolClickListener { symbol ->
            val position = symbol?.data?.let {
                // Reads back the MeasureData written by manageStateShowData.
                gson.fromJson<MeasureData>(it, object : TypeToken<MeasureData>() {}.type).index
            } ?: return@OnSymbolClickListener false

            // Without an adapter oldPos equals position, so the distance is 0 and a smooth scroll
            // is used.
            val oldPos = (recyclerViewGraph.adapter as AdapterGraph?)?.posSelected ?: position
            // Jumps of more than 100 bars scroll instantly; from bar 10 to bar 250 the distance is
            // 240, so no smooth scroll is used.
            if (abs(position - oldPos) > 100) {
                recyclerViewGraph.scrollToPosition(position)
            } else {
                recyclerViewGraph.smoothScrollToPosition(position)
            }
            return@OnSymbolClickListener true
        })

        // ## Xml interface
        viewModelAntennas.selectedOperatorNetwork.observe(viewLifecycleOwner, Observer { item ->
            // -- update textView
            val operator = if (item?.first?.size == 1) item.first.first() else null
            // Only a selection of exactly one operator or one network is named; an empty or
            // multiple selection counts as no filter for both the label and the GeoJSON URL.
            val network = if (item?.second?.size == 1) item.second.first() else null

            val operatorName = operator?.let { getString(it.nameOperator) }
            val networkName = network?.let { getString(it.nameNetwork) }
            // With no named operator or network the filter banner is hidden and its text emptied.
            if (operatorName == null && networkName == null) {
                backgroundFilter.gone()
                filterOperatorTextName.text = ""
            } else {
                backgroundFilter.show()

                // With both set the text reads "operator - network"; otherwise whichever one is
                // set.
                val name = when {
                    networkName != null && operatorName != null -> "$operatorName - $networkName"
                    else -> operatorName ?: networkName ?: ""
                }
                filterOperatorTextName.text = getString(R.string.deployment_5g_filter_with_name, name)
            }

            // -- update map
            addGeoJson(style, operator, network)
        })
    }

    /**
     * Rebuilds the antenna layer for the chosen filter: with network 4G and operator X the URL
     * ends "geojson?generation=4G&operator=X"; with only a network it ends in "&", and with
     * neither in "?".
     */
    private fun addGeoJson(loadedMapStyle: Style, operator: Operator?, network: NetworkAnfr?) {
        val networkName = network?.let { requireActivity().getString(it.nameNetwork) }
        val operatorName = operator?.nameOperatorFromWeb

        val urlGeoJson = StringBuilder("${getGeoJsonUrl()}?")

        networkName?.let {
            urlGeoJson.append("generation=$networkName&")
        }
        operatorName?.let {
            urlGeoJson.append("operator=$operatorName")
        }

        // The old layers and source are removed before the new ones are added.
        removeLayersAndSource(loadedMapStyle)
        addLayersAndSource(
            loadedMapStyle = loadedMapStyle,
            url = urlGeoJson.toString().replace(" ", "%20")
        )
    }

    /**
     * An unknown date leaves the selection, sizes and info window unchanged.
     */
    private fun selectSymbolForId(id: Long, cameraUpdate: Boolean = true) {
        val prevSymbol = selectedSymbol

        val (symbol, measure) = mapSymbolMeasure[id] ?: return

        // The previous symbol is shrunk and the new one enlarged, and both are sent in one update;
        // if they are the same symbol it ends up big, since its size is set last.
        selectedSymbol = symbol
        prevSymbol?.iconSize = ICON_SIZE_NORMAL
        symbol.iconSize = ICON_SIZE_BIG

        Timber.d("symbolManager before update ${measuresSymbolManager?.annotations?.size()}")
        measuresSymbolManager?.update(listOfNotNull(prevSymbol, selectedSymbol))

        Timber.d("symbolManager after update ${measuresSymbolManager?.annotations?.size()}")

        // The info window is moved even when the camera stays where it is.
        displayInfoWindow(measure)

        Timber.d("symbolManager display window ${measuresSymbolManager?.annotations?.size()}")

        // After a 300 ms delay the camera eases over 300 ms to the symbol; view?. skips this if
        // the view is gone by then.
        if (cameraUpdate) {
            view?.postDelayed({
                map?.easeCamera(CameraUpdateFactory.newLatLng(symbol.latLng), 300, false)
            }, 300)
        }
    }

    /**
     * Fills the detached bubble layout, renders it to a bitmap and shows it above the measure;
     * nothing is drawn while the map style is unavailable.
     */
    private fun displayInfoWindow(measure: Measure) {
        bubbleLayout.textViewLatLng.text = String.format("lat: %s\nlong: %s", measure.latitude ?: "", measure.longitude ?: "")
        // A date of 0 leaves the header text null.
        bubbleLayout.textViewHeader.text = measure.date.takeIf { it != 0L }?.let {
            sdfDateHours.format(it)
        }
        val bitmap = SymbolGenerator.generate(bubbleLayout)
        map?.style?.let {
            // Registered under the same name each time, so the existing symbol picks up the new
            // bitmap.
            it.addImage("infowindow", bitmap)

            // A missing coordinate becomes 0.0, as for the measure's own symbol.
            val latLng = LatLng(measure.latitude?.toDouble() ?: 0.0, measure.longitude?.toDouble() ?: 0.0)

            // First selection creates the window; later ones move it and push the change through
            // update.
            if (infoWindow == null) {
                val symbolOptions = SymbolOptions()
                    .withLatLng(latLng)
                    .withIconImage("infowindow")
                    .withTextSize(0f)
                    .withIconAnchor("top")
                    .withIconOffset(arrayOf(0f, -65f))

                infoWindow = infoWindowSymbolManager.create(symbolOptions)
            } else {
                infoWindow!!.latLng = latLng
                infoWindowSymbolManager.update(infoWindow!!)
            }
        }
    }

    /**
     * Renders a view that was never attached: measures it with an unspecified size, lays it out at
     * its own size and draws it into an ARGB_8888 bitmap; a zero width or height makes
     * createBitmap throw.
     */
    object SymbolGenerator {
        fun generate(view: View): Bitmap {
            val measureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            view.measure(measureSpec / 2, measureSpec / 2)

            val measuredWidth = view.measuredWidth
            val measuredHeight = view.measuredHeight

            view.layout(0, 0, measuredWidth, measuredHeight)
            val bitmap = Bitmap.createBitmap(measuredWidth, measuredHeight, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            view.draw(canvas)
            return bitmap
        }
    }

    /**
     * Kept so onStop can dismiss the dialogs; each is replaced when shown again.
     */
    private var dialogShareLoading: DialogShareLoading? = null
    private var dialogShareSelectType: DialogShareSelectType? = null
    /**
     * The single listener for delete confirmation; tryToDelete disposes the previous one before
     * subscribing again.
     */
    private var disposableDeleteTrip: Disposable? = null
    /**
     * True while the menu is closed; toggled by the dot menu click.
     */
    private var dotMenuIsCollapse = true

    /**
     * Shows the confirmation dialog, then waits for eventDeleteTrip; repeated taps keep only the
     * newest subscription.
     */
    private fun tryToDelete() {
        DialogDeleteTrip().show(requireFragmentManager(), "")

        disposableDeleteTrip?.dispose()
        disposableDeleteTrip = Events.eventDeleteTrip
            .fromIOToMain()
            .subscribe {
                // The trip's measures and the trip are removed in one transaction; if no trip has
                // the id nothing is deleted, and the activity still finishes.
                realm?.executeTransaction {
                    it.where(Trip::class.java)
                        .equalTo("id", viewModelState.tripIdObs.value)
                        .findFirst()
                        ?.let {
                            it.measures.deleteAllFromRealm()
                            it.deleteFromRealm()
                        }
                }
                activity?.finish()
            }
            .addTo(disposables)
    }

    //region ## DotMenu animation

    fun expandDotMenu() {
        // Share is made inert while the menu opens; expandDotMenuEndStep sets the real handlers.
        imageViewShare.setOnClickListener {}
        // Rotates the button by -90 from where it is; a finished animation tints it white, a
        // cancelled one grey.
        imageViewDotMenu.animate()
            .rotationBy(-90f)
            .setDuration(200)
            .setListener(object : Animator.AnimatorListener {
                override fun onAnimationEnd(animation: Animator?) {
                    val close = ContextCompat.getDrawable(requireContext(), R.drawable.ellipsis_resgen)?.mutate()
                    close?.colorFilter = PorterDuffColorFilter(
                        ContextCompat.getColor(requireContext(), R.color.white),
                        PorterDuff.Mode.SRC_IN
                    )
                    imageViewDotMenu?.setImageDrawable(close)
                }

                override fun onAnimationCancel(animation: Animator?) {
                    val open = ContextCompat.getDrawable(requireContext(), R.drawable.ellipsis_resgen)?.mutate()
                    open?.colorFilter = PorterDuffColorFilter(
                        ContextCompat.getColor(requireContext(), R.color.anfr_grey_text),
                        PorterDuff.Mode.SRC_IN
                    )
                    imageViewDotMenu?.setImageDrawable(open)
                }

                override fun onAnimationRepeat(animation: Animator?) {}

                override fun onAnimationStart(animation: Animator?) {}
            })
            .start()

        // First expand step: shows the background and moves delete to 32 px left of the dot
        // button; ending goes to step two, cancelling runs collapseDotMenu.
        val transitionSet = AutoTransition()
        transitionSet.duration = 20
        transitionSet.addListener(object : Transition.TransitionListener {
            override fun onTransitionEnd(transition: Transition) {
                expandDotMenuSecondStep()
            }

            override fun onTransitionCancel(transition: Transition) {
                collapseDotMenu()
            }

            override fun onTransitionPause(transition: Transition) {}

            override fun onTransitionResume(transition: Transition) {}

            override fun onTransitionStart(transition: Transition) {}
        })
        // beginDelayedTransition must come before applyTo so the constraint change is animated.
        TransitionManager.beginDelayedTransition(constraintLayout, transitionSet)
        val c = ConstraintSet()
        c.clone(constraintLayout)
        c.setAlpha(R.id.dotMenuBackground, 1f)
        c.connect(
            R.id.imageViewDelete,
            ConstraintSet.END,
            R.id.imageViewDotMenu,
            ConstraintSet.START,
            32
        )
        // Clearing the start side leaves delete anchored only by its end, so it slides out instead
        // of staying stacked on the button.
        c.clear(R.id.imageViewDelete, ConstraintSet.START)
        c.applyTo(constraintLayout)
    }

    /**
     * Second step: delete becomes visible and edit moves 32 px left of it; cancelling runs
     * collapse step two.
     */
    fun expandDotMenuSecondStep() {
        val transitionSet = AutoTransition()
        transitionSet.duration = 20
        transitionSet.addListener(object : Transition.TransitionListener {
            override fun onTransitionEnd(transition: Transition) {
                expandDotMenuThirdStep()
            }

            override fun onTransitionCancel(transition: Transition) {
                collapseDotMenuSecondStep()
            }

            override fun onTransitionPause(transition: Transition) {}

            override fun onTransitionResume(transition: Transition) {}

            override fun onTransitionStart(transition: Transition) {}
        })
        TransitionManager.beginDelayedTransition(constraintLayout, transitionSet)
        val c = ConstraintSet()
        c.clone(constraintLayout)
        c.setAlpha(R.id.imageViewDelete, 1f)
        c.connect(
            R.id.imageViewEdit,
            ConstraintSet.END,
            R.id.imageViewDelete,
            ConstraintSet.START,
            32
        )
        c.clear(R.id.imageViewEdit, ConstraintSet.START)
        c.applyTo(constraintLayout)
    }

    /**
     * Third step: edit becomes visible and share moves 32 px left of it; cancelling runs collapse
     * step three.
     */
    fun expandDotMenuThirdStep() {
        val transitionSet = AutoTransition()
        transitionSet.duration = 20
        transitionSet.addListener(object : Transition.TransitionListener {
            override fun onTransitionEnd(transition: Transition) {
                expandDotMenuEndStep()
            }

            override fun onTransitionCancel(transition: Transition) {
                collapseDotMenuThirdStep()
            }

            override fun onTransitionPause(transition: Transition) {}

            override fun onTransitionResume(transition: Transition) {}

            override fun onTransitionStart(transition: Transition) {}
        })
        TransitionManager.beginDelayedTransition(constraintLayout, transitionSet)
        val c = ConstraintSet()
        c.clone(constraintLayout)
        c.setAlpha(R.id.imageViewEdit, 1f)
        c.connect(
            R.id.imageViewShare,
            ConstraintSet.END,
            R.id.imageViewEdit,
            ConstraintSet.START,
            32
        )
        c.clear(R.id.imageViewShare, ConstraintSet.START)
        c.applyTo(constraintLayout)
    }

    /**
     * Last expand step: shows share, re-enables the dot button and only now attaches the delete,
     * edit and share handlers.
     */
    fun expandDotMenuEndStep() {
        val transitionSet = AutoTransition()
        transitionSet.duration = 50
        TransitionManager.beginDelayedTransition(constraintLayout, transitionSet)
        val c = ConstraintSet()
        c.clone(constraintLayout)
        c.setAlpha(R.id.imageViewShare, 1f)
        c.applyTo(constraintLayout)

        imageViewDotMenu.isEnabled = true
        imageViewDelete.setOnClickListener {
            tryToDelete()
        }
        imageViewEdit.setOnClickListener {
            val args = Bundle()
            // The edit screen gets the id of the trip shown now.
            args.putLong(TRIP_ID, viewModelState.tripIdObs.value ?: 0L)
            val intent = Intent(context, ActivityTripEdit::class.java)
            intent.putExtras(args)
            startActivity(intent)
            // The menu is closed after leaving for the edit screen.
            collapseDotMenu()
        }
        // The choice made in the dialog comes back through Events.eventSelectTypeIsAdvanced to
        // startGetShareLinkFromDatas; commitAllowingStateLoss avoids an exception if state was
        // already saved.
        imageViewShare.setOnClickListener {
            val dialog = DialogShareSelectType().also {
                dialogShareSelectType = it
            }
            childFragmentManager.beginTransaction()
                .add(dialog, "dialog_share_select_type")
                .commitAllowingStateLoss()
        }
    }

    /**
     * Shows a loading dialog, asks the server for a link and hands it to a plain-text ACTION_SEND;
     * on error the dialog is dismissed and a snackbar is shown.
     */
    private fun startGetShareLinkFromDatas(isAdvancedMode: Boolean) {
        dialogShareLoading = DialogShareLoading().also {
            childFragmentManager.beginTransaction()
                .add(it, "dialog_share_loading")
                .commitAllowingStateLoss()
        }

        viewModelState.getShareLink(isAdvancedMode)
            .fromIOToMain()
            .subscribe({
                dialogShareLoading?.dialog?.dismiss()
                val sendIntent = Intent()
                sendIntent.action = Intent.ACTION_SEND
                sendIntent.type = "text/plain"
                sendIntent.putExtra(Intent.EXTRA_TEXT, it.url)
                startActivity(sendIntent)
            }, {
                Timber.e(it)
                dialogShareLoading?.dialog?.dismiss()
                snackbar(R.string.screen_trip_share_error, Snackbar.LENGTH_SHORT)
            })
            .addTo(disposables)
    }

    /**
     * Collapse mirrors expand in reverse: share, edit, delete, then the background; the handlers
     * are cleared first so no item can be tapped while it hides.
     */
    fun collapseDotMenu() {
        imageViewDelete.setOnClickListener {}
        imageViewEdit.setOnClickListener {}
        imageViewShare.setOnClickListener {}
        // Rotation back to an absolute 0, whatever the expand rotation reached; a finished
        // animation tints grey, a cancelled one white.
        imageViewDotMenu.animate()
            .rotation(0f)
            .setDuration(200)
            .setListener(object : Animator.AnimatorListener {
                override fun onAnimationEnd(animation: Animator?) {
                    val open = ContextCompat.getDrawable(requireContext(), R.drawable.ellipsis_resgen)?.mutate()
                    open?.colorFilter = PorterDuffColorFilter(
                        ContextCompat.getColor(requireContext(), R.color.anfr_grey_text),
                        PorterDuff.Mode.SRC_IN
                    )
                    imageViewDotMenu?.setImageDrawable(open)
                }

                override fun onAnimationCancel(animation: Animator?) {
                    val close = ContextCompat.getDrawable(requireContext(), R.drawable.ellipsis_resgen)?.mutate()
                    close?.colorFilter = PorterDuffColorFilter(
                        ContextCompat.getColor(requireContext(), R.color.white),
                        PorterDuff.Mode.SRC_IN
                    )
                    imageViewDotMenu?.setImageDrawable(close)
                }

                override fun onAnimationRepeat(animation: Animator?) {}

                override fun onAnimationStart(animation: Animator?) {}
            })
            .start()

        val transitionSet = AutoTransition()
        transitionSet.duration = 20
        transitionSet.addListener(object : Transition.TransitionListener {
            override fun onTransitionEnd(transition: Transition) {
                collapseDotMenuSecondStep()
            }

            override fun onTransitionCancel(transition: Transition) {
                expandDotMenu()
            }

            override fun onTransitionPause(transition: Transition) {}

            override fun onTransitionResume(transition: Transition) {}

            override fun onTransitionStart(transition: Transition) {}
        })
        TransitionManager.beginDelayedTransition(constraintLayout, transitionSet)
        val c = ConstraintSet()
        c.clone(constraintLayout)
        c.setAlpha(R.id.imageViewShare, 0f)
        // Share is pinned on both sides to edit, so it sits on top of edit while fading out.
        c.connect(R.id.imageViewShare, ConstraintSet.START, R.id.imageViewEdit, ConstraintSet.START, 0)
        c.connect(R.id.imageViewShare, ConstraintSet.END, R.id.imageViewEdit, ConstraintSet.END, 0)
        c.applyTo(constraintLayout)
    }

    /**
     * Stacks edit onto delete and fades it; cancelling runs expand step two.
     */
    fun collapseDotMenuSecondStep() {
        val transitionSet = AutoTransition()
        transitionSet.duration = 50
        transitionSet.addListener(object : Transition.TransitionListener {
            override fun onTransitionEnd(transition: Transition) {
                collapseDotMenuThirdStep()
            }

            override fun onTransitionCancel(transition: Transition) {
                expandDotMenuSecondStep()
            }

            override fun onTransitionPause(transition: Transition) {}

            override fun onTransitionResume(transition: Transition) {}

            override fun onTransitionStart(transition: Transition) {}
        })
        TransitionManager.beginDelayedTransition(constraintLayout, transitionSet)
        val c = ConstraintSet()
        c.clone(constraintLayout)
        c.setAlpha(R.id.imageViewEdit, 0f)
        c.connect(R.id.imageViewEdit, ConstraintSet.START, R.id.imageViewDelete, ConstraintSet.START, 0)
        c.connect(R.id.imageViewEdit, ConstraintSet.END, R.id.imageViewDelete, ConstraintSet.END, 0)
        c.applyTo(constraintLayout)
    }

    /**
     * Stacks delete onto the dot button and fades it; cancelling runs expand step three.
     */
    fun collapseDotMenuThirdStep() {
        val transitionSet = AutoTransition()
        transitionSet.duration = 20
        transitionSet.addListener(object : Transition.TransitionListener {
            override fun onTransitionEnd(transition: Transition) {
                collapseDotMenuEndStep()
            }

            override fun onTransitionCancel(transition: Transition) {
                expandDotMenuThirdStep()
            }

            override fun onTransitionPause(transition: Transition) {}

            override fun onTransitionResume(transition: Transition) {}

            override fun onTransitionStart(transition: Transition) {}
        })
        TransitionManager.beginDelayedTransition(constraintLayout, transitionSet)
        val c = ConstraintSet()
        c.clone(constraintLayout)
        c.setAlpha(R.id.imageViewDelete, 0f)
        c.connect(R.id.imageViewDelete, ConstraintSet.START, R.id.imageViewDotMenu, ConstraintSet.START, 0)
        c.connect(R.id.imageViewDelete, ConstraintSet.END, R.id.imageViewDotMenu, ConstraintSet.END, 0)
        c.applyTo(constraintLayout)
    }

    /**
     * Hides the background and re-enables the button, which ends the collapse chain.
     */
    fun collapseDotMenuEndStep() {
        val transitionSet = AutoTransition()
        transitionSet.duration = 20
        TransitionManager.beginDelayedTransition(constraintLayout, transitionSet)
        val c = ConstraintSet()
        c.clone(constraintLayout)
        c.setAlpha(R.id.dotMenuBackground, 0f)
        c.applyTo(constraintLayout)

        imageViewDotMenu.isEnabled = true
    }
    // endregion

    override fun showBottomSheet(supportId: String) {
        // Opens the detail sheet for the antenna support whose id the base class passes in.
        AntennaDetailBottomSheetFragment
            .getInstance(supportId = supportId)
            .show(childFragmentManager, "BOTTOM_SHEET")
    }

    private fun showBottomSheetFilter() {
        FilterNetworkOperatorBottomSheetFragment()
            .show(childFragmentManager, "BOTTOM_SHEET_FILTER")
    }

    override fun getLayoutId(): Int = R.layout.fragment_trip

    /**
     * Holds the current trip id and a replayed stream of TripData; nextTrip and prevTrip only
     * change the id, and the stream does the rest.
     */
    open class StateViewModel(
        tripId: Long,
        default: State,
        application: Application
    ) : AbstractStateViewModel<State>(default, application) {

        /**
         * Resolved through Kodein's instance() and used only by getShareLink.
         */
        private val apiHelper: ApiHelper by instance()

        /**
         * Written by the fragment in manageStateShowData and read by initMeasureForPosition.
         */
        var measuresCurrentTrip: List<Measure>? = null

        /**
         * Starts at the id given to the factory; every change re-runs the combined trip stream.
         */
        val tripIdObs = BehaviorSubject.createDefault(tripId)

        /**
         * Re-emits when the trip list or the id changes; unloaded results and lists that lack the
         * current id are skipped, and ReplayingShare lets later subscribers get the last TripData
         * at once.
         */
        private val trip = Observables.combineLatest(
            realm.where(Trip::class.java)
                .sort("id", Sort.DESCENDING)
                .findAllAsync()
                .asFlowable()
                .filter { it.isLoaded && it.isValid }
                .toObservable(),
            tripIdObs
        ) { trips: RealmResults<Trip>, tripId: Long ->
            trips to tripId
        }.filter { (trips, id) -> trips.any { trip -> trip.id == id } }.map {
            // The list is sorted by id descending, so "next" means a lower id; for ids 9, 7, 4 and
            // current 7 the index is 1 and both flags are true, while for 9 only hasNext is true.
            val index = it.first.indexOfFirst { trip -> trip.id == it.second }

            val hasPrev: Boolean
            val hasNext: Boolean

            // A list of one trip has neither neighbour.
            if (it.first.size <= 1) {
                hasPrev = false
                hasNext = false
            } else if (index == 0) {
                hasPrev = false
                hasNext = true
            } else if (index == it.first.size - 1) {
                hasPrev = true
                hasNext = false
            } else {
                hasPrev = true
                hasNext = true
            }
            // Lists without the selected id (a deleted trip) are skipped above, so first finds it.
            TripData(it.first.first { tr -> tr.id == it.second }, hasPrev, hasNext)
        }.compose(
            ReplayingShare.instance()
        )

        /**
         * Redraws only when the id or name changes, so other Realm changes to the same trip do not
         * reset the map; for id 12 and name "A" the key is "12A".
         */
        fun getTrip() {
            trip.distinctUntilChanged { value ->
                    val trip = value.trip
                    trip.id.toString() + trip.name
                }
                .subscribe({ trip ->
                    eventState.onNext(State.ShowData(trip = trip))
                }, { Timber.e(it) })
                .addTo(disposables)
        }

        /**
         * Reads the sorted list once (take(1)) and moves to index + 1; at the last index nothing
         * happens, and if the current id is absent the index is -1, so the first trip is chosen.
         */
        fun nextTrip() {
            realm.where(Trip::class.java)
                .sort("id", Sort.DESCENDING)
                .findAllAsync()
                .asFlowable()
                .filter { it.isLoaded && it.isValid }
                .take(1)
                .subscribe({ realmResults ->
                    val index = realmResults.indexOfFirst { trip -> trip.id == tripIdObs.value }

                    if (index < realmResults.size - 1) {
                        realmResults.getOrNull(index + 1)?.let {
                            tripIdObs.onNext(it.id)
                        }
                    }
                }, {
                    Timber.e(it)
                })
                .addTo(disposables)
        }

        /**
         * Moves to index - 1; at index 0, or when the current id is absent (-1), the id stays.
         */
        fun prevTrip() {
            realm.where(Trip::class.java)
                .sort("id", Sort.DESCENDING)
                .findAllAsync()
                .asFlowable()
                .filter { it.isLoaded && it.isValid }
                .take(1)
                .subscribe({ realmResults ->
                    val index = realmResults.indexOfFirst { trip -> trip.id == tripIdObs.value }

                    if (index > 0) {
                        realmResults.getOrNull(index - 1)?.let {
                            tripIdObs.onNext(it.id)
                        }
                    }
                }, {
                    Timber.e(it)
                })
                .addTo(disposables)
        }

        /**
         * Reads the trip from Realm when called, not when the Single is subscribed; with no
         * matching trip an empty list is still sent.
         */
        fun getShareLink(isAdvancedMode: Boolean): Single<ResponseShare> {
            val measuresList = mutableListOf<MeasureShare>()
            realm.where(Trip::class.java)
                .equalTo("id", tripIdObs.value)
                .findFirst()
                ?.let { trip ->
                    trip.measures.filter { isAdvancedMode || it.show_in_trip }.forEach {
                        val tmCid = it.tm_cid ?: ""
                        // A dBm that is not an integer is sent as 0; "-97" becomes -97.
                        val tmDbm = it.tm_dbm?.toIntOrNull() ?: 0
                        val latitude = it.latitude?.toDoubleOrNull() ?: 0.0
                        val longitude = it.longitude?.toDoubleOrNull() ?: 0.0
                        // "UNKNOWN" and null types are both sent as an empty string.
                        val tmType = it.tm_type?.takeIf { type -> type != "UNKNOWN" } ?: ""
                        val dateMeasure = it.date_measure?.toLongOrNull()?.toUnixTimestamp() ?: 0L
                        // Advanced mode fills every field, with "" for missing text values; the
                        // remaining fields are copied as stored.
                        if (isAdvancedMode) {
                            val radio = it.radio?.takeIf { type -> type != "UNKNOWN" } ?: ""
                            val precisionPosition = it.precision_position ?: ""
                            val uarfcn = it.uarfcn ?: ""
                            val tmMnc = it.tm_mnc ?: ""
                            val tmMcc = it.tm_mcc ?: ""
                            val tmLac = it.tm_lac ?: ""
                            val serviceState = it.service_state ?: ""
                            val androidRelease = it.release ?: ""
                            val sdkInt = it.sdkint ?: ""
                            val platform = it.platform ?: ""
                            val model = it.model ?: ""
                            val manufacturer = it.manufacturer ?: ""
                            val gpsSnr = it.gps_snr ?: ""
                            val earfcn = it.earfcn ?: ""
                            val arfcn = it.arfcn
                            val displayNetworkType = it.display_network_type
                            val displayOverrideNetworkType = it.display_override_network_type
                            val bsic = it.bsic
                            val pci = it.pci
                            val ecno = it.ec_no
                            val rsrq = it.rsrq
                            val rssnr = it.rssnr
                            val cqi = it.cqi
                            val nrArfcn = it.nr_arfcn
                            val nci = it.nci
                            val ssSinr = it.ss_sinr
                            val ssRsrq = it.ss_rsrq

                            measuresList.add(
                                MeasureShare(
                                    cid = tmCid,
                                    dbm = tmDbm,
                                    latitude = latitude,
                                    longitude = longitude,
                                    timestamp = dateMeasure,
                                    radio = radio,
                                    tm_type = tmType,
                                    precision_position = precisionPosition,
                                    gps_snr = gpsSnr,
                                    tm_lac = tmLac,
                                    tm_mcc = tmMcc,
                                    tm_mnc = tmMnc,
                                    manufacturer = manufacturer,
                                    model = model,
                                    platform = platform,
                                    sdkint = sdkInt,
                                    release = androidRelease,
                                    service_state = serviceState,
                                    arfcn = arfcn,
                                    uarfcn = uarfcn,
                                    earfcn = earfcn,
                                    display_network_type = displayNetworkType,
                                    display_override_network_type = displayOverrideNetworkType,
                                    bsic = bsic,
                                    pci = pci,
                                    ec_no = ecno,
                                    rsrq = rsrq,
                                    rssnr = rssnr,
                                    cqi = cqi,
                                    nr_arfcn = nrArfcn,
                                    nci = nci,
                                    ss_sinr = ssSinr,
                                    ss_rsrq = ssRsrq
                                )
                            )
                        } else {
                            // Simple mode sends the radio as stored, "UNKNOWN" included, and nulls
                            // for all device and cell detail fields.
                            val radio = it.radio
                            val displayNetworkType = it.display_network_type
                            val displayOverrideNetworkType = it.display_override_network_type
                            measuresList.add(
                                MeasureShare(
                                    cid = tmCid,
                                    dbm = tmDbm,
                                    latitude = latitude,
                                    longitude = longitude,
                                    timestamp = dateMeasure,
                                    radio = radio,
                                    tm_type = tmType,
                                    precision_position = null,
                                    gps_snr = null,
                                    tm_lac = null,
                                    tm_mcc = null,
                                    tm_mnc = null,
                                    manufacturer = null,
                                    model = null,
                                    platform = null,
                                    sdkint = null,
                                    release = null,
                                    service_state = null,
                                    arfcn = null,
                                    uarfcn = null,
                                    earfcn = null,
                                    display_network_type = displayNetworkType,
                                    display_override_network_type = displayOverrideNetworkType,
                                    bsic = null,
                                    pci = null,
                                    ec_no = null,
                                    rsrq = null,
                                    rssnr = null,
                                    cqi = null,
                                    nr_arfcn = null,
                                    nci = null,
                                    ss_sinr = null,
                                    ss_rsrq = null
                                )
                            )
                        }
                    }
                }

            return apiHelper.getShareLink(measuresList)
        }

        /**
         * Builds a StateViewModel with the given id, initial state and application.
         */
        open class Factory(
            val tripId: Long,
            private val default: State,
            private val application: Application
        ) : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                // Accepts StateViewModel or any of its supertypes; any other class throws
                // IllegalArgumentException.
                if (!modelClass.isAssignableFrom(StateViewModel::class.java)) {
                    throw IllegalArgumentException("Unknown ViewModel class")
                }

                return StateViewModel(
                    tripId,
                    default,
                    application
                ) as T
            }
        }

        /**
         * One trip plus whether the sorted list has a trip before and after it.
         */
        data class TripData(
            val trip: Trip,
            val hasPrevious: Boolean,
            val hasNext: Boolean
        )
    }

    /**
     * Load is the initial state; ShowData carries the trip to draw.
     */
    sealed class State {
        object Load : State()
        data class ShowData(
            val trip: StateViewModel.TripData
        ) : State()
    }

    companion object {
        /**
         * Icon scales for normal and selected measure symbols; selectSymbolForId switches between
         * them.
         */
        const val ICON_SIZE_NORMAL = 0.75f
        const val ICON_SIZE_BIG = 1.5f
    }
}
