/*
 * Hosts FragmentTripEdit under the trip list title. Unlike ActivityTrips, it leaves showHomeAsUp
 * to the base class.
 */
package io.m100.anfr.openbarres.activity

import androidx.fragment.app.Fragment
import io.m100.anfr.openbarres.R
import io.m100.anfr.openbarres.fragment.FragmentTripEdit

class ActivityTripEdit : AbstractActivityWithActionBar() {

    override val defaultFragment: Fragment
        get() = FragmentTripEdit()

    override val toolbarTitle: String
        get() = getString(R.string.parcours_list_title)
}
