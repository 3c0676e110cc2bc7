/*
 * Callback that takes the new snap position as an Int.
 */
package io.m100.anfr.openbarres.fragment

interface OnSnapPositionChangeListener {
    fun onSnapPositionChange(position: Int)
}
