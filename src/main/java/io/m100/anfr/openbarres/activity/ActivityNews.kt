/*
 * Shows the news screen with FragmentNews as its default fragment and is opened through getIntent
 * with a news id. If the activity was opened from a news push, back restarts ActivityMain with
 * these extras instead of taking the normal back path.
 */
package io.m100.anfr.openbarres.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import io.m100.anfr.openbarres.IS_FROM_NEWS_PUSH
import io.m100.anfr.openbarres.NEWS_ID
import io.m100.anfr.openbarres.R
import io.m100.anfr.openbarres.fragment.FragmentNews

class ActivityNews : AbstractActivityWithArrowNavigation() {
    override val showHomeAsUp: Boolean = true

    override val defaultFragment: Fragment
        get() = FragmentNews()

    override val toolbarTitle: String
        get() = getString(R.string.screen_news_title)

    companion object {
        // Only the news id is set here, so intents built by this method take the ordinary back
        // path.
        fun getIntent(context: Context, newsId: String): Intent {
            val intent = Intent(context, ActivityNews::class.java)
            intent.putExtra(NEWS_ID, newsId)
            return intent
        }
    }

    override fun onBackPressed() {
        val isFromNewsPush = intent.getBooleanExtra(IS_FROM_NEWS_PUSH, false)
        if (isFromNewsPush) {
            // Inside apply, intent still means this activity's intent, while startActivity and
            // finish act on the activity.
            Intent(this, ActivityMain::class.java).apply {
                putExtras(intent.extras ?: Bundle())
                startActivity(this)
                finish()
            }
        } else {
            super.onBackPressed()
        }
    }
}
