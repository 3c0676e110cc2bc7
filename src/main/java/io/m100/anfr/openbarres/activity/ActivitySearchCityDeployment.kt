package io.m100.anfr.openbarres.activity

import androidx.fragment.app.Fragment
import io.m100.anfr.openbarres.fragment.FragmentSearchCityDeployment

/**
 * Hosts the city search; the fragment sets its own toolbar and returns the chosen city as this
 * activity's result.
 */
class ActivitySearchCityDeployment : AbstractActivityWithWhiteBar() {

    override val defaultFragment: Fragment
        get() = FragmentSearchCityDeployment()
}
