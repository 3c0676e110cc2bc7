/*
 * Shows one operator's systems as a list headed by the operator's name. Position 0 is always the
 * header row, in item_header_sytem. Each later position n shows systems[n - 1] with its name and
 * its active and waiting totals. getItemViewType picks the layout by position alone, and the item
 * count adds one for the header, so an empty systems list still shows the header by itself.
 */
package io.m100.anfr.openbarres.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import io.m100.anfr.openbarres.R
import io.m100.anfr.openbarres.model.GraphicDataSystem

class AdapterSystems(
    var operatorName: String,
    var systems: List<GraphicDataSystem>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        private const val HEADER = 0
        private const val ITEM = 1
    }

    override fun getItemCount() = systems.size + 1 // Header + systems

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val viewHolder: RecyclerView.ViewHolder
        if (viewType == HEADER) {
            viewHolder =
                ViewHolderHeader(
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.item_header_sytem, parent, false)
                )
        } else {
            viewHolder =
                ViewHolderItem(
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.item_system, parent, false)
                )
        }
        return viewHolder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ViewHolderItem) {
            // Item
            val system = systems[position - 1]
            holder.itemView.findViewById<TextView>(R.id.textViewSystemName).text = system.system
            // The totals are shown as their plain integer text.
            holder.itemView.findViewById<TextView>(R.id.textViewSystemActive).text = system.total_active.toString()
            holder.itemView.findViewById<TextView>(R.id.textViewSystemWaiting).text = system.total_waiting.toString()

        } else if (holder is ViewHolderHeader) {
            holder.itemView.findViewById<TextView>(R.id.operatorTextName).text = operatorName
        }
    }

    /**
     * Only position 0 is a header. onCreateViewHolder and onBindViewHolder rely on this to choose
     * the layout and the data.
     */
    override fun getItemViewType(position: Int): Int {
        return if (position == 0) HEADER else ITEM
    }

    class ViewHolderHeader(view: View) :
        RecyclerView.ViewHolder(view)

    class ViewHolderItem(view: View) :
        RecyclerView.ViewHolder(view)
}
