// Stand-in for the maker's kotlintools library (fr.velnerel.kotlintools.ext): context and fragment helpers, written from the app's calls.
package fr.velnerel.kotlintools.ext

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.google.android.material.snackbar.Snackbar

fun Context.getDrawableCompat(@DrawableRes id: Int): Drawable = ContextCompat.getDrawable(this, id)!!

@ColorInt
fun Context.getColorCompat(@ColorRes id: Int): Int = ContextCompat.getColor(this, id)

/**
 * Density-independent pixels to pixels.
 */
fun Context.dip(value: Float): Float = value * resources.displayMetrics.density

fun Fragment.dip(value: Int): Int = requireContext().dip(value.toFloat()).toInt()

fun Fragment.snackbar(@StringRes message: Int, duration: Int) {
    Snackbar.make(requireView(), message, duration).show()
}

fun Fragment.snackbar(message: CharSequence, duration: Int) {
    Snackbar.make(requireView(), message, duration).show()
}
