/*
 * Runs a map screen that turns permission, location, airplane-mode and trip-recording events into
 * a State, shows each State by moving views in a ConstraintLayout, and draws the measures of the
 * trip being recorded on the map. checkAllPermissionAndGpsAndAirplane writes the derived State
 * into an activity-scoped StateViewModel, and onMapReadyToUse subscribes to that view model's
 * stateObs and hands each State to a manage* method, so states are rendered only once the map is
 * ready. Each radio measure updates the signal panel and stores the current operator and network.
 * The operator/network filter observer compares the filter against those stored values to decide
 * whether the nearest antenna support is shown. Recording itself runs in ServiceMeasure: this
 * screen starts it, then follows the trip's Realm record to draw new measure symbols and the lines
 * between them.
 */
package io.m100.anfr.openbarres.fragment

import android.app.Application
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.constraintlayout.widget.Guideline
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.navigation.ui.setupWithNavController
import androidx.transition.AutoTransition
import androidx.transition.Transition
import androidx.transition.TransitionManager
import br.com.simplepass.loadingbutton.customViews.CircularProgressButton
import com.mapbox.mapboxsdk.location.LocationComponentActivationOptions
import com.mapbox.mapboxsdk.location.modes.CameraMode
import com.mapbox.mapboxsdk.location.modes.RenderMode
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.plugins.annotation.LineOptions
import com.mapbox.mapboxsdk.plugins.annotation.Symbol
import com.mapbox.mapboxsdk.plugins.annotation.SymbolOptions
import com.mapbox.mapboxsdk.utils.ColorUtils
import com.tbruyelle.rxpermissions2.RxPermissions
import fr.velnerel.kotlintools.ext.dip
import fr.velnerel.kotlintools.ext.getDrawableCompat
import fr.velnerel.kotlintools.ext.gone
import fr.velnerel.kotlintools.ext.goneWithAnimationCompat
import fr.velnerel.kotlintools.ext.show
import fr.velnerel.kotlintools.ext.showWithAnimationCompat
import fr.velnerel.rxtools.ext.fromIOToMain
import fr.velnerel.rxtools.ext.toMainThread
import io.m100.anfr.openbarres.R
import io.m100.anfr.openbarres.activity.ActivityMain
import io.m100.anfr.openbarres.activity.ActivityTrip
import io.m100.anfr.openbarres.activity.ActivityTrips
import io.m100.anfr.openbarres.dialog.TimePickerDialogAnfr
import io.m100.anfr.openbarres.event.Events
import io.m100.anfr.openbarres.model.Antenna
import io.m100.anfr.openbarres.model.NetworkAnfr
import io.m100.anfr.openbarres.model.Operator
import io.m100.anfr.openbarres.model.Trip
import io.m100.anfr.openbarres.model.TypeTrip
import io.m100.anfr.openbarres.service.BroadcastReceiverAirplaneMode
import io.m100.anfr.openbarres.service.ServiceMeasure
import io.m100.anfr.openbarres.telephony.RadioMeasure
import io.m100.anfr.openbarres.telephony.TelephonyManagerAnfr
import io.m100.anfr.openbarres.viewmodel.AbstractStateViewModel
import io.m100.anfr.openbarres.viewmodel.AntennasQuery
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.Observables
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.zipWith
import io.realm.Realm
import java.util.Locale
import java.util.concurrent.TimeUnit
import timber.log.Timber

@Suppress("DEPRECATION")
class FragmentHome : AbstractFragmentMap() {

    /**
     * Assigned in onViewCreated. checkAllPermissionAndGpsAndAirplane and onMapReadyToUse read it,
     * so neither may run before onViewCreated.
     */
    private lateinit var viewModelState: StateViewModel

    /**
     * Built once per fragment instance. ViewModelProvider only calls it when the activity has no
     * StateViewModel yet, so BeforePermissionCheck is the starting state only on that first
     * creation.
     */
    private var viewModelStateFactory: StateViewModel.Factory? = null

    /**
     * Tracks whether the error panel is slid up. It is toggled by the main button in error states
     * and reset to false by manageDisableShowErrorMessage.
     */
    private var errorMessageIsShow: Boolean = false
    private var receiverAirplane: BroadcastReceiverAirplaneMode? = null

    /**
     * The network and operator of the latest radio measure, written by showDbmOnMain. The filter
     * observer in onMapReadyToUse compares the selected filter against them.
     */
    private var network: NetworkAnfr? = null
    private var operator: Operator? = null
    /**
     * Whether the measure panel is collapsed during a trip. startTrip sets it to false after
     * expanding, stopTrip sets it to true, and each tap on backgroundMeasure flips it.
     */
    private var isCollapseForTrip = true
    private var isTracking: Boolean = false
    /**
     * True while the play and chrono buttons are fanned out beside the main button. The main
     * button's click listener reads it to choose between showing and hiding them.
     */
    private var isButtonExpand = false
    /**
     * Kept so onStop can dismiss the picker while it is still open.
     */
    private var timePickerDialog: TimePickerDialogAnfr? = null

    /**
     * Subscription to the recording trip's Realm record. It is disposed before a new trip is
     * followed and when the screen returns to Wait, so only one trip feeds the map at a time.
     */
    private var currentTripObs: Disposable? = null

    /**
     * Dates of the measures already drawn for the current trip. manageStateTripRun uses it so each
     * Realm update draws only measures not yet on the map.
     */
    private val displayedMeasures: MutableList<Long> = mutableListOf()

    /**
     * Every screen condition the home map can show. checkAllPermissionAndGpsAndAirplane derives
     * one of them and onMapReadyToUse maps each to its manage* method.
     */
    sealed class State {
        object BeforePermissionCheck : State()
        object Wait : State()
        // previousTripId is the trip that was recording just before. A null value only sends the
        // screen back to Wait without opening a trip.
        class TripFinished(val previousTripId: Long? = null) : State()
        object AirplaneActiveState : State()
        object GeolocDisableState : State()
        object GeolocRefuseState : State()
        object TelephonyRefuseState : State()
        // tripId is the id from eventCurrentRecordingTripID, never -1, because -1 means nothing is
        // recording.
        class TripsRun(val tripId: Long) : State()
    }

    /**
     * Icon used by the map base class for antenna supports.
     */
    override fun iconBitmap(): Drawable? {
        return requireContext().getDrawableCompat(R.drawable.icon_pylone_blue_resgen)
    }

