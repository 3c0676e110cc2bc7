/*
 * Full-screen step that only hosts FragmentAcceptLocation with the base activity's default setup.
 */
package io.m100.anfr.openbarres.activity

import androidx.fragment.app.Fragment
import io.m100.anfr.openbarres.fragment.FragmentAcceptLocation

class ActivityAcceptLocation : AbstractActivityFullScreen() {
    override val defaultFragment: Fragment get() = FragmentAcceptLocation()
}
