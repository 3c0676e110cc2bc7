/*
 * Draws one operator's pair of bars, active and waiting counts, inside an inflated graph_view
 * layout, and restyles the bars and labels for a selection state. initContent stores the data and
 * both maxima, sets the two bar guidelines from a shared scale, then applies the current state.
 * Assigning state later only re-runs the styling, which reads the stored data and maxima. If state
 * is styled before initContent, both labels show "0", because the data is still null.
 */
package io.m100.anfr.openbarres.view

import android.content.Context
import android.content.res.ColorStateList
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.Guideline
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat

import fr.velnerel.kotlintools.ext.getColorCompat

import io.m100.anfr.openbarres.R
import io.m100.anfr.openbarres.model.GraphicData
import io.m100.anfr.openbarres.utils.CustomTypefaceSpan

/**
 * The JvmOverloads constructor lets the view be inflated from XML as well as built in code.
 */
class GraphView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr) {

    enum class State {
        Selected,
        Unselected,
        AllSelected
    }

    /**
     * Read by the styling methods: a null value shows "0" in both labels.
     */
    var data: GraphicData? = null
    /**
     * The largest active count on the shared scale. The selected styling compares in_service to it
     * to choose the bold highlight.
     */
    var maxActive = 0
    var maxWaiting = 0
    /**
     * The setter restyles the view at once, using whatever data and maxima are stored at that
     * moment.
     */
    var state: State = State.Unselected
        set(value) {
            field = value
            setCurrentState(value)
        }

    private var layout: LinearLayout

    init {
        // Inflated with attachToRoot false and added by hand, so the layout becomes the only child
        // of this FrameLayout.
        layout = LayoutInflater.from(context).inflate(R.layout.graph_view, this, false) as LinearLayout
        addView(layout)
    }

    /**
     * Both bars share one scale, so their lengths can be compared with each other.
     */
    fun initContent(graphicData: GraphicData?, maxActive: Int, maxWaiting: Int, operatorName: String) {
        data = graphicData
        this.maxActive = maxActive
        this.maxWaiting = maxWaiting

        findViewById<TextView>(R.id.textViewOperatorName).text = operatorName

        // The scale is the larger maximum, never below 1, so the divisions below never divide by
        // zero. With both maxima at 0, max is 1.
        val max = maxActive.toFloat().coerceAtLeast(maxWaiting.toFloat()).coerceAtLeast(1f)

        // Bars grow from the 0.87 guideline position; a full bar moves the guideline to 0
        graphicData?.run {
            // The division is done in Float because max is a Float, so the result is a fraction of
            // the scale rather than an integer quotient.
            val activePercent = (in_service / max)
            val waitingPercent = (waiting / max)
            // With max 40, in_service 20 gives 0.5, so the guideline sits at 0.435, half way along
            // the 0.87 span.
            val activeGuideline = (0.87f - 0.87f * activePercent).coerceAtLeast(0f)
            val waitingGuideline = (0.87f- 0.87f * waitingPercent).coerceAtLeast(0f)

            findViewById<Guideline>(R.id.guidelineActiveBar).setGuidelinePercent(activeGuideline)
            findViewById<Guideline>(R.id.guidelineWaitingBar).setGuidelinePercent(waitingGuideline)
        }?: run {
            findViewById<Guideline>(R.id.guidelineActiveBar).setGuidelinePercent(0.87f)
            findViewById<Guideline>(R.id.guidelineWaitingBar).setGuidelinePercent(0.87f)
        }

        // Restyles the labels so they pick up the new counts and maxima.
        setCurrentState(state)
    }

    private fun setCurrentState(value: State) {
        when (value) {
            State.Selected -> selected()
            State.Unselected -> unselected()
            State.AllSelected -> selectedAll()
            else -> {}
        }
    }

