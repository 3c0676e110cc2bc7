/*
 * Makes a ViewPager take the height of its tallest child instead of filling its parent. This
 * matters when the pager sits inside a wrap_content layout.
 */
package io.m100.anfr.openbarres.custom

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.viewpager.widget.ViewPager

class ViewPagerResizeable(context: Context, attrs: AttributeSet?) : ViewPager(context, attrs) {
    // Sizes the pager to the height of its tallest child
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var heightMeasureSpec = heightMeasureSpec
        var height = 0
        if (childCount > 0) {
            for (i in 0 until childCount) {
                val child = getChildAt(i)
                // The UNSPECIFIED height spec lets each child report its natural height,
                // unconstrained by the parent.
                child.measure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
                val h = child.measuredHeight
                if (h > height) {
                    height = h
                }
            }
            // With no children, or only zero-height ones, the parent's original spec is kept.
            // Children of 120 and 300 give EXACTLY 300.
            if (height != 0) {
                heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY)
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }
}
