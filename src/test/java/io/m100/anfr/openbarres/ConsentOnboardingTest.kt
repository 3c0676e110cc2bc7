/*
 * Drives the onboarding screens under Robolectric: the terms screen opened by the launcher intent,
 * the consent it registers with the server, the terms page, and the telephony and location
 * permission steps. Each test launches a screen through AppHost, clicks views by id and idles the
 * looper. It then checks which screen was started, whether the current one is finishing, and the
 * preferences read from the app's kodein container. Tests that need the server start AppHost's
 * stub server and stop it in finally. The others run without a server, so any call to it fails.
 */
package io.m100.anfr.openbarres

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.view.View
import android.webkit.WebView
import androidx.appcompat.widget.AppCompatTextView
import io.m100.anfr.openbarres.activity.ActivityAcceptCGU
import io.m100.anfr.openbarres.activity.ActivityAcceptLocation
import io.m100.anfr.openbarres.activity.ActivityAcceptTelephony
import io.m100.anfr.openbarres.activity.ActivityCGU
import io.m100.anfr.openbarres.activity.ActivityMain
import io.m100.anfr.openbarres.event.Events
import io.m100.anfr.openbarres.rest.ApiOpenBarresLogged
import io.m100.anfr.openbarres.utils.PreferenceHelper
import io.reactivex.subjects.BehaviorSubject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.kodein.di.direct
import org.kodein.di.generic.instance
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import retrofit2.HttpException
import kotlin.reflect.KMutableProperty0

@RunWith(RobolectricTestRunner::class)
class ConsentOnboardingTest {

    /**
     * Both are getters, so each access reads the application and the preferences of the test that
     * is running.
     */
    private val app get() = RuntimeEnvironment.getApplication() as ApplicationImpl
    private val preferences: PreferenceHelper get() = app.kodein.direct.instance()

    private fun launchTerms(): Activity = AppHost.launch(AppHost.launcherIntent())

    private fun launch(type: Class<out Activity>): Activity = AppHost.launch(Intent(app, type))

    /**
     * Idling after the click lets the work that the click posted run before the caller asserts.
     */
    private fun click(activity: Activity, id: Int) {
        activity.findViewById<View>(id).performClick()
        AppHost.idle()
    }

    /** Waits for the screen to open another one and returns what it opened. */
    private fun nextScreen(activity: Activity): String {
        // Reading nextStartedActivity takes the intent off the shadow's queue, so the loop keeps
        // the first non-null intent in next instead of reading the queue again.
        var next: Intent? = null
        AppHost.waitUntil { next = shadowOf(activity).nextStartedActivity; next != null }
        return next!!.component!!.className
    }

    /**
     * Approving stores a consent id, and the logged API then works with the stored key. Adding one
     * character to the server key turns the same call into a 401, which shows that the key signs
     * the calls.
     */
    @Test
    fun approveExchangesKeysWithTheServerSoLoggedCallsAreSigned() {
        val server = AppHost.startServer()
        try {
            val terms = launchTerms()
            click(terms, R.id.buttonApprove)

            assertEquals(ActivityAcceptTelephony::class.java.name, nextScreen(terms))
            assertTrue(terms.isFinishing)
            assertFalse(preferences.idConsent.isNullOrBlank())

            val logged: ApiOpenBarresLogged by app.kodein.instance()
            // With the exchanged key the stub server accepts an empty batch of measures, and the
            // call gives no value back.
            assertNull(logged.postMeasures(emptyArray()).blockingGet())

            // Once the stored key differs from the one the server holds, the call's error comes
            // back as its value, an HttpException with code 401.
            preferences.serverKey = preferences.serverKey + "1"
            assertEquals(401, (logged.postMeasures(emptyArray()).blockingGet() as HttpException).code())
        } finally {
            server.stop()
        }
    }

    @Test
    fun approveWithoutNetworkShowsTheDialogAndCallsNoServer() {
        // With no active network the approve click stops at a dialog, before any request is made.
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(connectivity).setActiveNetworkInfo(null)
        val terms = launchTerms()
        click(terms, R.id.buttonApprove)

        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(dialog.isShowing)
        assertEquals(terms.getString(R.string.generic_no_network), shadowOf(dialog).message.toString())
        // The positive button only closes the dialog: no screen is started and no consent id is
        // stored.
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        AppHost.idle()
        assertFalse(dialog.isShowing)
        assertNull(shadowOf(terms).nextStartedActivity)
        assertNull(preferences.idConsent)
    }

