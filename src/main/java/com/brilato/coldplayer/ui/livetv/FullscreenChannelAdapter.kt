/*
 * Lists channels for a fullscreen picker. submitList swaps in a new list, picks the selected index
 * by channel id, and diffs against a snapshot of the old list so that only changed rows rebind.
 * Callers navigate with setSelected, getItem, indexOf and size. Each row shows the channel number,
 * the name and initials, and the initials give way to a Coil-loaded logo only after the image
 * loads successfully. A click reports the channel bound to the row, and gaining focus reports the
 * row's adapter position.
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

class FullscreenChannelAdapter(
    private val onChannelSelected: (Channel) -> Unit,
    private val onChannelFocused: (Int) -> Unit = {}
) : RecyclerView.Adapter<FullscreenChannelAdapter.VH>() {

    private val items = mutableListOf<Channel>()
    var selectedIndex = -1
        private set

    fun submitList(channels: List<Channel>, selectedId: Long = -1L) {
        // The snapshot must be taken before clearing, because the diff callbacks compare old rows
        // against the new ones.
        val old = items.toList()
        items.clear()
        items.addAll(channels)
        val idx = channels.indexOfFirst { it.id == selectedId }
        // An id that is not found, including the default -1, falls back to index 0. This happens
        // even when the new list is empty.
        selectedIndex = if (idx >= 0) idx else 0

        DiffUtil.calculateDiff(object : DiffUtil.Callback() {
            override fun getOldListSize() = old.size
            override fun getNewListSize() = channels.size
            override fun areItemsTheSame(o: Int, n: Int) = old[o].id == channels[n].id
            override fun areContentsTheSame(o: Int, n: Int) = old[o] == channels[n]
        }).dispatchUpdatesTo(this)
    }

    // Requests a rebind of both the previously and the newly selected rows. A value of -1 on
    // either side skips that notification.
    fun setSelected(index: Int) {
        val prev = selectedIndex
        selectedIndex = index
        if (prev >= 0) notifyItemChanged(prev)
        if (index >= 0) notifyItemChanged(index)
    }

    fun getItem(index: Int): Channel? = items.getOrNull(index)

    fun indexOf(channelId: Long) = items.indexOfFirst { it.id == channelId }

    fun size() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_fs_channel, parent, false)
        return VH(v)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val ch = items[position]
        holder.bind(ch)

        holder.itemView.setOnClickListener {
            // Reads holder.channel at click time, so the callback gets whatever the holder is
            // bound to now, not the channel from an earlier bind.
            onChannelSelected(holder.channel)
        }
        holder.itemView.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                // Focus can arrive while updates are pending and the position is NO_POSITION; such
                // events are dropped.
                val pos = holder.adapterPosition
                if (pos != RecyclerView.NO_POSITION) onChannelFocused(pos)
            }
        }
    }

    override fun getItemCount() = items.size

    inner class VH(view: View) : RecyclerView.ViewHolder(view) {
        val ivLogo: ImageView = view.findViewById(R.id.iv_fs_ch_logo)
        val tvLogoPlaceholder: TextView = view.findViewById(R.id.tv_fs_ch_logo_placeholder)
        private val tvNum: TextView = view.findViewById(R.id.tv_fs_ch_num)
        private val tvName: TextView = view.findViewById(R.id.tv_fs_ch_name)
        /**
         * A holder needs a channel before its first bind, so it borrows the first item. Creating a
         * holder while the list is empty throws IllegalStateException.
         */
        var channel: Channel = if (items.size > 0) items[0] else throw IllegalStateException()
            private set
        fun bind(channel: Channel) {
            this.channel = channel
            // Keeps the text after the first colon; a name with no colon is kept whole. For
            // example, "UK: BBC One" becomes "BBC One", whose first four letters or digits,
            // uppercased, give the initials "BBCO".
            val cleanName = channel.name.substringAfter(":").trim().ifBlank { channel.name }
            val initials = cleanName.filter { it.isLetterOrDigit() }.take(4).uppercase()
            val logoUrl = channel.logoUrl

            // Cancels any request still running from an earlier bind of this recycled view, so a
            // late result cannot land on the wrong channel. The initials are then shown by
            // default.
            ivLogo.dispose()
            ivLogo.visibility = View.GONE
            tvLogoPlaceholder.visibility = View.VISIBLE
            tvLogoPlaceholder.text = initials

            if (!logoUrl.isNullOrBlank()) {
                val request = ImageRequest.Builder(itemView.context)
                    .data(channel.logoUrl)
                    .size(128)
                    .crossfade(true)
                    .listener(
                        object : ImageRequest.Listener {
                            override fun onStart(request: ImageRequest) = Unit
                            override fun onCancel(request: ImageRequest) = Unit
                            override fun onError(request: ImageRequest, result: ErrorResult) = Unit

                            // Only a successful load swaps the initials for the logo. Errors and
                            // cancellations leave the placeholder visible.
                            override fun onSuccess(request: ImageRequest, result: SuccessResult) {
                                ivLogo.visibility = View.VISIBLE
                                tvLogoPlaceholder.visibility = View.GONE
                            }
                        }
                    )
                    .target(ivLogo)
                    .build()

                Coil.imageLoader(itemView.context).enqueue(request)
            }

            tvNum.text = channel.channelNumber.toString()
            // The full name is shown, including any prefix that was stripped for the initials.
            tvName.text = channel.name
        }
    }
}
