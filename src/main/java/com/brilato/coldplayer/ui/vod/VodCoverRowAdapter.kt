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
import coil.load
import com.brilato.coldplayer.R
import com.brilato.coldplayer.data.db.dao.WatchProgressDao
import com.brilato.coldplayer.data.playlist.model.Channel

/**
 * Compared with Progress.fraction in bind; a fraction of 0.92 gives the seen tint, and this check
 * runs before the started check, so a finished item never shows the started tint.
 */
private const val WATCHED_THRESHOLD = 0.9f     // bu orandan sonra "izlendi"
/**
 * Only reached when fraction is below the watched threshold: positionMs 12_000 gives the started
 * tint, while 8_000 hides the badge.
 */
private const val STARTED_MIN_MS = 10_000L     // bundan sonra "başladı" rozeti

/**
 * Yatay tek sıralı VOD kapak satırı adaptörü. İçerik + (varsa) izleme ilerlemesi
 * rozetleri gösterir.
 *
 * Görsel kaynağı: [Channel.logoUrl].
 *
 * Rozetler:
 *  - izleme ilerleme çubuğu
 *  - izlendi / başladı rozeti (progress >= [WATCHED_THRESHOLD] veya konum >= [STARTED_MIN_MS])
 *  - ★ rating
 *  - favori işareti
 */
