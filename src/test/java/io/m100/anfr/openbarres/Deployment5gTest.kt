/*
 * Tests the 5G deployment screen of the main activity: its graph page of per-operator counts, the
 * city search, the operator filter and the map's support sheet, plus the supports adapter on its
 * own. onDeploymentScreen starts the stub server and providers and accepts the terms. It then
 * opens the main screen that the launcher starts, selects the deployment item in the navigation
 * view and hands the fragment to the test body. Content arrives asynchronously, so every check
 * goes through waitFor, which advances the main looper's clock and retries for up to ten seconds.
 */
package io.m100.anfr.openbarres

import android.Manifest
import android.app.Activity
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.telephony.TelephonyManager
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline
import androidx.fragment.app.FragmentActivity
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import fr.velnerel.kotlintools.ext.selectItem
import io.m100.anfr.openbarres.activity.ActivitySearchCityDeployment
import io.m100.anfr.openbarres.activity.ActivitySiteTelecom
import io.m100.anfr.openbarres.adapter.AdapterSupports
import io.m100.anfr.openbarres.fragment.FilterOperatorBottomSheetFragment
import io.m100.anfr.openbarres.fragment.FragmentDeployment5g
import io.m100.anfr.openbarres.fragment.SupportDetailBottomSheetFragment
import io.m100.anfr.openbarres.rest.model.SupportData
import io.m100.anfr.openbarres.rest.model.SupportSystem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class Deployment5gTest {

    /**
     * Set by onDeploymentScreen and read by waitFor's failure message and by the checks on started
     * activities, so both need a screen opened first.
     */
    private lateinit var main: FragmentActivity

    /**
     * No location is granted here, so the title names the country and the counts cover every site
     * that the stub server returns.
     */
    @Test
    fun withNoLocationTheScreenShowsTheCountryFigures() = onDeploymentScreen { screen ->
        showGraphPage(screen)
        waitFor { title(screen) == "5G sites in France" && figures(screen, R.id.graphViewOrange) == listOf("Orange", "1", "2") }
        assertEquals(listOf("Free", "2", "0"), figures(screen, R.id.graphViewFree))
        assertEquals(listOf("SFR", "1", "1"), figures(screen, R.id.graphViewSFR))
        assertFalse(screen.requireView().findViewById<View>(R.id.cardViewGraphDataDetails).isShown)
        // One active site of a largest count of two: half of the full bar's span.
        val orangeActive = screen.requireView().findViewById<View>(R.id.graphViewOrange).findViewById<Guideline>(R.id.guidelineActiveBar)
        assertEquals(0.435f, (orangeActive.layoutParams as ConstraintLayout.LayoutParams).guidePercent, 0.001f)

        // The info menu item starts the site telecom screen.
        screen.requireView().findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.menu_info, 0)
        assertEquals(ActivitySiteTelecom::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun withAShadowLocationTheScreenShowsTheNearestCitysFigures() {
        // The fix is set before the screen opens, so the fragment finds it as soon as it starts.
        locatedAt(45.75, 4.85)
        onDeploymentScreen { screen ->
            val map = mapIn(screen)
            // The camera settles at zoom 11 on the chosen city, whose latitude is not the fix's
            // own 45.75.
            waitFor { map.cameraPosition.zoom == 11.0 }
            assertEquals(45.764, map.cameraPosition.target.latitude, 0.001)
            assertEquals("Lyon", screen.requireView().findViewById<TextView>(R.id.textViewSearch).text.toString())

            showGraphPage(screen)
            waitFor { title(screen) == "5G sites in Lyon" }
            assertEquals(listOf("SFR", "1", "0"), figures(screen, R.id.graphViewSFR))
            assertEquals(listOf("Orange", "0", "1"), figures(screen, R.id.graphViewOrange))
        }
    }

    @Test
    fun searchingANameListsMatchingCitiesAndPickingOneShowsItsFigures() = onDeploymentScreen { screen ->
        showGraphPage(screen)
        waitFor { title(screen) == "5G sites in France" }
        screen.requireView().findViewById<View>(R.id.textViewSearch).performClick()
        // The search screen is started for a result. The test builds it from that same intent and
        // later hands its result back through receiveResult, since the shadow does not pass
        // results between activities.
        val started = shadowOf(main).nextStartedActivityForResult
        assertEquals(ActivitySearchCityDeployment::class.java.name, started.intent.component!!.className)

        val search = Robolectric.buildActivity(ActivitySearchCityDeployment::class.java, started.intent).setup().get()
        search.findViewById<SearchView>(R.id.searchViewForms).setQuery("SAINT", false)
        val cities = search.findViewById<RecyclerView>(R.id.recyclerViewCities)
        waitFor { cities.adapter != null }
        // An adapter exists once a query is handled, and a query that matches no city leaves it
        // with zero rows.
        assertEquals(0, cities.adapter!!.itemCount)
        search.findViewById<SearchView>(R.id.searchViewForms).setQuery("mar", false)
        waitFor { cities.childCount == 1 }
        assertEquals(listOf("Marseille (13)"), AppHost.visibleTexts(cities.getChildAt(0)))
        cities.getChildAt(0).performClick()
        // Picking a row sets the search screen's result and finishes it.
        assertTrue(search.isFinishing)

        // The result code and intent are those the search screen set when its row was clicked.
        shadowOf(main).receiveResult(started.intent, shadowOf(search).resultCode, shadowOf(search).resultIntent)
        waitFor { title(screen) == "5G sites in Marseille" }
        assertEquals(listOf("Free", "1", "0"), figures(screen, R.id.graphViewFree))
        assertEquals(listOf("Orange", "0", "0"), figures(screen, R.id.graphViewOrange))

        // A tap on the chosen town clears it: back to the country figures.
        screen.requireView().findViewById<View>(R.id.textViewSearch).performClick()
        waitFor { title(screen) == "5G sites in France" && figures(screen, R.id.graphViewFree) == listOf("Free", "2", "0") }
    }

    /**
     * The filter can be set from its sheet and cleared from the banner. A tap on an operator's
     * graph also selects it, and a second tap clears it. In both cases the banner and the details
     * card show and hide together.
     */
    @Test
    fun theOperatorFilterSelectsOneOperatorsDetailsAndClears() = onDeploymentScreen { screen ->
        showGraphPage(screen)
        waitFor { figures(screen, R.id.graphViewOrange) == listOf("Orange", "1", "2") }
        screen.requireView().findViewById<View>(R.id.buttonFilterOperator).performClick()
        AppHost.idle()
        // The sheet is a child fragment found by its tag, once idling has let its transaction
        // commit.
        val sheet = screen.childFragmentManager.findFragmentByTag("BOTTOM_SHEET_FILTER") as FilterOperatorBottomSheetFragment
        sheet.requireView().findViewById<View>(R.id.selectOrange).performClick()
        sheet.requireView().findViewById<View>(R.id.registerButton).performClick()

        val banner = screen.requireView().findViewById<View>(R.id.backgroundOperatorFilter)
        val details = screen.requireView().findViewById<View>(R.id.cardViewGraphDataDetails)
        waitFor { banner.isShown && details.isShown }
        assertEquals(listOf("Filter: Orange"), AppHost.visibleTexts(banner))
        // The list has a header and then one row per system, each with its name, active count and
        // planned count. Orange's totals in its graph match: active 1 + 0 = 1, planned 1 + 1 = 2.
        assertEquals(
            listOf("Orange", "System", "Active", "Planned", "5G NR 3500", "1", "1", "5G NR 2100", "0", "1"),
            AppHost.visibleTexts(details.findViewById(R.id.recyclerViewSystems))
        )

        banner.findViewById<View>(R.id.buttonClearFilter).performClick()
        waitFor { !banner.isShown && !details.isShown }

        // A tap on an operator's graph selects it; a second tap on the selected one clears.
        val free = screen.requireView().findViewById<View>(R.id.graphViewFree)
        free.performClick()
        waitFor { banner.isShown && details.isShown }
        assertEquals(listOf("Filter: Free"), AppHost.visibleTexts(banner))
        free.performClick()
        waitFor { !banner.isShown && !details.isShown }
    }

    @Test
    fun theSupportSheetListsTheSupportsSystems() {
        locatedAt(48.86, 2.30)
        onDeploymentScreen { screen ->
            val map = mapIn(screen)
            // Paris is chosen and its 5G sites are loaded from the layer's URL.
            waitFor { map.cameraPosition.zoom == 11.0 && siteAt(map, 48.8584, 2.2945) == "750001" }
            // The tap is sent through the MapView's touch dispatch at the site's screen point, as
            // a down event and then an up event.
            val point = map.projection.toScreenLocation(LatLng(48.8584, 2.2945))
            val mapView = screen.requireView().findViewById<MapView>(R.id.mapView)
            listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach {
                mapView.dispatchTouchEvent(MotionEvent.obtain(0, 0, it, point.x, point.y, 0))
            }
            AppHost.idle()
            val sheet = screen.childFragmentManager.findFragmentByTag("BOTTOM_SHEET") as SupportDetailBottomSheetFragment
            val list = sheet.requireView().findViewById<RecyclerView>(R.id.supportDataRecycler)
            // Four rows for two supports: each support gives a header row with the operator and
            // one row for its single system, which shows the system's name and status.
            waitFor { list.childCount == 4 }
            assertEquals(listOf("Orange", "5G NR 3500", "Active", "SFR", "5G NR 3500", "Planned"), AppHost.visibleTexts(list))
        }
    }

    /**
     * Builds the adapter outside any screen and binds its holders by hand, so both the rows and
     * their reuse can be checked directly.
     */
    @Test
    fun supportRowsOfAnUnknownOperatorAndRecycledRowsShowTheirOwnData() {
        val context = RuntimeEnvironment.getApplication()
        val adapter = AdapterSupports(context, listOf(
            SupportData("ORANGE", listOf(SupportSystem("5G NR 3500", "5G", true))),
            SupportData("TDF", listOf(SupportSystem("5G NR 2100", "5G", false)))
        ))
        val parent = FrameLayout(context)
        val header = adapter.onCreateViewHolder(parent, adapter.getItemViewType(0))
        val item = adapter.onCreateViewHolder(parent, adapter.getItemViewType(1))
        fun text(holder: RecyclerView.ViewHolder, id: Int) = holder.itemView.findViewById<TextView>(id).text.toString()

        // Each holder is bound to the first support's row, then reused for the second's.
        adapter.onBindViewHolder(header, 0)
        adapter.onBindViewHolder(item, 1)
        assertEquals("Active", text(item, R.id.textViewIsInService))
        // Two supports with one system each give four rows. Positions 0 and 2 are headers and
        // positions 1 and 3 are systems.
        assertEquals(4, adapter.itemCount)
        adapter.onBindViewHolder(header, 2)
        adapter.onBindViewHolder(item, 3)
        // TDF has no graph view on the screen, yet its header still shows the name it was given.
        assertEquals("TDF", text(header, R.id.textViewOperatorName))
        // Rebinding the item holder replaces both of its texts, so the second system shows Planned
        // and not the first system's Active.
        assertEquals(listOf("5G NR 2100", "Planned"), listOf(text(item, R.id.textViewSystemName), text(item, R.id.textViewIsInService)))
    }

    /** Location granted and on, with a last known fix. */
    private fun locatedAt(latitude: Double, longitude: Double) {
        // Grants the permission, turns the GPS provider on and sets a last known fix stamped with
        // the current time.
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val locationManager = app.getSystemService(LocationManager::class.java)
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).also {
            it.latitude = latitude
            it.longitude = longitude
            it.time = System.currentTimeMillis()
        })
    }

    /**
     * Gives the id of the last feature rendered at the point, or null when the map has rendered
     * nothing there.
     */
    private fun siteAt(map: MapboxMap, latitude: Double, longitude: Double) =
        map.queryRenderedFeatures(map.projection.toScreenLocation(LatLng(latitude, longitude))).lastOrNull()?.getStringProperty("id")

    private fun onDeploymentScreen(block: (FragmentDeployment5g) -> Unit) {
        val server = AppHost.startServer()
        try {
            AppHost.startProviders()
            AppHost.acceptTerms()
            // A phone with no SIM: no operator preselected.
            shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager::class.java)).setSimOperatorName("")
            val launcher = AppHost.launch<Activity>(AppHost.launcherIntent())
            // With the terms accepted, the launcher screen starts the main screen, and the test
            // launches that intent itself.
            main = AppHost.launch(shadowOf(launcher).nextStartedActivity)
            main.findViewById<NavigationView>(R.id.navigationView).selectItem(R.id.menu_deployment_5g)
            AppHost.idle()
            val host = main.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
            // The nav host's primary navigation fragment is its current destination. The cast
            // fails if navigation has not reached the deployment fragment.
            block(host.childFragmentManager.primaryNavigationFragment as FragmentDeployment5g)
        } finally {
            server.stop()
        }
    }

    private fun showGraphPage(screen: FragmentDeployment5g) {
        // The radio button switches from the map to the graph page. The title being shown marks
        // that the switch is done, as the pager scrolls on the looper's clock.
        screen.requireView().findViewById<View>(R.id.radioButtonGraphView).performClick()
        waitFor { screen.view?.findViewById<View>(R.id.textViewDeploymentGraphTitle)?.isShown == true }
    }

    private fun mapIn(screen: FragmentDeployment5g): MapboxMap {
        // The map view can appear after the screen opens, and getMapAsync answers through the
        // looper, so both are waited for.
        waitFor { screen.view?.findViewById<MapView>(R.id.mapView) != null }
        var map: MapboxMap? = null
        screen.requireView().findViewById<MapView>(R.id.mapView).getMapAsync { map = it }
        waitFor { map != null }
        return map!!
    }

    private fun title(screen: FragmentDeployment5g) =
        screen.requireView().findViewById<TextView>(R.id.textViewDeploymentGraphTitle).text.toString()

    /** Operator name, active and waiting counts of one operator's graph. */
    private fun figures(screen: FragmentDeployment5g, graphId: Int): List<String> {
        val graph = screen.requireView().findViewById<View>(graphId)
        // Each graph view holds these three text views, read here in order: operator name, active
        // count, waiting count.
        return listOf(R.id.textViewOperatorName, R.id.textViewActiveValue, R.id.textViewWaitingValue)
            .map { graph.findViewById<TextView>(it).text.toString() }
    }

    /** Runs the main looper, its clock moving (pager scrolls, layouts), until the condition holds. */
    private fun waitFor(condition: () -> Boolean) {
        // A ten-second wall-clock limit. Each round advances the looper by 50 ms of its clock,
        // then sleeps 20 ms of real time so that work on other threads can move on.
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (condition()) return
            // On timeout, check throws IllegalStateException with the texts then visible in the
            // main screen.
            check(System.currentTimeMillis() < end) { "condition not met: " + AppHost.visibleTexts(main.window.decorView) }
            Thread.sleep(20)
        }
    }
}