    /**
     * The endpoint is the two string resources joined, with "geojson" appended. addGeoJson adds
     * the filter query to it.
     */
    override fun getGeoJsonUrl(): String {
        return getString(R.string.url_anfr) + getString(R.string.api_url_suffix) + "geojson"
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Binds the toolbar to navigation using the activity's app bar configuration, so the
        // activity must be ActivityMain.
        requireView().findViewById<Toolbar>(R.id.toolbar)?.setupWithNavController(findNavController(), (requireActivity() as ActivityMain).appBarConfiguration)

        if (viewModelStateFactory == null) {
            viewModelStateFactory = StateViewModel.Factory(State.BeforePermissionCheck, requireActivity().application)
        }

        // Scoped to the activity, not the fragment, so the State survives when the view is
        // recreated and is shared with any other fragment in the same activity.
        viewModelState = ViewModelProvider(requireActivity(), viewModelStateFactory!!).get(StateViewModel::class.java)

        // Intercept touch
        requireView().findViewById<View>(R.id.viewBackroundWhiteStartTrips)?.setOnClickListener { }
        requireView().findViewById<View>(R.id.viewBackroundWhiteError)?.setOnClickListener { }
        requireView().findViewById<View>(R.id.backgroundMeasure)?.setOnClickListener { }

        // Configuration of button trip
        requireView().findViewById<AppCompatImageView>(R.id.buttonPlayTrip)?.setOnClickListener {
            // A free trip has no duration. The service is started with the new trip's id.
            startService(Trip.createTrip(requireContext(), TypeTrip.free))
        }
        requireView().findViewById<AppCompatImageView>(R.id.buttonChronoTrip)?.setOnClickListener {
            // A new picker is made on each tap. commitAllowingStateLoss lets the transaction go
            // through even if state was already saved.
            timePickerDialog = TimePickerDialogAnfr()

            childFragmentManager.beginTransaction()
                .add(timePickerDialog!!, "picker_dialog")
                .commitAllowingStateLoss()
        }

        // The picker reports minutes and Trip.createTrip takes seconds. Example: 15 selected gives
        // 15 * 60 = 900 for a chrono trip.
        Events.eventTimeInMinutesSelect
            .fromIOToMain()
            .subscribe({ timeSelected ->
                startService(Trip.createTrip(requireContext(), TypeTrip.chrono, timeSelected.toLong() * 60))
            }, {
                Timber.e(it)
            }).addTo(disposables)

        // Show current time load
        Events.eventUpdateTimer
            .toMainThread()
            .subscribe({ loadTime ->
                requireView().findViewById<AppCompatTextView>(R.id.textViewTripsLoad)?.text = loadTime
            }, {
                Timber.e(it)
            }).addTo(disposables)

        // Register broadcast receiver for airplane mode
        registerBroadcastAirplaneMode()

        // Subscribes to the five status streams. The State it derives stays in the view model
        // until onMapReadyToUse renders it.
        checkAllPermissionAndGpsAndAirplane()

        // Listen and show radio measures
        Events.newRadioMeasureEvent
            .toMainThread()
            .subscribe({ measure ->
                viewModelAntennas.setDefaultOperatorAndNetwork(requireActivity(), measure.operatorName, measure.type)
                // Each measure also updates the antenna view model's default operator and network
                // on the line above, then refreshes the signal panel and the stored
                // operator/network.
                showDbmOnMain(measure)
            }, {
                Timber.e(it)
            })
            .addTo(disposables)

        // Opens the operator/network filter sheet. Its choice comes back through
        // viewModelAntennas.selectedOperatorNetwork, observed in onMapReadyToUse.
        requireView().findViewById<AppCompatImageView>(R.id.buttonFilter)?.setOnClickListener {
            showBottomSheetFilter()
        }

        requireView().findViewById<ImageButton>(R.id.buttonClearFilter)?.setOnClickListener {
            // Clearing filters goes through the same observer, which then hides the filter label
            // and reloads the unfiltered GeoJSON.
            viewModelAntennas.clearFilters()
        }
    }

    override fun onStart() {
        super.onStart()

        // Display nearest support
        val newPositionEventObservable =
            Events.newWSMeasureEvent
                .flatMap { listWSMeasure ->
                    AntennasQuery.fromMeasure(listWSMeasure.firstOrNull())?.let { Observable.just(it) } ?: Observable.empty<AntennasQuery>()
                }
                .distinctUntilChanged()

        // Pairs the latest position query with the latest near-support flag. A new query only
        // queries nearby supports while the flag is true, and a flag switching to true re-queries
        // with the last position.
        Observables.combineLatest(
            newPositionEventObservable,
            Events.eventShouldDisplayNearSupport
        )
            .filter { pair ->
                pair.second
            }
            .flatMap { pair ->
                val query = pair.first
                // Operator and network for the query are taken from the antenna view model,
                // combining the filter with the query.
                val operator = viewModelAntennas.getSelectedOperator(requireActivity(), query)
                val network = viewModelAntennas.getSelectedNetwork(requireActivity(), query)
                // The near-support lookup returns a list. The subscriber shows its first entry as
                // the nearest support.
                viewModelAntennas.getNearAntennaSupport(query, operator, network).toObservable()
            }
            .fromIOToMain()
            .subscribe({ antennaWithDistance ->
                displayNearSupport(antennaWithDistance.first())
            }, {
                Timber.e(it)
            })
            .addTo(startStopDisposables)

        Events.eventShouldDisplayNearSupport
            .fromIOToMain()
            .subscribe(
                {
                    // When the flag turns false, the near-support display is cleared. The combined
                    // stream above filters out false values, so it never clears anything itself.
                    if (!it) {
                        displayNearSupport(null)
                    }
                }, {
                    Timber.e(it)
                }
            )
            .addTo(startStopDisposables)
    }

    override fun onStop() {
        super.onStop()
        // The picker is a child dialog, so it is closed when the screen stops.
        timePickerDialog?.dialog?.dismiss()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregister broadcast receiver
        receiverAirplane?.let {
            // Pairs with registerBroadcastAirplaneMode. The receiver was registered on the
            // activity, so it is unregistered there.
            requireActivity().unregisterReceiver(it)
        }
    }

    private fun showBottomSheetFilter() {
        // A fresh sheet is shown each time under a fixed tag in the child fragment manager.
        val bottomSheet = FilterNetworkOperatorBottomSheetFragment()
        bottomSheet.show(childFragmentManager, "BOTTOM_SHEET_FILTER")
    }

    /**
     * Register broadcast for detect airplane mode when it is activated or desactivated.
     */
    private fun registerBroadcastAirplaneMode() {
        val filter = IntentFilter(Intent.ACTION_AIRPLANE_MODE_CHANGED)
        // A recreated view registers again, so the previous view's receiver goes first.
        receiverAirplane?.let { requireActivity().unregisterReceiver(it) }
        receiverAirplane = BroadcastReceiverAirplaneMode()
        requireActivity().registerReceiver(receiverAirplane!!, filter)
    }

    /**
     * Start trips.
     */
    private fun startService(trip: Trip) {
        val intentService = Intent(requireActivity(), ServiceMeasure::class.java)
        // The service gets only the trip id in its bundle. It reads the trip from that id.
        intentService.putExtras(ServiceMeasure.getServiceBundle(trip.id))
        requireActivity().startService(intentService)
    }

