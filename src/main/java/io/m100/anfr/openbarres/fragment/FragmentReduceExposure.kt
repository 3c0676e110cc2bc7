/*
 * Builds a screen with a toolbar, a swipeable pager of pages with a dot indicator, and an embedded
 * Dailymotion player loaded with one video id from resources. The player's fullscreen-toggle event
 * and the back-press callback share one flag. Both go through onFullScreenToggleRequested, which
 * flips the flag, hides or shows the other views, forces the orientation, and resizes the player.
 * onViewCreated sets up the toolbar and back callback first, then the pager, then the player. The
 * player's pause and resume follow the fragment's own lifecycle.
 */
package io.m100.anfr.openbarres.fragment

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.activity.addCallback
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.navigation.fragment.findNavController
import androidx.navigation.ui.setupWithNavController
import androidx.viewpager.widget.ViewPager

import com.dailymotion.android.player.sdk.PlayerWebView
import com.dailymotion.android.player.sdk.events.FullScreenToggleRequestedEvent
import com.google.android.material.appbar.AppBarLayout
import com.tbuonomo.viewpagerdotsindicator.DotsIndicator

import fr.velnerel.kotlintools.ext.gone
import fr.velnerel.kotlintools.ext.show

import io.m100.anfr.openbarres.R
import io.m100.anfr.openbarres.activity.ActivityMain
import io.m100.anfr.openbarres.custom.ViewPagerResizeable

class FragmentReduceExposure : AbstractFragment() {
    override fun getLayoutId(): Int = R.layout.fragment_reduce_exposure

    /**
     * True while the player fills the screen. It starts false, so the first toggle enters
     * fullscreen. It is not written to the saved state bundle.
     */
    private var isPlayerFullscreen = false

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // TOOLBAR

        requireView().findViewById<AppBarLayout>(R.id.appBarLayout).findViewById<Toolbar>(R.id.toolbar).run {
            // Links the toolbar to the navigation controller using the app bar configuration
            // exposed by the host. The cast throws if the host activity is not an ActivityMain.
            setupWithNavController(findNavController(), (requireActivity() as ActivityMain).appBarConfiguration)
        }

        requireView().findViewById<AppBarLayout>(R.id.appBarLayout).findViewById<AppCompatTextView>(R.id.textViewtoolbarTitle).run {
            text = getString(R.string.reduce_exposure_title)
        }

