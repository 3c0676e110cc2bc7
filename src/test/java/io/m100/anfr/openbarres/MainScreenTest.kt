/*
 * Robolectric tests that drive the app from its launcher to the main activity, then through its
 * navigation drawer, against a StubServer. They check each destination's fragment, the SAR screen
 * and its dialogs, the reduce-exposure pager and video fullscreen, the about and terms web pages,
 * the licences list and the site activity. setUp starts a fresh server and the providers before
 * each test, and tearDown stops that server. openMain accepts the terms and then follows the
 * launcher's started intent. The open extension taps a drawer item, idles and reads the navigation
 * host's primary fragment, and the text and shown helpers read views from that fragment's root
 * view.
 */
package io.m100.anfr.openbarres

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.telephony.TelephonyManager
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.dailymotion.android.player.sdk.PlayerWebView
import com.google.android.material.navigation.NavigationView
import com.tbuonomo.viewpagerdotsindicator.DotsIndicator
import io.m100.anfr.openbarres.activity.ActivityMain
import io.m100.anfr.openbarres.activity.ActivitySiteTelecom
import io.m100.anfr.openbarres.fragment.FragmentAbout
import io.m100.anfr.openbarres.fragment.FragmentCGU
import io.m100.anfr.openbarres.fragment.FragmentDas
import io.m100.anfr.openbarres.fragment.FragmentDeployment5g
import io.m100.anfr.openbarres.fragment.FragmentHome
import io.m100.anfr.openbarres.fragment.FragmentLicences
import io.m100.anfr.openbarres.fragment.FragmentListNews
import io.m100.anfr.openbarres.fragment.FragmentPageReduceExposure
import io.m100.anfr.openbarres.fragment.FragmentReduceExposure
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowToast
import stubserver.StubServer

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {

    /**
     * lateinit because JUnit assigns it in setUp, which runs before each test and before tearDown
     * reads it.
     */
    private lateinit var server: StubServer

    @Before
    fun setUp() {
        // A new server per test means each test reads the stub server's data from a fresh start,
        // with no state left by an earlier test.
        server = AppHost.startServer()
        AppHost.startProviders()
    }

    @After
    fun tearDown() = server.stop()

    /** From the launcher, once terms and onboarding are done, as a person reaches the main screen. */
    private fun openMain(): ActivityMain {
        // The terms are accepted before the launcher is created, so the launcher moves on by
        // starting another activity. Its recorded started intent is then launched as the real main
        // activity.
        AppHost.acceptTerms()
        val launcher = AppHost.launch<Activity>(AppHost.launcherIntent())
        return AppHost.launch(shadowOf(launcher).nextStartedActivity)
    }

    /**
     * Destination ids are the drawer's menu item ids, so tests compare them directly with
     * R.id.menu_home and the like. The !! makes a test fail at once if the controller has no
     * current destination.
     */
    private val ActivityMain.destination get() =
        (supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment).navController.currentDestination!!.id

    /** Taps the drawer item and gives back the destination's fragment. */
    @Suppress("UNCHECKED_CAST")
    private fun <T : Fragment> ActivityMain.open(itemId: Int): T {
        // performIdentifierAction runs the item's action as a tap would, without opening the
        // drawer. The idle that follows lets the navigation transaction finish, because before it
        // runs the previous fragment could still be the primary one.
        findViewById<NavigationView>(R.id.navigationView).menu.performIdentifierAction(itemId, 0)
        AppHost.idle()
        val host = supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        // The cast to T is unchecked, so a wrong expected type fails only where the caller uses
        // the result as that type.
        return host.childFragmentManager.primaryNavigationFragment as T
    }

    /**
     * requireView throws if the fragment has no view yet, so callers only use this once the
     * fragment is shown.
     */
    private fun Fragment.text(id: Int) = requireView().findViewById<TextView>(id).text.toString()

    private fun Fragment.shown(id: Int) = requireView().findViewById<View>(id).isShown

    /**
     * The tag must match the one the fragment used when showing its dialog fragment, and
     * requireDialog throws if that fragment has not built its dialog.
     */
    private fun dialog(parent: Fragment, tag: String) =
        (parent.childFragmentManager.findFragmentByTag(tag) as DialogFragment).requireDialog()

    /**
     * The value checks wait for constraintLayoutDas to be shown. The unknown-model test also
     * relies on it becoming shown when the server answers with an error.
     */
    private fun openDas(): FragmentDas = openMain().open<FragmentDas>(R.id.menu_das).apply {
        AppHost.waitUntil { shown(R.id.constraintLayoutDas) }
    }

    @Test
    fun drawerOpensEachDestinationAndBackReturnsHome() {
        // A device names its SIM's operator, "" without one; the 5G screen reads it.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager::class.java)).setSimOperatorName("")
        // The app opens on home with its map view shown before any drawer item is tapped.
        val main = openMain()
        assertEquals(R.id.menu_home, main.destination)
        assertTrue(main.findViewById<View>(R.id.mapView).isShown)
        // Each triple gives a drawer item, the fragment class expected there and the toolbar title
        // to compare, or null where no title is checked. Home comes last, so the loop ends back on
        // the start destination.
        val destinations = listOf(
            Triple(R.id.menu_deployment_5g, FragmentDeployment5g::class.java, null),
            Triple(R.id.menu_das, FragmentDas::class.java, R.string.das_title_menu),
            Triple(R.id.menu_reduce_exposure, FragmentReduceExposure::class.java, R.string.reduce_exposure_title),
            Triple(R.id.menu_news, FragmentListNews::class.java, R.string.screen_news_title),
            Triple(R.id.menu_about, FragmentAbout::class.java, R.string.informations_about),
            Triple(R.id.menu_cgu, FragmentCGU::class.java, R.string.cgu),
            Triple(R.id.menu_licences, FragmentLicences::class.java, R.string.licences_title),
            Triple(R.id.menu_home, FragmentHome::class.java, null)
        )
        val menu = main.findViewById<NavigationView>(R.id.navigationView).menu
        for ((item, type, title) in destinations) {
            val fragment = main.open<Fragment>(item)
            assertEquals(item, main.destination)
            assertEquals(type, fragment.javaClass)
            assertTrue(fragment.requireView().isShown)
            if (title != null) assertEquals(main.getString(title), fragment.text(R.id.textViewtoolbarTitle))
            // The labelled information items light up only on their own destination.
            for (info in listOf(R.id.menu_about, R.id.menu_cgu, R.id.menu_licences)) {
                // The action view is required on each of the three items. For the about item, for
                // example, it is activated only while about is the destination, and on the other
                // destinations none of the three is.
                assertEquals(info == item, menu.findItem(info).actionView!!.isActivated)
            }
        }
        // The licences item's action view is a TextView that shows the same string as the licences
        // screen's title.
        assertEquals(main.getString(R.string.licences_title), (menu.findItem(R.id.menu_licences).actionView as TextView).text)

        // Back from a destination returns to home, also after the reduce-exposure screen was shown.
        main.open<Fragment>(R.id.menu_das)
        // Back goes through the dispatcher as a system back would, and the idle lets the pop
        // finish before the destination is read.
        main.onBackPressedDispatcher.onBackPressed()
        AppHost.idle()
        assertEquals(R.id.menu_home, main.destination)
        // Returning home pops the back stack without finishing the activity.
        assertFalse(main.isFinishing)
    }

    @Test
    fun dasShowsTheValuesOfThePhoneModelAndItsDialogs() {
        // The expected numbers and texts are the stub server's answer for Robolectric's default
        // manufacturer and model. They are compared as the exact strings the fragment put in each
        // view.
        val das = openDas()
        assertEquals("SAR (W/kg)", das.text(R.id.textViewTitleDAS))
        assertEquals("0.52", das.text(R.id.textViewTitleDasHeadManufacturerValue))
        assertEquals("1.10", das.text(R.id.textViewTitleDasBodyManufacturerValue))
        assertEquals("2.30", das.text(R.id.textViewTitleDasMemberManufacturerValue))
        assertEquals("Measuring distance : 5 mm", das.text(R.id.textViewTitleDasBodyManufacturerDistance))
        assertEquals("1.05", das.text(R.id.textViewTitleDasBodyAnfrValue))
        assertTrue(das.shown(R.id.textViewTitleMeasuresAnfrDas))
        assertFalse(das.shown(R.id.textViewErrorDas))
        assertFalse(das.shown(R.id.textViewDasNoDatas))

        // The info icon opens a dialog fragment tagged dialog_sar_infos, whose decor view must
        // show the info title among its visible texts.
        das.requireView().findViewById<View>(R.id.imageViewInfoDas).performClick()
        AppHost.idle()
        val infos = dialog(das, "dialog_sar_infos")
        assertTrue(infos.isShowing)
        assertTrue(das.getString(R.string.das_infos_title) in AppHost.visibleTexts(infos.window!!.decorView))
        // The dialog is dismissed before the source is tapped, so the next lookup finds the
        // description dialog showing alone.
        infos.dismiss()

        // The source has a description: a tap opens it, with the link's button.
        das.requireView().findViewById<View>(R.id.textViewDasSource).performClick()
        AppHost.idle()
        val desc = dialog(das, "dialog_sar_desc")
        assertTrue(desc.isShowing)
        assertEquals("Valeurs d'exemple du serveur de test.", desc.findViewById<TextView>(R.id.textViewSarDesc).text.toString())
        desc.findViewById<View>(R.id.buttonGoToWebsite).performClick()
        // Robolectric resolves no activity for the website intent, so the visible result of the
        // tap is the toast with generic_no_application_for_action.
        assertEquals(das.getString(R.string.generic_no_application_for_action), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun dasWithoutIndependentMeasuresHidesThemAndItsDescriptionHasNoLink() {
        // ShadowBuild changes the manufacturer and model for this test only. The stub server then
        // answers with other values and no independent measures.
        ShadowBuild.setManufacturer("Exemple")
        ShadowBuild.setModel("Modele A")
        val das = openDas()
        assertEquals("0.98", das.text(R.id.textViewTitleDasHeadManufacturerValue))
        assertFalse(das.shown(R.id.textViewTitleMeasuresAnfrDas))
        assertFalse(das.shown(R.id.textViewTitleDasHeadAnfrValue))

        das.requireView().findViewById<View>(R.id.textViewDasSource).performClick()
        AppHost.idle()
        val desc = dialog(das, "dialog_sar_desc")
        assertEquals("Valeurs d'exemple du fabricant.", desc.findViewById<TextView>(R.id.textViewSarDesc).text.toString())
        // The description without a link hides its website button as GONE, so it takes no space
        // rather than just being invisible.
        assertEquals(View.GONE, desc.findViewById<View>(R.id.buttonGoToWebsite).visibility)
    }

    @Test
    fun dasShowsTheErrorTextForAnUnknownModel() {
        // The stub server answers this model with a 404. The error view joins das_error_get_datas,
        // " : ", the status message and the code in parentheses, and the values fall back to "?".
        ShadowBuild.setModel("Unknown")
        val das = openDas()
        assertEquals("${das.getString(R.string.das_error_get_datas)} : Not Found (404)", das.text(R.id.textViewErrorDas))
        assertTrue(das.shown(R.id.textViewErrorDas))
        assertEquals("?", das.text(R.id.textViewTitleDasHeadManufacturerValue))
        assertTrue(das.shown(R.id.textViewDasNoDatas))
        // With no data there is no source to show, so its line is hidden along with the values.
        assertFalse(das.shown(R.id.textViewDasSource))
    }

    @Test
    fun reduceExposurePagerTurnsItsSixPagesWithTheDots() {
        val screen = openMain().open<FragmentReduceExposure>(R.id.menu_reduce_exposure)
        val pager = screen.requireView().findViewById<ViewPager>(R.id.viewPageReduceExposure)
        // The indicator's first child is the container with one view per dot, so its childCount is
        // the number of dots.
        val dots = (screen.requireView().findViewById<DotsIndicator>(R.id.dotsIndicator).getChildAt(0) as ViewGroup)
        assertEquals(6, pager.adapter!!.count)
        assertEquals(6, dots.childCount)
        // The pager takes the height of its pages inside the scroll view.
        assertTrue(pager.height > 0)
        // The order 3, 5, 0 jumps forward, reaches the last page and then returns to the first,
        // rather than only stepping one page at a time.
        for (position in listOf(3, 5, 0)) {
            dots.getChildAt(position).performClick()
            AppHost.idle()
            assertEquals(position, pager.currentItem)
            // single fails unless exactly one child page fragment is resumed, which is the page at
            // the pager's current position.
            val current = screen.childFragmentManager.fragments.single { it.lifecycle.currentState == Lifecycle.State.RESUMED }
            // The Page enum's order matches pager positions, so values()[position] gives the title
            // expected on that page.
            val page = FragmentPageReduceExposure.Page.values()[position]
            assertEquals(screen.getString(page.title), current.text(R.id.textViewReduceExposureTitle))
        }
    }

    @Test
    fun reduceExposureFullscreenToggleAndBack() {
        val main = openMain()
        val screen = main.open<FragmentReduceExposure>(R.id.menu_reduce_exposure)
        val player = screen.requireView().findViewById<PlayerWebView>(R.id.playerWebView)
        // The fullscreen tap hides the app bar, pager and dots, asks for landscape and stretches
        // the player to the parent's height.
        player.clickFullscreenButton()
        AppHost.idle()
        assertFalse(screen.shown(R.id.appBarLayout))
        assertFalse(screen.shown(R.id.viewPageReduceExposure))
        assertFalse(screen.shown(R.id.dotsIndicator))
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, main.requestedOrientation)
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, player.layoutParams.height)

        // Back leaves fullscreen first, then leaves the screen.
        main.onBackPressedDispatcher.onBackPressed()
        AppHost.idle()
        assertTrue(screen.shown(R.id.appBarLayout))
        assertTrue(screen.shown(R.id.dotsIndicator))
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, main.requestedOrientation)
        // Leaving fullscreen puts the player back at the height_video dimension and restores
        // portrait.
        assertEquals(main.resources.getDimensionPixelSize(R.dimen.height_video), player.layoutParams.height)
        assertFalse(main.isFinishing)
        // With fullscreen already left, this second back finishes the activity instead of
        // returning to home.
        main.onBackPressedDispatcher.onBackPressed()
        assertTrue(main.isFinishing)
    }

    @Test
    fun aboutAndTermsShowTheirPages() {
        val main = openMain()
        val about = main.open<FragmentAbout>(R.id.menu_about)
        // The about screen loads its page from the app's assets. The shadow WebView only records
        // the URL and does not render the page.
        assertEquals("file:///android_asset/sharedres/QuiSommesNous.html",
            shadowOf(about.requireView().findViewById<WebView>(R.id.webview)).lastLoadedUrl)

        // The terms stay hidden until their page is loaded.
        val cgu = main.open<FragmentCGU>(R.id.menu_cgu)
        val webView = cgu.requireView().findViewById<WebView>(R.id.webview)
        assertEquals("file:///android_asset/sharedres/CGU.html", shadowOf(webView).lastLoadedUrl)
        // The terms WebView stays hidden until its client reports the page as finished.
        assertFalse(webView.isShown)
        // Robolectric's WebView never loads pages, so the test calls the client's onPageFinished
        // itself with the recorded URL.
        shadowOf(webView).webViewClient.onPageFinished(webView, shadowOf(webView).lastLoadedUrl)
        AppHost.idle()
        assertTrue(webView.isShown)
    }

    @Test
    fun licencesListTheTenNamedLibraries() {
        val licences = openMain().open<FragmentLicences>(R.id.menu_licences)
        // The licences list sits in a child fragment that may not have a view yet, so the
        // RecyclerView is searched again on each poll until it holds at least ten items.
        var list: RecyclerView? = null
        AppHost.waitUntil {
            list = licences.childFragmentManager.fragments.firstOrNull()?.view?.let { findList(it) }
            (list?.adapter?.itemCount ?: 0) >= 10
        }
        AppHost.idle()
        // After the wait, the count must be exactly ten and not more.
        assertEquals(10, list!!.adapter!!.itemCount)
        assertTrue("Gson" in AppHost.visibleTexts(list!!))
    }

    /**
     * Depth-first search over the view tree that returns the first RecyclerView met, or null when
     * the tree has none.
     */
    private fun findList(view: View): RecyclerView? = when (view) {
        is RecyclerView -> view
        is ViewGroup -> (0 until view.childCount).asSequence().mapNotNull { findList(view.getChildAt(it)) }.firstOrNull()
        else -> null
    }

    @Test
    fun siteTelecomShowsItsInformation() {
        val context = RuntimeEnvironment.getApplication()
        // The site activity is launched with an explicit intent, apart from the drawer and the
        // launcher.
        val activity = AppHost.launch<ActivitySiteTelecom>(Intent(context, ActivitySiteTelecom::class.java))
        val texts = AppHost.visibleTexts(activity.window.decorView)
        assertTrue(context.getString(R.string.site_telecom_title) in texts)
        assertTrue(context.getString(R.string.site_telecom_message) in texts)
    }
}