    /**
     * Check if all permission are allowed and if Gps is activated and if airplane mode is disabled.
     */
    private fun checkAllPermissionAndGpsAndAirplane() {
        // distinctUntilChanged on each input keeps repeated values from rebuilding the same State.
        // combineLatest only emits once every one of the five streams has a value.
        val permissionTelephony = Events.eventPermissionTelephony.distinctUntilChanged()
        val permissionGeoloc = Events.eventPermissionGeoloc.distinctUntilChanged()
        val isEnableGps = Events.eventLocationIsEnable.distinctUntilChanged()
        val currentTripId = Events.eventCurrentRecordingTripID.distinctUntilChanged()
        val airplaneModeIsActive = Events.eventAirplaneModeIsActive.distinctUntilChanged()

        // The nested ifs give a priority order: telephony permission, then location permission,
        // then airplane mode, then location enabled, then trip state. Example: with both
        // permissions refused, TelephonyRefuseState wins.
        Observables.combineLatest(
            permissionTelephony,
            permissionGeoloc,
            isEnableGps,
            currentTripId,
            airplaneModeIsActive
        ) {
            permissionTel,
            permissionGeo,
            isEnable,
            currentId,
            airplaneModeActive ->

            viewModelState.state = if (permissionTel) {
                if (permissionGeo) {
                    if (!airplaneModeActive) {
                        if (isEnable) {
                            // currentId of -1 means no trip is recording. If TripsRun(7) is stored
                            // and -1 arrives, the next branch gives TripFinished(7). If the stored
                            // state is not TripsRun, the safe cast gives null, null differs from
                            // -1, and TripFinished(null) results, which manageStateTripFinished
                            // turns into Wait.
                            if (currentId != -1L) {
                                State.TripsRun(currentId)
                            } else if ((viewModelState.state as? State.TripsRun)?.tripId != -1L) {
                                State.TripFinished((viewModelState.state as? State.TripsRun)?.tripId)
                            } else {
                                State.Wait
                            }
                        } else {
                            State.GeolocDisableState
                        }
                    } else {
                        State.AirplaneActiveState
                    }
                } else {
                    State.GeolocRefuseState
                }
            } else {
                State.TelephonyRefuseState
            }
        }
            .subscribe({

            }, {
                Timber.e(it)
            })
            .addTo(disposables)
    }

    /**
     * Init map component when all permission are granted.
     */
    fun onAllPermissionGranted() {
        // Called from Wait, from trip start and after permissions are granted, so the location
        // puck and the recenter button are set up again each time.
        initLocationComponent()
        setOnClickListenerButtonCenterMap()
    }

    /**
     * Changes mode tracking position when button is clicked.
     */
    fun setOnClickListenerButtonCenterMap() {
        requireView().findViewById<AppCompatImageView>(R.id.buttonCenterMap)?.setOnClickListener {
            // Switching the camera mode back to TRACKING makes the camera follow the user again
            // after manual panning.
            isTracking = true
            map?.locationComponent?.cameraMode = CameraMode.TRACKING
        }
    }

    /**
     * Display value in dbm.
     */
    private fun showDbmOnMain(measure: RadioMeasure) {
        // DBm
        requireView().findViewById<AppCompatImageView>(R.id.imageViewWave)?.setImageDrawable(TelephonyManagerAnfr.getColorDrawableForDbm(requireContext(), R.drawable.icon_wave_resgen, measure.dbm))
        // Color
        requireView().findViewById<AppCompatTextView>(R.id.textViewSignalPower)?.setTextColor(TelephonyManagerAnfr.getColorFromDbm(requireContext(), measure.dbm))
        // Text
        requireView().findViewById<AppCompatTextView>(R.id.textViewSignalPower)?.text = when (measure.dbm) {
            "nul" -> "nul"
            // "nul" is shown as is. A missing value or the 999 sentinel becomes N/A. Any other
            // string is parsed and formatted with the unit, so -85 gives the resource's text for
            // -85 and the unit.
            null, "999" -> "N/A"
            else -> getString(R.string.generic_signal_strength, measure.dbm?.toInt() ?: 0, getString(R.string.generic_signal_strength_unit))
        }

        // Name operator and type
        var nameOperatorAndNetwork = "${measure.operatorName} - "

        // A missing operator name is looked up as the empty string.
        operator = Operator.getOperatorFromName(requireContext(), measure.operatorName ?: "")
        val prefix = getString(R.string.generic_my_network)

        requireView().findViewById<TextView>(R.id.textViewSignalType)?.apply {
            when {
                // UNKNOWN and blank types both clear the stored network and show the no-network
                // text in upper case, without an operator name or prefix.
                measure.type == "UNKNOWN" -> {
                    network = null
                    nameOperatorAndNetwork = getString(R.string.generic_no_network_type)
                    text = nameOperatorAndNetwork.toUpperCase(Locale.ROOT)
                }
                measure.type.isNullOrBlank() -> {
                    network = null
                    nameOperatorAndNetwork = getString(R.string.generic_no_network_type)
                    text = nameOperatorAndNetwork.toUpperCase(Locale.ROOT)
                }
                // 5G non-standalone is checked before the generic case so it maps to NETWORK_5G
                // with a fixed label. The generic case would look up the raw type name instead.
                measure.is5G_NSA() -> {
                    network = NetworkAnfr.NETWORK_5G
                    nameOperatorAndNetwork += "5G (NR/NSA)"
                    text = "$prefix $nameOperatorAndNetwork"
                }
                else -> {
                    // Other types are looked up by name. Example: type "4G" with radio "LTE" shows
                    // the prefix followed by "<operator> - 4G (LTE)".
                    network = NetworkAnfr.getNetworkFromName(requireContext(), measure.type ?: "")
                    nameOperatorAndNetwork += "${measure.type} (${measure.radio})"
                    text = "$prefix $nameOperatorAndNetwork"
                }
            }
        }
    }

    private fun manageStateWait() {
        manageDisableShowErrorMessage()

        // Clears every trip symbol and line before idling, so the next trip starts on a clean map.
        lineManager?.deleteAll()
        measuresSymbolManager?.deleteAll()

        // stopTrip runs its collapse layout on every entry to Wait, not only after a trip, so the
        // idle layout is rebuilt from whatever came before.
        stopTrip()
        setButtonMainOnClickListener()

        requireView().findViewById<View>(R.id.buttonCenterMap)?.show()
        requireView().findViewById<AppCompatImageView>(R.id.buttonListTrip)?.setOnClickListener {
            startActivity(Intent(requireContext(), ActivityTrips::class.java))
        }

        onAllPermissionGranted()

        // Stops following the previous trip. Without this, Realm updates could keep drawing
        // measures after the trip ended.
        currentTripObs?.dispose()
    }

    private fun manageStateTripFinished(tripId: Long?) {
        // The stored state is set back to Wait first. The trip screen then opens only if exactly
        // one Trip with that id exists in Realm, so a trip that was removed or never saved opens
        // nothing.
        viewModelState.state = State.Wait

        if (tripId != null) {
            val count = realm?.where(Trip::class.java)?.equalTo("id", tripId)?.count()
            if (count == 1L) {
                startActivity(ActivityTrip.getIntent(requireContext(), tripId))
            }
        }
    }

