package io.m100.anfr.openbarres.activity

import android.os.Build
import android.view.View

/**
 * Screens with a light status bar and dark status icons.
 */
abstract class AbstractActivityWithWhiteBar : AbstractActivity() {

    override fun beforeSetContentView() {
        super.beforeSetContentView()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
    }
}
