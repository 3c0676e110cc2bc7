/*
 * Tests the home screen of the main activity and the telephony code behind it. This covers the
 * serving cell's reading, the signal colour bands, the nearest support and its sheet, the operator
 * filter, and the banners for refused permissions, location turned off and airplane mode. Each
 * test gets a stub server from setUp, then sets the shadow telephony, location and permissions.
 * openHome then goes from the launcher, past the terms, to the main screen. Screens are opened
 * through this class's own launch, which keeps their controllers so that tearDown can destroy them
 * in reverse order before it stops the server.
 */
package io.m100.anfr.openbarres

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.PointF
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.provider.Settings
import android.telephony.TelephonyManager
import android.view.MotionEvent
import android.view.View
import android.widget.RadioButton
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import io.m100.anfr.openbarres.activity.ActivityMain
import io.m100.anfr.openbarres.event.Events
import io.m100.anfr.openbarres.telephony.CellInfoData
import io.m100.anfr.openbarres.telephony.RadioMeasure
import io.m100.anfr.openbarres.telephony.TelephonyManagerAnfr
import io.m100.anfr.openbarres.telephony.cellInfoDataFromLocation
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.CellIdentityLteBuilder
import org.robolectric.shadows.CellInfoLteBuilder
import org.robolectric.shadows.CellSignalStrengthLteBuilder
import org.robolectric.shadows.CellInfoNrBuilder
import org.robolectric.shadows.CellInfoWcdmaBuilder
import org.robolectric.shadows.CellSignalStrengthNrBuilder
import org.robolectric.shadows.CellSignalStrengthWcdmaBuilder
import org.robolectric.shadows.SignalStrengthBuilder
import org.robolectric.shadows.ShadowSettings
import stubserver.StubServer
import java.net.BindException
import java.time.Duration
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
class HomeTest {

    private lateinit var server: StubServer
    private val app get() = RuntimeEnvironment.getApplication()
    private val locationManager get() = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    /**
     * Operator name and dBm text of the cell set by servingLteCell. It stays null when a test sets
     * no cell, and openHome then does not wait for a measure.
     */
    private var serving: Pair<String, String>? = null
    /**
     * Controllers of the screens launched by this test, in launch order.
     */
    private val activities = mutableListOf<ActivityController<*>>()

    @Before
    fun setUp() {
        // The retrying startServer is used because the server's port is fixed and may still be
        // bound.
        server = startServer()
    }

    @After
    fun tearDown() {
        // Closes this test's screens, so that their subscriptions to the app's events end with it.
        activities.asReversed().forEach { it.pause().stop().destroy() }
        // A second of looper time lets the work posted while destroying the screens run before the
        // server stops.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        server.stop()
    }

    @Test
    fun homeShowsOperatorTypeAndDbmOfTheServingCellInItsColour() {
        servingLteCell("Orange F", -85)
        val main = openHome()

        val power = main.findViewById<TextView>(R.id.textViewSignalPower)
        val type = main.findViewById<TextView>(R.id.textViewSignalType)
        AppHost.waitUntil { power.text == "-85 dBm" && type.text == "My network Orange F - 4G (LTE)" }
        // -85 lies between -81, a green-light reading, and -100, a yellow one, and the text takes
        // the green-light colour.
        assertEquals(ContextCompat.getColor(app, R.color.anfr_graph_green_light), power.currentTextColor)
    }

