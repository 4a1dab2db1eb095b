/*
 * Binds channel search results to cover cards and keeps at most one card highlighted. submitList
 * swaps the whole list and clears the highlight. setFocused moves the highlight and redraws only
 * the old and new rows. Clicking a card focuses it and then passes its channel to onSelect. Each
 * card shows a logo loaded with Coil, or a two-letter text placeholder when there is no logo.
 */
package com.brilato.coldplayer.ui.search

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import coil.Coil
import coil.request.ImageRequest
import com.brilato.coldplayer.R
import com.brilato.coldplayer.data.playlist.model.Channel

/**
 * Cover adapter for SearchFragment results, using the item_vod_cover layout.
 * Shows channel logo + name; progress and watched badge stay hidden.
 */
class SearchCoverAdapter(
    private val categoryLabel: String,
    private val onSelect: (Channel) -> Unit
) : RecyclerView.Adapter<SearchCoverAdapter.VH>() {

    private var items: List<Channel> = emptyList()
    /**
     * -1 means no card is highlighted. Any other value is an index into items.
     */
    private var focusedIdx: Int = -1

    fun submitList(newItems: List<Channel>) {
        items      = newItems
        focusedIdx = -1
        // A full refresh is used because every row may have changed.
        notifyDataSetChanged()
    }

    fun setFocused(idx: Int) {
        // Only -1 (clear) or an in-range index is accepted; anything else leaves focus unchanged.
        // With 5 items, setFocused(5) does nothing and setFocused(-1) clears.
        if (idx != -1 && (idx < 0 || idx >= items.size)) return
        val old    = focusedIdx
        focusedIdx = idx
        // Only the affected rows are rebound. Going from 2 to 4 redraws rows 2 and 4; going from 2
        // to -1 redraws only row 2.
        if (old >= 0)   notifyItemChanged(old)
        if (idx >= 0)   notifyItemChanged(idx)
    }

    fun getFocusedIndex(): Int = focusedIdx
    /**
     * An out-of-range index returns null instead of throwing.
     */
    fun getItem(idx: Int): Channel? = items.getOrNull(idx)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_vod_cover, parent, false)
        return VH(v)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val ch = items[position]
        holder.bind(ch, position == focusedIdx, categoryLabel)
        holder.itemView.setOnClickListener {
            // The position is read at click time rather than captured at bind time, since the row
            // may have moved. NO_POSITION (pending layout) is ignored.
            val adapterPos = holder.adapterPosition
            if (adapterPos != RecyclerView.NO_POSITION) {
                setFocused(adapterPos)
                onSelect(items[adapterPos])
            }
        }
    }

    override fun getItemCount() = items.size

    class VH(view: View) : RecyclerView.ViewHolder(view) {
        private val ivCover:            ImageView   = view.findViewById(R.id.iv_vod_cover)
        private val tvPlaceholder:      TextView    = view.findViewById(R.id.tv_vod_cover_placeholder)
        private val tvTitle:            TextView    = view.findViewById(R.id.tv_vod_title)
        private val pbProgress:         ProgressBar = view.findViewById(R.id.pb_vod_progress)
        private val ivWatched:          ImageView   = view.findViewById(R.id.iv_vod_watched)

        fun bind(channel: Channel, focused: Boolean, categoryLabel: String) {
            // Title: show group + name
            tvTitle.text = if (!channel.groupTitle.isNullOrBlank())
                "${channel.groupTitle} – ${channel.name}" else channel.name

            // Cover / logo
            val logoUrl = channel.logoUrl
            // A null or blank URL falls through to the text placeholder.
            if (!logoUrl.isNullOrBlank()) {
                ivCover.visibility      = View.VISIBLE
                // Both views are set in each branch because recycled holders may keep the other
                // branch's state.
                tvPlaceholder.visibility = View.GONE
                val loader = Coil.imageLoader(ivCover.context)
                // Requests the image at 128 pixels. On failure, the view shows plain black.
                val request = ImageRequest.Builder(ivCover.context)
                    .data(logoUrl)
                    .target(ivCover)
                    .size(128)
                    .crossfade(true)
                    .error(android.R.color.black)
                    .build()
                loader.enqueue(request)
            } else {
                ivCover.visibility      = View.GONE
                tvPlaceholder.visibility = View.VISIBLE
                // The first two characters are upper-cased, so "news" shows "NE". A one-character
                // name shows one letter.
                tvPlaceholder.text = channel.name.take(2).uppercase()
            }

            // No progress, no watched badge
            pbProgress.visibility = View.GONE
            // Hidden on every bind so that recycled layouts never show stale progress or badges.
            ivWatched.visibility  = View.GONE

            // Focus highlight
            itemView.isActivated = focused
        }
    }
}