    private fun manageStateBeforePermissionCheck() {
        manageDisableShowErrorMessage()
        setButtonMainOnClickListener()
        // Shows the placeholder signal text until a real measure arrives, and gives the recenter
        // button a no-op listener because the location component is not set up yet.
        requireView().findViewById<AppCompatTextView>(R.id.textViewSignalPower).text = getString(R.string.generic_signal_strength_empty, getString(R.string.generic_signal_strength_unit))
        requireView().findViewById<AppCompatImageView>(R.id.buttonCenterMap)?.setOnClickListener {}
        requireView().findViewById<AppCompatImageView>(R.id.buttonListTrip)?.setOnClickListener {
            startActivity(Intent(requireContext(), ActivityTrips::class.java))
        }
    }

    /**
     * Display an error message and manage state of location service.
     */
    private fun manageGeolocDisableState() {
        manageShowErrorMessage(getString(R.string.screen_home_geoloc_disable_title), getString(R.string.screen_home_geoloc_disable_text))

        // The button opens the system location settings. The state changes once
        // eventLocationIsEnable reports location as enabled.
        requireView().findViewById<CircularProgressButton>(R.id.buttonEnable)?.setOnClickListener {
            startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
        }
        requireView().findViewById<CircularProgressButton>(R.id.buttonEnable)?.setText(getString(R.string.generic_enable))
    }

