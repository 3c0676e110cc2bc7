/*
 * Full-screen picture activity. getIntent stores the picture string under ARG_PICTURE, and the
 * overrides ask for a toolbar with an up arrow and a FragmentPictureFullScreen as default
 * fragment.
 */
package io.m100.anfr.openbarres.activity

import android.content.Context
import android.content.Intent
import androidx.fragment.app.Fragment
import io.m100.anfr.openbarres.ARG_PICTURE
import io.m100.anfr.openbarres.fragment.FragmentPictureFullScreen

class ActivityPictureFullScreen : AbstractActivityWithWhiteBar() {

    override val defaultFragment: Fragment
        get() = FragmentPictureFullScreen()

    override val showToolbar: Boolean
        get() = true

    override val showHomeAsUp: Boolean
        get() = true

    companion object {
        fun getIntent(context: Context, picture: String): Intent {
            val intent = Intent(context, ActivityPictureFullScreen::class.java)
            intent.putExtra(ARG_PICTURE, picture)
            return intent
        }
    }

}
