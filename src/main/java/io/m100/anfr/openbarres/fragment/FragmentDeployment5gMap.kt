/*
 * Shows a map of 5G antenna supports, with an optional operator filter and a zoom on a chosen
 * city. The selected operator, city shape, INSEE code and location come from a view model shared
 * with the parent fragment. Once the map is ready, each operator change rebuilds the GeoJSON URL
 * and swaps the antenna layers, and each location change moves the camera. The MapView's lifecycle
 * is forwarded from the fragment's own callbacks. The location button checks or requests the fine
 * location permission before turning on tracking.
 */
package io.m100.anfr.openbarres.fragment

import android.Manifest
import android.annotation.SuppressLint
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View

import androidx.appcompat.widget.AppCompatImageView
import androidx.core.app.ActivityCompat
import androidx.fragment.app.viewModels

import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.location.LocationComponentActivationOptions
import com.mapbox.mapboxsdk.location.modes.CameraMode
import com.mapbox.mapboxsdk.location.modes.RenderMode
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.Style
import com.tbruyelle.rxpermissions2.RxPermissions

import fr.velnerel.kotlintools.ext.getDrawableCompat
import fr.velnerel.kotlintools.ext.gone
import fr.velnerel.kotlintools.ext.show

import io.m100.anfr.openbarres.R
import io.m100.anfr.openbarres.model.Operator
import io.m100.anfr.openbarres.viewmodel.Deployment5gViewModel
import io.reactivex.rxkotlin.addTo

class FragmentDeployment5gMap : AbstractFragmentMap() {

    companion object {
        private const val SUPPORT_GENERATION = "5G"
    }

    override fun getLayoutId(): Int = R.layout.fragment_deployment_5g_map

    /**
     * Scoped to the parent fragment, so sibling fragments under the same parent read and change
     * the same operator and city state.
     */
    private val viewModel: Deployment5gViewModel by viewModels({ requireParentFragment() })

    var first = true

    override fun iconBitmap(): Drawable? =
        requireContext().getDrawableCompat(R.drawable.ic_antenna_5g_marker_resgen)

    override fun getGeoJsonUrl(): String =
        getString(R.string.url_anfr) + getString(R.string.api_url_suffix) + "geojson/5g"

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Clearing the city leaves selectedInsee for the view model to reset; the zoom back to
        // country scale happens only when a new location is observed.
        requireView().findViewById<AppCompatImageView>(R.id.buttonBackToCountryView)
            .setOnClickListener { viewModel.clearCity() }
    }

    @SuppressLint("MissingPermission")
    private fun setOnClickListenerButtonCenterMap(map: MapboxMap) {
        requireView().findViewById<AppCompatImageView>(R.id.buttonCenterMap).setOnClickListener {
            // While the style is still loading, map.style is null and the click does nothing.
            map.style?.also {
                if (ActivityCompat.checkSelfPermission(
                        requireContext(),
                        Manifest.permission.ACCESS_FINE_LOCATION
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    initLocationComponent(map, it)
                } else {
                    // The request result arrives asynchronously, and the subscription goes into
                    // disposables so it is dropped with the fragment's other subscriptions.
                    RxPermissions(requireActivity())
                        .request(Manifest.permission.ACCESS_FINE_LOCATION)
                        .subscribe { accepted ->
                            if (accepted) {
                                initLocationComponent(map, it)
                            }
                        }
                        .addTo(disposables)

                }
            }
        }
    }

    @SuppressLint("MissingPermission")
    @Suppress("DEPRECATION")
    protected fun initLocationComponent(map: MapboxMap, style: Style, zoom: Double = 15.0) {
        if (ActivityCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            with(map.locationComponent) {
                // Activate with options
                activateLocationComponent(
                    LocationComponentActivationOptions.builder(
                        requireContext(),
                        style
                    ).build()
                )

                // Enable to make component visible
                isLocationComponentEnabled = true

                // Set the component's render mode
                renderMode = RenderMode.NORMAL

                // TRACKING keeps the camera centred on the user's position as it moves.
                cameraMode = CameraMode.TRACKING

                zoomWhileTracking(zoom)
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // MapView needs each fragment lifecycle callback passed to it, or it will not start, pause
        // or release its rendering resources.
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
        requireView().findViewById<MapView>(R.id.mapView).onStop()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        requireView().findViewById<MapView>(R.id.mapView).onDestroy()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        requireView().findViewById<MapView>(R.id.mapView).onLowMemory()
    }

    /**
     * Called with a loaded style, so the layers can be added and the map's style used by the
     * location button.
     */
    override fun onMapReadyToUse(style: Style, map: MapboxMap) {
        // Hides the placeholder view that covers the map until it is ready.
        requireView().findViewById<View>(R.id.mapBackground).gone()
        val compass = requireContext().getDrawableCompat(R.drawable.compass_resgen)
        if (compass != null) {
            map.uiSettings.setCompassImage(compass)
        }

        // Each emission, including a null operator meaning no filter, reloads the antenna layers.
        viewModel.selectedOperator.observe(viewLifecycleOwner) { operator ->
            addGeoJson(style, operator)
        }

        viewModel.selectedCityShape.observe(viewLifecycleOwner) {
            addShapeLayerAndSource(style, it)
        }
        setOnClickListenerButtonCenterMap(map)

        viewModel.location.observe(viewLifecycleOwner) {
            initZoomLevel(it, map)
        }
    }
    private fun addGeoJson(loadedMapStyle: Style, operator: Operator?) {
        // Example: with operator name "A B" this gives "<geojson
        // url>?generation=5G&operator=A%20B". Only spaces are escaped.
        var url = "${getGeoJsonUrl()}?generation=$SUPPORT_GENERATION"
        operator?.also {
            url = "$url&operator=${it.nameOperatorFromWeb.replace(" ", "%20")}"
        }
        // Existing layers and sources are removed first, so adding them with the new URL does not
        // clash with the previous set.
        removeLayersAndSource(loadedMapStyle)
        addLayersAndSource(loadedMapStyle, url)
    }

    private fun initZoomLevel(latLng: LatLng, map: MapboxMap) {
        // An empty INSEE code means no city is selected, so the location is treated as the
        // country's centre.
        if (viewModel.selectedInsee.isEmpty()) {
            zoomOnCountry(latLng, map)
        } else {
            zoomOnCity(latLng, map)
        }
    }

    private fun zoomOnCity(latLng: LatLng, map: MapboxMap) {
        // Zoom 11 shows a city. The back button is shown only here so the user can return to the
        // country view.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 11.0))
        requireView().findViewById<View>(R.id.buttonBackToCountryView).show()
    }

    /**
     * This function zoom on country
     *
     * @param latLng position to target
     */
    private fun zoomOnCountry(latLng: LatLng, map: MapboxMap) {
        // Zoom 4 fits the whole country, and the back button is hidden because there is nowhere
        // further back to go.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 4.0))
        requireView().findViewById<View>(R.id.buttonBackToCountryView).gone()
    }

    override fun showBottomSheet(supportId: String) {
        // Without a selected operator the sheet receives an empty operator name; the generation is
        // always "5G".
        SupportDetailBottomSheetFragment.getInstance(
            supportId,
            viewModel.selectedOperator.value?.nameOperatorFromWeb ?: "",
            SUPPORT_GENERATION
        ).show(parentFragmentManager, "BOTTOM_SHEET")
    }
}
