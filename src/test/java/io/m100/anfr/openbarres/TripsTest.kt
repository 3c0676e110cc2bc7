/*
 * Drives the trips feature end to end under Robolectric. Each test starts from a faked LTE phone
 * with location on and a validated network, uses a StubServer for uploads and shares, and reads
 * results from Realm, the views and Robolectric's shadows. Activities are launched through launch,
 * which keeps their controllers, and services the app starts are run by hand through
 * runStartedService; stopProcess tears both down. GPS fixes go through moveTo, and settle steps
 * the main looper in 100 ms slices until a condition holds, which every wait on asynchronous work
 * relies on.
 */
package io.m100.anfr.openbarres

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.DialogInterface
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.telephony.TelephonyManager
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.work.ExistingWorkPolicy
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.google.gson.Gson
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import io.m100.anfr.openbarres.activity.ActivityMain
import io.m100.anfr.openbarres.activity.ActivityTrip
import io.m100.anfr.openbarres.activity.ActivityTripEdit
import io.m100.anfr.openbarres.activity.ActivityTrips
import io.m100.anfr.openbarres.event.Events
import io.m100.anfr.openbarres.model.Measure
import io.m100.anfr.openbarres.model.Trip
import io.m100.anfr.openbarres.model.TypeTrip
import io.m100.anfr.openbarres.model.WSMeasure
import io.m100.anfr.openbarres.service.PostMeasureWorker
import io.m100.anfr.openbarres.service.ServiceMeasure
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import io.realm.Realm
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.CellIdentityLteBuilder
import org.robolectric.shadows.CellInfoLteBuilder
import org.robolectric.shadows.CellSignalStrengthLteBuilder
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubserver.StubServer
import java.net.URL
import java.time.Duration
import java.util.concurrent.TimeUnit
import kotlin.math.abs

