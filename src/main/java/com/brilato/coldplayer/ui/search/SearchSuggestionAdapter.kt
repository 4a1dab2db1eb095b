/*
 * Shows a list of suggestion strings, each with its first character uppercased, and marks one
 * focused row through the row view's activated state. submitList replaces the list and clears
 * focus. setFocused moves focus by redrawing only the old and new rows. A tap focuses its row and
 * passes the unchanged string to onSelect.
 */
package com.brilato.coldplayer.ui.search

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.brilato.coldplayer.R

class SearchSuggestionAdapter(
    private val onSelect: (String) -> Unit,
) : RecyclerView.Adapter<SearchSuggestionAdapter.VH>() {

    private var items: List<String> = emptyList()
    /**
     * -1 means no row is focused.
     */
    private var focusedIdx: Int = -1

    fun submitList(newItems: List<String>) {
        items      = newItems
        focusedIdx = -1
        notifyDataSetChanged()
    }

    fun setFocused(idx: Int) {
        // Out-of-range indexes are ignored and leave focus unchanged. On an empty list, every
        // index is out of range.
        if (idx < 0 || idx >= items.size) return
        val prev   = focusedIdx
        focusedIdx = idx
        if (prev >= 0) notifyItemChanged(prev)
        notifyItemChanged(idx)
    }

    val focusedIndex: Int get() = focusedIdx

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        VH(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_search_suggestion, parent, false),
        )

    override fun onBindViewHolder(holder: VH, position: Int) {
        val title = items[position]
        holder.tvSuggestion.text = title.replaceFirstChar { it.uppercase() }

        holder.itemView.isActivated = position == focusedIdx

        holder.itemView.setOnClickListener {
            // The position is read at tap time, because the bound position can be stale after the
            // list changes.
            val adapterPos = holder.adapterPosition
            if (adapterPos == RecyclerView.NO_POSITION) return@setOnClickListener
            setFocused(adapterPos)
            onSelect(items[adapterPos])
        }
    }

    override fun getItemCount(): Int = items.size

    class VH(view: View) : RecyclerView.ViewHolder(view) {
        val tvSuggestion: TextView = view.findViewById(R.id.tv_suggestion)
    }
}
