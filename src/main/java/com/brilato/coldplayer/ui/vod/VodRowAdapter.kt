package com.brilato.coldplayer.ui.vod

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.brilato.coldplayer.R
import com.brilato.coldplayer.data.playlist.model.Channel

/**
 * Yatay kaydırmalı satırları barındıran dikey liste.
 *
 * Her satır:
 *   - Başlık (TextView)
 *   - Yatay RV — kapaklar yan yana
 *
 * Satır türleri: RECENTLY_WATCHED, NEWLY_ADDED, TOP_RATED, FAVORITES, GROUP.
 *
 * Cover focus değişiminde outer host `onCoverFocus(rowIdx, channel)` çağırır.
 * Seçim de `onCoverSelect(rowIdx, channel)`.
 */
class VodRowAdapter(
    private val onCoverFocus: (rowIndex: Int, ch: Channel) -> Unit,
    private val onCoverSelect: (rowIndex: Int, ch: Channel) -> Unit,
    private val onCoverLongPress: ((rowIndex: Int, ch: Channel) -> Unit)? = null
) : ListAdapter<VodRowAdapter.Row, VodRowAdapter.RowVH>(DIFF) {

    /** Mevcut yatay satır. [items] her eleman bir kapak. */
    data class Row(
        val title: String,
        val kind: RowKind,
        val items: List<VodCoverRowAdapter.Item>
    )

    enum class RowKind { RECENTLY_WATCHED, NEWLY_ADDED, TOP_RATED, FAVORITES, GROUP }

    /** rowIndex → daha önce oluşturulmuş yatay RV adapter'ı; tazele için. */
    private val coverAdapters = mutableMapOf<Int, VodCoverRowAdapter>()

    /** Bağlı (henüz geri dönüştürülmemiş) satır holder'ları; liste değişince anahtarları yenilemek için. */
    private val boundRows = mutableSetOf<RowVH>()

    /** Aktif favori numaraları — yatay satırlardaki kapak badge'leri için. */
    var favoriteNumbers: Set<Int> = emptySet()
        private set

    fun updateFavorites(newFavNums: Set<Int>) {
        favoriteNumbers = newFavNums
        // Only adapters of currently bound rows are updated here; rows bound later read
        // favoriteNumbers in bind.
        coverAdapters.values.forEach { it.updateFavorites(newFavNums) }
    }

    /** Belirli bir satırdaki yatay RV'ye `setFocused(idx)` çağırabilmek için. */
    fun coverAdapterAt(rowIndex: Int): VodCoverRowAdapter? = coverAdapters[rowIndex]

    /** Belirli kapağa focus vermek için. */
    fun focusCover(rowIndex: Int, colIndex: Int) {
        coverAdapters[rowIndex]?.setFocused(colIndex)
    }

    /** Odaklanmış hücrenin kanalı. */
    fun focusedChannelAt(rowIndex: Int): Channel? = coverAdapters[rowIndex]?.focusedChannel()

    /** Bir satırdaki kolon sayısı. */
    fun coverCountAt(rowIndex: Int): Int = coverAdapters[rowIndex]?.itemCount ?: 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RowVH {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_vod_row, parent, false)
        return RowVH(v)
    }

    override fun onBindViewHolder(holder: RowVH, position: Int) {
        holder.bind(getItem(position), position)
        boundRows.add(holder)
    }

    override fun onCurrentListChanged(previousList: MutableList<Row>, currentList: MutableList<Row>) {
        val current = boundRows.mapNotNull { h ->
            val a = h.coverAdapter
            val p = h.adapterPosition
            if (a != null && p != RecyclerView.NO_POSITION) p to a else null
        }
        coverAdapters.clear()
        coverAdapters.putAll(current)
    }

    override fun onViewRecycled(holder: RowVH) {
        boundRows.remove(holder)
        // The holder's own cover adapter entry is dropped, so recycled rows stop
        // appearing in coverAdapterAt, focusCover and coverCountAt.
        holder.coverAdapter?.let { a -> coverAdapters.values.removeAll { it === a } }
        holder.coverAdapter = null
        super.onViewRecycled(holder)
    }

    inner class RowVH(v: View) : RecyclerView.ViewHolder(v) {
        private val tvTitle: TextView = v.findViewById(R.id.tv_row_title)
        private val rvCovers: RecyclerView = v.findViewById(R.id.rv_row_covers)
        var coverAdapter: VodCoverRowAdapter? = null

        init {
            // Başlık non-focusable — D-pad focus chain başlıkları atlar,
            // yalnızca yatay kapak RV'si gezer.
            tvTitle.isFocusable = false
            tvTitle.isFocusableInTouchMode = false
            rvCovers.itemAnimator = null
        }

        fun bind(row: Row, rowPos: Int) {
            tvTitle.text = row.title

            val childAdapter = VodCoverRowAdapter(
                onFocus = { ch -> adapterPosition.takeIf { it != RecyclerView.NO_POSITION }?.let { onCoverFocus(it, ch) } },
                onSelect = { ch -> adapterPosition.takeIf { it != RecyclerView.NO_POSITION }?.let { onCoverSelect(it, ch) } },
                onLongPress = onCoverLongPress?.let { cb -> { ch -> adapterPosition.takeIf { it != RecyclerView.NO_POSITION }?.let { cb(it, ch) } } }
            )
            // Favorites are set before submitList so the first cover bind already shows the
            // current badges.
            childAdapter.updateFavorites(favoriteNumbers)
            childAdapter.submitList(row.items)
            // Keyed by bind position, re-keyed after list changes: a rebind at the same index
            // replaces the earlier cover adapter.
            coverAdapters[rowPos] = childAdapter
            coverAdapter = childAdapter

            rvCovers.layoutManager = CoverRowLayoutManager(itemView.context)
            rvCovers.adapter = childAdapter
        }
    }

    companion object {
        private val DIFF = object : DiffUtil.ItemCallback<Row>() {
            // Rows count as the same when kind and title match. Two rows sharing both are treated
            // as one item.
            override fun areItemsTheSame(a: Row, b: Row) =
                a.kind == b.kind && a.title == b.title
            // Data class equality also compares items, so any cover change rebinds the row.
            override fun areContentsTheSame(a: Row, b: Row) = a == b
        }
    }
}
