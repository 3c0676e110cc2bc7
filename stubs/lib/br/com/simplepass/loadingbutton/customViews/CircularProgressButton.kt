// Stand-in for the loading button library (br.com.simplepass.loadingbutton, not served): shows a progress label while busy.
package br.com.simplepass.loadingbutton.customViews

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatButton

class CircularProgressButton : AppCompatButton {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * The text shown before the progress started; null while not in progress.
     */
    private var textBeforeProgress: CharSequence? = null

    /**
     * Disables the button and replaces its text with a progress label.
     */
    fun startAnimation() {
        if (textBeforeProgress == null) {
            textBeforeProgress = text
        }
        text = PROGRESS_LABEL
        isEnabled = false
    }

    /**
     * Restores the text and enables the button again.
     */
    fun revertAnimation() {
        textBeforeProgress?.let { text = it }
        textBeforeProgress = null
        isEnabled = true
    }

    companion object {
        private const val PROGRESS_LABEL = "…"
    }
}
