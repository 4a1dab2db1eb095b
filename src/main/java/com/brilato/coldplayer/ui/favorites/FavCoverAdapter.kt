/*
 * Shows favorite channels, each with optional watch progress, as cover cards in a five-column
 * grid, and lets the user rearrange them in place. The adapter keeps its own mutable copy of the
 * list and two indices, focusedIndex and reorderIndex, which onBindViewHolder reads to set each
 * card's activated and selected state and its reorder overlay. The move and remove methods change
 * that copy, send the matching RecyclerView notifications and return the card's new index so the
 * caller can keep tracking it. Card and button clicks only report positions through the
 * constructor callbacks; the caller decides which method to run.
 */
package com.brilato.coldplayer.ui.favorites

import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import androidx.recyclerview.widget.RecyclerView

import coil.load

import com.brilato.coldplayer.R
import com.brilato.coldplayer.data.db.dao.WatchProgressDao
import com.brilato.coldplayer.data.playlist.model.Channel

/** Grid için kolon sayısı. */
const val FAV_COVER_SPAN_COUNT = 5

/** Watched indicator eşikleri. */
private const val WATCHED_THRESHOLD = 0.9f
/**
 * A card whose playback position is at least this many milliseconds gets the "started" tint,
 * unless its fraction already reached WATCHED_THRESHOLD.
 */
private const val STARTED_MIN_MS = 10_000L

/**
 * FavCover grid adapter.
 *
 * Kart: kapak görseli (yoksa placeholder), resume progress bar,
 * izlenme göstergesi, kanal adi ve reorder modunda arrow + delete butonlari.
 */