/** Trips: record from the home screen, upload, list, detail, rename, delete, share; on a phone-sized screen. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class TripsTest {

    /**
     * Replaced in refusedUploadKeepsTheMeasuresForRetry by a fresh server, so stopProcess stops
     * whichever one is current.
     */
    private lateinit var server: StubServer
    /**
     * Every launched activity controller, kept so stopProcess can tear them down in reverse launch
     * order.
     */
    private val activities = mutableListOf<ActivityController<*>>()
    /**
     * ServiceMeasure instances built by runStartedService; destroyed in stopProcess before the
     * activities.
     */
    private val services = mutableListOf<ServiceController<ServiceMeasure>>()
    private val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * Elapsed-realtime clock of simulated fixes in milliseconds; JUnit makes a new test instance
     * per test, so it starts at 0 each time and moveTo adds 10 000 per fix.
     */
    private var fixTime = 0L

    /** A phone on a registered LTE cell with location on, on a validated network. */
    @Before
    fun startProcess() {
        server = AppHost.startServer()
        // Events is reached statically and outlives a single test, so the recording trip id is set
        // to -1 before each test to keep an earlier test's trip from carrying over.
        Events.eventCurrentRecordingTripID.onNext(-1)
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = app.getSystemService(LocationManager::class.java)
        shadowOf(lm).setLocationEnabled(true)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // One registered LTE cell with MCC 208, MNC 01, CI 1234, TAC 5 and RSRP -95, delivered
        // through the cell info callback set just below.
        val cell = CellInfoLteBuilder.newBuilder().setRegistered(true)
            .setCellIdentity(CellIdentityLteBuilder.newBuilder().setMcc("208").setMnc("01").setCi(1234).setTac(5).build())
            .setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder().setRsrp(-95).build()).build()
        val tm = app.getSystemService(TelephonyManager::class.java)
        shadowOf(tm).setCallbackCellInfos(listOf(cell))
        shadowOf(tm).setDataNetworkType(TelephonyManager.NETWORK_TYPE_LTE)
        shadowOf(tm).setNetworkOperatorName("Orange F")
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        // The active network reports NET_CAPABILITY_VALIDATED, so the app's connectivity checks
        // see it as online.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork,
            ShadowNetworkCapabilities.newInstance().apply { shadowOf(this).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) })
        AppHost.startProviders()
        // Terms are accepted here, so the launcher activity used by openHome starts the next
        // screen instead of stopping on the terms screen that StartTest checks.
        AppHost.acceptTerms()
    }

    @After
    fun stopProcess() {
        // Undoes the TestScheduler hook set in the timed-trip test, so later tests get the normal
        // computation scheduler.
        RxJavaPlugins.setComputationSchedulerHandler(null)
        services.forEach { it.destroy() }
        // Reversed so the newest activity, such as a detail screen opened from home, is paused,
        // stopped and destroyed before the one beneath it.
        activities.asReversed().forEach { it.pause().stop().destroy() }
        // One simulated second of looper time lets work posted during teardown run before the
        // server goes away.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        server.stop()
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T : Activity> launch(intent: Intent): T {
        // The class is read from the intent's component, so intents captured with
        // nextStartedActivity can be launched as they are; setup brings the activity to resumed.
        val controller = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<T>, intent).setup()
        activities += controller
        // A single looper step lets work posted during creation run before the caller inspects the
        // activity.
        settle { true }
        return controller.get()
    }

    /** Runs the main looper, its clock moving on, until the condition holds. */
    private fun settle(condition: () -> Boolean) = AppHost.waitUntil {
        // Each check first advances the main looper by 100 ms, so delayed posts and animations
        // progress between checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        condition()
    }

    /**
     * The launcher activity, with terms already accepted, starts another activity; that captured
     * intent is launched as the home screen.
     */
    private fun openHome(): ActivityMain = launch(shadowOf(launch<Activity>(AppHost.launcherIntent())).nextStartedActivity)

    /** What the system does with the service that the home screen starts; gives the trip's id. */
    private fun runStartedService(home: Activity): Long {
        // Robolectric only records the service start, so the test waits for the request and then
        // builds the service itself.
        settle { shadowOf(home).peekNextStartedService() != null }
        val intent = shadowOf(home).nextStartedService
        // create, then startCommand with flags 0 and start id 1, as for a single start delivered
        // by the system.
        services += Robolectric.buildService(ServiceMeasure::class.java, intent).create().startCommand(0, 1)
        return intent.getLongExtra("TRIP_ID", -1)
    }

    /** A GPS fix; the first one waits for the scanner's location request. */
    private fun moveTo(lat: Double, lng: Double) {
        val lm = app.getSystemService(LocationManager::class.java)
        // A fix sent before the app has registered its GPS request would reach no listener.
        settle { shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).isNotEmpty() }
        fixTime += 10_000
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            // Wall time is the current time, but elapsed time comes from fixTime, so fixes are 10
            // s apart on that clock: the first at 10 000 ms (10 000 000 000 ns), the second at 20
            // 000 ms.
            latitude = lat; longitude = lng; accuracy = 5f; time = System.currentTimeMillis(); elapsedRealtimeNanos = fixTime * 1_000_000
        })
    }

    /** A fix before the trip, so the scanner has measured once, as on a phone showing the map. */
    private fun openHomeWithAFix(): ActivityMain {
        val home = openHome()
        moveTo(48.85, 2.35)
        // The latitude is compared as a string, so it must match "48.85" exactly; waiting here
        // makes sure the pre-trip fix is measured before any trip starts.
        settle { Events.newWSMeasureEvent.value?.firstOrNull()?.latitude == "48.85" }
        return home
    }

    private fun realm() = Realm.getDefaultInstance()

    /**
     * findFirst gives null for an id that is not stored, which the deletion tests assert.
     */
    private fun trip(id: Long) = realm().where(Trip::class.java).equalTo("id", id).findFirst()

    private fun storeTrip(id: Long, name: String, vararg dbms: String) {
        // Times are in seconds: id 1 starts at 1 700 003 600 and ends at 1 700 004 200, and id 2
        // starts an hour later, so a higher id means a newer trip.
        val trip = Trip(id, name, 1_700_000_000L + id * 3600, 1_700_000_600L + id * 3600, TypeTrip.free.name)
        // Measure i gets date (start + i) × 1000 ms, latitude 48.8i, longitude 2.3i and cid 12i,
        // so trip 2's third measure sits at 48.82, 2.32 with cid 122; a -130 dBm measure is stored
        // with show_in_trip false.
        dbms.forEachIndexed { i, dbm ->
            trip.measures.add(Measure(date_measure = "${(trip.startDate + i) * 1000}", latitude = "48.8$i", longitude = "2.3$i", tm_dbm = dbm,
                tm_type = "4G", radio = "LTE", tm_cid = "12$i", tm_mcc = "208", operatorName = "Orange", show_in_trip = dbm != "-130"))
        }
        realm().executeTransaction { it.insert(trip) }
    }

    private fun <T : View> Activity.view(id: Int): T = findViewById(id)

    private fun Activity.text(id: Int) = view<TextView>(id).text.toString()

    /**
     * The graph adapter is set once the trip is loaded, so the returned screen already shows its
     * data.
     */
    private fun openTrip(id: Long): ActivityTrip = launch<ActivityTrip>(ActivityTrip.getIntent(app, id)).also { trip ->
        settle { trip.view<RecyclerView>(R.id.recyclerViewGraph).adapter != null }
    }

    /** Opens the trip's dot menu and taps one of its items once the menu has unfolded. */
    private fun tapMenu(trip: Activity, item: Int) {
        val menu = trip.view<View>(R.id.imageViewDotMenu)
        // The menu button is clicked only while the item is not fully opaque, so on a menu that is
        // already unfolded the item is tapped directly.
        if (trip.view<View>(item).alpha < 1f) {
            menu.performClick()
            // Waits for the unfold to finish, with the menu button enabled again and the item at
            // full alpha.
            settle { menu.isEnabled && trip.view<View>(item).alpha == 1f }
        }
        trip.view<View>(item).performClick()
        // Lets the click's posted work, such as a dialog or a started activity, happen before the
        // caller checks it.
        settle { true }
    }

    private fun alertButton(which: Int) = (ShadowDialog.getLatestDialog() as AlertDialog).getButton(which)

    @Test
    fun freeTripRecordsMeasuresOpensItsDetailAndUploadsThem() {
        val home = openHomeWithAFix()
        // Starting a free trip asks the system to start ServiceMeasure, which runStartedService
        // then runs.
        home.view<View>(R.id.buttonPlayTrip).performClick()
        val tripId = runStartedService(home)
        moveTo(48.851, 2.351)
        moveTo(48.852, 2.352)
        moveTo(48.853, 2.353)
        // Three fixes during the trip give three measures; the fix from openHomeWithAFix is not
        // counted among them.
        settle { home.text(R.id.nbMeasureOnTrips) == "3" }
        assertEquals(3, trip(tripId)!!.measures.size)
        // The ongoing recording notification, posted with id 2, shows the same count with the long
        // plural form.
        val ongoing = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(2)
        assertEquals("3 " + app.resources.getQuantityString(R.plurals.plurals_measure_long, 3), ongoing.extras.getString(Notification.EXTRA_TEXT))

        // With a recording running, buttonMain stops it, and because measures are stored the home
        // screen opens the trip detail.
        home.view<View>(R.id.buttonMain).performClick()
        settle { shadowOf(home).peekNextStartedActivity() != null }
        val detail = launch<ActivityTrip>(shadowOf(home).nextStartedActivity)
        settle { detail.text(R.id.textViewNbMeasures) == "3" }
        assertTrue(trip(tripId)!!.endDate > 0)

        // Uploads run in the background, hence the longer 20 s wait for one request per measure.
        AppHost.waitUntil(20_000) { server.received.size == 3 }
        val measured = trip(tripId)!!.measures.map { it.date_measure!!.toLong() }.sorted()
        val sent = server.received.map { (it["date_mesure"] as String).toLong() }
        // Pairs the sent dates, in arrival order, with the sorted real ones; each pair may differ
        // by up to 5 minutes (300 000 ms), and the next line checks that the two lists are not
        // identical.
        assertTrue(sent.zip(measured).all { (salted, real) -> abs(salted - real) <= TimeUnit.MINUTES.toMillis(5) })
        assertTrue(sent != measured)
        // The WSMeasure upload queue empties once every post is accepted.
        AppHost.waitUntil { realm().where(WSMeasure::class.java).count() == 0L }
    }

    @Test
    fun timedTripRefusesZeroMinutesShowsItsCountdownAndStopsByItself() {
        // TestScheduler stands in for the computation scheduler, so the countdown moves only when
        // the test advances it.
        val clock = TestScheduler()
        RxJavaPlugins.setComputationSchedulerHandler { clock }
        val home = openHomeWithAFix()
        home.view<View>(R.id.buttonChronoTrip).performClick()
        settle { ShadowDialog.getLatestDialog()?.isShowing == true }
        val picker = ShadowDialog.getLatestDialog()
        picker.findViewById<EditText>(R.id.editTextPickerMin).setText("0")
        picker.findViewById<View>(R.id.buttonValidate).performClick()
        // 0 minutes is refused: the error text shows and the picker stays open for a second entry.
        assertTrue(picker.findViewById<View>(R.id.textViewError).isShown)
        picker.findViewById<EditText>(R.id.editTextPickerMin).setText("2")
        picker.findViewById<View>(R.id.buttonValidate).performClick()
        val tripId = runStartedService(home)
        // Two minutes are stored in seconds, 2 × 60 = 120.
        assertEquals(120L, trip(tripId)!!.chronoTime)
        moveTo(48.851, 2.351)
        settle { trip(tripId)!!.measures.size == 1 }

        // One second into the countdown, the text must read 00:01:ss or 00:02:ss.
        clock.advanceTimeBy(1, TimeUnit.SECONDS)
        settle { Regex("00:0[12]:\\d\\d").matches(home.text(R.id.textViewTripsLoad)) }
        // Two more minutes pass the 120 s limit, so the trip ends by itself and the home screen
        // starts that trip's detail.
        clock.advanceTimeBy(2, TimeUnit.MINUTES)
        settle { shadowOf(home).peekNextStartedActivity() != null }
        assertEquals(ActivityTrip.getIntent(app, tripId).component, shadowOf(home).nextStartedActivity.component)
        assertTrue(trip(tripId)!!.endDate > 0)
    }

    @Test
    fun emptyTripIsDeletedAndOpensNothing() {
        val home = openHome()
        home.view<View>(R.id.buttonPlayTrip).performClick()
        val tripId = runStartedService(home)
        // Waits until the recording shows on the home screen, then stops it with no fix sent, so
        // the trip has no measures.
        settle { home.text(R.id.textViewTripsLoad).isNotEmpty() }
        home.view<View>(R.id.buttonMain).performClick()
        settle { true }
        // A trip stopped with no measures is removed from Realm, and no detail screen is opened.
        assertNull(trip(tripId))
        assertNull(shadowOf(home).peekNextStartedActivity())
    }

    @Test
    fun refusedUploadKeepsTheMeasuresForRetry() {
        realm().executeTransaction { it.insert(WSMeasure(date_mesure = "1700000000000", latitude = "48.85", longitude = "2.35")) }
        server.stop()
        server = AppHost.startServer() // knows no consent: refuses the signature
        val work = WorkManager.getInstance(app)
        work.enqueueUniqueWork("post_measures", ExistingWorkPolicy.KEEP, PostMeasureWorker.createUniqueRequest())
        // The single run attempt ends with the work back in ENQUEUED, meaning WorkManager will
        // retry it; the wait is 20 s because the worker runs in the background.
        AppHost.waitUntil(20_000) { work.getWorkInfosForUniqueWork("post_measures").get().single().let { it.runAttemptCount == 1 && it.state == WorkInfo.State.ENQUEUED } }
        // The refused upload leaves the queued measure in place.
        assertEquals(1L, realm().where(WSMeasure::class.java).count())
        assertTrue(server.received.isEmpty())
    }

    @Test
    fun tripsListShowsEmptyViewThenNewestFirstAndOpensATrip() {
        val list = launch<ActivityTrips>(Intent(app, ActivityTrips::class.java))
        settle { list.view<View>(R.id.emptyView).isShown }
        // Trips stored while the list is already open; the list must pick them up without being
        // reopened.
        storeTrip(1, "Morning", "-80")
        storeTrip(2, "Evening", "-70", "-90")
        val rows = list.view<RecyclerView>(R.id.recyclerViewTrips)
        settle { rows.isShown && rows.childCount == 2 }
        assertFalse(list.view<View>(R.id.emptyView).isShown)
        // Keeps items 0 and 2 of each group of four texts, read as name and measure count: Evening
        // with 2 first as the newer trip, then Morning with 1.
        assertEquals(listOf("Evening", "2", "Morning", "1"), AppHost.visibleTexts(rows).filterIndexed { i, _ -> i % 4 == 0 || i % 4 == 2 })
        // The second row is Morning, so the started detail carries TRIP_ID 1.
        rows.getChildAt(1).performClick()
        assertEquals(1L, shadowOf(list).nextStartedActivity.getLongExtra("TRIP_ID", -1))
    }

    @Test
    fun tripDetailShowsMapGraphSelectionAndMovesToTheNextTrip() {
        storeTrip(1, "Morning", "-80")
        storeTrip(2, "Evening", "-70", "-100", "-120")
        val detail = openTrip(2)
        assertEquals("Evening", detail.text(R.id.textViewTripName))
        assertEquals("3", detail.text(R.id.textViewNbMeasures))
        assertEquals(3, detail.view<RecyclerView>(R.id.recyclerViewGraph).adapter!!.itemCount)
        // The first measure, -70, is selected when the trip opens.
        assertEquals("-70 dBm", detail.text(R.id.textViewValueGraphSelected))

        val mapView = detail.view<MapView>(R.id.mapView)
        var map: MapboxMap? = null
        mapView.getMapAsync { map = it }
        settle { map != null }
        // Trip 2's measure at index 2 was stored at 48.82, 2.32 with -120 dBm; an ACTION_UP is
        // sent at its screen point to select it.
        val point = map!!.projection.toScreenLocation(LatLng(48.82, 2.32))
        mapView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, point.x, point.y, 0))
        settle { detail.text(R.id.textViewValueGraphSelected) == "-120 dBm" }

        // Next goes to the older trip, from Evening (id 2) to Morning (id 1), the oldest, where
        // next is disabled.
        assertTrue(detail.view<View>(R.id.imageViewNext).isEnabled)
        detail.view<View>(R.id.imageViewNext).performClick()
        settle { detail.text(R.id.textViewTripName) == "Morning" }
        assertFalse(detail.view<View>(R.id.imageViewNext).isEnabled)
    }

    @Test
    fun aNewTripLeavesTheShownTripAndAMeasureWithoutCoordinatesStillOpens() {
        storeTrip(1, "Morning", "-80")
        storeTrip(2, "Evening", "-70")
        val detail = openTrip(1)
        // Prev goes to the newer trip, from Morning to Evening.
        detail.view<View>(R.id.imageViewPrev).performClick()
        settle { detail.text(R.id.textViewTripName) == "Evening" }

        // A trip stored meanwhile, whose one measure has no coordinates.
        val night = Trip(3, "Night", 1_700_020_000L, 1_700_020_600L, TypeTrip.free.name)
        night.measures.add(Measure(date_measure = "1700020000000", tm_dbm = "-90", tm_type = "4G", radio = "LTE", operatorName = "Orange"))
        realm().executeTransaction { it.insert(night) }
        settle { true }
        // Storing a newer trip does not move the shown trip away from Evening.
        assertEquals("Evening", detail.text(R.id.textViewTripName))

        detail.view<View>(R.id.imageViewPrev).performClick()
        settle { detail.text(R.id.textViewTripName) == "Night" }
        // The measure without coordinates is still selected, and its value is shown.
        assertEquals("-90 dBm", detail.text(R.id.textViewValueGraphSelected))
    }

    @Test
    fun renameFromTheTripRefusesAnEmptyName() {
        storeTrip(1, "Morning", "-80")
        val detail = openTrip(1)
        tapMenu(detail, R.id.imageViewEdit)
        val edit = launch<ActivityTripEdit>(shadowOf(detail).nextStartedActivity)
        val name = edit.view<EditText>(R.id.editTextTripTitle)
        assertEquals("Morning", name.text.toString())
        // An empty name is refused, and the edit screen does not finish.
        name.setText("")
        edit.view<View>(R.id.buttonRename).performClick()
        assertFalse(edit.isFinishing)
        name.setText("Commute")
        edit.view<View>(R.id.buttonRename).performClick()
        // A valid name finishes the edit screen, and the detail screen then shows the new name.
        assertTrue(edit.isFinishing)
        settle { detail.text(R.id.textViewTripName) == "Commute" }
    }

    @Test
    fun deleteRemovesTheTripAndItsMeasures() {
        storeTrip(1, "Morning", "-80", "-90")
        val detail = openTrip(1)
        tapMenu(detail, R.id.imageViewDelete)
        alertButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle { detail.isFinishing }
        assertNull(trip(1))
        // Both stored measures go with the trip, as no other trip holds measures.
        assertEquals(0L, realm().where(Measure::class.java).count())
    }

    @Test
    fun shareStandardAndAdvancedSendTheirFieldsAndGiveTheLink() {
        storeTrip(1, "Morning", "-80", "-130")
        val detail = openTrip(1)
        // Opens the share menu and picks one choice. It then downloads the link that the share
        // intent sends as its text and parses it as a JSON list.
        fun share(button: Int): List<Map<String, Any?>> {
            tapMenu(detail, R.id.imageViewShare)
            alertButton(button).performClick()
            settle { shadowOf(detail).peekNextStartedActivity() != null }
            val send = shadowOf(detail).nextStartedActivity
            assertEquals(Intent.ACTION_SEND, send.action)
            @Suppress("UNCHECKED_CAST")
            return Gson().fromJson(URL(send.getStringExtra(Intent.EXTRA_TEXT)).readText(), List::class.java) as List<Map<String, Any?>>
        }
        val standard = share(DialogInterface.BUTTON_POSITIVE)
        // The standard share leaves out the -130 measure (cid 121, stored with show_in_trip false)
        // and has no tm_mcc field.
        assertEquals(listOf("120"), standard.map { it["cid"] })
        assertNull(standard.single()["tm_mcc"])
        val advanced = share(DialogInterface.BUTTON_NEGATIVE)
        // The advanced share sends both measures and includes tm_mcc.
        assertEquals(listOf("120", "121"), advanced.map { it["cid"] })
        assertEquals("208", advanced.first()["tm_mcc"])
    }

    @Test
    fun shareErrorShowsTheSnackbar() {
        storeTrip(1, "Morning", "-80")
        val detail = openTrip(1)
        // With the server stopped, the share request fails.
        server.stop()
        tapMenu(detail, R.id.imageViewShare)
        alertButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The error snackbar's string appears among the window's visible texts, and no share
        // intent is started.
        settle { detail.getString(R.string.screen_trip_share_error) in AppHost.visibleTexts(detail.window.decorView) }
        assertNull(shadowOf(detail).peekNextStartedActivity())
    }
}
