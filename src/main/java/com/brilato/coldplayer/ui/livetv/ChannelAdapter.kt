/*
 * Backs the channel list and holds four pieces of state: the channels, the selected position,
 * favorite channel numbers and program titles keyed by channel id. Each update method works out
 * which rows changed and notifies only those. submitList uses DiffUtil, and the others compare old
 * and new values per row. Binding combines all four, and the logo loads through Coil with text
 * initials as the fallback.
 */
package com.brilato.coldplayer.ui.livetv

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import coil.Coil
import coil.dispose
import coil.request.ErrorResult
import coil.request.ImageRequest
import coil.request.SuccessResult
import com.brilato.coldplayer.R
import com.brilato.coldplayer.data.playlist.model.Channel

/**
 * Adapter for the channel list in Canli TV (item_ltv_channel).
 *
 * Selected state (channel being viewed) is tracked by the adapter itself,
 * separately from the RecyclerView selection.
 */
class ChannelAdapter(
    private val onSelect: (position: Int, channel: Channel) -> Unit,
) : RecyclerView.Adapter<ChannelAdapter.VH>() {

    private var items: List<Channel> = emptyList()
    var selectedIndex: Int = -1
        private set
    /**
     * Holds channel numbers, not ids. onBindViewHolder checks each row's channelNumber against it.
     */
    var favoriteNumbers: Set<Int> = emptySet()
        private set
    /** Program titles keyed by channel id. */
    private var programTitles: Map<Long, String> = emptyMap()

    fun submitList(newItems: List<Channel>) {
        // This is an identity check only. Passing the same list instance, even after mutating it,
        // is ignored, so callers must hand in a new list to get a diff.
        if (newItems === items) return
        val old = selectedIndex
        val oldSelectedId = if (old >= 0) items.getOrNull(old)?.id else null
        val diff = DiffUtil.calculateDiff(object : DiffUtil.Callback() {
            override fun getOldListSize(): Int = items.size
            override fun getNewListSize(): Int = newItems.size
            // Rows are matched by id, and equals decides whether a matched row needs rebinding.
            override fun areItemsTheSame(o: Int, n: Int): Boolean =
                items[o].id == newItems[n].id
            override fun areContentsTheSame(o: Int, n: Int): Boolean =
                items[o] == newItems[n]
        })
        // Assigned only after calculateDiff, which runs synchronously and reads items as the old
        // list. Swapping earlier would diff the new list against itself.
        items = newItems
        // Every new list clears the selection. It is reset before dispatch, so any row the diff
        // rebinds draws without a highlight.
        selectedIndex = -1
        diff.dispatchUpdatesTo(this)
        // Rebind the previously selected channel, if still present, so its highlight is cleared
        if (oldSelectedId != null) {
            // DiffUtil skips rows whose contents are equal, so the old highlighted row would keep
            // its look. For example, if selected id 7 moves from position 2 to 5, it is rebound at
            // 5 to drop the highlight.
            val newIdx = newItems.indexOfFirst { it.id == oldSelectedId }
            if (newIdx >= 0) {
                notifyItemChanged(newIdx)
                return
            }
        }
    }

    fun setSelected(index: Int) {
        val old = selectedIndex
        selectedIndex = index
        if (old >= 0) notifyItemChanged(old)
        if (index >= 0) notifyItemChanged(index)
    }

    /**
     * Notifies only rows whose membership flips. With old {1, 2} and new {2, 3}, rows numbered 1
     * and 3 rebind and row 2 does not.
     */
    fun updateFavorites(newFavNums: Set<Int>) {
        val changedPositions = mutableListOf<Int>()
        items.forEachIndexed { idx, ch ->
            val wasFav = ch.channelNumber in favoriteNumbers
            val isFav = ch.channelNumber in newFavNums
            if (wasFav != isFav) changedPositions.add(idx)
        }
        favoriteNumbers = newFavNums
        changedPositions.forEach { notifyItemChanged(it) }
    }

    fun getItem(index: Int): Channel? = items.getOrNull(index)

    /** Replace all program titles. */
    fun submitProgramTitles(titles: Map<Long, String>) {
        val old = programTitles
        programTitles = titles
        // Only notify items whose title actually changed
        for (i in items.indices) {
            val id = items[i].id
            if (old[id] != titles[id]) notifyItemChanged(i)
        }
    }

    /** Add/update program titles for a subset of channels. */
    fun addProgramTitles(newTitles: Map<Long, String>) {
        // The merge keeps every earlier title, so this can add or change titles but never remove
        // one.
        val merged = programTitles.toMutableMap().apply { putAll(newTitles) }
        val old = programTitles
        programTitles = merged
        for (i in items.indices) {
            val id = items[i].id
            if (old[id] != merged[id]) notifyItemChanged(i)
        }
    }

    fun findChannelIndex(channelNumber: Int): Int =
        items.indexOfFirst { it.channelNumber == channelNumber }.takeIf { it >= 0 } ?: -1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_ltv_channel, parent, false)
        return VH(view)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val channel = items[position]
        val progTitle = programTitles[channel.id]
        holder.bind(channel, position == selectedIndex, channel.channelNumber in favoriteNumbers, progTitle)
        holder.itemView.setOnClickListener {
            // The position is read at click time, so it reflects any moves since bind. NO_POSITION
            // means the row is leaving the list.
            val pos = holder.adapterPosition
            if (pos == RecyclerView.NO_POSITION) return@setOnClickListener
            setSelected(pos)
            onSelect(pos, items[pos])
        }
    }

    override fun getItemCount(): Int = items.size

    class VH(view: View) : RecyclerView.ViewHolder(view) {
        private val ivLogo: ImageView = view.findViewById(R.id.iv_ch_logo)
        private val tvLogo: TextView = view.findViewById(R.id.tv_ch_logo)
        private val tvName: TextView = view.findViewById(R.id.tv_ch_name)
        private val tvProg: TextView = view.findViewById(R.id.tv_ch_prog)
        private val tvNum: TextView = view.findViewById(R.id.tv_ch_num)
        private val tvFav: TextView = view.findViewById(R.id.tv_ch_fav)

        fun bind(channel: Channel, selected: Boolean, isFavorite: Boolean, progTitle: String?) {
            // Logo
            val initials = channel.name
                .substringAfter(":").trim().ifBlank { channel.name }
                .filter { it.isLetterOrDigit() }
                .take(4)
                .uppercase()

            // The initials show first and the image view stays hidden. Only onSuccess swaps them,
            // so a failed or cancelled load leaves the initials in place.
            if (!channel.logoUrl.isNullOrBlank()) {
                // Show initials until the logo has loaded
                ivLogo.visibility = View.GONE
                tvLogo.visibility = View.VISIBLE
                tvLogo.text = initials
                val req = ImageRequest.Builder(itemView.context)
                    .data(channel.logoUrl)
                    .size(128)
                    .crossfade(true)
                    .listener(object : ImageRequest.Listener {
                        override fun onStart(request: ImageRequest) {}
                        override fun onCancel(request: ImageRequest) {}
                        override fun onError(request: ImageRequest, result: ErrorResult) {}
                        override fun onSuccess(request: ImageRequest, result: SuccessResult) {
                            ivLogo.visibility = View.VISIBLE
                            tvLogo.visibility = View.GONE
                        }
                    })
                    .target(ivLogo)
                    .build()
                Coil.imageLoader(itemView.context).enqueue(req)
            } else {
                // Cancels any logo request from an earlier bind of this recycled holder, so its
                // onSuccess cannot later reveal another channel's logo.
                ivLogo.dispose()
                ivLogo.visibility = View.GONE
                tvLogo.visibility = View.VISIBLE
                tvLogo.text = initials
            }

            // Texts
            tvName.text = channel.name
            // Program title
            if (!progTitle.isNullOrBlank()) {
                tvProg.visibility = View.VISIBLE
                tvProg.text = progTitle
            } else {
                tvProg.visibility = View.GONE
            }
            tvNum.text = channel.channelNumber.toString()
            tvFav.visibility = if (isFavorite) View.VISIBLE else View.GONE

            // Selection visual
            itemView.isSelected = selected
            val ctx = itemView.context
            tvName.setTextColor(
                if (selected) ctx.getColor(R.color.ltv_selected_ch_text)
                else ctx.getColor(R.color.ltv_text_ch)
            )
            tvNum.setTextColor(
                if (selected) ctx.getColor(R.color.ltv_selected_ch_text)
                else ctx.getColor(R.color.ltv_text_meta)
            )
            // Selected rows drop the logo tile background.
            if (selected) {
                tvLogo.setBackgroundColor(ctx.getColor(android.R.color.transparent))
            } else {
                tvLogo.setBackgroundColor(ctx.getColor(R.color.ltv_logo_bg))
            }
        }
    }
}
