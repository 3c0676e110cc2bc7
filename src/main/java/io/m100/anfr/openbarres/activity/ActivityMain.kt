/*
 * Runs the drawer-based main screen. It inflates the layout, ties the navigation view to the
 * NavController of the nav host fragment, and shows the version name and code from BuildConfig. A
 * destination listener keeps three menu action views activated only while their matching
 * destination is shown. A news-push flag on the launching intent selects the news item. Both lazy
 * properties read the inflated layout, so neither may be touched before setContentView.
 */
package io.m100.anfr.openbarres.activity

import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.setupWithNavController
import fr.velnerel.kotlintools.ext.selectItem
import io.m100.anfr.openbarres.BuildConfig
import io.m100.anfr.openbarres.IS_FROM_NEWS_PUSH
import io.m100.anfr.openbarres.R
import kotlinx.android.synthetic.main.activity_main.*

class ActivityMain : AppCompatActivity() {

    private val navController: NavController by lazy {
        (supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment).navController
    }

    val appBarConfiguration: AppBarConfiguration by lazy {
        AppBarConfiguration.Builder(
            navigationView.menu
        ).setOpenableLayout(drawerLayout)
            .setFallbackOnNavigateUpListener { false }
            .build()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The light status bar flag exists only from API 23. Plain assignment clears any other
        // system UI flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }

        setContentView(R.layout.activity_main)

        navigationView.menu.run {
            (findItem(R.id.menu_about)?.actionView as TextView?)?.text =
                getString(R.string.informations_about)
            (findItem(R.id.menu_cgu)?.actionView as TextView?)?.text =
                getString(R.string.cgu)
            (findItem(R.id.menu_licences)?.actionView as TextView?)?.text =
                getString(R.string.licences_title)
        }

        // Destination ids are compared with menu item ids, so reaching menu_cgu activates that
        // view and deactivates the about and licences views.
        navController.addOnDestinationChangedListener { _, destination, _ ->

            navigationView.menu.run {
                findItem(R.id.menu_about)?.actionView?.isActivated =
                    destination.id == R.id.menu_about
                findItem(R.id.menu_cgu)?.actionView?.isActivated =
                    destination.id == R.id.menu_cgu
                findItem(R.id.menu_licences)?.actionView?.isActivated =
                    destination.id == R.id.menu_licences
            }
        }

        textViewAppVersion.text = BuildConfig.VERSION_NAME
        textViewBuildNumber.text = BuildConfig.VERSION_CODE.toString()

        navigationView.setupWithNavController(navController)

        // The flag defaults to false when absent. ActivityNews forwards its own extras here on
        // back, which carries this flag.
        val isFromNewsPush = intent.getBooleanExtra(IS_FROM_NEWS_PUSH, false)
        if (isFromNewsPush) {
            navigationView.selectItem(R.id.menu_news)
        }
    }
}