class FavCoverAdapter(
    private val onClick: (position: Int) -> Unit = {},
    private val onLongClick: (position: Int) -> Unit = {},
    private val onMoveUp: (position: Int) -> Unit = {},
    private val onMoveDown: (position: Int) -> Unit = {},
    private val onMoveLeft: (position: Int) -> Unit = {},
    private val onMoveRight: (position: Int) -> Unit = {},
    private val onDelete: (position: Int) -> Unit = {}
) : RecyclerView.Adapter<FavCoverAdapter.VH>() {

    // progress may be null; such a card shows neither the resume bar nor the watched indicator.
    data class Item(
        val channel: Channel,
        val progress: WatchProgressDao.Progress?
    )

    // Private mutable copy, so swaps and removals here never touch the list passed to submitList.
    private var items: MutableList<Item> = mutableListOf()

    // -1 means no card is focused; a card is drawn activated when its position equals this or
    // reorderIndex.
    var focusedIndex: Int = -1
        private set
    // -1 means no card is in reorder mode; only the card at this position shows the overlay and is
    // selected.
    var reorderIndex: Int = -1
        private set

    // Replaces the whole list and clears focus and reorder mode, because old indices may not point
    // at the same channels any more.
    fun submitList(newItems: List<Item>) {
        items = newItems.toMutableList()
        reorderIndex = -1
        focusedIndex = -1
        notifyDataSetChanged()
    }

    // Rebinds both the previously focused card and the new one so only the new card stays
    // activated.
    fun setFocused(index: Int) {
        val old = focusedIndex
        focusedIndex = index
        if (old >= 0) notifyItemChanged(old)
        if (index >= 0) notifyItemChanged(index)
    }

    // Focus moves to the reordered card, so it stays highlighted after exitReorder.
    fun enterReorder(index: Int) {
        val old = reorderIndex
        reorderIndex = index
        focusedIndex = index
        if (old >= 0) notifyItemChanged(old)
        if (index >= 0) notifyItemChanged(index)
    }

    // focusedIndex is left unchanged, so the card stays activated through its focus after its
    // overlay is hidden.
    fun exitReorder() {
        val old = reorderIndex
        reorderIndex = -1
        if (old >= 0) notifyItemChanged(old)
    }

    /**
     * Yukarı al — 5 col grid'de bir önceki satırdaki aynı sütuna swap eder.
     * Position bir üst satır aynı sütunu (idx - 5) bekler. Sınır aşılıyorsa
     * sessizce hiçbir şey yapılmaz ve mevcut index döner.
     */
    fun moveUp(index: Int): Int {
        // For example, index 7 gives newIdx 2, the same column one row up; indices 0 to 4 return
        // unchanged.
        val newIdx = index - FAV_COVER_SPAN_COUNT
        if (newIdx < 0) return index
        val tmp = items[newIdx]
        items[newIdx] = items[index]
        items[index] = tmp
        // A swap is sent as two moves. Moving 7 to 2 shifts the old items 2..6 to 3..7, so the
        // displaced item is now at newIdx + 1, and moving it to 7 puts it in place while every
        // other position ends where it started.
        notifyItemMoved(index, newIdx)
        notifyItemMoved(newIdx + 1, index)
        reorderIndex = newIdx
        focusedIndex = newIdx
        return newIdx
    }

    /** Aşağı al — bir sonraki satırdaki aynı sütunla swap. */
    fun moveDown(index: Int): Int {
        // For example, index 2 with 9 items gives 7 and swaps; index 5 gives 10, which is not
        // below 9, so nothing changes.
        val newIdx = index + FAV_COVER_SPAN_COUNT
        if (newIdx >= items.size) return index
        val tmp = items[newIdx]
        items[newIdx] = items[index]
        items[index] = tmp
        // Mirror of moveUp: after the first move the displaced item sits at newIdx - 1 and goes
        // back to index.
        notifyItemMoved(index, newIdx)
        notifyItemMoved(newIdx - 1, index)
        reorderIndex = newIdx
        focusedIndex = newIdx
        return newIdx
    }

    /** Sola al — soldaki komsuyla swap; focus yeni index'e gecer. */
    fun moveLeft(index: Int): Int {
        if (index <= 0) return index
        // 5-col grid'de satir basinda (col==0) sol tasinamaz.
        if (index % FAV_COVER_SPAN_COUNT == 0) return index
        val newIdx = index - 1
        val tmp = items[newIdx]
        items[newIdx] = items[index]
        items[index] = tmp
        notifyItemMoved(index, newIdx)
        reorderIndex = newIdx
        focusedIndex = newIdx
        return newIdx
    }

    /** Saga al — sagdaki komsuyla swap; focus yeni index'e gecer. */
    fun moveRight(index: Int): Int {
        if (index >= items.size - 1) return index
        // 5-col grid'de satir sonunda (col==4) sag tasinamaz.
        if ((index + 1) % FAV_COVER_SPAN_COUNT == 0) return index
        val newIdx = index + 1
        val tmp = items[newIdx]
        items[newIdx] = items[index]
        items[index] = tmp
        notifyItemMoved(index, newIdx)
        reorderIndex = newIdx
        focusedIndex = newIdx
        return newIdx
    }

    /** Sil — kanali listeden kaldır; siradaki index'te focus ver. */
    fun removeAt(index: Int): Int {
        // An out-of-range index changes nothing and is returned as is.
        if (index !in items.indices) return index
        items.removeAt(index)
        reorderIndex = -1
        // The item that slid into the removed slot gets focus, or the new last item if the last
        // one was removed: with 3 items, removing index 2 gives 1. When the list becomes empty
        // this still returns 0 while focusedIndex becomes -1.
        val newFocus = index.coerceAtMost((items.size - 1).coerceAtLeast(0))
        focusedIndex = if (items.isEmpty()) -1 else newFocus
        notifyItemRemoved(index)
        return newFocus
    }

    // Returns null instead of throwing for an index outside the list.
    fun getItem(index: Int): Item? = items.getOrNull(index)

    /** Sıralanmış kanal numaralarını döner. */
    fun getChannelNumbers(): List<Int> = items.map { it.channel.channelNumber }

    /** Iki gecerli pozisyondaki ogeleri yer degistirir. */
    fun onItemMove(fromPos: Int, toPos: Int): Boolean {
        // Swaps the two entries and reports a single move; returns false and changes nothing if
        // either position is outside the list.
        if (fromPos in items.indices && toPos in items.indices) {
            val tmp = items[fromPos]
            items[fromPos] = items[toPos]
            items[toPos] = tmp
            notifyItemMoved(fromPos, toPos)
            return true
        }
        return false
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_fav_cover, parent, false)
        return VH(v)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = items[position]
        val ch = item.channel
        val isReorderMode = position == reorderIndex
        val isFocused = position == focusedIndex

        holder.tvTitle.text = ch.name

        if (ch.logoUrl.isNullOrBlank()) {
            holder.ivCover.visibility = View.GONE
            holder.tvPlaceholder.visibility = View.VISIBLE
        } else {
            holder.ivCover.visibility = View.VISIBLE
            holder.tvPlaceholder.visibility = View.GONE
            // Coil loads the logo at size 128 and shows solid black if the load fails.
            holder.ivCover.load(ch.logoUrl) {
                size(128)
                crossfade(true)
                error(android.R.color.black)
            }
        }

        // Resume progress bar — watch progress varsa.
        val prog = item.progress
        // The bar shows only when both duration and position are positive. The fraction is scaled
        // to thousandths, so 0.42 becomes 420.
        if (prog != null && prog.durationMs > 0L && prog.positionMs > 0L) {
            holder.pbProgress.visibility = View.VISIBLE
            holder.pbProgress.progress = (prog.fraction * 1000f).toInt()
        } else {
            holder.pbProgress.visibility = View.GONE
        }

        // Watched indicator: fraction >= 0.9 → seen rengi, pozisyon >= 10 sn
        // → started rengi, aksi halde gizli.
        val ctx = holder.itemView.context
        // The watched check comes first, so a fraction of 0.95 gets the "seen" tint even when the
        // position also passes 10 seconds. Neither branch checks durationMs, unlike the progress
        // bar.
        if (prog != null && prog.fraction >= WATCHED_THRESHOLD) {
            holder.ivWatched.visibility = View.VISIBLE
            ImageViewCompat.setImageTintList(
                holder.ivWatched,
                ColorStateList.valueOf(ContextCompat.getColor(ctx, R.color.vod_watched_seen))
            )
        } else if (prog != null && prog.positionMs >= STARTED_MIN_MS) {
            holder.ivWatched.visibility = View.VISIBLE
            ImageViewCompat.setImageTintList(
                holder.ivWatched,
                ColorStateList.valueOf(ContextCompat.getColor(ctx, R.color.vod_watched_started))
            )
        } else {
            holder.ivWatched.visibility = View.GONE
        }

        holder.reorderOverlay.visibility = if (isReorderMode) View.VISIBLE else View.GONE
        // Focus veya reorder bu kart için aktif → activated; reorder → selected.
        holder.contentView.isActivated = isFocused || isReorderMode
        holder.contentView.isSelected = isReorderMode

        // Click dinleyicileri fresh position ile.
        holder.contentView.setOnClickListener { onClick(holder.adapterPosition) }
        holder.contentView.setOnLongClickListener {
            onLongClick(holder.adapterPosition); true
        }

        holder.tvArrowUp.setOnClickListener { onMoveUp(holder.adapterPosition) }
        holder.tvArrowDown.setOnClickListener { onMoveDown(holder.adapterPosition) }
        holder.tvArrowLeft.setOnClickListener { onMoveLeft(holder.adapterPosition) }
        holder.tvArrowRight.setOnClickListener { onMoveRight(holder.adapterPosition) }
        holder.tvDelete.setOnClickListener { onDelete(holder.adapterPosition) }
    }

    override fun getItemCount(): Int = items.size

    // Looks up each child view once per inflated card, so binding does no findViewById calls.
    class VH(view: View) : RecyclerView.ViewHolder(view) {
        val ivCover: ImageView = view.findViewById(R.id.iv_fav_cover)
        val tvPlaceholder: TextView = view.findViewById(R.id.tv_fav_cover_placeholder)
        val pbProgress: ProgressBar = view.findViewById(R.id.pb_fav_progress)
        val ivWatched: ImageView = view.findViewById(R.id.iv_fav_watched)
        val tvTitle: TextView = view.findViewById(R.id.tv_fav_title)
        val contentView: View = view.findViewById(R.id.fav_cover_content)
        val reorderOverlay: View = view.findViewById(R.id.fav_cover_reorder_overlay)
        val tvArrowUp: TextView = view.findViewById(R.id.tv_fav_cover_arrow_up)
        val tvArrowDown: TextView = view.findViewById(R.id.tv_fav_cover_arrow_down)
        val tvArrowLeft: TextView = view.findViewById(R.id.tv_fav_cover_arrow_left)
        val tvArrowRight: TextView = view.findViewById(R.id.tv_fav_cover_arrow_right)
        val tvDelete: TextView = view.findViewById(R.id.tv_fav_cover_delete)
    }
}
