/*
 * Checks under Robolectric that the launcher intent opens ActivityAcceptCGU once AppHost's
 * providers are started. It also checks that the approve button is shown and carries the
 * accept_cgu_approve string as its label.
 */
package io.m100.anfr.openbarres

import android.app.Activity
import io.m100.anfr.openbarres.activity.ActivityAcceptCGU
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun startOpensTheTermsScreenWithItsApproveButton() {
        AppHost.startProviders()
        val activity = AppHost.launch<Activity>(AppHost.launcherIntent())

        assertTrue(activity is ActivityAcceptCGU)
        val approve = activity.findViewById<android.widget.TextView>(R.id.buttonApprove)
        assertTrue(approve.isShown)
        assertEquals(activity.getString(R.string.accept_cgu_approve), approve.text.toString())
    }
}
