/*
 * Shows an about screen: a bundled HTML asset loaded in a web view, under a toolbar that is tied
 * to navigation using the activity's app bar configuration.
 */
package io.m100.anfr.openbarres.fragment

import android.os.Bundle
import android.view.View
import android.webkit.WebView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.navigation.fragment.findNavController
import androidx.navigation.ui.setupWithNavController
import com.google.android.material.appbar.AppBarLayout
import io.m100.anfr.openbarres.R
import io.m100.anfr.openbarres.activity.ActivityMain

class FragmentAbout: AbstractFragment() {

    override fun getLayoutId(): Int = R.layout.fragment_webview

    public override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        super.onViewCreated(view, savedInstanceState)

        val toolbar = view.findViewById<AppBarLayout>(R.id.appBarLayout).findViewById<Toolbar>(R.id.toolbar)

        // The cast throws if this fragment is hosted by an activity other than ActivityMain. The
        // shared configuration keeps the toolbar's up/navigation behaviour consistent with the
        // rest of the app.
        toolbar.setupWithNavController(
                findNavController(),
                (requireActivity() as ActivityMain).appBarConfiguration)

        // The visible title is a separate text view inside the app bar, so it is set here from a
        // string resource.
        view.findViewById<AppBarLayout>(R.id.appBarLayout).findViewById<AppCompatTextView>(R.id.textViewtoolbarTitle).text =
                getString(R.string.informations_about)

        view.findViewById<WebView>(R.id.webview).loadUrl("file:///android_asset/sharedres/QuiSommesNous.html")

    }
}
