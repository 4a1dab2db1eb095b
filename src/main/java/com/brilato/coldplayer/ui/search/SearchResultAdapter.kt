/*
 * Shows channel search results in a RecyclerView and tracks one highlighted row by index.
 * submitList replaces the data and clears the highlight. setFocused moves the highlight and
 * redraws only the old and new rows. A row click highlights that row before handing its channel to
 * onSelect.
 */
package com.brilato.coldplayer.ui.search

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.brilato.coldplayer.R
import com.brilato.coldplayer.data.playlist.model.Channel

class SearchResultAdapter(
    private val onSelect: (Channel) -> Unit
) : RecyclerView.Adapter<SearchResultAdapter.VH>() {

    private var items = listOf<Channel>()
    /**
     * -1 means no row is highlighted; any other value is an index into items.
     */
    private var focusedIdx = -1

    fun submitList(newItems: List<Channel>) {
        items = newItems
        focusedIdx = -1
        notifyDataSetChanged()
    }

    fun setFocused(idx: Int) {
        // Accepts -1 to clear the highlight; any other index outside items is ignored and the
        // current highlight stays.
        if (idx != -1 && (idx < 0 || idx >= items.size)) return
        val old = focusedIdx
        focusedIdx = idx
        if (old >= 0) notifyItemChanged(old)
        if (idx >= 0) notifyItemChanged(idx)
    }

    fun getFocusedIndex(): Int = focusedIdx

    fun getItem(idx: Int): Channel? = items.getOrNull(idx)

    class VH(view: View) : RecyclerView.ViewHolder(view) {
        private val tvLogo: TextView = view.findViewById(R.id.tv_ch_logo)
        private val tvName: TextView = view.findViewById(R.id.tv_ch_name)
        private val tvNum: TextView = view.findViewById(R.id.tv_ch_num)
        private val tvFav: TextView = view.findViewById(R.id.tv_ch_fav)

        fun bind(channel: Channel, focused: Boolean) {
            val name = channel.name
            // Logo text uses the part after the first colon, so "UK: BBC One" gives "BBC"; with no
            // colon the whole name is used, and a blank remainder falls back to the full name.
            val shortName = name.substringAfter(":").trim().ifBlank { name }
            tvLogo.text = shortName.take(3).uppercase()

            tvName.text = channel.name
            tvNum.text = channel.channelNumber.toString()
            tvFav.visibility = View.GONE

            itemView.isActivated = focused
            val ctx = itemView.context
            tvName.setTextColor(ctx.getColor(if (focused) R.color.ltv_selected_ch_text else R.color.ltv_text_ch))
            tvNum.setTextColor(ctx.getColor(if (focused) R.color.ltv_selected_ch_text else R.color.ltv_text_meta))
            if (focused) {
                tvLogo.setBackgroundColor(ctx.getColor(android.R.color.transparent))
            } else {
                tvLogo.setBackgroundColor(ctx.getColor(R.color.ltv_logo_bg))
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_ltv_channel, parent, false)
        return VH(view)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = items[position]
        holder.bind(item, position == focusedIdx)
        holder.itemView.setOnClickListener {
            // Read the position at click time because the bound position can be stale; NO_POSITION
            // means the row is not currently in the adapter's data.
            val pos = holder.adapterPosition
            if (pos != RecyclerView.NO_POSITION) {
                setFocused(pos)
                onSelect(items[pos])
            }
        }
    }

    override fun getItemCount(): Int = items.size
}
