/*
 * Full-screen terms step that shows FragmentAcceptCGU.
 */
package io.m100.anfr.openbarres.activity

import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import io.m100.anfr.openbarres.fragment.FragmentAcceptCGU

class ActivityAcceptCGU : AbstractActivityFullScreen() {

    override val defaultFragment: Fragment get() = FragmentAcceptCGU()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // With a consent id already stored, it jumps to ActivityMain once onboarding is finished,
        // or to ActivityAcceptTelephony otherwise, and then closes itself.
        if (!preferenceHelper.idConsent.isNullOrBlank()) {
            startActivity(Intent(applicationContext, if (preferenceHelper.hasFinishOnBoarding) ActivityMain::class.java else ActivityAcceptTelephony::class.java))
            finish()
        }
    }
}