        // BACK PRESSED

        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner) {
            // Back first leaves fullscreen, restoring the views and portrait orientation. Only
            // when the player is not fullscreen does it finish the whole activity, instead of
            // popping the navigation back stack. The callback is tied to the view lifecycle owner.
            if (isPlayerFullscreen) {
                onFullScreenToggleRequested()
            } else {
                activity?.finish()
            }
        }

        // PAGER

        initPager()

        // PLAYER

        initPlayer()

    }

    /**
     * Init pager
     */
    private fun initPager() {
        requireView().findViewById<ViewPagerResizeable>(R.id.viewPageReduceExposure).run {
            // The child fragment manager makes the page fragments belong to this fragment rather
            // than to the activity.
            adapter = SectionsPagerAdapter(childFragmentManager)
        }
        requireView().findViewById<DotsIndicator>(R.id.dotsIndicator).run {
            setViewPager(requireView().findViewById(R.id.viewPageReduceExposure))
        }

        requireView().findViewById<ViewPagerResizeable>(R.id.viewPageReduceExposure).run {
            // Keeps up to five pages on each side of the current one attached, so swiping between
            // pages does not rebuild them.
            offscreenPageLimit = 5
            addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
                override fun onPageSelected(position: Int) {
                    // Asks for a new measure and layout pass on the pager each time a page is
                    // selected.
                    requireView().findViewById<ViewPagerResizeable>(R.id.viewPageReduceExposure).requestLayout()
                }
            })
        }
    }

    override fun onPause() {
        super.onPause()
        // Uses view? because the fragment may have no view at this point.
        view?.findViewById<PlayerWebView>(R.id.playerWebView)?.onPause()
    }

    override fun onResume() {
        super.onResume()
        view?.findViewById<PlayerWebView>(R.id.playerWebView)?.onResume()
    }

    /**
     * Init player
     */
    private fun initPlayer() {
        // DISABLE WEB CONTENTS DEBUGGING
        requireView().findViewById<PlayerWebView>(R.id.playerWebView).run {
            setIsWebContentsDebuggingEnabled(false)
        }

        // ADD LISTENER
        requireView().findViewById<PlayerWebView>(R.id.playerWebView).run {
            // Only fullscreen-toggle events are acted on. Every other player event is ignored.
            setEventListener { event ->

                when (event) {
                    is FullScreenToggleRequestedEvent -> {
                        onFullScreenToggleRequested()
                    }
                }

            }
        }

        // PLAY VIDEO
        val options = mapOf("video" to getString(R.string.id_video_reduce_exposure))
        requireView().findViewById<PlayerWebView>(R.id.playerWebView).run {
            load(options)
            // Set after load so that loading the video does not begin playback by itself.
            playWhenReady = false
        }
    }

    /**
     * On full screen
     */
    private fun setFullScreenInternal(isFullScreen: Boolean) {
        isPlayerFullscreen = isFullScreen
        requireView().findViewById<PlayerWebView>(R.id.playerWebView).run {
            // Keeps the player's fullscreen button in step with the flag just stored.
            setFullscreenButton(isPlayerFullscreen)
        }
    }

    /**
     * On full screen toggle requested
     */
    private fun onFullScreenToggleRequested() {
        // The flag is flipped before the when, so the branch follows the new state. Starting from
        // false, the first call sets true and takes the fullscreen branch, and the next call takes
        // the else branch.
        setFullScreenInternal(!isPlayerFullscreen)
        when (isPlayerFullscreen) {
            true -> {
                requireView().findViewById<AppBarLayout>(R.id.appBarLayout)?.gone()
                requireView().findViewById<ViewPagerResizeable>(R.id.viewPageReduceExposure).gone()
                requireView().findViewById<DotsIndicator>(R.id.dotsIndicator).gone()

                // Forces landscape while fullscreen. The else branch forces portrait instead of
                // restoring whatever orientation was set before.
                requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE

                // The player fills its LinearLayout parent with zero margins, over the black
                // background set below.
                requireView().findViewById<PlayerWebView>(R.id.playerWebView).layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
                ).apply { setMargins(0, 0, 0, 0) }

                requireView().findViewById<LinearLayout>(R.id.linearLayoutReduceExposure).setBackgroundColor(ContextCompat.getColor(requireActivity(), R.color.black))
            }
            else -> {
                requireView().findViewById<AppBarLayout>(R.id.appBarLayout)?.show()
                requireView().findViewById<ViewPagerResizeable>(R.id.viewPageReduceExposure).show()
                requireView().findViewById<DotsIndicator>(R.id.dotsIndicator).show()

                requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

                // Returns the player to a fixed height from resources, with the same margin on all
                // four sides.
                requireView().findViewById<PlayerWebView>(R.id.playerWebView).layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, resources.getDimensionPixelSize(R.dimen.height_video)
                ).apply { setMargins(resources.getDimensionPixelSize(R.dimen.margin_video), resources.getDimensionPixelSize(R.dimen.margin_video), resources.getDimensionPixelSize(R.dimen.margin_video), resources.getDimensionPixelSize(R.dimen.margin_video)) }

                requireView().findViewById<LinearLayout>(R.id.linearLayoutReduceExposure).setBackgroundColor(ContextCompat.getColor(requireActivity(), R.color.white))
            }
        }
    }

    /**
     * Creates one FragmentPageReduceExposure per Page value, in declaration order, so the page
     * count equals the number of values. With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the
     * visible page reaches the resumed state.
     */
    inner class SectionsPagerAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
        private val data = FragmentPageReduceExposure.Page.values()

        override fun getCount(): Int = data.size

        override fun getItem(position: Int): Fragment {
            return FragmentPageReduceExposure.getInstance(data[position])
        }
    }
}
