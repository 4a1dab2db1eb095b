package com.brilato.coldplayer.ui.livetv

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.brilato.coldplayer.R
import com.brilato.coldplayer.data.epg.model.EpgProgram
import com.brilato.coldplayer.data.playlist.model.Channel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.roundToInt

/**
 * Adapter for the fullscreen EPG rows.
 *
 * Each row holds a SyncHorizontalScrollView containing one View per program slot,
 * positioned with an explicit leftMargin = gap_px and width = prog_px so that
 * programs of all rows are spatially aligned on the time axis.
 *
 * A single horizontal scroll offset is shared between all visible rows via
 * [EpgScrollCoordinator] so times line up horizontally across the full width.
 */
class FullscreenEpgAdapter(
    private val coordinator: EpgScrollCoordinator,
    /** Width of one minute in dp. */
    private val dpPerMinute: Float,
    /** Left edge of the EPG window in ms (used to compute pixel offsets). */
    private val windowStartMs: Long,
    /** Right edge of the EPG window in ms. */
    private val windowEndMs: Long,
    private val onTileFocused: (Channel, EpgProgram) -> Unit = { _, _ -> },
    private val onTileClick: (Channel, EpgProgram) -> Unit = { _, _ -> }
) : RecyclerView.Adapter<FullscreenEpgAdapter.VH>() {

    private val rows = mutableListOf<RowData>()
    private val timeFmt = SimpleDateFormat("HH:mm", Locale.getDefault()).apply {
        timeZone = TimeZone.getDefault()
    }

    /** Index of the channel row currently selected. */
    var selectedChannelIndex: Int = -1
        private set

    /**
     * Index of the EPG tile focused within the [selectedChannelIndex] row.
     * -1 means no tile is focused, 0+ = tile index.
     */
    var selectedEpgColIndex: Int = -1
        private set

    /** True when D-pad focus is inside an EPG tile. */
    var focusInEpg: Boolean = false
        private set

    /**
     * Optional callback invoked once when the focused row's ViewHolder is bound.
     * It clears itself after firing.
     */
    var onFocusedRowBound: ((VH, Int) -> Unit)? = null

    data class RowData(
        val channel: Channel,
        val programs: List<EpgProgram>
    )

    // ─── Public API ───────────────────────────────────────────────────────────

    fun submitRows(data: List<RowData>, selectedChannelId: Long = -1L) {
        /**
         * The old list is copied before rows is cleared, because DiffUtil compares it with the new
         * data.
         */
        val old = rows.toList()
        rows.clear(); rows.addAll(data)
        /**
         * An unknown or default id selects row 0, not -1. This also happens when data is empty.
         */
        selectedChannelIndex = data.indexOfFirst { it.channel.id == selectedChannelId }
            .coerceAtLeast(0)
        selectedEpgColIndex  = -1
        focusInEpg           = false
        DiffUtil.calculateDiff(object : DiffUtil.Callback() {
            override fun getOldListSize()                         = old.size
            override fun getNewListSize()                         = data.size
            override fun areItemsTheSame(o: Int, n: Int)          =
                old[o].channel.id == data[n].channel.id
            // Data class equality compares the channel and the full program list, so any program
            // change rebinds the row.
            override fun areContentsTheSame(o: Int, n: Int)       =
                old[o] == data[n]
        }).dispatchUpdatesTo(this)
    }

    fun updatePrograms(rowIndex: Int, programs: List<EpgProgram>) {
        // A row index out of range is ignored without raising an error.
        if (rowIndex in rows.indices) {
            rows[rowIndex] = rows[rowIndex].copy(programs = programs)
            notifyItemChanged(rowIndex)
        }
    }

    /** Selects a channel row and moves focus out of the EPG tiles. */
    fun setSelectedChannel(index: Int) {
        val old = selectedChannelIndex
        focusInEpg          = false
        selectedEpgColIndex = -1
        selectedChannelIndex = index
        if (old >= 0) notifyItemChanged(old)
        // Passing -1 just clears the selection after the old row is redrawn.
        if (index >= 0) notifyItemChanged(index)
    }

    /** Moves EPG focus to the tile [colIndex] of row [rowIndex]. */
    fun setSelectedEpgTile(rowIndex: Int, colIndex: Int) {
        val oldRow = selectedChannelIndex
        selectedChannelIndex = rowIndex
        selectedEpgColIndex  = colIndex
        focusInEpg           = true
        // Redraw both old and new row so focus highlight moves correctly
        if (oldRow >= 0 && oldRow != rowIndex) notifyItemChanged(oldRow)
        notifyItemChanged(rowIndex)
        // Notify the callback for the newly focused tile
        val ch = rows.getOrNull(rowIndex)?.channel ?: return
        // The index refers to the filled list, so ch and prog may describe a placeholder program
        // with an empty channelId.
        val prog = getFilledPrograms(rowIndex).getOrNull(colIndex) ?: return
        onTileFocused(ch, prog)
    }

    /** Moves focus out of the EPG tiles. */
    fun clearEpgFocus() {
        focusInEpg          = false
        selectedEpgColIndex = -1
        if (selectedChannelIndex >= 0) notifyItemChanged(selectedChannelIndex)
    }

    fun getChannel(index: Int): Channel?    = rows.getOrNull(index)?.channel
    fun getPrograms(index: Int): List<EpgProgram> = rows.getOrNull(index)?.programs ?: emptyList()
    fun indexOf(channelId: Long): Int       = rows.indexOfFirst { it.channel.id == channelId }
    fun size(): Int                         = rows.size

    /**
     * Returns the scroll X (in pixels) for any tile, computed directly from the
     * program data, so it does not need the row's views to be attached.
     * Mirrors the filled-tile model so the result matches what `bind()` renders.
     */
    fun getTileScrollX(rowIndex: Int, colIndex: Int, density: Float): Int {
        val progs = getFilledPrograms(rowIndex)
        val prog  = progs.getOrNull(colIndex) ?: return 0
        val progStartMs = maxOf(prog.start, windowStartMs)
        // This uses the same clamped start as bind(), measured from windowStartMs. Example: 30
        // minutes in with dpPerMinute 4 and density 2 gives 240 px. A column index out of range
        // returns 0.
        return ((progStartMs - windowStartMs) / 60_000f * dpPerMinute * density).toInt()
    }

    // ─── RecyclerView ─────────────────────────────────────────────────────────

    override fun getItemCount() = rows.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_fs_epg_row, parent, false)
        return VH(v, parent.context)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val row           = rows[position]
        val isSelectedRow = (position == selectedChannelIndex)
        val epgFocusCol   = if (isSelectedRow && focusInEpg) selectedEpgColIndex else -1
        holder.bind(row, isSelectedRow, epgFocusCol, position)
        // Fire callback for the focused-row ViewHolder
        if (epgFocusCol >= 0) {
            // The callback is cleared before it runs, so it fires only once. It fires only for a
            // bind where an EPG tile has focus.
            onFocusedRowBound?.let { cb ->
                onFocusedRowBound = null
                cb(holder, epgFocusCol)
            }
        }
    }

    override fun onViewRecycled(holder: VH) {
        coordinator.unregister(holder.hsv)
        super.onViewRecycled(holder)
    }

    // ─── VH ──────────────────────────────────────────────────────────────────

    inner class VH(private val root: View, private val ctx: Context) :
        RecyclerView.ViewHolder(root) {

        val hsv      : SyncHorizontalScrollView = root.findViewById(R.id.hsv_epg_row)
        val llTiles  : LinearLayout             = root.findViewById(R.id.ll_epg_tiles)
        private val density = ctx.resources.displayMetrics.density

        fun bind(row: RowData, selectedRow: Boolean, epgFocusCol: Int, position: Int) {
            // The row registers on every bind and unregisters only in onViewRecycled, so this
            // row's scroll stays linked to the other rows while it is attached.
            coordinator.register(hsv)

            val programs = fillGaps(row.programs)
            val newCount = programs.size
            val pxPerMin = dpPerMinute * density
            val dividerPx = (density * 1).toInt()

            // Grow/shrink tile views to match program count
            while (llTiles.childCount > newCount) llTiles.removeViewAt(llTiles.childCount - 1)
            val inflater = LayoutInflater.from(ctx)
            for (i in llTiles.childCount until newCount) {
                val tile = inflater.inflate(R.layout.item_fs_epg_tile, llTiles, false)
                llTiles.addView(tile)
            }

            var prevEndPx = 0
            for (col in 0 until newCount) {
                val prog = programs[col]

                // ── Compute absolute pixel positions ──────────────────────
                val progStartMs = maxOf(prog.start, windowStartMs)
                val progEndMs   = minOf(prog.stop,  windowEndMs)
                val progStartPx = maxOf(((progStartMs - windowStartMs) / 60_000.0 * pxPerMin).roundToInt(), prevEndPx)
                val progEndPx   = ((progEndMs   - windowStartMs) / 60_000.0 * pxPerMin).roundToInt()
                // Both edges are rounded from absolute times, not from widths, so rounding errors
                // do not pile up along the row. Example: dpPerMinute 4 and density 2 give 8 px per
                // minute, so a 30-minute program is 240 px.
                val progWidthPx = (progEndPx - progStartPx).coerceAtLeast(1)
                // dividerPx is used as the right margin; subtract it from the tile width
                // so that accumulated view positions align with accumulated time positions.
                val tileVisW    = (progWidthPx - dividerPx).coerceAtLeast(1)
                // prevEndPx is the previous program's absolute end. Each tile takes tileVisW plus
                // a right margin of dividerPx, which adds up to progWidthPx, so the next tile
                // starts at progEndPx and the left margin only needs to cover real time gaps.
                val gapPx       = (progStartPx - prevEndPx).coerceAtLeast(0)
                prevEndPx       = progEndPx

                // ── Apply layout params to tile view ──────────────────────
                val tile = llTiles.getChildAt(col)
                val lp   = tile.layoutParams as LinearLayout.LayoutParams
                // Layout params are only reassigned when a value changed, so rebinding an
                // unchanged row does not request a new layout.
                if (lp.width != tileVisW || lp.leftMargin != gapPx || lp.rightMargin != dividerPx) {
                    lp.width       = tileVisW
                    lp.leftMargin  = gapPx
                    lp.rightMargin = dividerPx
                    tile.layoutParams = lp
                }

                // ── Title + time ──────────────────────────────────────────
                val tvTitle = tile.findViewById<TextView>(R.id.tv_epg_tile_title)
                val tvTime  = tile.findViewById<TextView>(R.id.tv_epg_tile_time)

                // Responsive content: show what fits in the visible tile width
                val tileWidthDp = progWidthPx.toFloat() / density
                if (tileWidthDp < 28f) {
                    // Too narrow — no text, colour-block only
                    tvTitle.text = ""
                    tvTime.visibility = View.GONE
                } else if (tileWidthDp < 72f) {
                    // Narrow — truncated title, no time
                    val maxChars = ((tileWidthDp - 16f) / 7f).toInt().coerceAtLeast(1)
                    tvTitle.text = prog.title.take(maxChars)
                    tvTime.visibility = View.GONE
                } else {
                    tvTitle.text = prog.title
                    tvTime.visibility = View.VISIBLE
                    tvTime.text = if (prog.channelId.isNotEmpty())
                        "${timeFmt.format(Date(prog.start))}–${timeFmt.format(Date(prog.stop))}"
                    else ""
                }

                val nowMs   = System.currentTimeMillis()
                // Placeholders are never marked as now-airing.
                val isNow   = prog.channelId.isNotEmpty() && prog.start <= nowMs && nowMs <= prog.stop

                // ── Colours ───────────────────────────────────────────────
                // Now-show = purple tint; regular = near-black.
                val tileBg = when {
                    isNow       -> Color.parseColor("#665429DA")   // now-show — purple
                    else        -> Color.parseColor("#88000000")   // near-black
                }
                tile.setBackgroundColor(tileBg)
                tvTitle.setTextColor(Color.parseColor("#EEFFFFFF"))  // always white
                tvTime.setTextColor(Color.parseColor("#88FFFFFF"))   // always dim white

                // ── Padding ───────────────────────────────────────────────
                // Now-show tiles get a little extra left padding
                val padPx = (6 * density).toInt()
                val leftPad = padPx + if (isNow) (1 * density).toInt() else 0
                tile.setPadding(leftPad, tile.paddingTop, padPx, tile.paddingBottom)

                // ── Listeners ─────────────────────────────────────────────
                tile.setOnClickListener { onTileClick(row.channel, prog) }
                tile.setOnFocusChangeListener { _, hasFocus ->
                    if (hasFocus) onTileFocused(row.channel, prog)
                }
            }
        }
    }

    // ─── Helpers ──────────────────────────────────────────────────────────────

    /**
     * Returns a complete list of EPG slots covering [windowStartMs, windowEndMs],
     * with the row's programs sorted by start time.
     * "–" placeholder slots are inserted for gaps (no EPG data).
     */
    fun getFilledPrograms(rowIndex: Int): List<EpgProgram> =
        fillGaps(rows.getOrNull(rowIndex)?.programs ?: emptyList())

    // Every gap before, between or after programs becomes a placeholder with an empty channelId,
    // which bind() uses to skip the time text and the now highlight. Example: window 10:00–12:00
    // with programs 10:30–11:00 and 11:30–12:30 gives placeholder 10:00–10:30, program,
    // placeholder 11:00–11:30, program; the cursor ends at 12:30, so no tail placeholder is added.
    private fun fillGaps(programs: List<EpgProgram>): List<EpgProgram> {
        // An empty row still yields one placeholder spanning the whole window, so every row has at
        // least one tile.
        if (programs.isEmpty()) {
            return listOf(EpgProgram(channelId = "", title = "–", start = windowStartMs, stop = windowEndMs))
        }
        val sorted = programs.sortedBy { it.start }
        val result = mutableListOf<EpgProgram>()
        var cursor = windowStartMs
        for (p in sorted) {
            val clampedStart = maxOf(p.start, windowStartMs)
            if (clampedStart > cursor) {
                result.add(EpgProgram(channelId = "", title = "–", start = cursor, stop = clampedStart))
            }
            // A program ending at or before the cursor is dropped, so anything fully overlapped by
            // an earlier one never gets a tile. A partial overlap is kept, and its start is
            // clamped when drawn.
            if (p.stop > cursor) {
                result.add(p)
                cursor = p.stop
            }
        }
        if (cursor < windowEndMs) {
            result.add(EpgProgram(channelId = "", title = "–", start = cursor, stop = windowEndMs))
        }
        return result
    }
}
