package com.brilato.coldplayer.ui.livetv

import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.brilato.coldplayer.data.epg.model.EpgProgram
import com.brilato.coldplayer.data.playlist.model.Channel
import com.brilato.coldplayer.ui.common.LocaleAwareActivity

class FullscreenPlayerActivity : LocaleAwareActivity() {

    // ── State machine ─────────────────────────────────────────────────────────
    enum class FsState { PLAYING, OVERLAY_INFO, OVERLAY_CHANNEL_LIST }
    // ── Views ─────────────────────────────────────────────────────────────────
    private lateinit var rvChannelList: RecyclerView
    private lateinit var rvEpgGrid: RecyclerView

    // ── Data ──────────────────────────────────────────────────────────────────
    private lateinit var channelAdapter: FullscreenChannelAdapter
    private var channelListAtBoundary = false   // edge-bounce state
    lateinit var epgAdapter: FullscreenEpgAdapter

    // ── EPG-grid focus keys ───────────────────────────────────────────────────
    private fun exitEpgFocus() {
        epgAdapter.clearEpgFocus()
        // Descendant focus is restored before requesting focus, so the channel row can take it.
        rvChannelList.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
        val idx = epgAdapter.selectedChannelIndex
        if (idx >= 0) {
            channelAdapter.setSelected(idx)
            // Posted so the row's view holder exists after selection and rebind.
            rvChannelList.post {
                rvChannelList.findViewHolderForAdapterPosition(idx)?.itemView?.requestFocus()
            }
        }
        showInfoForChannelRow(idx)   // update info panel immediately on exit
    }
    private fun navigateEpgHorizontal(delta: Int) {
        val row  = epgAdapter.selectedChannelIndex
        val col  = epgAdapter.selectedEpgColIndex
        val maxC = epgAdapter.getFilledPrograms(row).size - 1
        // maxOf guards an empty row, where maxC is -1 and coerceIn(0, -1) would throw.
        val newC = (col + delta).coerceIn(0, maxOf(0, maxC))
        if (newC == col) return
        epgAdapter.setSelectedEpgTile(row, newC)
        focusEpgTile(row, newC)
    }
    private fun navigateEpgVertical(delta: Int) {
        val row    = epgAdapter.selectedChannelIndex
        // The same guard applies for an empty adapter.
        val newRow = (row + delta).coerceIn(0, maxOf(0, epgAdapter.size() - 1))
        if (newRow == row) return

        // Keep programme column aligned: match the midpoint of the
        // currently-selected tile against the new row's programme list.
        val filled = epgAdapter.getFilledPrograms(row)
        val curColIdx = epgAdapter.selectedEpgColIndex
        // The reference time is the midpoint of the current tile, e.g. start 1000 and stop 3000
        // give 2000. Placeholder tiles (empty channelId) and a missing tile fall back to the
        // current time.
        val refTime = filled.getOrNull(curColIdx)?.let { p ->
            if (p.channelId.isNotEmpty()) (p.start + p.stop) / 2 else System.currentTimeMillis()
        } ?: System.currentTimeMillis()

        // Find the tile in the new row that covers refTime
        val newFilled = epgAdapter.getFilledPrograms(newRow)
        // If no real tile in the new row covers refTime, -1 is coerced to column 0.
        val newCol = newFilled.indexOfFirst { p ->
            p.channelId.isNotEmpty() && p.start <= refTime && p.stop > refTime
        }.coerceAtLeast(0)

        // Move highlight AND keep EPG focus active for the new row.
        epgAdapter.setSelectedEpgTile(newRow, newCol)
        channelAdapter.setSelected(newRow)   // left-panel indicator
        syncScrollToRow(newRow)              // keep columns scrolled to same row
        focusEpgTile(newRow, newCol)         // tile gets real focus once its row is bound
    }

    /** Grant the tile view focus once the focused EPG row is bound. */
    private fun focusEpgTile(row: Int, col: Int) {
        epgAdapter.setOnFocusedRowBound { holder, focusCol ->
            holder.llTiles.post {
                val tile = holder.llTiles.getChildAt(focusCol)
                tile?.requestFocus()
            }
        }
    }

    // ── Channel list focus ────────────────────────────────────────────────────

    private fun moveChannelFocus(delta: Int) {
        val count = channelAdapter.size()
        if (count == 0) return
        val cur  = channelAdapter.selectedIndex
        // This clamps at both ends and never wraps, unlike scrollChannelList.
        val next = (cur + delta).coerceIn(0, count - 1)
        if (next == cur) return
        channelAdapter.setSelected(next)
        epgAdapter.setSelectedChannel(next)
        syncScrollToRow(next)
        showInfoForChannelRow(next)

        // View-level focus grant on the newly-selected row.
        rvChannelList.post {
            rvChannelList.findViewHolderForAdapterPosition(next)?.itemView?.requestFocus()
        }
    }