    @Test
    fun signalBandsAndMarkersForMissingOrOutOfRangeReadings() {
        // The pairs -80/-81 and -110/-111 mark band edges: one dBm moves the marker from green to
        // green light, and from orange to red.
        assertEquals("measure_green", TelephonyManagerAnfr.getMapSymbolNameFromDbm("-80"))
        assertEquals("measure_green_light", TelephonyManagerAnfr.getMapSymbolNameFromDbm("-81"))
        assertEquals("measure_yellow", TelephonyManagerAnfr.getMapSymbolNameFromDbm("-100"))
        assertEquals("measure_orange", TelephonyManagerAnfr.getMapSymbolNameFromDbm("-110"))
        assertEquals("measure_red", TelephonyManagerAnfr.getMapSymbolNameFromDbm("-111"))
        // Int.MAX_VALUE, Android's value for an unavailable reading, becomes "999". A CellInfoData
        // left at its default dbm becomes "nul". These two strings get the black and the grey
        // marker.
        assertEquals("999", RadioMeasure.fromTelephonyManager(CellInfoData(dbm = Int.MAX_VALUE), "SFR", "4G", null).dbm)
        assertEquals("nul", RadioMeasure.fromTelephonyManager(CellInfoData(), "SFR", "4G", null).dbm)
        assertEquals("measure_black", TelephonyManagerAnfr.getMapSymbolNameFromDbm("999"))
        assertEquals("measure_grey", TelephonyManagerAnfr.getMapSymbolNameFromDbm("nul"))
    }

    @Test
    fun nearestSupportOfTheOperatorAppearsAndItsSheetListsItsSystems() {
        servingLteCell("Orange F", -95)
        val main = openHome()
        val map = mapIn(main)
        // The fix is sent only after the map exists, near support 750001, so the home screen looks
        // up that support.
        moveTo(48.8590, 2.2950)

        // Support 750001 also holds SFR's systems; the sheet keeps those of the measured operator.
        AppHost.waitUntil { supportShown(map, "750001", 48.8584, 2.2945) }
        tapSite(main, map, 48.8584, 2.2945)
        // The sheet is a child of the home fragment under the tag BOTTOM_SHEET. Its systems load
        // later, so the next line waits for them.
        val sheet = home(main).childFragmentManager.findFragmentByTag("BOTTOM_SHEET") as DialogFragment
        AppHost.waitUntil { "LTE 800" in sheetTexts(sheet) }
        assertEquals(
            listOf(app.getString(R.string.antenna_detail_title), "4G", "ORANGE", "LTE 800", "5G", "ORANGE", "5G NR 3500"),
            sheetTexts(sheet)
        )

        // Another Orange site of the map's layer, not the nearest, opens its own sheet.
        sheet.dismiss()
        // tapSite moves the camera onto the other site before tapping, so the earlier sheet's
        // position does not matter.
        tapSite(main, map, 48.8867, 2.3431)
        val other = home(main).childFragmentManager.findFragmentByTag("BOTTOM_SHEET") as DialogFragment
        AppHost.waitUntil { "LTE 2600" in sheetTexts(other) }
        assertEquals(listOf(app.getString(R.string.antenna_detail_title), "4G", "ORANGE", "LTE 2600"), sheetTexts(other))
    }

