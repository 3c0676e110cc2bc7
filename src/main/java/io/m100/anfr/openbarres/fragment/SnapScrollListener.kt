/*
 * Turns RecyclerView scroll events into snap position callbacks. On every scroll it asks the
 * SnapHelper for the position and notifies the listener only when that differs from the last one
 * seen.
 */
package io.m100.anfr.openbarres.fragment

import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SnapHelper
import io.m100.anfr.openbarres.getSnapPosition

class SnapScrollListener(
    private val listener: OnSnapPositionChangeListener,
    private val snapHelper: SnapHelper
) : RecyclerView.OnScrollListener() {

    /**
     * Starts at NO_POSITION, so the first position other than NO_POSITION triggers a callback.
     */
    private var snapPosition: Int = RecyclerView.NO_POSITION

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        maybeNotifySnapPositionChange(recyclerView)
    }

    private fun maybeNotifySnapPositionChange(recyclerView: RecyclerView) {
        val snapPosition = snapHelper.getSnapPosition(recyclerView)
        val snapPositionChanged = this@SnapScrollListener.snapPosition != snapPosition
        if (snapPositionChanged) {
            listener.onSnapPositionChange(snapPosition)
            this@SnapScrollListener.snapPosition = snapPosition
        }
    }
}
