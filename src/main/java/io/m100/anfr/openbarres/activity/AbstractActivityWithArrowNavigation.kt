/*
 * Shows the next and previous arrows, publishes clicks on Events.eventClickNavigationIsNext (true
 * for next, false for previous), and enables or disables each arrow from eventNavigationHasNext
 * and eventNavigationHasPrev.
 */
package io.m100.anfr.openbarres.activity

import android.annotation.SuppressLint
import android.os.Bundle
import androidx.appcompat.widget.AppCompatImageView
import fr.velnerel.kotlintools.ext.show
import io.m100.anfr.openbarres.R
import io.m100.anfr.openbarres.event.Events
import io.reactivex.rxkotlin.addTo
import timber.log.Timber

abstract class AbstractActivityWithArrowNavigation : AbstractActivityWithActionBar() {

    @SuppressLint("CheckResult")
    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs first so that the layout and the disposables container exist before views are
        // looked up and subscriptions are added.
        super.onCreate(savedInstanceState)

        findViewById<AppCompatImageView>(R.id.imageViewNext)?.show()
        findViewById<AppCompatImageView>(R.id.imageViewNext)?.setOnClickListener {
            Events.eventClickNavigationIsNext.onNext(true)
        }

        findViewById<AppCompatImageView>(R.id.imageViewPrev)?.show()
        findViewById<AppCompatImageView>(R.id.imageViewPrev)?.setOnClickListener {
            Events.eventClickNavigationIsNext.onNext(false)
        }

        // Both subscriptions go into disposables, which the base class clears in onDestroy; errors
        // are only logged.
        Events.eventNavigationHasNext.subscribe({
            findViewById<AppCompatImageView>(R.id.imageViewNext)?.isEnabled = it

        }, {
            Timber.e(it)

        })
            .addTo(disposables)

        Events.eventNavigationHasPrev.subscribe({
            findViewById<AppCompatImageView>(R.id.imageViewPrev)?.isEnabled = it

        }, {
            Timber.e(it)

        })
            .addTo(disposables)
    }
}
