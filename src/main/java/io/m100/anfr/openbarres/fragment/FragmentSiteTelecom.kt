/*
 * Shows the telecom site screen by supplying only its layout.
 */
package io.m100.anfr.openbarres.fragment

import io.m100.anfr.openbarres.R

class FragmentSiteTelecom : AbstractFragment() {

    override fun getLayoutId(): Int = R.layout.fragment_site_telecom
}
