package com.brilato.coldplayer.ui.vod

import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import coil.Coil
import coil.request.ImageRequest
import com.brilato.coldplayer.R
import com.brilato.coldplayer.data.db.dao.WatchProgressDao
import com.brilato.coldplayer.data.playlist.model.Channel

/**
 * M3U (VOD / dizi) ekranı için ızgara adaptörü.
 *
 * TEK, düz liste: başlık hücreleri ve kapak hücreleri ayrı view type'lar.
 */
class VodCoverAdapter(
    private val onSelect: (Int, Item) -> Unit,
    private val onLongPress: (Int, Item) -> Unit,
) : ListAdapter<VodCoverAdapter.Row, RecyclerView.ViewHolder>(DIFF) {

    /** Liste satırı: bölüm başlığı (tıklanamaz) ya da kapak. */
    sealed class Row {
        data class Header(val title: String) : Row()
        data class Cover(val item: Item) : Row()
    }

    /** Kapak başına kanal ve izleme ilerlemesi. */
    data class Item(val channel: Channel, val progress: WatchProgressDao.Progress?)

    /**
     * -1 means no cover is focused.
     */
    private var focusedAdapterPos: Int = -1

    /** i'inci kapak satırının adaptör pozisyonu → kapak indeksi ve tersi. */
    private var coverIndexToAdapterPos: List<Int> = emptyList()
    private var adapterPosToCoverIndex: Map<Int, Int> = emptyMap()

    /** Listedeki KAPAK hücre sayısı. */
    var coverCount = 0
        private set

    /** Favori olarak işaretlenmiş KANAL numaraları. Yalnız [updateFavorites] ile güncellenir. */
    var favoriteNumbers: Set<Int> = emptySet()
        private set

    override fun getItemViewType(position: Int): Int =
        if (getItem(position) is Row.Header) TYPE_HEADER else TYPE_COVER

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        if (viewType == TYPE_HEADER) {
            HeaderVH(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_vod_section_header, parent, false)
            )
        } else {
            CoverVH(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_vod_cover, parent, false)
            )
        }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (val row = getItem(position)) {
            is Row.Header -> (holder as HeaderVH).bind(row)
            is Row.Cover -> (holder as CoverVH).bind(row)
        }
    }

    /** Liste değişince kapak ↔ adaptör pozisyonu eşlemelerini yeniden kur; odaklı pozisyon
     *  artık bir kapak değilse odağı sıfırla. */
    override fun onCurrentListChanged(previousList: MutableList<Row>, currentList: MutableList<Row>) {
        coverIndexToAdapterPos = currentList.mapIndexedNotNull { adapterPos, row ->
            if (row is Row.Cover) adapterPos else null
        }
        // This counts covers only, so header rows never count toward coverCount.
        coverCount = coverIndexToAdapterPos.size
        adapterPosToCoverIndex = coverIndexToAdapterPos.withIndex().associate { (coverIdx, adapterPos) ->
            adapterPos to coverIdx
        }
        // If the focused row was removed or became a header, -1 stops a later setFocused or
        // clearFocus from notifying a position that is no longer a cover.
        if (focusedAdapterPos !in adapterPosToCoverIndex) focusedAdapterPos = -1
    }

    /** i'inci KAPAĞIN adaptör pozisyonu; `-1` aralık dışı. (Başlık satırları atlanır.) */
    fun adapterPositionForCover(coverIndex: Int): Int =
        coverIndexToAdapterPos.getOrElse(coverIndex) { -1 }

    /** Bir adaptör pozisyonunu kapak indeksine çevir (kapak değilse `-1`). */
    fun coverIndexForAdapterPosition(position: Int): Int =
        adapterPosToCoverIndex[position] ?: -1

    /** i'inci kapağın öğesi; geçersiz indekste `null`. */
    fun safeGetCover(coverIndex: Int): Item? {
        val pos = adapterPositionForCover(coverIndex)
        if (pos < 0) return null
        return (currentList[pos] as? Row.Cover)?.item
    }

    /** Bir kapağa odaklanmayı işaretle. */
    fun setFocused(coverIndex: Int) {
        val pos = adapterPositionForCover(coverIndex)
        // An out-of-range index or the already focused cover does nothing. Otherwise the old
        // position is also rebound so its highlight clears.
        if (pos < 0 || pos == focusedAdapterPos) return
        val old = focusedAdapterPos
        focusedAdapterPos = pos
        if (old >= 0) notifyItemChanged(old)
        notifyItemChanged(pos)
    }

    /** Odağı sıfırla. */
    fun clearFocus() {
        val old = focusedAdapterPos
        if (old < 0) return
        focusedAdapterPos = -1
        notifyItemChanged(old)
    }

    /** Favori setini güncelle; yalnız favori durumu değişen kapakları yeniden bağla. */
    fun updateFavorites(newFavNums: Set<Int>) {
        val old = favoriteNumbers
        favoriteNumbers = newFavNums
        // old ve new'in simetrik farkı: kalkan ve eklenen favoriler.
        val changed = mutableSetOf<Int>().apply {
            // For example, old {1, 2} and new {2, 3} give changed {1, 3}.
            addAll(old.filterTo(mutableSetOf()) { it !in newFavNums })
            addAll(newFavNums.filterTo(mutableSetOf()) { it !in old })
        }
        if (changed.isEmpty()) return
        currentList.forEachIndexed { adapterPos, row ->
            val cover = row as? Row.Cover ?: return@forEachIndexed
            // Every cover with a changed number is rebound, including several covers that share
            // one number.
            if (cover.item.channel.channelNumber in changed) notifyItemChanged(adapterPos)
        }
    }

    /**
     * This takes a cover index, not an adapter position.
     */
    fun safeGet(idx: Int): Item? = safeGetCover(idx)

    // ── ViewHolders ───────────────────────────────────────────────────────

    inner class HeaderVH(v: View) : RecyclerView.ViewHolder(v) {
        private val tvHeader: TextView = v.findViewById(R.id.tv_vod_section_header)

        /** Başlık tıklanamaz ve odaklanamaz. */
        init {
            // Headers are never focusable, so D-pad focus moves between covers only.
            v.isFocusable = false
            v.isFocusableInTouchMode = false
            v.isClickable = false
            v.isLongClickable = false
        }

        fun bind(row: Row.Header) {
            tvHeader.text = row.title
        }
    }

    inner class CoverVH(v: View) : RecyclerView.ViewHolder(v) {
        val ivCover: ImageView = v.findViewById(R.id.iv_vod_cover)
        val tvPlaceholder: TextView = v.findViewById(R.id.tv_vod_cover_placeholder)
        val pbProgress: ProgressBar = v.findViewById(R.id.pb_vod_progress)
        val ivWatched: ImageView = v.findViewById(R.id.iv_vod_watched)
        val tvFav: TextView = v.findViewById(R.id.tv_vod_fav)
        val tvRating: TextView = v.findViewById(R.id.tv_vod_rating)
        val tvTitle: TextView = v.findViewById(R.id.tv_vod_title)

        init {
            v.setOnClickListener {
                // The position is read at click time, so a cover the list moved without a rebind
                // still acts on the item it shows now. A header or stale position gives -1.
                val coverIndex = coverIndexForAdapterPosition(bindingAdapterPosition)
                if (coverIndex >= 0) {
                    safeGetCover(coverIndex)?.let { onSelect(coverIndex, it) }
                }
            }
            v.setOnLongClickListener {
                val coverIndex = coverIndexForAdapterPosition(bindingAdapterPosition)
                if (coverIndex >= 0) {
                    safeGetCover(coverIndex)?.let { onLongPress(coverIndex, it) }
                }
                // Returning true consumes the long press, so no click follows it.
                true
            }
        }

        fun bind(row: Row.Cover) {
            val vod = row.item
            val ch = vod.channel
            tvTitle.text = ch.name

            // Logo varsa kapak olarak yükle; yoksa yer tutucuyu göster.
            if (!ch.logoUrl.isNullOrBlank()) {
                ivCover.visibility = View.VISIBLE
                tvPlaceholder.visibility = View.GONE
                Coil.imageLoader(ivCover.context).enqueue(
                    ImageRequest.Builder(ivCover.context)
                        .data(ch.logoUrl)
                        .target(ivCover)
                        .size(128)
                        .crossfade(true)
                        .error(android.R.color.black)
                        .build(),
                )
            } else {
                // The cover is hidden when there is no logo, so a recycled holder does not show
                // the previous item's image.
                ivCover.visibility = View.GONE
                tvPlaceholder.visibility = View.VISIBLE
            }

            val prog = vod.progress
            // İlerleme çubuğu yalnız süre ve konum bilindiğinde gösterilir.
            if (prog != null && prog.durationMs > 0 && prog.positionMs > 0) {
                pbProgress.visibility = View.VISIBLE
                // The fraction is scaled to thousandths. For example, 0.425 gives 425.
                pbProgress.progress = (prog.fraction * 1000).toInt()
            } else {
                pbProgress.visibility = View.GONE
            }

            // "İzlendi" / "izlemeye başlandı" rozeti.
            val ctx = itemView.context
            // The watched check comes first. At a fraction of 0.95 the first branch wins, so a
            // finished item never gets the "started" tint.
            when {
                prog != null && prog.fraction >= WATCHED_THRESHOLD -> {
                    ivWatched.visibility = View.VISIBLE
                    ImageViewCompat.setImageTintList(
                        ivWatched,
                        ColorStateList.valueOf(ContextCompat.getColor(ctx, R.color.vod_watched_seen)),
                    )
                }
                // This checks position only, so 9_999 ms shows no badge and 10_000 ms does.
                prog != null && prog.positionMs >= STARTED_MIN_MS -> {
                    ivWatched.visibility = View.VISIBLE
                    ImageViewCompat.setImageTintList(
                        ivWatched,
                        ColorStateList.valueOf(ContextCompat.getColor(ctx, R.color.vod_watched_started)),
                    )
                }
                else -> ivWatched.visibility = View.GONE
            }

            // Boş ya da "0" olmayan derecelendirmeyi göster.
            val rating = ch.rating?.takeIf { it.isNotBlank() && it != "0" }
            if (rating != null) {
                tvRating.visibility = View.VISIBLE
                tvRating.text = "★ $rating"
            } else {
                tvRating.visibility = View.GONE
            }

            tvFav.visibility = if (ch.channelNumber in favoriteNumbers) View.VISIBLE else View.GONE
            // Holders are recycled, so the highlight is set on every bind. A stale holder would
            // otherwise keep the old focus look.
            itemView.isActivated = focusedAdapterPos >= 0 && position == focusedAdapterPos
        }
    }

    companion object {
        const val TYPE_COVER = 1
        const val TYPE_HEADER = 0

        private val DIFF: DiffUtil.ItemCallback<Row> = object : DiffUtil.ItemCallback<Row>() {
            // Headers match by title and covers by channel number, so two headers with the same
            // title count as the same item.
            override fun areItemsTheSame(oldItem: Row, newItem: Row): Boolean = when {
                oldItem is Row.Header && newItem is Row.Header -> oldItem.title == newItem.title
                oldItem is Row.Cover && newItem is Row.Cover ->
                    oldItem.item.channel.channelNumber == newItem.item.channel.channelNumber
                else -> false
            }

            override fun areContentsTheSame(oldItem: Row, newItem: Row): Boolean {
                // Rows are data classes, so a change in watch progress counts as a content change
                // and rebinds the cover. Favorite state is not part of a row, so updateFavorites
                // notifies those covers itself.
                return oldItem == newItem
            }
        }
    }
}

/** Bir filmin "izlenmeye başladı" sayılması için gereken asgari izleme süresi. */
private const val STARTED_MIN_MS = 10_000L

/** Bir filmin "izlendi" sayılması için gereken, süresine göre tamamlanma oranı eşiği. */
private const val WATCHED_THRESHOLD = 0.90f
