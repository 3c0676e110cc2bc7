/*
 * Renders a divider row in a Groupie list; bind sets nothing, so all dividers look identical.
 */
package io.m100.anfr.openbarres.groupieItem

import com.xwray.groupie.GroupieViewHolder
import com.xwray.groupie.Item
import io.m100.anfr.openbarres.R

class DividerItem : Item<GroupieViewHolder>() {
    override fun bind(viewHolder: GroupieViewHolder, position: Int) {
    }

    override fun getLayout() = R.layout.item_divider
}
