/*
 * Lists trips through FragmentTrips, titled with the trip list string and showing the up arrow.
 * Each defaultFragment read creates a new fragment.
 */
package io.m100.anfr.openbarres.activity

import androidx.fragment.app.Fragment
import io.m100.anfr.openbarres.R
import io.m100.anfr.openbarres.fragment.FragmentTrips

class ActivityTrips : AbstractActivityWithActionBar() {

    override val defaultFragment: Fragment
        get() = FragmentTrips()

    override val toolbarTitle: String
        get() = getString(R.string.parcours_list_title)

    override val showHomeAsUp: Boolean
        get() = true

}