    /**
     * Display an error message when airplane is enable.
     */
    private fun manageAirplaneModeActive() {
        manageShowErrorMessage(getString(R.string.screen_home_airplane_enable_title), getString(R.string.screen_home_airplane_enable_text))

        // Airplane mode cannot be turned off from the app, so the button opens the system airplane
        // settings.
        requireView().findViewById<CircularProgressButton>(R.id.buttonEnable)?.setOnClickListener {
            startActivity(Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS))
        }
        requireView().findViewById<CircularProgressButton>(R.id.buttonEnable)?.setText(getString(R.string.generic_disable))
    }

    /**
     * Display an error message when telephony permission is refuse.
     */
    private fun managePermissionTelephonyRefuse() {
        manageShowErrorMessage(getString(R.string.screen_home_tel_refuse_title), getString(R.string.screen_home_tel_refuse_text))

        requireView().findViewById<CircularProgressButton>(R.id.buttonEnable)?.setOnClickListener {
            // The result is pushed into eventPermissionTelephony, which feeds
            // checkAllPermissionAndGpsAndAirplane, so a grant moves the screen to the next State.
            RxPermissions(requireActivity())
                .requestEach(android.Manifest.permission.READ_PHONE_STATE)
                .subscribe({ permission ->
                    Events.eventPermissionTelephony.onNext(permission.granted)

                    // No rationale means the system will not show the dialog again, for example
                    // after "don't ask again", so later taps open app settings instead of
                    // requesting.
                    if (!permission.shouldShowRequestPermissionRationale) {
                        requireView().findViewById<CircularProgressButton>(R.id.buttonEnable)?.setOnClickListener {
                            goToAppSettings()
                        }
                    }
                }, {
                    Timber.e(it)
                })
                .addTo(disposables)
        }
        requireView().findViewById<CircularProgressButton>(R.id.buttonEnable)?.setText(getString(R.string.generic_enable))
    }

    /**
     * Display an error message when localisation permission is refuse.
     */
    private fun managePermissionGeolocRefuse() {
        manageShowErrorMessage(getString(R.string.screen_home_geoloc_refuse_title), getString(R.string.screen_home_geoloc_refuse_text))

        requireView().findViewById<CircularProgressButton>(R.id.buttonEnable)?.setOnClickListener {
            RxPermissions(requireActivity())
                .requestEach(android.Manifest.permission.ACCESS_FINE_LOCATION)
                .subscribe({ permission ->
                    Events.eventPermissionGeoloc.onNext(permission.granted)

                    // Same rule as the telephony case: once the system stops asking, the button
                    // sends the user to app settings.
                    if (!permission.shouldShowRequestPermissionRationale) {
                        requireView().findViewById<CircularProgressButton>(R.id.buttonEnable)?.setOnClickListener {
                            goToAppSettings()
                        }
                    }
                }, {
                    Timber.e(it)
                })
                .addTo(disposables)
        }
        requireView().findViewById<CircularProgressButton>(R.id.buttonEnable)?.setText(getString(R.string.generic_enable))
    }

    /**
     * Go to application settings to enable permission
     */
    private fun goToAppSettings() {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        // Builds the "package:<packageName>" URI that points the settings screen at this app.
        val uri = Uri.fromParts("package", requireContext().packageName, null)
        intent.data = uri
        startActivity(intent)
        startActivityForResult(intent, 1)
    }

    /**
     * Animates button main expand and collapse.
     */
    private fun setButtonMainOnClickListener() {
        // Restores the default main-button action, toggling the trip buttons. Error states and
        // startTrip replace this listener with their own.
        requireView().findViewById<FrameLayout>(R.id.buttonMain)?.setOnClickListener {
            if (isButtonExpand) {
                hideBottomButton()
            } else {
                showBottomButton()
            }
        }
    }

    private fun manageStateTripRun(tripId: Long) {
        // Drops any earlier trip subscription before starting a new one.
        currentTripObs?.dispose()
        currentTripObs =
            Realm.getDefaultInstance().where(Trip::class.java).equalTo("id", tripId).findFirstAsync().asFlowable<Trip>()
                .filter {
                    // findFirstAsync first gives an unloaded object, so updates are skipped until
                    // the query has loaded and the record still exists.
                    it.isLoaded && it.isValid
                }
                .zipWith(Flowable.range(0, Integer.MAX_VALUE))
                .map {
                    // Zipping with a counter numbers each update 0, 1, 2…. Only the first update
                    // gets true, which sets the trip-type icon once.
                    Pair(it.first, it.second == 0)
                }
                .doOnSubscribe {
                    // Runs before the first update: resets the drawn-measure list and switches the
                    // layout into trip mode.
                    displayedMeasures.clear()
                    startTrip()
                }
                .subscribe({ (trip, shouldDisplayAllMeasures) ->
                    if (shouldDisplayAllMeasures) {
                        // The flag only chooses the icon: a chrono trip gets the chrono image and
                        // every other type the play image.
                        when (trip.type) {
                            TypeTrip.chrono -> requireView().findViewById<AppCompatImageView>(R.id.imageViewTripsType)?.setImageResource(R.drawable.chrono_resgen)
                            else -> requireView().findViewById<AppCompatImageView>(R.id.imageViewTripsType)?.setImageResource(R.drawable.play_resgen)
                        }
                    }

                    // Only measures flagged show_in_trip are counted and drawn.
                    val currentTripMeasures = trip.measures.filter { it.show_in_trip }
                    setNbMeasures(currentTripMeasures.count())

                    val options = mutableListOf<SymbolOptions>()
                    val lineOptions = mutableListOf<LineOptions>()

                    val measuresList = mutableListOf<Long>()
                    // Example: first update with measures A, B, C draws three symbols and the
                    // lines A–B and B–C. Index 0 has no previous measure. A later update with A,
                    // B, C, D draws only D and the line C–D.
                    currentTripMeasures.forEachIndexed { index, currentMeasure ->
                        if (currentMeasure.date !in displayedMeasures) {
                            Timber.d("displaying mesure index $index")
                            val currentLatLng = currentMeasure.latLng

                            // The icon is chosen from the measure's dBm. Text size 0 hides any
                            // label.
                            val symbol = SymbolOptions()
                                .withLatLng(currentLatLng)
                                .withIconImage(TelephonyManagerAnfr.getMapSymbolNameFromDbm(currentMeasure.tm_dbm))
                                .withTextSize(0f)
                                .withIconSize(FragmentTrip.ICON_SIZE_NORMAL)

                            options.add(symbol)

                            // The previous measure in the filtered list is used even if it was
                            // drawn in an earlier update, so lines stay continuous. A line is only
                            // added when both points have coordinates.
                            currentTripMeasures.getOrNull(index - 1)?.let { previousMeasure ->
                                val previousLatLng = previousMeasure.latLng
                                if (previousLatLng != null && currentLatLng != null) {
                                    lineOptions.add(
                                        LineOptions().withLineColor(ColorUtils.colorToRgbaString(ContextCompat.getColor(requireContext(), R.color.anfr_blue))).withLineWidth(2f).withLatLngs(listOf(previousLatLng, currentLatLng))
                                    )
                                }
                            }
                            Timber.d("date : ${currentMeasure.date}")
                            measuresList += currentMeasure.date
                        }
                    }
                    // Symbols and lines are created in one batch per update. New dates are
                    // recorded only after creation.
                    measuresSymbolManager?.create(options)
                    lineManager?.create(lineOptions)
                    displayedMeasures += measuresList
                }, {
                    Timber.e(it)
                })
                .addTo(disposables)
    }

    /**
     * Hide button main with animation and reset to default position.
     */
    private fun hideBottomButton() {
        // The collapsed layout pins the play and chrono buttons to the start and end of the main
        // button, so they sit behind it.
        isButtonExpand = false

        requireView().findViewById<FrameLayout>(R.id.buttonMain)?.setBackgroundResource(R.drawable.selector_button_gradiant_round)

        TransitionManager.beginDelayedTransition(requireView().findViewById<ViewGroup>(R.id.motionLayout))

        val constraintSet = ConstraintSet()
        constraintSet.clone(requireView().findViewById<ConstraintLayout>(R.id.motionLayout))
        constraintSet.connect(R.id.buttonPlayTrip, ConstraintSet.START, R.id.buttonMain, ConstraintSet.START)
        constraintSet.connect(R.id.buttonPlayTrip, ConstraintSet.END, R.id.buttonMain, ConstraintSet.END)
        constraintSet.connect(R.id.buttonChronoTrip, ConstraintSet.START, R.id.buttonMain, ConstraintSet.START)
        constraintSet.connect(R.id.buttonChronoTrip, ConstraintSet.END, R.id.buttonMain, ConstraintSet.END)
        constraintSet.setMargin(R.id.buttonMain, ConstraintSet.BOTTOM, requireContext().dip(24f).toInt())
        constraintSet.setMargin(R.id.buttonMain, ConstraintSet.END, requireContext().dip(20f).toInt())
        constraintSet.setVerticalBias(R.id.buttonListTrip, 0.5f)
        constraintSet.applyTo(requireView().findViewById<ConstraintLayout>(R.id.motionLayout))

        requireView().findViewById<AppCompatImageView>(R.id.imageViewMain)?.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.add_resgen))
        requireView().findViewById<AppCompatImageView>(R.id.imageViewMain)?.animate()?.rotation(0f)?.setDuration(200)?.start()
    }

    /**
     * Show buttons for starting a free or a timed trip with animation.
     */
    private fun showBottomButton() {
        isButtonExpand = true

        requireView().findViewById<FrameLayout>(R.id.buttonMain)?.setBackgroundResource(R.drawable.selector_button_gradiant_round)

        TransitionManager.beginDelayedTransition(requireView().findViewById<ViewGroup>(R.id.motionLayout))

        val constraintSet = ConstraintSet()
        constraintSet.clone(requireView().findViewById<ConstraintLayout>(R.id.motionLayout))
        // The expanded layout chains list, play, chrono and main buttons from left to right.
        constraintSet.connect(R.id.buttonPlayTrip, ConstraintSet.START, R.id.buttonListTrip, ConstraintSet.END)
        constraintSet.connect(R.id.buttonPlayTrip, ConstraintSet.END, R.id.buttonChronoTrip, ConstraintSet.START)
        constraintSet.connect(R.id.buttonChronoTrip, ConstraintSet.START, R.id.buttonPlayTrip, ConstraintSet.END)
        constraintSet.connect(R.id.buttonChronoTrip, ConstraintSet.END, R.id.buttonMain, ConstraintSet.START)
        constraintSet.setMargin(R.id.buttonMain, ConstraintSet.BOTTOM, requireContext().dip(24f).toInt())
        constraintSet.setMargin(R.id.buttonMain, ConstraintSet.END, requireContext().dip(20f).toInt())
        constraintSet.setVerticalBias(R.id.buttonListTrip, 0.5f)
        constraintSet.applyTo(requireView().findViewById<ConstraintLayout>(R.id.motionLayout))

        requireView().findViewById<AppCompatImageView>(R.id.imageViewMain)?.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.add_resgen))
        // rotationBy turns the icon a further -45° from where it is. hideBottomButton sets an
        // absolute 0°, so show and hide alternate between 0° and -45°.
        requireView().findViewById<AppCompatImageView>(R.id.imageViewMain)?.animate()?.rotationBy(-45f)?.setDuration(200)?.start()
    }

    /**
     * Methods for configure views when error message is display.
     */
    private fun manageShowErrorMessage(title: String, text: String) {

        // The trip buttons are collapsed first so they are not left fanned out behind the error
        // panel.
        hideBottomButton()

        requireView().findViewById<FrameLayout>(R.id.buttonMain)?.setBackgroundResource(R.drawable.background_little_purple_round)

        requireView().findViewById<AppCompatImageView>(R.id.imageViewMain)?.setImageResource(R.drawable.sad_face_resgen)
        requireView().findViewById<AppCompatTextView>(R.id.errorText)?.text = text
        requireView().findViewById<AppCompatTextView>(R.id.errorTitle)?.text = title
        requireView().findViewById<View>(R.id.buttonCenterMap)?.gone()

        // In error states the main button toggles the error panel instead of the trip buttons. The
        // flag is flipped after the animation is chosen.
        requireView().findViewById<FrameLayout>(R.id.buttonMain)?.setOnClickListener {
            if (errorMessageIsShow) {
                hideErrorMessage()
            } else {
                showErrorMessage()
            }
            errorMessageIsShow = !errorMessageIsShow
        }
    }

    /**
     * Methods for reset views when error message is hide.
     */
    private fun manageDisableShowErrorMessage() {
        // Undoes every change made by manageShowErrorMessage: icon, texts, recenter button,
        // main-button action and the enable button's action. It then slides the panel away and
        // resets the flag.
        hideBottomButton()
        requireView().findViewById<AppCompatImageView>(R.id.imageViewMain)?.setImageResource(R.drawable.add_resgen)
        requireView().findViewById<AppCompatTextView>(R.id.errorText)?.text = null
        requireView().findViewById<AppCompatTextView>(R.id.errorTitle)?.text = null
        requireView().findViewById<View>(R.id.buttonCenterMap)?.show()
        setButtonMainOnClickListener()
        // The enable button gets a no-op listener, so a permission or settings action from an
        // earlier error state cannot fire later.
        requireView().findViewById<CircularProgressButton>(R.id.buttonEnable)?.setOnClickListener {}
        hideErrorMessage()
        errorMessageIsShow = false
    }

    /**
     * Animates when error message will be display.
     */
    private fun showErrorMessage() {
        val constraintSet = ConstraintSet()
        constraintSet.clone(requireView().findViewById<ConstraintLayout>(R.id.motionLayout))

        // Moves the title, white background and main button onto the guideline so the panel slides
        // up, with the enable button pinned 16 px above the bottom.
        constraintSet.connect(R.id.errorTitle, ConstraintSet.TOP, R.id.guidelineShowErrorMessage, ConstraintSet.BOTTOM, 64)
        constraintSet.connect(R.id.buttonEnable, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, 16)
        constraintSet.connect(R.id.viewBackroundWhiteError, ConstraintSet.TOP, R.id.guidelineShowErrorMessage, ConstraintSet.BOTTOM, 0)
        constraintSet.connect(R.id.buttonMain, ConstraintSet.TOP, R.id.guidelineShowErrorMessage, ConstraintSet.TOP, 0)
        constraintSet.connect(R.id.buttonMain, ConstraintSet.BOTTOM, R.id.guidelineShowErrorMessage, ConstraintSet.BOTTOM, 24)

        TransitionManager.beginDelayedTransition(requireView().findViewById<ViewGroup>(R.id.motionLayout))
        constraintSet.applyTo(requireView().findViewById<ConstraintLayout>(R.id.motionLayout))
    }

    /**
     * Animates when error message will be gone.
     */
    private fun hideErrorMessage() {
        TransitionManager.beginDelayedTransition(requireView().findViewById<ViewGroup>(R.id.motionLayout))

        val constraintSet = ConstraintSet()
        constraintSet.clone(requireView().findViewById<ConstraintLayout>(R.id.motionLayout))

        // Pinning each view's top to the parent's bottom moves the title and white background
        // below the visible area.
        constraintSet.connect(R.id.errorTitle, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, 0)
        constraintSet.clear(R.id.buttonEnable, ConstraintSet.BOTTOM)
        constraintSet.connect(R.id.viewBackroundWhiteError, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, 0)
        constraintSet.clear(R.id.buttonMain, ConstraintSet.TOP)
        constraintSet.connect(R.id.buttonMain, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, 24)

        constraintSet.applyTo(requireView().findViewById<ConstraintLayout>(R.id.motionLayout))
    }

    private fun startTrip() {
        // Clears the previous trip's timer text until eventUpdateTimer sends a new one.
        requireView().findViewById<AppCompatTextView>(R.id.textViewTripsLoad)?.text = ""
        hideBottomButton()
        requireView().findViewById<AppCompatImageView>(R.id.imageViewMain)?.setImageResource(R.drawable.stop_resgen)
        requireView().findViewById<FrameLayout>(R.id.buttonMain)?.setOnClickListener {
            // Stop works by publishing -1 as the recording trip id.
            // checkAllPermissionAndGpsAndAirplane then sees TripsRun stored and derives
            // TripFinished with that trip's id.
            Events.eventCurrentRecordingTripID.onNext(-1)
        }
        requireView().findViewById<View>(R.id.buttonCenterMap)?.show()
        requireView().findViewById<AppCompatImageView>(R.id.buttonListTrip)?.setOnClickListener {
            startActivity(Intent(requireContext(), ActivityTrips::class.java))
        }
        onAllPermissionGranted()

        TransitionManager.beginDelayedTransition(requireView().findViewById<ViewGroup>(R.id.motionLayout))

        val constraintSet = ConstraintSet()
        constraintSet.clone(requireView().findViewById<ConstraintLayout>(R.id.motionLayout))

        // Shows the main button's half-transparent backing and lifts the white panel and main
        // button up to guidelineTopStartTrips.
        constraintSet.setAlpha(R.id.backgroundButtonMain, 0.5f)
        constraintSet.connect(R.id.viewBackroundWhiteStartTrips, ConstraintSet.TOP, R.id.guidelineTopStartTrips, ConstraintSet.BOTTOM, 0)
        constraintSet.connect(R.id.imageViewTripsType, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, 0)
        constraintSet.connect(R.id.buttonMain, ConstraintSet.TOP, R.id.guidelineTopStartTrips, ConstraintSet.TOP, 0)
        constraintSet.connect(R.id.buttonMain, ConstraintSet.BOTTOM, R.id.guidelineTopStartTrips, ConstraintSet.BOTTOM, 0)

        constraintSet.applyTo(requireView().findViewById<ConstraintLayout>(R.id.motionLayout))
        requireView().findViewById<ImageView>(R.id.imageViewDrawer).showWithAnimationCompat(200)

        expandForTrip()
        // The panel was just expanded, so the flag is false. Each tap on backgroundMeasure then
        // alternates between collapse and expand.
        isCollapseForTrip = false
        requireView().findViewById<View>(R.id.backgroundMeasure).setOnClickListener {
            if (isCollapseForTrip) {
                expandForTrip()
            } else {
                collapseForTrip()
            }
            isCollapseForTrip = !isCollapseForTrip
        }
    }

    private fun stopTrip() {
        TransitionManager.beginDelayedTransition(requireView().findViewById<ViewGroup>(R.id.motionLayout))

        val constraintSet = ConstraintSet()
        constraintSet.clone(requireView().findViewById<ConstraintLayout>(R.id.motionLayout))

        // Reverses startTrip's constraints: hides the backing and moves the panel and main button
        // back below the guideline.
        constraintSet.setAlpha(R.id.backgroundButtonMain, 0f)
        constraintSet.connect(R.id.viewBackroundWhiteStartTrips, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, 0)
        constraintSet.clear(R.id.imageViewTripsType, ConstraintSet.BOTTOM)
        constraintSet.clear(R.id.buttonMain, ConstraintSet.TOP)
        constraintSet.connect(R.id.buttonMain, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, 24)

        constraintSet.applyTo(requireView().findViewById<ConstraintLayout>(R.id.motionLayout))
        // The panel always ends collapsed when trips stop, with the flag set to match.
        collapseForTrip()
        requireView().findViewById<ImageView>(R.id.imageViewDrawer)?.goneWithAnimationCompat(200)
        isCollapseForTrip = true
        requireView().findViewById<View>(R.id.view2)?.setOnClickListener(null)

        setButtonMainOnClickListener()

        requireView().findViewById<View>(R.id.backgroundMeasure).setOnClickListener(null)

        hideBottomButton()

        // Resets the measure count and its plural label for the next trip.
        setNbMeasures(0)
    }

    private fun expandForTrip() {
        requireView().findViewById<AppCompatTextView>(R.id.nbMeasureOnTrips).showWithAnimationCompat(200)
        requireView().findViewById<AppCompatTextView>(R.id.textViewMeasureText).showWithAnimationCompat(200)
        // The drawer arrow turns to -180° when expanded and back to 0° when collapsed.
        requireView().findViewById<ImageView>(R.id.imageViewDrawer).animate().rotation(-180f).setDuration(400)
        val transition: Transition = AutoTransition()
        transition.duration = 250
        transition.addListener(object : Transition.TransitionListener {
            override fun onTransitionEnd(transition: Transition) {
                // Padding is recomputed once the 250 ms transition ends, when the panel has its
                // final height.
                updateMapPaddingDelayed()
            }

            override fun onTransitionResume(transition: Transition) {
            }

            override fun onTransitionCancel(transition: Transition) {
            }

            override fun onTransitionStart(transition: Transition) {
            }

            override fun onTransitionPause(transition: Transition) {
            }
        })

        TransitionManager.beginDelayedTransition(requireView().findViewById<ViewGroup>(R.id.motionLayout), transition)

        val constraintSet = ConstraintSet()
        constraintSet.clone(requireView().findViewById<ConstraintLayout>(R.id.motionLayout))

        constraintSet.connect(R.id.imageViewWave, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
        constraintSet.connect(R.id.imageViewWave, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)

        constraintSet.connect(R.id.textViewSignalPower, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)

        // Expanded layout: the wave icon is centered horizontally at 100 dp, with the signal text
        // under it. Both are biased 0.1 toward the top of the space above view2.
        constraintSet.centerVertically(R.id.imageViewWave, ConstraintSet.PARENT_ID, ConstraintSet.TOP, 0, R.id.view2, ConstraintSet.TOP, 0, 0.1f)
        constraintSet.centerVertically(R.id.textViewSignalPower, R.id.imageViewWave, ConstraintSet.BOTTOM, 0, R.id.view2, ConstraintSet.TOP, 0, 0.1f)

        constraintSet.constrainHeight(R.id.imageViewWave, requireContext().dip(100f).toInt())
        constraintSet.constrainWidth(R.id.imageViewWave, requireContext().dip(100f).toInt())

        constraintSet.applyTo(requireView().findViewById<ConstraintLayout>(R.id.motionLayout))
        updateMapPaddingDelayed()
    }

    private fun collapseForTrip() {
        requireView().findViewById<AppCompatTextView>(R.id.nbMeasureOnTrips)?.goneWithAnimationCompat(200)
        requireView().findViewById<AppCompatTextView>(R.id.textViewMeasureText)?.goneWithAnimationCompat(200)
        requireView().findViewById<ImageView>(R.id.imageViewDrawer)?.animate()?.rotation(0f)?.setDuration(400)
        val transition: Transition = AutoTransition()
        transition.duration = 250
        transition.addListener(object : Transition.TransitionListener {
            override fun onTransitionEnd(transition: Transition) {
                updateMapPaddingDelayed()
            }

            override fun onTransitionResume(transition: Transition) {
            }

            override fun onTransitionCancel(transition: Transition) {
            }

            override fun onTransitionStart(transition: Transition) {
            }

            override fun onTransitionPause(transition: Transition) {
            }
        })

        TransitionManager.beginDelayedTransition(requireView().findViewById<ViewGroup>(R.id.motionLayout), transition)

        val constraintSet = ConstraintSet()
        constraintSet.clone(requireView().findViewById<ConstraintLayout>(R.id.motionLayout))

        // Collapsed layout: the signal text sits between the toolbar and view2, with a 60 dp wave
        // icon beside it.
        constraintSet.centerVertically(R.id.textViewSignalPower, R.id.toolbar, ConstraintSet.BOTTOM, 0, R.id.view2, ConstraintSet.TOP, 0, 0f)
        constraintSet.centerVertically(R.id.imageViewWave, R.id.textViewSignalPower, ConstraintSet.TOP, 0, R.id.textViewSignalPower, ConstraintSet.BOTTOM, 0, 0.5f)

        constraintSet.connect(R.id.imageViewWave, ConstraintSet.END, R.id.textViewSignalPower, ConstraintSet.START)
        constraintSet.connect(R.id.textViewSignalPower, ConstraintSet.START, R.id.imageViewWave, ConstraintSet.END)

        constraintSet.constrainHeight(R.id.imageViewWave, requireContext().dip(60f).toInt())
        constraintSet.constrainWidth(R.id.imageViewWave, requireContext().dip(60f).toInt())

        constraintSet.applyTo(requireView().findViewById<ConstraintLayout>(R.id.motionLayout))
        updateMapPaddingDelayed()
    }

    private fun updateMapPadding() {
        val marginTopCompassStart = requireContext().dip(16f).toInt()
        val marginEndCompass = requireContext().dip(12f).toInt()
        map?.run {
            // Top padding is the measure panel's height. Bottom padding is the space below
            // guidelineTopStartTrips. Example: a 2000 px layout with the guideline at 1700 px
            // gives 300 px.
            setPadding(0, requireView().findViewById<View>(R.id.backgroundMeasure).measuredHeight, 0, requireView().findViewById<ConstraintLayout>(R.id.motionLayout).height - requireView().findViewById<Guideline>(R.id.guidelineTopStartTrips).top)
        }
        // The compass is placed 16 dp below the measure panel and 12 dp from the end edge.
        map?.uiSettings?.setCompassMargins(0, requireView().findViewById<View>(R.id.backgroundMeasure).measuredHeight + marginTopCompassStart, marginEndCompass, 0)
    }

    private fun updateMapPaddingDelayed() {
        updateMapPadding()
        // Recomputed once more after 500 ms, since the views may still be animating when the first
        // pass reads their sizes.
        Observable
            .timer(500, TimeUnit.MILLISECONDS)
            .fromIOToMain()
            .subscribe({
                updateMapPadding()
            }, {
                Timber.e(it)
            }).addTo(disposables)
    }

    private fun setNbMeasures(nbMeasures: Int) {
        requireView().findViewById<AppCompatTextView>(R.id.nbMeasureOnTrips).text = nbMeasures.toString()
        // The plural form follows the count, so 1 and 0 may get different wording depending on the
        // locale's rules.
        requireView().findViewById<AppCompatTextView>(R.id.textViewMeasureText).text = resources.getQuantityString(R.plurals.plurals_measure_long, nbMeasures)
    }

    override fun onMapReadyToUse(style: Style, map: MapboxMap) {
        // Every State is rendered here. Handling starts only after the map and style exist,
        // because several handlers draw on the map.
        viewModelState.stateObs
            .toMainThread()
            .subscribe({
                it?.let {
                    Timber.d("received state $it")
                    when (val state = it) {
                        is State.BeforePermissionCheck -> manageStateBeforePermissionCheck()
                        is State.Wait -> manageStateWait()
                        is State.TripFinished -> manageStateTripFinished(state.previousTripId)
                        is State.GeolocDisableState -> manageGeolocDisableState()
                        is State.GeolocRefuseState -> managePermissionGeolocRefuse()
                        is State.TelephonyRefuseState -> managePermissionTelephonyRefuse()
                        is State.TripsRun -> manageStateTripRun(state.tripId)
                        is State.AirplaneActiveState -> manageAirplaneModeActive()
                    }

                    // The screen is kept on only while a trip is running and released in every
                    // other state.
                    if (it is State.TripsRun) {
                        requireActivity().window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                    } else {
                        requireActivity().window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                    }
                }
            }, {
                Timber.e(it)
            }).addTo(disposables)

        // The location component is started at once if fine location is already granted. Otherwise
        // it starts later through onAllPermissionGranted.
        if (RxPermissions(requireActivity()).isGranted(android.Manifest.permission.ACCESS_FINE_LOCATION)) {
            initLocationComponent()
        }

        // Sets initial map padding once the layout has been measured.
        updateMapPaddingDelayed()

        viewModelAntennas.selectedOperatorNetwork.observe(viewLifecycleOwner) { pair ->
            val operators = pair?.first
            val networks = pair?.second
            val currentOperator = operator
            val currentNetwork = network
            // A null filter list means no filter for that dimension. Near support is shown only if
            // both the last measured operator and network are known and allowed. Example: filter
            // {5G} with a 4G measure gives false.
            if (currentOperator != null && (operators == null || operators.contains(currentOperator)) &&
                currentNetwork != null && (networks == null || networks.contains(currentNetwork))
            ) {
                Events.eventShouldDisplayNearSupport.onNext(true)
            } else {
                Events.eventShouldDisplayNearSupport.onNext(false)
            }

            // Only a single selected operator or network narrows the label and GeoJSON. Several
            // selected ones count as no narrowing here.
            val operator = if (operators?.size == 1) {
                operators.first()
            } else {
                null
            }

            val network = if (networks?.size == 1) {
                networks.first()
            } else {
                null
            }

            val operatorName = operator?.let { getString(it.nameOperator) }
            val networkName = network?.let { getString(it.nameNetwork) }

            // The filter label is hidden when neither dimension narrows, and shown with the names
            // otherwise.
            if (operatorName == null && networkName == null) {
                requireView().findViewById<View>(R.id.backgroundFilter)?.gone()
                requireView().findViewById<TextView>(R.id.filterOperatorTextName)?.text = ""
            } else {
                requireView().findViewById<View>(R.id.backgroundFilter)?.show()
                requireView().findViewById<TextView>(R.id.filterOperatorTextName)?.text = getString(
                    R.string.deployment_5g_filter_with_name,
                    when {
                        // Operator and network are joined with " - ". If only one is set, that
                        // name is used alone.
                        operatorName != null && networkName != null -> "$operatorName - $networkName"
                        operatorName == null -> networkName ?: ""
                        else -> operatorName
                    }
                )
            }
            addGeoJson(style, operator, network)
        }
    }

    /**
     * Loads the geoJson layer on map, filtered by operator and network.
     */
    private fun addGeoJson(loadedMapStyle: Style, operator: Operator?, network: NetworkAnfr?) {
        val networkWs = network?.let { requireActivity().getString(it.nameNetwork) }
        val operatorWS = operator?.nameOperatorFromWeb

        // Query parameters are appended after "?". Example: network "N" and operator "O P" give
        // "…geojson?generation=N&operator=O%20P". Network only gives a trailing "&", and neither
        // gives a trailing "?".
        val urlBuilder = StringBuilder(getGeoJsonUrl() + "?")

        if (networkWs != null) {
            urlBuilder.append("generation=$networkWs&")
        }

        if (operatorWS != null) {
            urlBuilder.append("operator=$operatorWS")
        }

        removeLayersAndSource(loadedMapStyle)
        // The old layers and source are removed before the filtered ones are added, so the two
        // sets never overlap.
        addLayersAndSource(loadedMapStyle, urlBuilder.toString().replace(" ", "%20"))
    }

    /**
     * Configures map component for user tracking.
     */
    private fun initLocationComponent() {
        // Activation needs the style, so it is skipped if the style is not loaded. The component
        // is then enabled, follows the user and zooms to level 18.
        map?.let { safeMap ->
            safeMap.locationComponent?.let { locationComponent ->
                safeMap.style?.let { style ->
                    locationComponent.activateLocationComponent(LocationComponentActivationOptions.builder(requireContext(), style).build())
                }
                locationComponent.isLocationComponentEnabled = true
                locationComponent.cameraMode = CameraMode.TRACKING
                locationComponent.renderMode = RenderMode.NORMAL
                locationComponent.zoomWhileTracking(18.0)
            }
        }
    }

    override fun getLayoutId() = R.layout.fragment_home

    /**
     * Opens the detail sheet for the tapped support id.
     */
    override fun showBottomSheet(supportId: String) {
        val bottomSheet = AntennaDetailBottomSheetFragment.getInstance(supportId)
        bottomSheet.show(childFragmentManager, "BOTTOM_SHEET")
    }

    /**
     * Holds the screen State for this fragment. The state handling itself comes from
     * AbstractStateViewModel.
     */
    open class StateViewModel(state: State, application: Application) : AbstractStateViewModel<State>(state, application) {
        open class Factory(private val defaultState: State, private val application: Application) : ViewModelProvider.Factory {
            override fun <V : ViewModel> create(modelClass: Class<V>): V {
                // Only StateViewModel or a supertype can be built. Any other class throws, and the
                // cast is unchecked because of the generic return type.
                if (!modelClass.isAssignableFrom(StateViewModel::class.java)) throw IllegalArgumentException("Unknown ViewModel class")
                @Suppress("UNCHECKED_CAST")
                return StateViewModel(defaultState, application) as V
            }
        }
    }

    /**
     * Pairs an antenna with the map symbol drawn for it. Both fields can be reassigned.
     */
    data class AntennaWithSymbol(var antenna: Antenna, var symbol: Symbol)
}
