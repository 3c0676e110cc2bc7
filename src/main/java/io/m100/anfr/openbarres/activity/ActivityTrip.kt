/*
 * Shows a single trip in FragmentTrip. getIntent puts the trip id as a Long under TRIP_ID, and the
 * title reuses the trip list string.
 */
package io.m100.anfr.openbarres.activity

import android.content.Context
import android.content.Intent
import androidx.fragment.app.Fragment
import io.m100.anfr.openbarres.R
import io.m100.anfr.openbarres.TRIP_ID
import io.m100.anfr.openbarres.fragment.FragmentTrip

class ActivityTrip : AbstractActivityWithArrowNavigation() {

    /**
     * Stored once, rather than computed by a getter like the other overrides.
     */
    override val showHomeAsUp: Boolean = true

    override val defaultFragment: Fragment
        get() = FragmentTrip()

    override val toolbarTitle: String
        get() = getString(R.string.parcours_list_title)

    companion object {
        fun getIntent(context: Context, tripId: Long): Intent {
            val intent = Intent(context, ActivityTrip::class.java)
            intent.putExtra(TRIP_ID, tripId)
            return intent
        }
    }
}