    @Test
    fun filterSetsItsBannerHidesTheNearSupportOfAnotherOperatorAndClears() {
        servingLteCell("Orange F", -95)
        val main = openHome()
        val map = mapIn(main)
        moveTo(48.8860, 2.3420)
        AppHost.waitUntil { supportShown(map, "750003", 48.8867, 2.3431) }
        val banner = main.findViewById<TextView>(R.id.filterOperatorTextName)
        // Before any choice the banner shows the serving cell's operator, with no network type.
        assertEquals("Filter: Orange", banner.text.toString())

        main.findViewById<View>(R.id.buttonFilter).performClick()
        AppHost.idle()
        val sheet = home(main).childFragmentManager.findFragmentByTag("BOTTOM_SHEET_FILTER") as DialogFragment
        val view = sheet.requireView()
        // The sheet starts on the operator of the banner. Choosing SFR and the 5G box makes the
        // banner "Filter: SFR - 5G", and support 750003 leaves the map.
        assertTrue(view.findViewById<RadioButton>(R.id.radioButtonOrange).isChecked)
        view.findViewById<View>(R.id.selectSFR).performClick()
        view.findViewById<View>(R.id.checkbox5G).performClick()
        view.findViewById<View>(R.id.registerButton).performClick()
        AppHost.waitUntil { banner.text.toString() == "Filter: SFR - 5G" && !supportShown(map, "750003", 48.8867, 2.3431) }

        main.findViewById<View>(R.id.buttonClearFilter).performClick()
        AppHost.waitUntil { supportShown(map, "750003", 48.8867, 2.3431) }
        // Clearing also hides the banner's background, not only its text.
        assertFalse(main.findViewById<View>(R.id.backgroundFilter).isShown)
        // Without a filter the sheet lists the systems in service of every operator.
        tapSite(main, map, 48.8867, 2.3431)
        val detail = home(main).childFragmentManager.findFragmentByTag("BOTTOM_SHEET") as DialogFragment
        AppHost.waitUntil { "LTE 2600" in sheetTexts(detail) }
        assertEquals(
            listOf(app.getString(R.string.antenna_detail_title), "4G", "ORANGE", "LTE 2600", "BOUYGUES TELECOM", "LTE 800"),
            sheetTexts(detail)
        )
    }

    @Test
    fun refusedPermissionBannersAskForThePermissionAgain() {
        shadowOf(locationManager).setLocationEnabled(true)
        val main = openHome()

        // No permission has been granted, so the telephony banner comes first. The location banner
        // appears only once telephony is granted, and no banner is left once both are granted.
        assertEquals(app.getString(R.string.screen_home_tel_refuse_title), errorTitle(main))
        answerPermissionRequest(main, Manifest.permission.READ_PHONE_STATE)
        AppHost.waitUntil { errorTitle(main) == app.getString(R.string.screen_home_geoloc_refuse_title) }
        answerPermissionRequest(main, Manifest.permission.ACCESS_FINE_LOCATION)
        AppHost.waitUntil { errorTitle(main).isEmpty() }
    }

    @Test
    fun locationOffBannerOpensLocationSettingsAndGoesWhenLocationIsOn() {
        grantAll()
        shadowOf(locationManager).setLocationEnabled(false)
        val main = openHome()

        AppHost.waitUntil { errorTitle(main) == app.getString(R.string.screen_home_geoloc_disable_title) }
        main.findViewById<View>(R.id.buttonEnable).performClick()
        // The banner's button starts the location settings screen; turning location on then
        // removes the banner without further action.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).nextStartedActivity.action)
        shadowOf(locationManager).setLocationEnabled(true)
        AppHost.waitUntil { errorTitle(main).isEmpty() }
    }

