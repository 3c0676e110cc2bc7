// Stand-in for Groupie (com.xwray.groupie, not served): one row, drawn from its own layout.
package com.xwray.groupie

import androidx.annotation.LayoutRes

abstract class Item<VH : GroupieViewHolder> {

    @LayoutRes
    abstract fun getLayout(): Int

    abstract fun bind(viewHolder: VH, position: Int)

    open fun unbind(viewHolder: VH) {
    }
}
