package com.brilato.coldplayer.ui.livetv

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.brilato.coldplayer.data.epg.model.EpgProgram
import com.brilato.coldplayer.data.playlist.model.Channel
import com.brilato.coldplayer.ui.common.LocaleAwareActivity
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

private const val EPG_PX_PER_MINUTE = 4f       // dp per minute on the EPG time axis

class FullscreenPlayerActivity : LocaleAwareActivity() {
    private val epgScrollCoordinator = EpgScrollCoordinator()

    private lateinit var channelAdapter: FullscreenChannelAdapter
    private lateinit var epgAdapter: FullscreenEpgAdapter

    // ── EPG state ────────────────────────────────────────────────────────────
    private var epgWindowStartMs: Long = 0L
    private var epgWindowEndMs: Long = 0L
    private var isSyncingScroll = false
    private var suppressNextTap = false

    // Channel list, EPG grid and time ruler views
    private lateinit var rvChannelList: RecyclerView
    private lateinit var rvEpgGrid: RecyclerView
    private lateinit var hsvTimeRuler: SyncHorizontalScrollView
    private lateinit var llTimeRuler: LinearLayout

    enum class FsState {
        PLAYING,
        OVERLAY_INFO,
        OVERLAY_CHANNEL_LIST
    }

    // ── Channel list ─────────────────────────────────────────────────────────

    private fun setupChannelList() {
        channelAdapter = FullscreenChannelAdapter(
            onChannelClick = { channel ->
                suppressNextTap = true
                switchChannel(channel)
                transitionTo(FsState.PLAYING)
            },
            onChannelFocused = { position ->
                rvChannelList.post {
                    channelAdapter.setSelected(position)
                    epgAdapter.setSelectedChannel(position)
                    showInfoForChannelRow(position)
                    syncScrollToRow(position)
                }
            }
        )
        // Simple LinearLayoutManager — no custom focus/scroll logic
        rvChannelList.layoutManager = LinearLayoutManager(this)
        rvChannelList.adapter = channelAdapter
        rvChannelList.setHasFixedSize(true)
        // With no animator, selection rebinds swap in place instead of animating.
        rvChannelList.itemAnimator = null

        // Divider between channel rows
        val dividerPx = (1f * resources.displayMetrics.density).toInt()
        val dividerPaint = Paint().apply { color = Color.parseColor("#33FFFFFF") }
        rvChannelList.addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                // This reserves dividerPx below every row. onDraw paints the divider into that
                // gap, starting at child.bottom.
                outRect.bottom = dividerPx
            }