    @Test
    fun airplaneModeBannerOpensAirplaneSettings() {
        grantAll()
        shadowOf(locationManager).setLocationEnabled(true)
        val main = openHome()

        ShadowSettings.setAirplaneMode(true)
        // The shadow only changes the setting, so the test sends the airplane mode broadcast
        // itself, as the system would.
        app.sendBroadcast(Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED))
        AppHost.waitUntil { errorTitle(main) == app.getString(R.string.screen_home_airplane_enable_title) }
        val button = main.findViewById<TextView>(R.id.buttonEnable)
        // In airplane mode the banner's button reads as the generic disable string.
        assertEquals(app.getString(R.string.generic_disable), button.text.toString())
        button.performClick()
        assertEquals(Settings.ACTION_AIRPLANE_MODE_SETTINGS, shadowOf(main).nextStartedActivity.action)
    }

    @Test
    fun theServingCellsStrengthReplacesOnlyTheRegisteredCellsReading() {
        grantAll()
        val telephonyManager = app.getSystemService(TelephonyManager::class.java)
        // The phone-wide strength holds one reading per technology: LTE -80, WCDMA -70 and NR -90.
        shadowOf(telephonyManager).setSignalStrength(SignalStrengthBuilder.newBuilder().setCellSignalStrengths(listOf(
            CellSignalStrengthLteBuilder.newBuilder().setRsrp(-80).build(),
            CellSignalStrengthWcdmaBuilder.newBuilder().setRscp(-70).build(),
            CellSignalStrengthNrBuilder.newBuilder().setSsRsrp(-90).build()
        )).build())
        // One registered LTE cell at -85 and three neighbours, none registered, at -110, -100 and
        // -115.
        shadowOf(telephonyManager).setCallbackCellInfos(listOf(
            CellInfoLteBuilder.newBuilder().setRegistered(true)
                .setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder().setRsrp(-85).build()).build(),
            CellInfoLteBuilder.newBuilder().setRegistered(false)
                .setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder().setRsrp(-110).build()).build(),
            CellInfoWcdmaBuilder.newBuilder().setRegistered(false)
                .setCellSignalStrength(CellSignalStrengthWcdmaBuilder.newBuilder().setRscp(-100).build()).build(),
            CellInfoNrBuilder.newBuilder().setRegistered(false)
                .setCellSignalStrength(CellSignalStrengthNrBuilder.newBuilder().setSsRsrp(-115).build()).build()
        ))
        // Runs the lookup on a single-thread executor with no location and blocks for the list.
        // The registered cell's -85 becomes the phone's LTE -80. The WCDMA -70 and NR -90 readings
        // are not used, as no cell of those types is registered.
        val cells = telephonyManager.cellInfoDataFromLocation(Executors.newSingleThreadExecutor(), null).blockingGet()
        // The serving cell takes the phone's LTE reading; each neighbour keeps its own.
        assertEquals(listOf(-80, -110, -100, -115), cells.map { it.dbm })
    }

    private fun grantAll() =
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION)

    /** A registered LTE cell in band 20 with the given reference signal power, and location on. */
    private fun servingLteCell(operator: String, rsrp: Int) {
        // Stored before the shadows are set, so that openHome knows which measure to wait for.
        serving = operator to rsrp.toString()
        grantAll()
        shadowOf(locationManager).setLocationEnabled(true)
        val telephony = shadowOf(app.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager)
        telephony.setNetworkOperatorName(operator)
        telephony.setDataNetworkType(TelephonyManager.NETWORK_TYPE_LTE)
        telephony.setCallbackCellInfos(listOf(
            CellInfoLteBuilder.newBuilder().setRegistered(true)
                .setCellIdentity(CellIdentityLteBuilder.newBuilder().setMcc("208").setMnc("10").setCi(1234).setTac(56).setPci(7).setEarfcn(6300).build())
                .setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder().setRsrp(rsrp).setRsrq(-10).setRssnr(5).setCqi(9).build())
                .build()
        ))
    }

    /** From the launcher, past the terms, to the main screen, whose start destination is home. */
    private fun openHome(): ActivityMain {
        AppHost.startProviders()
        // The terms are accepted before the launcher opens, so the launcher forwards straight to
        // the main screen.
        AppHost.acceptTerms()
        val terms = launch<Activity>(AppHost.launcherIntent())
        // The scanner runs from the process start; the subjects of earlier tests in this JVM hold
        // their last measure until this cell's comes.
        serving?.let { (operator, dbm) ->
            AppHost.waitUntil(15_000) {
                Events.newRadioMeasureEvent.value?.let { it.operatorName == operator && it.dbm == dbm && it.type == "4G" } == true
            }
        }
        // Opened through this class's launch so that tearDown closes it.
        return launch(shadowOf(terms).nextStartedActivity)
    }

    /** As AppHost.launch, keeping the controller to close the activity after the test. */
    @Suppress("UNCHECKED_CAST")
    private fun <T : Activity> launch(intent: Intent): T {
        // The class comes from the intent's component, so the intent must name one explicitly;
        // without one, the !! throws.
        val controller = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<T>, intent).setup()
        activities += controller
        AppHost.idle()
        return controller.get()
    }

    private fun home(main: ActivityMain): Fragment =
        main.supportFragmentManager.primaryNavigationFragment!!.childFragmentManager.primaryNavigationFragment!!

    private fun mapIn(main: ActivityMain): MapboxMap {
        var map: MapboxMap? = null
        main.findViewById<MapView>(R.id.mapView).getMapAsync { map = it }
        AppHost.waitUntil { map != null }
        return map!!
    }

    /** A GPS fix once the scanner listens for one. */
    private fun moveTo(latitude: Double, longitude: Double) {
        // A simulated fix reaches only listeners already registered, so a fix sent before the
        // scanner listens would be lost.
        AppHost.waitUntil { shadowOf(locationManager).locationUpdateListeners.isNotEmpty() }
        shadowOf(locationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            this.latitude = latitude
            this.longitude = longitude
            time = System.currentTimeMillis()
        })
    }

    private fun supportShown(map: MapboxMap, id: String, latitude: Double, longitude: Double) =
        map.queryRenderedFeatures(map.projection.toScreenLocation(LatLng(latitude, longitude)))
            .any { it.getProperty("custom_data")?.asString == id }

    /** The person zooms onto a site that the map's layer has loaded, and taps it. */
    private fun tapSite(main: ActivityMain, map: MapboxMap, latitude: Double, longitude: Double) {
        // The point is computed only after the move, because the projection changes with the
        // camera. The wait then holds until the layer has rendered a feature with an id there, so
        // the tap lands on a site.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(latitude, longitude), 16.0))
        val point = map.projection.toScreenLocation(LatLng(latitude, longitude))
        AppHost.waitUntil { map.queryRenderedFeatures(point).any { it.hasProperty("id") } }
        tap(main.findViewById(R.id.mapView), point)
    }

    private fun tap(view: View, point: PointF) {
        // A down event and an up event at the same point and time 0 make one tap.
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach {
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, it, point.x, point.y, 0))
        }
        AppHost.idle()
    }

    /**
     * Gives an empty list while the sheet has no dialog or window yet, so callers can poll before
     * it shows.
     */
    private fun sheetTexts(sheet: DialogFragment) = sheet.dialog?.window?.decorView?.let { AppHost.visibleTexts(it) }.orEmpty()

    private fun errorTitle(main: ActivityMain) = main.findViewById<TextView>(R.id.errorTitle).text.toString()

    /** The banner's button asks for the permission; the person grants it and the system answers. */
    private fun answerPermissionRequest(main: ActivityMain, permission: String) {
        main.findViewById<View>(R.id.buttonEnable).performClick()
        // The permission request goes out as an activity started for a result. The test checks the
        // names that it carries and answers it through receiveResult.
        val request = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(listOf(permission), request.getStringArrayExtra(PERMISSION_NAMES)!!.toList())
        // The permission is granted in the shadow before the answer arrives, so any check made
        // while the answer is handled finds it granted.
        shadowOf(app).grantPermissions(permission)
        shadowOf(main).receiveResult(
            request, Activity.RESULT_OK,
            Intent().putExtra(PERMISSION_NAMES, arrayOf(permission)).putExtra(PERMISSION_RESULTS, intArrayOf(PackageManager.PERMISSION_GRANTED))
        )
        AppHost.idle()
    }

    /** The app's settings fix the port; another run on this machine may hold it for a while. */
    private fun startServer(): StubServer {
        // Retries for up to two minutes, and only on BindException; any other failure is thrown at
        // once.
        val end = System.currentTimeMillis() + 120_000
        while (true) {
            try {
                return AppHost.startServer()
            } catch (e: BindException) {
                if (System.currentTimeMillis() > end) throw e
                Thread.sleep(500)
            }
        }
    }

    companion object {
        // Extras of the system's permission request and answer (hidden constants of PackageManager).
        private const val PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"
        private const val PERMISSION_RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS"
    }
}