class VodCoverRowAdapter(
    private val onFocus: (Channel) -> Unit,
    private val onSelect: (Channel) -> Unit,
    private val onLongPress: ((Channel) -> Unit)? = null
) : ListAdapter<VodCoverRowAdapter.Item, VodCoverRowAdapter.CoverVH>(DIFF) {

    /**
     * Equality of this data class drives areContentsTheSame, so a change to any Channel or
     * Progress field rebinds that card.
     */
    data class Item(
        val channel: Channel,
        val progress: WatchProgressDao.Progress?
    )

    // Canlı RecyclerView referansı: layout geçişindeyken (isComputingLayout)
    // bildirimler bir sonraki döngüye ertelenir.
    private var rv: RecyclerView? = null

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        // Kept so updateViewActivated and safeNotifyItemChanged can reach the live list and its
        // view holders.
        rv = recyclerView
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        // Cleared on detach, so updateViewActivated does nothing and safeNotifyItemChanged
        // notifies directly from then on.
        rv = null
    }

    /**
     * Layout geçişini güvenli şekilde geçerek [position] öğesini bildir.
     * Liste dışındaki pozisyonlar yok sayılır; layout geçişindeyse bildirim `post{}` ile ertelenir.
     */
    private fun safeNotifyItemChanged(position: Int) {
        if (position !in 0 until currentList.size) return
        val recyclerView = rv
        if (recyclerView != null && recyclerView.isComputingLayout) {
            recyclerView.post { notifyItemChanged(position) }
        } else {
            notifyItemChanged(position)
        }
    }

    /**
     * Matched against Channel.channelNumber in bind; the private setter leaves updateFavorites as
     * the only writer.
     */
    var favoriteNumbers: Set<Int> = emptySet()
        private set

    // D-pad kalıcı odağı için `isActivated` durumunu yöneten pozisyon.
    private var focusedPos: Int = -1

    fun updateFavorites(newFavNums: Set<Int>) {
        val old = favoriteNumbers
        favoriteNumbers = newFavNums
        // The new set is stored before this check, so an equal set returns without rebinding any
        // card.
        if (old == newFavNums) return
        // Every card is rebound because any card's favorite mark may have changed; with an empty
        // list the count is 0.
        notifyItemRangeChanged(0, currentList.size)
    }

    fun setFocused(position: Int) {
        // Ignores out-of-range and repeated positions; the old card is deactivated before the new
        // one is activated.
        if (position !in 0 until currentList.size || position == focusedPos) return
        val old = focusedPos
        focusedPos = position
        updateViewActivated(old, false)
        updateViewActivated(position, true)
    }

    private fun updateViewActivated(position: Int, activated: Boolean) {
        val recyclerView = rv ?: return
        // Only holders currently laid out are found; cards off screen get their flag later from
        // bind comparing against focusedPos.
        recyclerView.findViewHolderForAdapterPosition(position)?.itemView?.isActivated = activated
    }

    fun clearFocus() {
        val old = focusedPos
        // A value of -1 means no card holds focus, so there is nothing to deactivate.
        if (old < 0) return
        focusedPos = -1
        updateViewActivated(old, false)
    }

    /**
     * Returns null when nothing is focused or when the list has shrunk below the stored position.
     */
    fun focusedChannel(): Channel? =
        if (focusedPos in 0 until currentList.size) currentList[focusedPos].channel else null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CoverVH {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_vod_cover, parent, false)
        // A fixed 160 dp card width converted to pixels: at density 2.0 this gives 320 px, and the
        // height follows the content.
        val widthPx = (160 * parent.context.resources.displayMetrics.density).toInt()
        v.layoutParams = ViewGroup.LayoutParams(widthPx, ViewGroup.LayoutParams.WRAP_CONTENT)
        return CoverVH(v)
    }

    override fun onBindViewHolder(holder: CoverVH, position: Int) {
        // The position is passed so bind can restore the activated highlight by comparing it with
        // focusedPos.
        holder.bind(getItem(position), position)
    }

    inner class CoverVH(v: View) : RecyclerView.ViewHolder(v) {
        private val ivCover: ImageView = v.findViewById(R.id.iv_vod_cover)
        private val tvPlaceholder: TextView = v.findViewById(R.id.tv_vod_cover_placeholder)
        private val tvTitle: TextView = v.findViewById(R.id.tv_vod_title)
        private val pbProgress: ProgressBar = v.findViewById(R.id.pb_vod_progress)
        private val ivWatched: ImageView = v.findViewById(R.id.iv_vod_watched)
        private val tvRating: TextView = v.findViewById(R.id.tv_vod_rating)
        private val tvFav: TextView = v.findViewById(R.id.tv_vod_fav)

        init {
            // Tıklama + odak + uzun basma doğrudan view listener'ları üzerinden yürür.
            v.setOnClickListener {
                // A holder being removed reports NO_POSITION, so the click is dropped; otherwise
                // focus is stored first, then onFocus and onSelect run in that order.
                val pos = adapterPosition
                if (pos != RecyclerView.NO_POSITION) {
                    this@VodCoverRowAdapter.setFocused(pos)
                    onFocus(currentList[pos].channel)
                    onSelect(currentList[pos].channel)
                }
            }
            v.setOnLongClickListener {
                val pos = adapterPosition
                if (pos != RecyclerView.NO_POSITION) this@VodCoverRowAdapter.onLongPress?.invoke(currentList[pos].channel)
                // Returning true consumes the long press even when onLongPress is null.
                true
            }
            v.setOnFocusChangeListener { _, hasFocus ->
                val pos = adapterPosition
                if (pos != RecyclerView.NO_POSITION) {
                    if (hasFocus) {
                        this@VodCoverRowAdapter.setFocused(pos)   // odağı tut + isActivated güncelle
                        onFocus(currentList[pos].channel)
                    }
                    // Set on both gain and loss from focusedPos, so the highlight matches the
                    // stored position until another card takes it or clearFocus runs.
                    itemView.isActivated = (pos == this@VodCoverRowAdapter.focusedPos)
                }
            }
        }

        fun bind(item: Item, position: Int) {
            val ch = item.channel
            // Every branch below sets visibility explicitly, because recycled holders keep the
            // state of the card they showed before.
            tvTitle.text = ch.name

            // Kapak: logoUrl varsa yüklenir, yoksa placeholder görünür.
            if (!ch.logoUrl.isNullOrBlank()) {
                ivCover.visibility = View.VISIBLE
                tvPlaceholder.visibility = View.GONE
                // Decoding is limited to 256 px, and a failed load shows black instead of the
                // cover.
                ivCover.load(ch.logoUrl) {
                    size(256)
                    crossfade(true)
                    error(android.R.color.black)
                }
            } else {
                ivCover.visibility = View.GONE
                tvPlaceholder.visibility = View.VISIBLE
            }

            // Progress — yalnız hem positionMs hem durationMs pozitifken göster.
            val p = item.progress
            // Null progress, zero duration or zero position hides the bar.
            if (p != null && p.durationMs > 0 && p.positionMs > 0) {
                pbProgress.visibility = View.VISIBLE
                // The fraction is scaled to thousandths, so 0.45 sets the bar to 450.
                pbProgress.progress = (p.fraction * 1000).toInt()
            } else {
                pbProgress.visibility = View.GONE
            }

            // Durum rozeti — bitti / başladı / yeni.
            val cx = itemView.context
            // The cases are tried in order, and a null progress falls through to hiding the badge.
            when {
                p != null && p.fraction >= WATCHED_THRESHOLD -> {
                    ivWatched.visibility = View.VISIBLE
                    ImageViewCompat.setImageTintList(ivWatched, ColorStateList.valueOf(
                        ContextCompat.getColor(cx, R.color.vod_watched_seen)))
                }
                p != null && p.positionMs >= STARTED_MIN_MS -> {
                    ivWatched.visibility = View.VISIBLE
                    ImageViewCompat.setImageTintList(ivWatched, ColorStateList.valueOf(
                        ContextCompat.getColor(cx, R.color.vod_watched_started)))
                }
                else -> ivWatched.visibility = View.GONE
            }

            // Rating — "6.6" veya "" veya "0" gelebilir; geçerli değilse gizle.
            val r = ch.rating?.takeIf { it.isNotBlank() && it != "0" }
            if (r != null) {
                tvRating.visibility = View.VISIBLE
                // A rating of "6.6" is shown as "★ 6.6".
                tvRating.text = "★ $r"
            } else {
                tvRating.visibility = View.GONE
            }

            // Favori işareti
            tvFav.visibility = if (ch.channelNumber in favoriteNumbers) View.VISIBLE else View.GONE

            // Yeniden-bağlan: yatayda kart geri dönüşümlenince seçili olanı yine vurgula.
            itemView.isActivated = (position == focusedPos)
        }
    }

    companion object {
        /**
         * Cards are matched by channelNumber, so two channels with the same number count as one
         * item for moves, while any field change counts as changed content.
         */
        private val DIFF = object : DiffUtil.ItemCallback<Item>() {
            override fun areItemsTheSame(a: Item, b: Item) =
                a.channel.channelNumber == b.channel.channelNumber
            override fun areContentsTheSame(a: Item, b: Item) = a == b
        }
    }
}
