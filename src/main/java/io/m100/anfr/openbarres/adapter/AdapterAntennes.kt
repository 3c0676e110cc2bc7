/*
 * Binds a list of operator name and support system pairs to item_record rows, and groups rows that
 * share a generation. onBindViewHolder compares each row's generation with the one before it to
 * decide whether to show a separator and the generation label. Groups therefore only form as
 * expected when the list arrives ordered by generation. The adapter keeps no state beyond the list
 * and an inflater.
 */
package io.m100.anfr.openbarres.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import fr.velnerel.kotlintools.ext.gone
import fr.velnerel.kotlintools.ext.show

import io.m100.anfr.openbarres.R
import io.m100.anfr.openbarres.rest.model.SupportSystem

class AdapterAntennes(val context: Context, private val recordItems: List<Pair<String, SupportSystem>>) :
    RecyclerView.Adapter<AdapterAntennes.ViewHolder>() {

    private val inflater = LayoutInflater.from(context)

    override fun getItemCount(): Int {
        return recordItems.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(inflater.inflate(R.layout.item_record, parent,false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val recordItem = recordItems[position]
        // A separator goes only between two groups: never on the first row, and on later rows only
        // when the generation changes. With generations A, A, B the separators are false, false,
        // true.
        val separator = when {
            position == 0 -> false
            recordItems[position -1].second.generation != recordItem.second.generation -> true
            else -> false
        }
        // The generation label opens each group: always on the first row, then only where the
        // generation changes. With A, A, B the label shows on rows 0 and 2.
        val showGeneration = when {
            position == 0 -> true
            recordItems[position -1].second.generation != recordItem.second.generation -> true
            else -> false
        }

        // Both branches set visibility, so a recycled row does not keep the state of the position
        // it showed before.
        if(separator) {
            holder.itemView.findViewById<View>(R.id.viewSep).show()
        } else {
            holder.itemView.findViewById<View>(R.id.viewSep).gone()
        }

        if(showGeneration) {
            holder.itemView.findViewById<TextView>(R.id.textviewGeneration).show()
        } else {
            holder.itemView.findViewById<TextView>(R.id.textviewGeneration).gone()
        }

        // A null generation shows as empty text; the text is set even when the label is hidden.
        holder.itemView.findViewById<TextView>(R.id.textviewGeneration).text = recordItem.second.generation ?: ""
        holder.itemView.findViewById<TextView>(R.id.textViewOperator).text = recordItem.first
        holder.itemView.findViewById<TextView>(R.id.textViewType).text =  recordItem.second.system

    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view)
}
