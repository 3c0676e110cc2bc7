/*
 * Draws a bar chart of signal measures, one bar per Measure: the height reflects signal strength
 * and the color comes from TelephonyManagerAnfr.getColorFromDbm. The bar at posSelected is wider
 * than the others. measures and posSelected are public vars, so a caller that changes them must
 * notify the adapter before the bars redraw. Each bind animates the bar's new size with a
 * ChangeBounds transition on the row's FrameLayout.
 */
package io.m100.anfr.openbarres.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.recyclerview.widget.RecyclerView
import androidx.transition.ChangeBounds
import androidx.transition.TransitionManager
import androidx.transition.TransitionSet

import io.m100.anfr.openbarres.R
import io.m100.anfr.openbarres.model.Measure
import io.m100.anfr.openbarres.telephony.TelephonyManagerAnfr

import kotlin.math.abs

class AdapterGraph(
    val context: Context,
    var measures: List<Measure>,
    val heightGraph: Int,
    var posSelected: Int = 0
) : RecyclerView.Adapter<AdapterGraph.ViewHolder>() {

    private val inflater = LayoutInflater.from(context)
    private val widthNormal = context.resources.getDimensionPixelSize(R.dimen.width_bar_graph)
    private val widthBig = context.resources.getDimensionPixelSize(R.dimen.width_bar_graph_selected)

    override fun getItemCount(): Int {
        return measures.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(inflater.inflate(R.layout.item_graph, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val measure: Measure = measures[position]
        val width = if (position == posSelected) widthBig else widthNormal

        // A missing, non-numeric or zero tm_dbm gives no dbm, and so a bar of zero height.
        val dbm = measure.tm_dbm?.toIntOrNull()?.takeIf { it != 0 }
        val percent = if (dbm != null) {
            val absDbm = abs(dbm)
            // The magnitude is clamped to 20..141 and mapped linearly, so a weaker signal gives a
            // shorter bar. For -80: 100 - (60*100/121) = 100 - 49 = 51 percent. A reading of -20
            // or stronger gives 100.
            val clamped = absDbm.coerceIn(20, 141)
            val value = 100 - ((clamped - 20) * 100 / (141 - 20))
            // A reading of -141 or weaker would map to 0; raising it to 5 keeps every parsed
            // reading visible.
            value.coerceAtLeast(5)
        } else {
            0
        }

        // Integer math: a heightGraph of 200 px at 51 percent gives 102 px.
        val height = (heightGraph * percent) / 100

        // The transition has to start before the layout params change, so that it records the old
        // bounds and animates toward the new ones.
        TransitionManager.beginDelayedTransition(
            holder.itemView as FrameLayout,
            TransitionSet()
                .addTransition(ChangeBounds())
        )
        (holder.itemView.findViewById<View>(R.id.viewBar).layoutParams as FrameLayout.LayoutParams).also { layoutParams ->
            layoutParams.width = width
            layoutParams.height = height
        }.let { params ->
            holder.itemView.findViewById<View>(R.id.viewBar).layoutParams = params
        }

        // The color is derived from the raw tm_dbm string, not from the parsed dbm above.
        val color = TelephonyManagerAnfr.getColorFromDbm(context, measure.tm_dbm)
        holder.itemView.findViewById<View>(R.id.viewBar).setBackgroundColor(color)
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view)
}
