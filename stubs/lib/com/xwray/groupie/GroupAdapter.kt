// Stand-in for Groupie (com.xwray.groupie, not served): a RecyclerView adapter over a list of items, one view type per layout.
package com.xwray.groupie

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

open class GroupAdapter<VH : GroupieViewHolder> : RecyclerView.Adapter<VH>() {

    private val items = mutableListOf<Item<VH>>()

    /**
     * Replaces the shown items.
     */
    fun update(newItems: Collection<Item<VH>>) {
        // Replaces every item and redraws all rows, where Groupie's update computes a DiffUtil
        // diff and notifies only the rows that changed.
        items.clear()
        items.addAll(newItems)
        notifyDataSetChanged()
    }

    override fun getItemCount() = items.size

    override fun getItemViewType(position: Int) = items[position].getLayout()

    @Suppress("UNCHECKED_CAST")
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        GroupieViewHolder(LayoutInflater.from(parent.context).inflate(viewType, parent, false)) as VH

    override fun onBindViewHolder(holder: VH, position: Int) {
        unbind(holder)
        val item = items[position]
        holder.item = item
        item.bind(holder, position)
    }

    override fun onViewRecycled(holder: VH) {
        unbind(holder)
    }

    @Suppress("UNCHECKED_CAST")
    private fun unbind(holder: VH) {
        (holder.item as Item<VH>?)?.unbind(holder)
        holder.item = null
    }
}
