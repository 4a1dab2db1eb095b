/*
 * Backs a favorite-channel list that can be browsed or rearranged in place. The adapter keeps its
 * own mutable copy of the channels plus focusedIndex and reorderIndex, where -1 means none, and
 * bind uses them to style each row. Callers enter reorder mode on a row, then move or remove it
 * using the index each call returns, then exit. submitList resets both indices.
 */
package com.brilato.coldplayer.ui.favorites

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.brilato.coldplayer.R
import com.brilato.coldplayer.data.playlist.model.Channel

/**
 * Adapter for the favorite channels list.
 *
 * Two modes:
 *   NORMAL    — number + name
 *   REORDER   — arrows + ✕ delete visible
 */
class FavChannelAdapter(
    private val onClick: (position: Int) -> Unit      = {},
    private val onLongClick: (position: Int) -> Unit  = {},
    private val onMoveUp: (position: Int) -> Unit     = {},
    private val onMoveDown: (position: Int) -> Unit   = {},
    private val onDelete: (position: Int) -> Unit     = {}
) : RecyclerView.Adapter<FavChannelAdapter.VH>() {

    // The arrow and delete views are public so onBindViewHolder can attach their listeners.
    class VH(view: View) : RecyclerView.ViewHolder(view) {
        private val tvNum: TextView       = view.findViewById(R.id.tv_fav_ch_num)
        private val tvName: TextView      = view.findViewById(R.id.tv_fav_ch_name)
        val tvArrowUp: TextView   = view.findViewById(R.id.tv_fav_ch_arrow_up)
        val tvArrowDown: TextView = view.findViewById(R.id.tv_fav_ch_arrow_down)
        val tvDelete: TextView    = view.findViewById(R.id.tv_fav_ch_delete)
        private val container: View = view.findViewById(R.id.container_fav_ch)

        fun bind(channel: Channel, isFocused: Boolean, isReorder: Boolean) {
            tvNum.text  = channel.channelNumber.toString()
            tvName.text = channel.name

            // Arrows + delete: visible only in reorder mode
            val reorderVis = if (isReorder) View.VISIBLE else View.INVISIBLE
            tvArrowUp.visibility   = reorderVis
            tvArrowDown.visibility = reorderVis
            // The arrows stay INVISIBLE and keep their layout space, but delete is GONE outside
            // reorder mode and frees its space.
            tvDelete.visibility    = if (isReorder) View.VISIBLE else View.GONE

            // Activated when focused OR reordering; selected only while reordering
            container.isActivated = isFocused || isReorder
            container.isSelected  = isReorder

            val ctx = itemView.context
            tvName.setTextColor(
                if (isReorder) ctx.getColor(R.color.ltv_selected_ch_text)
                else ctx.getColor(R.color.ltv_text_ch)
            )
        }
    }

    private var items: MutableList<Channel> = mutableListOf()
    var focusedIndex: Int = -1; private set
    var reorderIndex: Int = -1; private set

    fun submitList(newItems: List<Channel>) {
        // The list is copied, so swaps and removals change only the adapter's copy.
        items = newItems.toMutableList()
        reorderIndex = -1; focusedIndex = -1
        notifyDataSetChanged()
    }

    fun setFocused(index: Int) {
        // Only the old and new rows are rebound. For example, moving focus from 2 to 5 refreshes
        // rows 2 and 5, and passing -1 clears focus.
        val old = focusedIndex; focusedIndex = index
        if (old >= 0) notifyItemChanged(old)
        if (index >= 0) notifyItemChanged(index)
    }

    fun enterReorder(index: Int) {
        // Focus follows the row being reordered, so when that row is bound it is both activated
        // and selected.
        val old = reorderIndex; reorderIndex = index; focusedIndex = index
        if (old >= 0) notifyItemChanged(old)
        if (index >= 0) notifyItemChanged(index)
    }

    fun exitReorder() {
        // focusedIndex is kept, so the row still looks focused after it is rebound.
        val old = reorderIndex; reorderIndex = -1
        if (old >= 0) notifyItemChanged(old)
    }

    /** Swaps item with the one above. Returns the new index. */
    fun moveUp(index: Int): Int {
        // At the top row nothing moves and the same index is returned.
        if (index <= 0) return index
        val tmp = items[index - 1]; items[index - 1] = items[index]; items[index] = tmp
        // For example, moveUp(3) swaps rows 2 and 3, and both indices become 2.
        notifyItemMoved(index, index - 1)
        reorderIndex = index - 1; focusedIndex = index - 1
        return index - 1
    }

    /** Swaps item with the one below. Returns the new index. */
    fun moveDown(index: Int): Int {
        // On the last row the index comes back unchanged.
        if (index >= items.size - 1) return index
        val tmp = items[index + 1]; items[index + 1] = items[index]; items[index] = tmp
        notifyItemMoved(index, index + 1)
        reorderIndex = index + 1; focusedIndex = index + 1
        return index + 1
    }

    /** Removes item from adapter. Returns the new focused index. */
    fun removeAt(index: Int): Int {
        if (index < 0 || index >= items.size) return index
        items.removeAt(index)
        // The same position is clamped to the new last row. Removing index 4 from 5 items gives 3.
        // If the list becomes empty this gives 0 while focusedIndex becomes -1.
        val newFocus = index.coerceAtMost((items.size - 1).coerceAtLeast(0))
        reorderIndex = -1
        focusedIndex = if (items.isEmpty()) -1 else newFocus
        notifyItemRemoved(index)
        return newFocus
    }

    fun getItem(index: Int): Channel? = items.getOrNull(index)
    fun getChannelNumbers(): List<Int> = items.map { it.channelNumber }
    // This swaps the two positions rather than shifting the rows between them. It leaves
    // focusedIndex and reorderIndex unchanged.
    fun onItemMove(fromPos: Int, toPos: Int): Boolean {
        if (fromPos < 0 || fromPos >= items.size || toPos < 0 || toPos >= items.size) return false
        val tmp = items[fromPos]
        items[fromPos] = items[toPos]
        items[toPos] = tmp
        notifyItemMoved(fromPos, toPos)
        return true
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_fav_channel, parent, false)
        return VH(view)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        holder.bind(items[position], position == focusedIndex, position == reorderIndex)
        // The listeners read adapterPosition at click time, so they still work after moves that
        // don't rebind the row. It can be NO_POSITION (-1) during a removal.
        holder.itemView.setOnClickListener     { onClick(holder.adapterPosition) }
        holder.itemView.setOnLongClickListener { onLongClick(holder.adapterPosition); true }
        holder.tvArrowUp.setOnClickListener    { onMoveUp(holder.adapterPosition) }
        holder.tvArrowDown.setOnClickListener  { onMoveDown(holder.adapterPosition) }
        holder.tvDelete.setOnClickListener     { onDelete(holder.adapterPosition) }
    }
}
