// Stand-in for the maker's kotlintools library (fr.velnerel.kotlintools.ext): view helpers, written from the app's calls.
package fr.velnerel.kotlintools.ext

import android.view.View
import android.widget.EditText
import androidx.annotation.IdRes
import com.google.android.material.navigation.NavigationView

fun View.show() {
    visibility = View.VISIBLE
}

fun View.hide() {
    visibility = View.INVISIBLE
}

fun View.gone() {
    visibility = View.GONE
}

fun View.showWithAnimationCompat(duration: Long) {
    // Ends any running fade first, so its end action cannot hide the view afterwards.
    animate().cancel()
    if (visibility != View.VISIBLE) {
        alpha = 0f
        visibility = View.VISIBLE
    }
    animate().alpha(1f).setDuration(duration)
}

fun View.goneWithAnimationCompat(duration: Long) {
    animate().cancel()
    animate().alpha(0f).setDuration(duration).withEndAction {
        visibility = View.GONE
        alpha = 1f
    }
}

/**
 * Selects the item as if it was tapped: the NavigationView's listener gets it and navigates.
 */
fun NavigationView.selectItem(@IdRes itemId: Int) {
    menu.performIdentifierAction(itemId, 0)
    setCheckedItem(itemId)
}

fun EditText.text(): String = text.toString()
