// Stand-in for Groupie (com.xwray.groupie, not served): the view holder of one item's layout.
package com.xwray.groupie

import android.view.View
import androidx.recyclerview.widget.RecyclerView

open class GroupieViewHolder(val root: View) : RecyclerView.ViewHolder(root) {
    internal var item: Item<*>? = null
}