            override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
                for (i in 0 until parent.childCount) {
                    val child = parent.getChildAt(i)
                    val top = child.bottom.toFloat()
                    c.drawRect(
                        parent.paddingLeft.toFloat(),
                        top,
                        (parent.width - parent.paddingRight).toFloat(),
                        top + dividerPx,
                        dividerPaint
                    )
                }
            }
        })

        // Sync listeners for scrolling: Channel List -> EPG Grid
        rvChannelList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Guard against a feedback loop: scrolling the grid from here fires the grid's own
                // onScrolled, which would otherwise scroll this list back.
                if (isSyncingScroll) return
                isSyncingScroll = true
                val lm = rvChannelList.layoutManager as? LinearLayoutManager ?: return
                val firstVisible = lm.findFirstVisibleItemPosition()
                // NO_POSITION is returned when no rows are laid out, such as an empty list, so
                // nothing is synced then.
                if (firstVisible != RecyclerView.NO_POSITION) {
                    (rvEpgGrid.layoutManager as? LinearLayoutManager)?.scrollToPositionWithOffset(firstVisible, 0)
                }
                isSyncingScroll = false
            }
        })

        // Sync listeners for scrolling: EPG Grid -> Channel List
        rvEpgGrid.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Same guard as the channel list listener, so only the list the user moved drives
                // the other.
                if (isSyncingScroll) return
                isSyncingScroll = true
                val lm = rvEpgGrid.layoutManager as? LinearLayoutManager ?: return
                val firstVisible = lm.findFirstVisibleItemPosition()
                if (firstVisible != RecyclerView.NO_POSITION) {
                    (rvChannelList.layoutManager as? LinearLayoutManager)?.scrollToPositionWithOffset(firstVisible, 0)
                }
                isSyncingScroll = false
            }
        })
    }

    // ── EPG Grid ─────────────────────────────────────────────────────────────

    private fun setupEpgGrid() {
        val now = System.currentTimeMillis()
        // The window spans 765 minutes. At 4dp per minute, the grid and ruler are 3060dp wide.
        epgWindowStartMs = now - 45 * 60 * 1000L   // 45 min in the past
        epgWindowEndMs   = now + 12 * 60 * 60 * 1000L  // 12 hours ahead

        epgAdapter = FullscreenEpgAdapter(
            coordinator  = epgScrollCoordinator,
            pxPerMinute  = EPG_PX_PER_MINUTE,
            windowStartMs = epgWindowStartMs,
            windowEndMs   = epgWindowEndMs,
            onProgramFocused = { channel, program ->
                updateInfoPanel(channel, program)
            },
            onProgramClick = { channel, program ->
                if (program.channelId.isNotEmpty()) {
                    showEpgProgramMenu(channel, program)
                } else {
                    switchChannel(channel)
                    transitionTo(FsState.PLAYING)
                }
            }
        )
        rvEpgGrid.layoutManager = LinearLayoutManager(this)
        rvEpgGrid.adapter        = epgAdapter
        rvEpgGrid.setHasFixedSize(true)
        rvEpgGrid.itemAnimator   = null
        // Keep up to 20 recycled rows of view type 0
        rvEpgGrid.recycledViewPool.setMaxRecycledViews(0, 20)

        epgScrollCoordinator.register(hsvTimeRuler)
        hsvTimeRuler.isFocusable = false
        // Consuming every touch means the ruler only moves when the coordinator scrolls it.
        hsvTimeRuler.setOnTouchListener { _, _ -> true }  // block touch
        buildTimeRuler(epgWindowStartMs, epgWindowEndMs)
    }

    /** Rebuilds the EPG adapter and time ruler for a window starting 45 minutes before now. */
    private fun refreshEpgWindow() {
        val now = System.currentTimeMillis()
        epgWindowStartMs = now - 45 * 60 * 1000L
        epgWindowEndMs   = now + 12 * 60 * 60 * 1000L

        epgAdapter = FullscreenEpgAdapter(
            coordinator  = epgScrollCoordinator,
            pxPerMinute  = EPG_PX_PER_MINUTE,
            windowStartMs = epgWindowStartMs,
            windowEndMs   = epgWindowEndMs,
            onProgramFocused = { channel, program ->
                updateInfoPanel(channel, program)
            },
            onProgramClick = { channel, program ->
                if (program.channelId.isNotEmpty()) {
                    showEpgProgramMenu(channel, program)
                } else {
                    switchChannel(channel)
                    transitionTo(FsState.PLAYING)
                }
            }
        )
        rvEpgGrid.adapter = epgAdapter
        // The ruler is taken out of the coordinator while its children are rebuilt, and registered
        // again afterwards.
        epgScrollCoordinator.unregister(hsvTimeRuler)
        buildTimeRuler(epgWindowStartMs, epgWindowEndMs)
        epgScrollCoordinator.register(hsvTimeRuler)
    }

    private fun buildTimeRuler(windowStartMs: Long, windowEndMs: Long) {
        llTimeRuler.removeAllViews()
        val density  = resources.displayMetrics.density
        val pxPerMin = EPG_PX_PER_MINUTE * density
        
        val majorColor = Color.parseColor("#33FFFFFF") // Faint vertical line
        val labelColor = Color.parseColor("#AAFFFFFF")
        
        val tz = TimeZone.getDefault()
        // This uses the same zone as the Calendar below, so each label names the time at its tick
        // position.
        val fmt = SimpleDateFormat("HH:mm", Locale.getDefault()).apply { timeZone = tz }

        // Start from the first 30-minute mark inside the window
        val cal = Calendar.getInstance(tz).apply {
            timeInMillis = windowStartMs
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
            val minutes = get(Calendar.MINUTE)
            // For example, 14:17 moves up by 13 minutes to 14:30, while 14:00 or 14:30 stays as
            // is.
            if (minutes % 30 != 0) {
                add(Calendar.MINUTE, 30 - (minutes % 30))
            }
        }
        
        val firstTickMs = cal.timeInMillis
        val leadingMs = firstTickMs - windowStartMs
        // This can be negative when the start already sits on a 30-minute mark with nonzero
        // seconds. Zeroing the seconds moves the tick before the start, and the check below then
        // adds no spacer.
        val leadingPx = ((leadingMs / 60_000f) * pxPerMin).toInt()
        
        if (leadingPx > 0) {
            llTimeRuler.addView(View(this).apply {
                layoutParams = LinearLayout.LayoutParams(leadingPx, ViewGroup.LayoutParams.MATCH_PARENT)
            })
        }
        
        val thirtyMins = 30 * 60 * 1000L
        var cur = firstTickMs
        while (cur < windowEndMs) {
            val nextTick = cur + thirtyMins
            // The last chunk is clipped to the window end. If the final tick is 03:00 and the
            // window ends at 03:02, that block is 2 minutes wide, so the ruler's total width
            // matches the grid.
            val chunkEndMs = minOf(nextTick, windowEndMs)
            val durationMin = (chunkEndMs - cur) / 60_000f
            // Each chunk is truncated to whole pixels on its own. At density 2, a full 30-minute
            // chunk is 30 × 4 × 2 = 240 px.
            val chunkWidthPx = (durationMin * pxPerMin).toInt()
            
            val block = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                layoutParams = LinearLayout.LayoutParams(chunkWidthPx, ViewGroup.LayoutParams.MATCH_PARENT)
            }
            
            val tv = TextView(this).apply {
                text = fmt.format(Date(cur))
                textSize = 10f
                setTextColor(labelColor)
                typeface = Typeface.MONOSPACE
                setPadding((4 * density).toInt(), 0, 0, 0)
            }
            block.addView(tv)
            
            block.addView(View(this).apply {
                // A zero height with weight 1 fills the block's height below the label. The result
                // is a 1dp line at the block's left edge, marking the tick.
                layoutParams = LinearLayout.LayoutParams((1 * density).toInt(), 0, 1f)
                setBackgroundColor(majorColor)
            })
            
            llTimeRuler.addView(block)
            cur = nextTick
        }
        
        if (cur < windowEndMs) {
            val trailingPx = (((windowEndMs - cur) / 60_000f) * pxPerMin).toInt()
            if (trailingPx > 0) {
                llTimeRuler.addView(View(this).apply {
                    layoutParams = LinearLayout.LayoutParams(trailingPx, ViewGroup.LayoutParams.MATCH_PARENT)
                })
            }
        }
    }

}
