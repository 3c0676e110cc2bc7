/*
 * Opens FragmentSiteTelecom under an action bar titled with the site telecom string, with the up
 * arrow shown.
 */
package io.m100.anfr.openbarres.activity

import androidx.fragment.app.Fragment
import io.m100.anfr.openbarres.R
import io.m100.anfr.openbarres.fragment.FragmentSiteTelecom

class ActivitySiteTelecom : AbstractActivityWithActionBar() {

    override val toolbarTitle: String
        get() = getString(R.string.site_telecom_title)

    override val defaultFragment: Fragment?
        get() = FragmentSiteTelecom()

    override val showHomeAsUp: Boolean
        get() = true
}
