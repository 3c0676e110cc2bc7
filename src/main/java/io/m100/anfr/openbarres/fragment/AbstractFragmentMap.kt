/*
 * Hosts a Mapbox MapView, passes the fragment lifecycle on to it, and builds a styled map once the
 * asynchronous map load finishes. The flow runs from onViewCreated, which gets the view model and
 * requests the map, to onGetMap. onGetMap sets the camera and compass, then loads the style and,
 * inside its callback, registers images, the annotation managers and the click listener. Only then
 * does it call the subclass hooks onMapManagersReady and onMapReadyToUse. Subclasses add a
 * clustered GeoJSON source through addLayersAndSource and undo it with removeLayersAndSource,
 * which rely on the same fixed ids. Taps on rendered features or on the antenna symbol end in the
 * subclass's showBottomSheet with a support id.
 */
package io.m100.anfr.openbarres.fragment

import android.graphics.Color
import android.graphics.PointF
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.graphics.drawable.toBitmap
import androidx.lifecycle.ViewModelProvider
import com.google.gson.JsonParser
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.plugins.annotation.LineManager
import com.mapbox.mapboxsdk.plugins.annotation.SymbolManager
import com.mapbox.mapboxsdk.plugins.annotation.SymbolOptions
import com.mapbox.mapboxsdk.style.expressions.Expression
import com.mapbox.mapboxsdk.style.expressions.Expression.all
import com.mapbox.mapboxsdk.style.expressions.Expression.get
import com.mapbox.mapboxsdk.style.expressions.Expression.gt
import com.mapbox.mapboxsdk.style.expressions.Expression.gte
import com.mapbox.mapboxsdk.style.expressions.Expression.has
import com.mapbox.mapboxsdk.style.expressions.Expression.literal
import com.mapbox.mapboxsdk.style.expressions.Expression.lte
import com.mapbox.mapboxsdk.style.expressions.Expression.toNumber
import com.mapbox.mapboxsdk.style.layers.CircleLayer
import com.mapbox.mapboxsdk.style.layers.FillLayer
import com.mapbox.mapboxsdk.style.layers.PropertyFactory
import com.mapbox.mapboxsdk.style.layers.SymbolLayer
import com.mapbox.mapboxsdk.style.layers.TransitionOptions
import com.mapbox.mapboxsdk.style.sources.GeoJsonOptions
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource
import io.reactivex.disposables.CompositeDisposable
import fr.velnerel.kotlintools.ext.dip
import fr.velnerel.kotlintools.ext.getColorCompat
import fr.velnerel.kotlintools.ext.getDrawableCompat
import io.m100.anfr.openbarres.DEFAULT_CENTER_CAMERA_MAP
import io.m100.anfr.openbarres.R
import io.m100.anfr.openbarres.rest.model.NearSupport
import io.m100.anfr.openbarres.viewmodel.ViewModelAntennes
import java.net.URI
import timber.log.Timber

/**
 * Subclasses supply the icon, the click handling and the post-style setup, and their layout must
 * contain a MapView with id mapView, because every lifecycle method looks it up by that id.
 */
abstract class AbstractFragmentMap : AbstractFragment() {

    /**
     * Stays null until the getMapAsync callback in onViewCreated runs.
     */
    protected var map: MapboxMap? = null
    /**
     * Created only inside the style-loaded callback, so until then every safe call on it does
     * nothing.
     */
    protected var measuresSymbolManager: SymbolManager? = null// symbol layer for measures
    protected var antennasSymbolManager: SymbolManager? = null //symbol layer for antennas
    protected var lineManager: LineManager? = null
    /**
     * Assigned in onViewCreated, so clearAntennes called before that throws because the lateinit
     * property is not yet initialized.
     */
    protected lateinit var viewModelAntennas : ViewModelAntennes

    /**
     * Id of the antenna symbol now shown; displayNearSupport compares against it to skip redrawing
     * the same support.
     */
    protected var currentNearSupportId: String? = null

