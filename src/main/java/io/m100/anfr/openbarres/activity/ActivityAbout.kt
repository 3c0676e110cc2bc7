/*
 * Shows FragmentAbout under a toolbar titled with the informations_about string, with an up arrow
 * that acts as back.
 */
package io.m100.anfr.openbarres.activity

import androidx.fragment.app.Fragment
import io.m100.anfr.openbarres.R
import io.m100.anfr.openbarres.fragment.FragmentAbout

class ActivityAbout : AbstractActivityWithActionBar() {

    override val showHomeAsUp: Boolean = true

    override val toolbarTitle: String
        get() = getString(R.string.informations_about)

    override val defaultFragment: Fragment get() = FragmentAbout()
}
