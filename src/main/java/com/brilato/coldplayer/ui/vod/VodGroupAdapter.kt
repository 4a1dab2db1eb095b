/*
 * Backs a RecyclerView list of VOD groups, drawing one row as activated while the panel has focus
 * and a separate highlighted row while it does not. Callers change that state through
 * setActivated, setPanelActive and setHighlighted; each stores the new index or flag and rebinds
 * the affected rows. onBindViewHolder then works out each row's activated and selected flags from
 * that shared state. A tapped row reports its current position and item to onSelect, and list
 * updates are diffed with DIFF.
 */
package com.brilato.coldplayer.ui.vod

import android.graphics.Color
import android.graphics.PorterDuff
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.view.isVisible
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import com.brilato.coldplayer.R

class VodGroupAdapter(
    private val onSelect: (index: Int, item: Item) -> Unit
) : ListAdapter<VodGroupAdapter.Item, VodGroupAdapter.VH>(DIFF) {

    data class Item(
        val displayName: String,
        val count: Int,
        val isRecentlyWatched: Boolean = false,
        val isNewlyAdded:     Boolean = false,
        val isTopRated:       Boolean = false,
        val isPinned:         Boolean = false,
        val favListId:        Int? = null   // non-null shows ★ prefix
    )

    /**
     * Row drawn as activated and selected, but only while panelActive is true; starts at the first
     * row.
     */
    private var currentActivatedIdx = 0
    private var panelActive         = true
    private var highlightedIdx      = -1  // highlighted group while panel inactive

    // ── Public helpers ────────────────────────────────────────────────────────

    fun setActivated(idx: Int) {
        // The old row is rebound to drop its flags and the new one to gain them; passing the same
        // index rebinds that row twice.
        val old = currentActivatedIdx
        currentActivatedIdx = idx
        notifyItemChanged(old)
        notifyItemChanged(idx)
    }

    fun setPanelActive(active: Boolean) {
        // Only the activated row is rebound here, so it switches between activated-and-selected
        // and plain.
        panelActive = active
        notifyItemChanged(currentActivatedIdx)
    }

    /**
     * Moves the highlight to [idx] (-1 to clear).
     * Only draws a [View.setSelected] highlight — does NOT touch [View.setActivated],
     * so the activated state is preserved on the real active group.
     */
    fun setHighlighted(idx: Int) {
        val old = highlightedIdx
        highlightedIdx = idx
        // Example: moving from 2 to 5 rebinds rows 2 and 5; setting 3 again rebinds row 3 once; -1
        // clears without rebinding a new row.
        if (old >= 0) notifyItemChanged(old)
        if (idx >= 0 && idx != old) notifyItemChanged(idx)
    }

    /**
     * Out-of-range indices such as -1 or the list size give null instead of throwing.
     */
    fun safeGet(idx: Int): Item? = currentList.getOrNull(idx)

    // ── ViewHolder creation ───────────────────────────────────────────────────

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_vod_group, parent, false)
        return VH(v)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = currentList[position]

        holder.tvName.text =
            if (item.favListId != null) "★ ${item.displayName}" else item.displayName

        holder.ivPin.isVisible = item.isPinned
        // The tint is set only for pinned rows; on unpinned rows the icon is hidden anyway.
        if (item.isPinned) {
            holder.ivPin.setColorFilter(
                Color.parseColor("#E0FFFFFF"), PorterDuff.Mode.SRC_IN)
        }
        holder.tvCount.text = holder.itemView.context.getString(R.string.ltv_channel_count, item.count)
        // Example: panel active with activated index 2 makes row 2 activated and selected; panel
        // inactive with highlight 4 makes only row 4 selected, and row 2 neither.
        val isActive      = panelActive && position == currentActivatedIdx
        val isHighlighted = position == highlightedIdx && !panelActive
        holder.itemView.isActivated = isActive
        holder.itemView.isSelected  = isActive || isHighlighted

        // Reads the holder's position at click time, so the callback gets the position and item
        // this row holds now.
        holder.itemView.setOnClickListener {
            val pos = holder.bindingAdapterPosition
            if (pos != RecyclerView.NO_POSITION) onSelect(pos, currentList[pos])
        }
    }

    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val tvName  : TextView = v.findViewById(R.id.tv_vod_group_name)
        val ivPin   : ImageView = v.findViewById(R.id.iv_vod_group_pin)
        val tvCount : TextView = v.findViewById(R.id.tv_vod_group_count)
    }

    companion object {
        private val DIFF = object : DiffUtil.ItemCallback<Item>() {
            // Count and isPinned are left out of identity, so changing them updates the same row,
            // while changing a name, flag or favListId counts as a different item.
            override fun areItemsTheSame(a: Item, b: Item) =
                a.displayName == b.displayName &&
                a.isRecentlyWatched == b.isRecentlyWatched &&
                a.isNewlyAdded == b.isNewlyAdded &&
                a.isTopRated == b.isTopRated &&
                a.favListId == b.favListId
            override fun areContentsTheSame(a: Item, b: Item) = a == b
        }
    }
}
