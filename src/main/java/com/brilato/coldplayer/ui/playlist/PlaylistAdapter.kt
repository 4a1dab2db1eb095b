/*
 * Shows playlists as tiles in a RecyclerView, marks the one whose url equals the active URL, and
 * passes taps and long presses to the two constructor callbacks. submitList replaces the list and
 * the active URL together, then redraws every row. getPlaylistAt lets callers map a position back
 * to its playlist and returns null when the position is out of range. Click handlers look up the
 * item by the holder's current position, not by the position it was bound at.
 */
package com.brilato.coldplayer.ui.playlist

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.brilato.coldplayer.R
import com.brilato.coldplayer.data.playlist.model.PlaylistMeta

class PlaylistAdapter(
    private val onSelect: (PlaylistMeta) -> Unit,
    private val onLongClick: (PlaylistMeta) -> Unit
) : RecyclerView.Adapter<PlaylistAdapter.VH>() {

    private var items: List<PlaylistMeta> = emptyList()
    private var activeUrl: String? = null

    @SuppressLint("NotifyDataSetChanged")
    fun submitList(newItems: List<PlaylistMeta>, currentActiveUrl: String?) {
        items = newItems
        activeUrl = currentActiveUrl
        // Every row is redrawn because the active marker can move between any two rows and no
        // diffing is done.
        notifyDataSetChanged()
    }

    fun getPlaylistAt(position: Int): PlaylistMeta? = items.getOrNull(position)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_playlist_tile, parent, false)
        return VH(view)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val playlist = items[position]
        // Every entry whose url equals activeUrl is marked, so duplicate urls are all highlighted.
        val isActive = playlist.url == activeUrl
        
        holder.bind(playlist, isActive, position)

        holder.itemView.setOnClickListener {
            // The position is read at click time, so the callback gets the item the row shows now.
            // NO_POSITION means the holder has no current place in the list, and the click is then
            // ignored.
            val pos = holder.adapterPosition
            if (pos != RecyclerView.NO_POSITION) onSelect(items[pos])
        }

        holder.itemView.setOnLongClickListener {
            val pos = holder.adapterPosition
            if (pos != RecyclerView.NO_POSITION) onLongClick(items[pos])
            // Returning true consumes the long press, so a normal click does not also fire.
            true
        }
    }

    override fun getItemCount(): Int = items.size

    class VH(view: View) : RecyclerView.ViewHolder(view) {
        private val tvName: TextView = view.findViewById(R.id.tv_playlist_name)
        private val tvStats: TextView = view.findViewById(R.id.tv_playlist_stats)
        private val viewActiveIndicator: View = view.findViewById(R.id.view_active_indicator)

        fun bind(playlist: PlaylistMeta, isActive: Boolean, position: Int) {
            itemView.isActivated = isActive
            viewActiveIndicator.visibility = if (isActive) View.VISIBLE else View.GONE
            
            // A null or blank name falls back to a 1-based label, so position 0 shows "Playlist
            // 1".
            tvName.text = playlist.name?.takeIf { it.isNotBlank() } ?: "Playlist ${position + 1}"
            tvStats.text = "${playlist.liveCount} Kanäle | ${playlist.movieCount} Filme | ${playlist.seriesCount} Serien"
        }
    }
}
