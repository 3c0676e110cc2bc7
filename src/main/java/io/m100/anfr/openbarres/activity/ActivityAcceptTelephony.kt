/*
 * Full-screen step that shows FragmentAcceptTelephony and skips ahead to ActivityAcceptLocation
 * when the hasFirstPassByTelephony preference is already set.
 */
package io.m100.anfr.openbarres.activity

import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import io.m100.anfr.openbarres.fragment.FragmentAcceptTelephony

class ActivityAcceptTelephony : AbstractActivityFullScreen() {

    override val defaultFragment: Fragment get() = FragmentAcceptTelephony()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // SI déjà passé sur l'écran, on va passer au suivant
        if (preferenceHelper.hasFirstPassByTelephony) {
            // super.onCreate has already added the fragment; finish keeps back from returning to
            // this step.
            startActivity(Intent(applicationContext, ActivityAcceptLocation::class.java))
            finish()
        }
    }
}