    // Each step: upper point count, circle color, circle radius
    private val clusterLayersTransparent: Array<IntArray> by lazy {
        // Lazy because requireContext needs an attached fragment. addClusteredCircleLayer reads
        // column 0 as an upper bound: row 0 covers counts up to 1, row i covers counts above row
        // i-1's bound up to its own, and the last row covers everything above 2000, so its own
        // 5000 is never read. A cluster of 150 falls in row 2 (100 < 150 <= 1000) and gets radius
        // 24 here.
        arrayOf(
            intArrayOf(1, ContextCompat.getColor(requireContext(), R.color.anfr_blue_deployment)
                , 16),
            intArrayOf(100, ContextCompat.getColor(requireContext(), R.color.anfr_blue_deployment_transparent)
                , 20),
            intArrayOf(1000, ContextCompat.getColor(requireContext(), R.color.anfr_blue_deployment_transparent)
                , 24),
            intArrayOf(2000, ContextCompat.getColor(requireContext(), R.color.anfr_blue_deployment_transparent)
                , 28),
            intArrayOf(5000, ContextCompat.getColor(requireContext(), R.color.anfr_blue_deployment_transparent)
                , 30)
        )
    }

    // Each step: upper point count, circle color, circle radius
    private val clusterLayers: Array<IntArray> by lazy {
        // Same bounds with opaque colour and radii exactly 4 smaller than the transparent table.
        // Because this table's layers are added second, each cluster shows an opaque disc inside a
        // 4-unit translucent ring (150 points: 20 inside 24).
        arrayOf(
            intArrayOf(1, ContextCompat.getColor(requireContext(), R.color.anfr_blue_deployment)
                , 12),
            intArrayOf(100, ContextCompat.getColor(requireContext(), R.color.anfr_blue_deployment)
                , 16),
            intArrayOf(1000, ContextCompat.getColor(requireContext(), R.color.anfr_blue_deployment)
                , 20),
            intArrayOf(2000, ContextCompat.getColor(requireContext(), R.color.anfr_blue_deployment)
                , 24),
            intArrayOf(5000, ContextCompat.getColor(requireContext(), R.color.anfr_blue_deployment)
                , 26)
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Scoped to this fragment, so the view model lives as long as the fragment, not the
        // activity.
        viewModelAntennas = ViewModelProvider(this).get(ViewModelAntennes::class.java)
        // MapView needs onCreate with the saved state before any of the other lifecycle calls
        // below.
        requireView().findViewById<MapView>(R.id.mapView).onCreate(savedInstanceState)

        // The callback runs later, so map and the managers are still null when onViewCreated
        // returns.
        requireView().findViewById<MapView>(R.id.mapView).getMapAsync { mapboxMap ->
            Timber.d("map init")
            map = mapboxMap
            onGetMap(mapboxMap)
        }

    }

    /**
     * Subscriptions made in onStart, disposed in onStop.
     */
    protected val startStopDisposables = CompositeDisposable()

    /*
     Mapbox handling lifecycle
     */
    override fun onStart() {
        super.onStart()
        requireView().findViewById<MapView>(R.id.mapView).onStart()
    }

    override fun onResume() {
        super.onResume()
        requireView().findViewById<MapView>(R.id.mapView).onResume()
    }

    override fun onPause() {
        super.onPause()
        requireView().findViewById<MapView>(R.id.mapView).onPause()
    }

    override fun onStop() {
        super.onStop()
        // Clearing disposes the onStart subscriptions while keeping the container usable for the
        // next onStart, and it happens before the MapView stops.
        startStopDisposables.clear()
        requireView().findViewById<MapView>(R.id.mapView).onStop()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The annotation managers were built on this MapView and style, so they are released
        // before the MapView itself is destroyed.
        lineManager?.onDestroy()
        antennasSymbolManager?.onDestroy()
        measuresSymbolManager?.onDestroy()
        requireView().findViewById<MapView>(R.id.mapView).onDestroy()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        requireView().findViewById<MapView>(R.id.mapView).onLowMemory()
    }

    private fun onGetMap(map: MapboxMap) {

        // Runs before the style loads: zoom 4 around the default centre, with later zoom capped at
        // 18.
        map.moveCamera(
            CameraUpdateFactory.newLatLngZoom(DEFAULT_CENTER_CAMERA_MAP, 4.0)
        )

        map.setMaxZoomPreference(18.0)
        // Keeps the compass visible even when the map faces north.
        map.uiSettings.setCompassFadeFacingNorth(false)

        requireContext().getDrawableCompat(R.drawable.compass_resgen)?.let {
            map.uiSettings.setCompassImage(it)
        }

        // Everything that needs a loaded Style happens in this callback, so the managers and
        // images exist only after it runs.
        map.setStyle("mapbox://styles/mapbox/light-v10") { style ->
            map.addOnMapClickListener(
                MapBoxClickListener(
                    map,
                    ::showBottomSheet
                )
            )

            // circles
            addCircleMarkerTypeOnStyle(
                style, R.color.anfr_graph_green, "measure_green"
            )
            // Each call registers a 20dp circle tinted with one colour under its own name, so
            // annotations or layers can refer to that colour by key.
            addCircleMarkerTypeOnStyle(
                style, R.color.anfr_graph_green_light, "measure_green_light"
            )
            addCircleMarkerTypeOnStyle(
                style, R.color.anfr_graph_yellow, "measure_yellow"
            )
            addCircleMarkerTypeOnStyle(
                style, R.color.anfr_graph_orange, "measure_orange"
            )
            addCircleMarkerTypeOnStyle(
                style, R.color.anfr_graph_grey, "measure_grey"
            )
            addCircleMarkerTypeOnStyle(
                style, R.color.anfr_graph_black, "measure_black"
            )
            addCircleMarkerTypeOnStyle(
                style, R.color.anfr_graph_red, "measure_red"
            )

            // The !! throws if the drawable cannot be loaded; displayNearSupport refers to this
            // image by its key.
            style.addImage("icon_antenne_active", requireContext().getDrawableCompat(R.drawable.icon_pylone_resgen)!!)

            lineManager = LineManager(
                this@AbstractFragmentMap.requireView()
                    .findViewById(R.id.mapView), map, style
            )

            measuresSymbolManager =
                SymbolManager(
                    this@AbstractFragmentMap.requireView().findViewById(R.id.mapView),
                    map,
                    style
                )
                    .apply {
                        // Overlap is allowed so collision detection never hides a measure marker
                        // or its text.
                        setTextAllowOverlap(true)
                        setIconAllowOverlap(true)
                    }

            antennasSymbolManager =
                SymbolManager(
                    this@AbstractFragmentMap.requireView().findViewById(R.id.mapView),
                    map,
                    style
                )
                    .apply {
                        setTextAllowOverlap(true)
                        setIconAllowOverlap(true)
                        addClickListener { symbol ->
                            Timber.d("CAMERA SYMBOL CLICK")
                            // The symbol's data is the JSON element stored by displayNearSupport;
                            // its text form goes to showBottomSheet, and the camera recentres on
                            // the symbol.
                            if (symbol != null) {
                                symbol.data?.let { showBottomSheet(it.toString()) }
                                map.animateCamera(CameraUpdateFactory.newLatLng(symbol.latLng))
                                // Returning true marks the click as handled; false leaves it
                                // unhandled.
                                true
                            } else {
                                false
                            }
                        }
                    }

            // Both hooks run only after all images and the three managers exist, with the manager
            // hook first.
            onMapManagersReady(requireView().findViewById(R.id.mapView), map, style)

            onMapReadyToUse(style, map)
        }
    }

    private fun addCircleMarkerTypeOnStyle(
        style: Style,
        color: Int,
        name: String
    ) {
        val unwrappedDrawable =
            ContextCompat.getDrawable(requireContext(), R.drawable.circle_resgen)!!
        // mutate gives this call its own drawable state, so tinting one colour does not change
        // other uses of circle_resgen.
        val wrapDrawable = unwrappedDrawable.mutate()
        DrawableCompat.setTint(wrapDrawable, ContextCompat.getColor(requireContext(), color))

        style.addImage(
            name, wrapDrawable.toBitmap(dip(20), dip(20))
        )
    }

    /*
       Show a support icon on the map
     */
    protected fun displayNearSupport(nearSupport: NearSupport?) {
        // Does nothing when the id is unchanged, including null to null; showing the same support
        // twice neither clears the symbols nor clears the view model.
        if (currentNearSupportId != nearSupport?.id) {
            // clearAntennes resets the id to null, so it is reassigned right after.
            clearAntennes()
            currentNearSupportId = nearSupport?.id
            if (currentNearSupportId != null) {
                // Only a non-null id reaches here; the symbol stores the id as parsed JSON so the
                // symbol click listener can read it back.
                antennasSymbolManager?.create(
                    SymbolOptions()
                        .withLatLng(
                            LatLng(
                                nearSupport?.latitude ?: 0.0,
                                nearSupport?.longitude ?: 0.0
                            )
                        )
                        .withIconImage("icon_antenne_active")
                        .withData(JsonParser.parseString(nearSupport?.id))
                )
            }
        }
    }

    /*
        Clear icon antenna
     */
    protected fun clearAntennes() {
        antennasSymbolManager?.deleteAll()
        currentNearSupportId = null
        // Every change of support in displayNearSupport therefore also clears the view model's
        // data.
        viewModelAntennas.clearData()
    }


    /*
    Add the clustered layers and source
     */

    protected fun addLayersAndSource(loadedMapStyle: Style, url: String) {

        // The icon image is registered only when the subclass returns a drawable.
        iconBitmap()?.let {
            loadedMapStyle.addImage(
                ICON_ID,
                it
            )
        }

        // With clustering on, grouped features carry a point_count property, which the cluster and
        // count layers filter and label on. The fixed SOURCE_ID means a second call on the same
        // style must be preceded by removeLayersAndSource.
        loadedMapStyle.addSource(
            GeoJsonSource(
                SOURCE_ID,
                URI(url),
                GeoJsonOptions()
                    .withCluster(true)
            )
        )

        // Add the unclustered layer
        val unclustered = SymbolLayer(LAYER_ID, SOURCE_ID)
        unclustered.withProperties(
            PropertyFactory.iconImage(ICON_ID)
        )

        // Placed below the annotation points layer, so annotation symbols draw above the GeoJSON
        // icons.
        loadedMapStyle.addLayerBelow(unclustered, LAYER_MARKER)

        // Transparent layers go first and opaque ones second, so the opaque circles draw on top;
        // the count labels are added last, above both.
        addClusteredCircleLayer(loadedMapStyle, LAYER_ID_CLUSTER_TRANSPARENT, clusterLayersTransparent)
        addClusteredCircleLayer(loadedMapStyle, LAYER_ID_CLUSTER, clusterLayers)
        addCountLabelLayer(loadedMapStyle)


    }

    protected fun removeLayersAndSource(loadedMapStyle: Style) {
        // Ids must match the "$name-$i" pattern built in addClusteredCircleLayer. Layers are
        // removed before the source because a source still used by a layer is not removed.
        loadedMapStyle.removeLayer(LAYER_ID_COUNT)
        for (i in clusterLayers.indices) {
            loadedMapStyle.removeLayer("$LAYER_ID_CLUSTER-$i")
        }
        for (i in clusterLayersTransparent.indices) {
            loadedMapStyle.removeLayer("$LAYER_ID_CLUSTER_TRANSPARENT-$i")
        }
        loadedMapStyle.removeLayer(LAYER_ID)
        loadedMapStyle.removeSource(SOURCE_ID)
        loadedMapStyle.removeImage(ICON_ID)
    }

    protected fun addShapeLayerAndSource(loadedMapStyle: Style, url: String){
        // Removing first makes repeated calls replace the previous shape; a blank URL just clears
        // it.
        loadedMapStyle.removeLayer(LAYER_ID_SHAPE)
        loadedMapStyle.removeSource(SOURCE_ID_SHAPE)
        if (url.isNotBlank()) {
            loadedMapStyle.addSource(
                GeoJsonSource(
                    SOURCE_ID_SHAPE,
                    URI(url.replace("http://", "https://"))
                )
            );
            // The fill goes below LAYER_ID, so the shape sits under the unclustered icons, drawn
            // in the deployment colour at 15% opacity.
            loadedMapStyle.addLayerBelow(
                FillLayer(LAYER_ID_SHAPE, SOURCE_ID_SHAPE).withProperties(
                    PropertyFactory.lineCap("butt"),
                    PropertyFactory.fillOpacity(0.15f),
                    PropertyFactory.fillColor(requireContext().getColorCompat(R.color.anfr_blue_deployment))
                ), LAYER_ID
            );
        }
    }

    protected fun addClusteredCircleLayer(
        loadedMapStyle: Style,
        clusterName: String,
        layers: Array<IntArray>
    ) {

        // Zero duration and zero delay make style changes apply at once, without animation.
        loadedMapStyle.setTransition(TransitionOptions(0, 0, false))

        // One circle layer per table row, named clusterName-index.
        for (i in layers.indices) {

            // Add cluster layers (default and step-based).
            val layer = CircleLayer(
                "$clusterName-$i",
                SOURCE_ID
            )
            layer.setProperties(
                PropertyFactory.circleColor(layers[i][1]),
                PropertyFactory.circleRadius(layers[i][2].toFloat())
            )

            // point_count is coerced to a number so the comparisons below are numeric.
            val pointCount = toNumber(get(COUNT_POINTS_EXPRESSION))

            // Add a filter to the cluster layer that hides the circles based on "point_count"
            layer.setFilter(
                if (i == 0) {
                    // has() keeps unclustered features out of every cluster layer. With a
                    // single-row table only this branch runs, so counts above row 0's bound get no
                    // circle.
                    all(
                        has(COUNT_POINTS_EXPRESSION),
                        lte(pointCount, literal(layers[i][0]))
                    )
                } else if (i < layers.indices.last) {
                    // Middle rows take the half-open range above the previous bound up to their
                    // own bound, so each count matches exactly one layer.
                    all(
                        has(COUNT_POINTS_EXPRESSION),
                        gt(pointCount, literal(layers[i - 1][0])),
                        lte(pointCount, literal(layers[i][0]))
                    )
                } else {  // i = layers.length - 1
                    // Last row has no upper bound: a cluster of 7000 lands here.
                    all(
                        has(COUNT_POINTS_EXPRESSION),
                        gt(pointCount, literal(layers[i - 1][0]))
                    )
                }
            )

            loadedMapStyle.addLayer(layer)
        }
    }

    protected fun addCountLabelLayer(loadedMapStyle: Style) {
        // Add a SymbolLayer for the count of features
        val count = SymbolLayer(LAYER_ID_COUNT, SOURCE_ID)
        // The label shows the cluster's point_count as text.
        count.setProperties(
            PropertyFactory.textField(Expression.toString(get(COUNT_POINTS_EXPRESSION))),
            PropertyFactory.textSize(12f),
            PropertyFactory.textColor(Color.WHITE),
            PropertyFactory.textIgnorePlacement(true),
            PropertyFactory.textAllowOverlap(true)
        )
        loadedMapStyle.addLayer(count)
    }

    /**
     * Empty by default; subclasses override it to use the MapView, map and loaded style once the
     * managers exist.
     */
    protected open fun onMapManagersReady(
        mapView: MapView,
        map: MapboxMap,
        style: Style
    ){}

    protected abstract fun getGeoJsonUrl(): String

    /**
     * Gets the id of a feature tapped on the map (quotes stripped) or the data of a tapped antenna
     * symbol.
     */
    protected abstract fun showBottomSheet(supportId: String)

    /**
     * Returning null means no icon image is registered in addLayersAndSource.
     */
    protected abstract fun iconBitmap(): Drawable?

    protected abstract fun onMapReadyToUse(style: Style, map: MapboxMap)


    companion object {
        // Map
        private const val SOURCE_ID = "SOURCE_ID"
        private const val SOURCE_ID_SHAPE = "SOURCE_ID_SHAPE"
        private const val ICON_ID = "ICON_ID"
        private const val LAYER_ID = "LAYER_ID"
        private const val LAYER_ID_CLUSTER = "LAYER_ID_CLUSTER"
        private const val LAYER_ID_CLUSTER_TRANSPARENT = "LAYER_ID_CLUSTER_TRANSPARENT"
        private const val LAYER_ID_COUNT = "LAYER_ID_COUNT"
        private const val LAYER_ID_SHAPE = "LAYER_ID_SHAPE"
        // Annotation layer used as the anchor that the unclustered GeoJSON layer is inserted
        // below.
        private const val LAYER_MARKER = "com.mapbox.annotations.points"
        // Property name that GeoJSON clustering adds to cluster features.
        private const val COUNT_POINTS_EXPRESSION = "point_count"
    }

    /**
     * Registered in onGetMap; it turns a map tap into a showBottomSheet call when a suitable
     * feature lies under the tap.
     */
    private class MapBoxClickListener(val map: MapboxMap, val showBottomSheet: (String) -> Unit) :
        MapboxMap.OnMapClickListener {

        override fun onMapClick(point: LatLng): Boolean {
            // queryRenderedFeatures works in screen coordinates, so the tapped LatLng is projected
            // first.
            return handleClickIcon(map.projection.toScreenLocation(point))
        }

        private fun handleClickIcon(screenPoint: PointF): Boolean {
            val features = map.queryRenderedFeatures(screenPoint)
            if (features.isNotEmpty()) {

                // Only features with an id and without custom_data qualify; findLast takes the
                // last such one in the query result.
                val featureProperties = features.findLast {
                    it.hasProperty("id") && !it.hasProperty("custom_data")
                }?.properties()

                if (featureProperties != null) {
                    for (entry in featureProperties.entrySet()) {
                        if (entry.key == "id") {
                            // An id whose text is "0.0" is skipped and the loop continues; if
                            // nothing qualifies the method returns false.
                            if (entry.value.toString() != "0.0") {
                                // JsonElement.toString keeps a JSON string's quotes, so "abc"
                                // arrives as "\"abc\"" and is stripped to abc.
                                showBottomSheet(entry.value.toString().replace("\"",""))
                                return true
                            }
                        }
                    }
                }
            }
            // False leaves the click unhandled.
            return false
        }
    }

}