    private fun selectFocusedTile() {
        if (epgAdapter.focusInEpg) {
            // Select the focused EPG tile's channel
            val row = epgAdapter.selectedChannelIndex
            val ch  = epgAdapter.getChannel(row) ?: return
            switchChannel(ch)
            transitionTo(FsState.PLAYING)
        } else {
            val idx = channelAdapter.selectedIndex
            channelAdapter.getItem(idx)?.let {
                switchChannel(it)
                transitionTo(FsState.PLAYING)
            }
        }
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private fun scrollChannelList(delta: Int, isRepeat: Boolean = false) {
        val count = channelAdapter.size()
        if (count == 0) return
        val cur     = channelAdapter.selectedIndex
        val rawNext = cur + delta
        val next: Int
        // Edge bounce: a press past either end first clamps and arms channelListAtBoundary, and
        // only a second fresh press wraps. Held-key repeats never wrap. With count 10 and cur 9,
        // +1 returns without moving, and the next non-repeat +1 goes to 0.
        if (rawNext in 0 until count) {
            channelListAtBoundary = false   // inside list — no edge pending
            next = rawNext
        } else if (channelListAtBoundary && !isRepeat) {
            // Second press on a fresh key event AND cursor already at boundary → wrap
            channelListAtBoundary = false
            next = if (rawNext < 0) count - 1 else 0
        } else {
            // First overscroll or held key at edge → clamp
            next = rawNext.coerceIn(0, count - 1)
            channelListAtBoundary = true
        }
        // A clamped press lands here with the boundary flag still set, so the next fresh press can
        // wrap.
        if (next == cur) return
        channelAdapter.setSelected(next)
        epgAdapter.setSelectedChannel(next)
        syncScrollToRow(next)
        showInfoForChannelRow(next)
    }

    /** Derive the best EPG entry for [rowIndex] and push it to the info panel. */
    fun showInfoForChannelRow(rowIndex: Int) {
        val ch = epgAdapter.getChannel(rowIndex) ?: return
        val progs = epgAdapter.getFilledPrograms(rowIndex)
        val now = System.currentTimeMillis()
        // Preference order is the programme airing now, then the next upcoming one, then the last
        // real entry. Placeholders are skipped, and with no real entry the panel is left
        // unchanged.
        val prog = progs.firstOrNull { it.channelId.isNotEmpty() && it.start <= now && it.stop > now }
            ?: progs.firstOrNull { it.channelId.isNotEmpty() && it.start > now }
            ?: progs.lastOrNull { it.channelId.isNotEmpty() }
            ?: return
        updateInfoPanel(ch, prog)
    }

    /** Scroll both RecyclerViews so [row] sits near the vertical center when it is not fully visible. */
    private fun syncScrollToRow(row: Int) {
        // Rows are taken as 56dp. At density 2 that is 112px, so a 1120px list shows 10 rows, and
        // row 20 scrolls to top 15 so it sits near the center.
        val dp = 56f * resources.displayMetrics.density
        val rowHeight = dp.toInt()

        val chLm = rvChannelList.layoutManager as LinearLayoutManager
        val chFirst = chLm.findFirstCompletelyVisibleItemPosition()
        val chLast  = chLm.findLastCompletelyVisibleItemPosition()
        // Only scrolls when the row is not completely visible, so moves inside the visible window
        // do not jump.
        if (row < chFirst || row > chLast) {
            val visibleH = rvChannelList.height
            val visibleRows = visibleH / rowHeight
            val centerOffset = (visibleRows / 2).coerceAtLeast(0)
            val targetTop = (row - centerOffset).coerceAtLeast(0)
            chLm.scrollToPositionWithOffset(targetTop, 0)
        }

        // The grid step is skipped when its layout manager is not a LinearLayoutManager.
        val gridLm = rvEpgGrid.layoutManager as? LinearLayoutManager ?: return
        val gridFirst = gridLm.findFirstCompletelyVisibleItemPosition()
        val gridLast  = gridLm.findLastCompletelyVisibleItemPosition()
        if (row < gridFirst || row > gridLast) {
            val visibleH = rvEpgGrid.height
            val visibleRows = visibleH / rowHeight
            val centerOffset = (visibleRows / 2).coerceAtLeast(0)
            val targetTop = (row - centerOffset).coerceAtLeast(0)
            gridLm.scrollToPositionWithOffset(targetTop, 0)
        }
    }
}
