/*
 * Displays the bundled terms page from the app's assets in a WebView. Inside ActivityMain the
 * toolbar is bound to the navigation controller with the activity's app bar configuration and
 * titled with the terms string. In any other host the app bar is hidden. The WebView stays gone
 * until its client reports that the page has finished loading.
 */
package io.m100.anfr.openbarres.fragment

import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Lifecycle
import androidx.navigation.fragment.findNavController
import androidx.navigation.ui.setupWithNavController

import com.google.android.material.appbar.AppBarLayout

import fr.velnerel.kotlintools.ext.gone
import fr.velnerel.kotlintools.ext.show

import io.m100.anfr.openbarres.R
import io.m100.anfr.openbarres.activity.ActivityMain

class FragmentCGU : AbstractFragment() {

    override fun getLayoutId(): Int = R.layout.fragment_webview

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Only ActivityMain exposes appBarConfiguration, so the toolbar setup depends on the host
        // type.
        if (requireActivity() is ActivityMain) {
            val toolbar = requireView().findViewById<AppBarLayout>(R.id.appBarLayout)
                .findViewById<Toolbar>(R.id.toolbar)
            toolbar.setupWithNavController(
                findNavController(),
                (requireActivity() as ActivityMain).appBarConfiguration
            )

            requireView().findViewById<AppBarLayout>(R.id.appBarLayout)
                .findViewById<AppCompatTextView>(R.id.textViewtoolbarTitle).text = getString(R.string.cgu)
        } else {
            // Without ActivityMain there is no navigation setup for this toolbar, so the whole app
            // bar is removed from the layout.
            requireView().findViewById<View>(R.id.appBarLayout).gone()
        }

        // hide webview
        requireView().findViewById<View>(R.id.webview).gone()

        // set webview client to show webview when loaded
        requireView().findViewById<WebView>(R.id.webview).webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                // The page can finish after the fragment has stopped or lost its view; checking
                // for at least STARTED keeps requireView from running when no view exists.
                if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                    requireView().findViewById<View>(R.id.webview).show()
                }
            }
        }

        // load file in asset
        requireView().findViewById<WebView>(R.id.webview)
            .loadUrl("file:///android_asset/sharedres/CGU.html")
    }
}
