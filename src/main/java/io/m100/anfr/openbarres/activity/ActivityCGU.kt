/*
 * Shows FragmentCGU under a toolbar titled with the cgu string, with an up arrow that goes back.
 */
package io.m100.anfr.openbarres.activity

import androidx.fragment.app.Fragment
import io.m100.anfr.openbarres.R
import io.m100.anfr.openbarres.fragment.FragmentCGU

class ActivityCGU : AbstractActivityWithActionBar() {

    override val showHomeAsUp: Boolean = true

    override val toolbarTitle: String
        get() = getString(R.string.cgu)

    override val defaultFragment: Fragment get() = FragmentCGU()
}