    @Test
    fun serverErrorShowsTheToastAndStaysOnTheTerms() {
        // No server stand-in: the consent call fails.
        val terms = launchTerms()
        click(terms, R.id.buttonApprove)

        // The failed call ends asynchronously, so the test waits for the toast. The toast's text
        // starts with the generic error string and may have more after it.
        AppHost.waitUntil { ShadowToast.getTextOfLatestToast() != null }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(terms.getString(R.string.generic_error)))
        assertFalse(terms.isFinishing)
        assertNull(shadowOf(terms).nextStartedActivity)
        assertNull(preferences.idConsent)
        // After the failure the approve button is enabled again, so the person can try once more.
        assertTrue(terms.findViewById<View>(R.id.buttonApprove).isEnabled)
    }

    @Test
    fun readTermsOpensTheTermsPageFromTheAssets() {
        val terms = launchTerms()
        click(terms, R.id.textViewAcceptCGU)
        // The link only records the started intent, so the terms page is then launched on its own
        // to check its content.
        assertEquals(ActivityCGU::class.java.name, nextScreen(terms))

        val page = launch(ActivityCGU::class.java)
        assertEquals(page.getString(R.string.cgu), page.findViewById<AppCompatTextView>(R.id.textViewtoolbarTitle).text.toString())
        val webView = page.findViewById<WebView>(R.id.webview)
        val url = shadowOf(webView).lastLoadedUrl
        assertEquals("file:///android_asset/sharedres/CGU.html", url)
        // The web view stays hidden until its client gets onPageFinished, which the test calls by
        // hand with the loaded asset URL.
        assertFalse(webView.isShown)
        shadowOf(webView).webViewClient.onPageFinished(webView, url)
        assertTrue(webView.isShown)
    }

    /**
     * Each stored answer makes its screen forward at once. A consent id skips the terms, a
     * finished onboarding sends the CGU screen on to the main screen, and a first pass by
     * telephony skips that step and goes to location.
     */
    @Test
    fun earlierAnswersForwardAtOnce() {
        preferences.idConsent = "consent"
        val terms = launchTerms()
        assertTrue(terms.isFinishing)
        assertEquals(ActivityAcceptTelephony::class.java.name, nextScreen(terms))

        preferences.hasFinishOnBoarding = true
        val again = launch(ActivityAcceptCGU::class.java)
        assertEquals(ActivityMain::class.java.name, nextScreen(again))

        preferences.hasFirstPassByTelephony = true
        val telephony = launch(ActivityAcceptTelephony::class.java)
        assertTrue(telephony.isFinishing)
        assertEquals(ActivityAcceptLocation::class.java.name, nextScreen(telephony))
    }

    @Test
    fun telephonyStepMovesOnWhenGrantedRefusedOrPassed() = permissionStep(
        ActivityAcceptTelephony::class.java, android.Manifest.permission.READ_PHONE_STATE,
        Events.eventPermissionTelephony, ActivityAcceptLocation::class.java, preferences::hasFirstPassByTelephony
    )

    @Test
    fun locationStepMovesOnWhenGrantedRefusedOrPassed() = permissionStep(
        ActivityAcceptLocation::class.java, android.Manifest.permission.ACCESS_FINE_LOCATION,
        Events.eventPermissionGeoloc, ActivityMain::class.java, preferences::hasFinishOnBoarding
    )

    /**
     * Runs one step screen three times: the permission granted, the permission denied, and null
     * for the pass button. Every round must open next, finish the step and set the flag. For the
     * two answers, the request must name only the given permission. The event subject must also
     * hold true only when the permission was granted.
     */
    private fun permissionStep(
        step: Class<out Activity>, permission: String, event: BehaviorSubject<Boolean>,
        next: Class<out Activity>, flag: KMutableProperty0<Boolean>
    ) {
        for (answer in listOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED, null)) {
            // The flag is reset on each round, because a step whose flag is already true forwards
            // at once without showing its buttons.
            flag.set(false)
            val activity = launch(step)
            if (answer == null) {
                click(activity, R.id.buttonPass)
            } else {
                click(activity, R.id.buttonContinue)
                val request = shadowOf(activity).lastRequestedPermission
                assertEquals(listOf(permission), request.requestedPermissions.toList())
                // The shadow records the request but never answers it, so the test delivers the
                // result itself with the recorded request code.
                activity.onRequestPermissionsResult(request.requestCode, arrayOf(permission), intArrayOf(answer))
                AppHost.idle()
                assertEquals(answer == PackageManager.PERMISSION_GRANTED, event.value)
            }
            assertEquals(next.name, nextScreen(activity))
            assertTrue(activity.isFinishing)
            assertTrue(flag.get())
        }
    }
}
