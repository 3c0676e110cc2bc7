package io.m100.anfr.openbarres.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import io.m100.anfr.openbarres.R
import io.m100.anfr.openbarres.rest.model.SupportData
import io.m100.anfr.openbarres.rest.model.SupportSystem

/**
 * Flattens supports into one list where each operator header is followed by its systems.
 */
class AdapterSupports(
    var context: Context,
    var supports: List<SupportData>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        private const val HEADER = 0
        private const val ITEM = 1
    }

    val headersIds = mutableListOf<Int>()
    val items = mutableListOf<Any>()

    /**
     * Example: two supports with 2 and 3 systems give headers at 0 and 3, and 7 rows in total.
     * After the last support no position is added, because no header follows it.
     */
    init {
        // Add first item as header
        headersIds.add(0)
        var position = 0

        // Create headers & listing : Header, items
        supports.forEachIndexed { index, supportData ->
            // create header
            // An operator with no known type keeps its header, under the name the server gives.
            items.add(supportData.operatorType?.nameOperator?.let { stringRes ->
                context.getString(stringRes)
            } ?: supportData.operator)

            // fill array
            if (index < supports.size - 1) {
                position += (supportData.systems.size + 1) // + 1 for the header
                headersIds.add(position)
            }
            supportData.systems.forEach { supportSystem ->
                items.add(supportSystem)
            }
        }
    }

    /**
     * Counts one header per support plus every system. This must match the size of items and the
     * positions in headersIds.
     */
    override fun getItemCount() = supports.size + supports.sumOf { it.systems.size }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val viewHolder: RecyclerView.ViewHolder
        if (viewType == HEADER) {
            viewHolder =
                ViewHolderHeader(
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.item_support_system_header, parent, false)
                )
        } else {
            viewHolder =
                ViewHolderItem(
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.item_support_system, parent, false)
                )
        }
        return viewHolder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Both row types look up all views. Each branch only uses the ones its own layout
        // contains.
        val name = holder.itemView.findViewById<TextView>(R.id.textViewOperatorName)
        val system = holder.itemView.findViewById<TextView>(R.id.textViewSystemName)
        val isInService = holder.itemView.findViewById<TextView>(R.id.textViewIsInService)
        val view4 = holder.itemView.findViewById<View>(R.id.view4)

        if (holder is ViewHolderHeader) {
            // The first header hides view4, so no divider appears above the top of the list.
            items[position].let { it as? String }?.apply {
                // This item is an header
                name.text = this
                // Hide view4 on the first header; a recycled view shows it again on the others
                view4.visibility = if (position == 0) View.GONE else View.VISIBLE
            }
        } else {
            items[position].let { it as? SupportSystem }?.apply {
                // This item is a system
                system.text = this.system

                // Systems in service get black text and the active label, the others grey text
                // and the planned label, also on a recycled row.
                if(this.service) {
                    system.setTextColor(ContextCompat.getColor(context, R.color.black))
                    isInService.setTextColor(ContextCompat.getColor(context, R.color.black))
                    isInService.text = context.getString(R.string.deployment_5g_active)
                } else {
                    system.setTextColor(ContextCompat.getColor(context, R.color.anfr_grey_text))
                    isInService.setTextColor(ContextCompat.getColor(context, R.color.anfr_grey_text))
                    isInService.text = context.getString(R.string.deployment_5g_waiting)
                }
            }
        }
    }

    /**
     * A linear search in headersIds, so each lookup grows with the number of supports.
     */
    override fun getItemViewType(position: Int): Int {
        return if (headersIds.contains(position)) HEADER else ITEM
    }

    class ViewHolderHeader(view: View) :
        RecyclerView.ViewHolder(view)

    class ViewHolderItem(view: View) :
        RecyclerView.ViewHolder(view)
}
