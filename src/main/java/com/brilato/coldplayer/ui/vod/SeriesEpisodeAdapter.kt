/*
 * Binds a list of episodes to rows showing the episode number, a title, a progress bar sized by
 * the watched fraction, and a watched icon. At most one row, focusedIndex, is drawn activated.
 * submitList replaces every item and clears that mark. setFocused and clearFocus move the mark by
 * rebinding only the old and new rows. A click reports the holder's position at click time and the
 * item captured at bind time through onSelect.
 */
package com.brilato.coldplayer.ui.vod

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import com.brilato.coldplayer.R
import com.brilato.coldplayer.data.db.dao.WatchProgressDao
import com.brilato.coldplayer.data.playlist.model.XtreamEpisode

class SeriesEpisodeAdapter(
    private val onSelect: (position: Int, item: EpisodeItem) -> Unit,
) : RecyclerView.Adapter<SeriesEpisodeAdapter.VH>() {

    /**
     * A null progress means the episode has no saved progress, so the bar is set to zero width and
     * the icon is hidden.
     */
    data class EpisodeItem(
        val episode: XtreamEpisode,
        val streamUrl: String,
        val progress: WatchProgressDao.Progress? = null,
    )

    /** Safe access to item at [position]. Returns null if out of bounds. */
    fun safeGet(position: Int): EpisodeItem? = items.getOrNull(position)

    /**
     * Elements are copied in by submitList, so later changes to the caller's list do not reach the
     * adapter.
     */
    private val items = mutableListOf<EpisodeItem>()
    /**
     * -1 means no row is activated.
     */
    private var focusedIndex = -1

    fun submitList(newItems: List<EpisodeItem>) {
        items.clear()
        items.addAll(newItems)
        // The old index could point at a different episode, or past the end of the new list.
        focusedIndex = -1
        notifyDataSetChanged()
    }

    /**
     * Example: moving from 1 to 3 rebinds rows 1 and 3 only; passing -1 acts like clearFocus.
     */
    fun setFocused(index: Int) {
        val old = focusedIndex
        focusedIndex = index
        if (old >= 0) notifyItemChanged(old)
        if (index >= 0) notifyItemChanged(index)
    }

    fun clearFocus() {
        val old = focusedIndex
        focusedIndex = -1
        if (old >= 0) notifyItemChanged(old)
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_series_episode, parent, false)
        return VH(view)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        // A position outside items leaves the holder as it was bound before.
        val item = safeGet(position) ?: return
        val ep = item.episode

        // Episode number badge
        holder.episodeNum.text = "E${ep.episodeNum}"

        // Episode title
        holder.episodeTitle.text = ep.title?.takeIf { it.isNotBlank() }
            ?: holder.itemView.context.getString(R.string.series_episode_format, ep.episodeNum)

        // Watched indicator
        if (item.progress != null && item.progress.fraction > 0f) {
            val p = item.progress
            // Posting defers the sizing until after layout, so the parent's measuredWidth is
            // known. Example: a parent 400 px wide with fraction 0.25 gives a 100 px fill.
            holder.progressFill.post {
                // Skips when the holder was detached (NO_POSITION) or rebound to another item before this ran.
                if (safeGet(holder.adapterPosition) !== item) return@post  // veraltete Bindung ignorieren
                val parent = holder.progressFill.parent as? View ?: return@post
                val lp = holder.progressFill.layoutParams
                lp.width = (parent.measuredWidth * p.fraction).toInt()
                holder.progressFill.layoutParams = lp
            }
            // The icon appears from 90% on: 0.95 shows it, 0.5 hides it.
            holder.watchedIcon.visibility = if (p.fraction >= 0.9f) View.VISIBLE else View.GONE
        } else {
            // Recycled holders can still carry the width from an earlier episode, so it is reset
            // to zero here.
            holder.progressFill.layoutParams.width = 0
            holder.watchedIcon.visibility = View.GONE
        }

        // Activated state comes from focusedIndex on every bind, so rebinding one row updates its
        // highlight.
        holder.itemView.isActivated = position == focusedIndex

        // Click handler
        holder.itemView.setOnClickListener {
            // adapterPosition is read when the click happens, so it can be NO_POSITION if the
            // holder was detached by then.
            onSelect(holder.adapterPosition, item)
        }
    }

    class VH(view: View) : RecyclerView.ViewHolder(view) {
        val episodeNum: TextView = view.findViewById(R.id.tv_episode_num)
        val episodeTitle: TextView = view.findViewById(R.id.tv_episode_title)
        val progressFill: View = view.findViewById(R.id.v_episode_progress_fill)
        val watchedIcon: AppCompatImageView = view.findViewById(R.id.iv_episode_watched)
    }
}