    /**
     * Shows the strong bar colours and disables the labels, so their colour selectors switch
     * state. A count equal to its own maximum gets a bold font and a solid colour. Any other
     * count, or a missing one, gets semi-bold and the grey selector.
     */
    private fun selected() {
        findViewById<TextView>(R.id.textViewActiveValue).isEnabled = false
        findViewById<TextView>(R.id.textViewWaitingValue).isEnabled = false

        findViewById<View>(R.id.viewBarActive).backgroundTintList =
            ColorStateList.valueOf(context.getColorCompat(R.color.anfr_blue_deployment))

        findViewById<View>(R.id.viewBarWaiting).backgroundTintList =
            ColorStateList.valueOf(context.getColorCompat(R.color.anfr_pink_deployment))

        findViewById<TextView>(R.id.textViewOperatorName).isEnabled = false

        val activeFontId: Int
        // A null data makes this test true, so a missing count is always shown semi-bold.
        if (data?.in_service != maxActive) {
            activeFontId = R.font.opensans_semi_bold
            findViewById<TextView>(R.id.textViewActiveValue).apply {
                setTextColor(ContextCompat.getColorStateList(context, R.color.selector_grey_text_to_light_grey_text))
            }
        } else {
            activeFontId = R.font.opensans_bold
            findViewById<TextView>(R.id.textViewActiveValue).apply {
                setTextColor(ContextCompat.getColor(context, R.color.anfr_blue_deployment))
            }
        }

        SpannableStringBuilder(data?.in_service?.toString() ?: "0").apply {
            // The span covers the whole number. The !! throws if the font cannot be loaded.
            setSpan(CustomTypefaceSpan(null, ResourcesCompat.getFont(context, activeFontId)!!), 0, length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
            findViewById<TextView>(R.id.textViewActiveValue).text = this
        }

        var waitingFontId: Int
        SpannableStringBuilder(data?.waiting?.toString() ?: "0").apply {
            // Works like the active check above, but against maxWaiting and in the pink colour.
            if (data?.waiting == maxWaiting) {
                findViewById<TextView>(R.id.textViewWaitingValue).apply {
                    setTextColor(ContextCompat.getColor(context, R.color.anfr_pink_deployment))
                }
                waitingFontId = R.font.opensans_bold
            } else {
                findViewById<TextView>(R.id.textViewWaitingValue).apply {
                    setTextColor(ContextCompat.getColorStateList(context, R.color.selector_grey_text_to_light_grey_text))
                }
                waitingFontId = R.font.opensans_semi_bold
            }
            setSpan(
                CustomTypefaceSpan(null, ResourcesCompat.getFont(context, waitingFontId)!!),
                0,
                this.length,
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE
            )
            findViewById<TextView>(R.id.textViewWaitingValue).text = this
        }
    }

    /**
     * Same styling as selected, except the operator name stays enabled.
     */
    private fun selectedAll() {
        selected()
        findViewById<TextView>(R.id.textViewOperatorName).isEnabled = true
    }

    /**
     * Applies the light bar tints, enables every label, and uses semi-bold grey text for both
     * counts, whatever the maxima are.
     */
    private fun unselected() {
        findViewById<TextView>(R.id.textViewActiveValue).isEnabled = true
        findViewById<TextView>(R.id.textViewWaitingValue).isEnabled = true

        findViewById<View>(R.id.viewBarActive).backgroundTintList =
            ColorStateList.valueOf(context.getColorCompat(R.color.anfr_blue_deployment_light))

        findViewById<View>(R.id.viewBarWaiting).backgroundTintList =
            ColorStateList.valueOf(context.getColorCompat(R.color.anfr_pink_deployment_light))

        findViewById<TextView>(R.id.textViewOperatorName).isEnabled = true

        findViewById<TextView>(R.id.textViewActiveValue).apply {
            setTextColor(ContextCompat.getColorStateList(context, R.color.selector_grey_text_to_light_grey_text))
        }

        SpannableStringBuilder(data?.in_service?.toString() ?: "0").apply {
            setSpan(CustomTypefaceSpan(
                null,
                ResourcesCompat.getFont(context, R.font.opensans_semi_bold)!!
            ), 0, this.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
            findViewById<TextView>(R.id.textViewActiveValue).text = this
        }

        SpannableStringBuilder(data?.waiting?.toString() ?: "0").apply {
            findViewById<TextView>(R.id.textViewWaitingValue).apply {
                setTextColor(ContextCompat.getColorStateList(context, R.color.selector_grey_text_to_light_grey_text))
            }
            setSpan(CustomTypefaceSpan(null,
                ResourcesCompat.getFont(context, R.font.opensans_semi_bold)!!
            ), 0, this.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
            findViewById<TextView>(R.id.textViewWaitingValue).text = this
        }
    }
}
