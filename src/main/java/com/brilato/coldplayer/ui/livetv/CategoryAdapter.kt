/*
 * Backs a RecyclerView of category rows: submitList replaces the whole list, each row shows a
 * name, a pin icon and a channel count, and a tap moves the adapter's own selectedIndex before
 * calling onSelect. Selection follows position only, because submitList never resets it.
 */
package com.brilato.coldplayer.ui.livetv

import android.graphics.Color
import android.graphics.PorterDuff
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.brilato.coldplayer.R

/**
 * Adapter for the category list in Canli TV (item_ltv_category).
 *
 * Selected state is tracked by the adapter itself, separately from the
 * RecyclerView selection.
 */
class CategoryAdapter(
    private val onSelect: (position: Int, item: Item) -> Unit,
) : RecyclerView.Adapter<CategoryAdapter.VH>() {

    data class Item(
        val name: String,
        val count: Int,
        val favListId: Int? = null,
        val isPinned: Boolean = false,
    )

    private val items = mutableListOf<Item>()
    /**
     * -1 means no row is highlighted. It changes only through setSelected, which the row click
     * listener also calls.
     */
    var selectedIndex: Int = -1
        private set

    /**
     * Rebinds every row. selectedIndex is kept, so after a new list the highlight stays on the
     * same position even if a different category now sits there.
     */
    fun submitList(newItems: List<Item>) {
        items.clear()
        items.addAll(newItems)
        notifyDataSetChanged()
    }

    /**
     * Notifies just the old and new rows, so only they rebind with the new highlight. A negative
     * index clears the selection without touching a new row.
     */
    fun setSelected(index: Int) {
        val old = selectedIndex
        selectedIndex = index
        if (old >= 0) notifyItemChanged(old)
        if (index >= 0) notifyItemChanged(index)
    }

    fun getItem(index: Int): Item? = items.getOrNull(index)

    /**
     * Uses an exact name match. With duplicate names the first wins, and an unknown name gives -1.
     */
    fun findCategoryIndex(name: String): Int =
        items.indexOfFirst { it.name == name }.takeIf { it >= 0 } ?: -1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_ltv_category, parent, false)
        return VH(view)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = items[position]
        holder.bind(item, position == selectedIndex)
        holder.itemView.setOnClickListener {
            // The position is read at click time rather than captured at bind, so it stays correct
            // after rows move. NO_POSITION means the row is being removed.
            val pos = holder.adapterPosition
            if (pos == RecyclerView.NO_POSITION) return@setOnClickListener
            setSelected(pos)
            onSelect(pos, items[pos])
        }
    }

    override fun getItemCount(): Int = items.size

    class VH(view: View) : RecyclerView.ViewHolder(view) {
        private val tvName: TextView = view.findViewById(R.id.tv_cat_name)
        private val ivPin: ImageView = view.findViewById(R.id.iv_cat_pin)
        private val tvCount: TextView = view.findViewById(R.id.tv_cat_count)

        fun bind(item: Item, selected: Boolean) {
            tvName.text = item.name
            ivPin.visibility = if (item.isPinned) View.VISIBLE else View.GONE
            if (item.isPinned) {
                ivPin.setColorFilter(Color.parseColor("#E0FFFFFF"), PorterDuff.Mode.SRC_IN)
            }
            tvCount.text = itemView.context.getString(R.string.ltv_channel_count, item.count)

            itemView.isSelected = selected

            // Selected rows use one color for both name and count, while unselected rows give the
            // count a separate meta color.
            val nameColor = if (selected)
                itemView.context.getColor(R.color.ltv_selected_cat_text)
            else
                itemView.context.getColor(R.color.ltv_text_ch)
            val countColor = if (selected)
                itemView.context.getColor(R.color.ltv_selected_cat_text)
            else
                itemView.context.getColor(R.color.ltv_text_meta)
            tvName.setTextColor(nameColor)
            tvCount.setTextColor(countColor)
        }
    }
}
