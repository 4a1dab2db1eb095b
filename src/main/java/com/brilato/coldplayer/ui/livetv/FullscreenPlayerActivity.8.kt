package com.brilato.coldplayer.ui.livetv

import android.app.Dialog
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.brilato.coldplayer.R
import com.brilato.coldplayer.data.playlist.model.Channel
import com.brilato.coldplayer.ui.common.LocaleAwareActivity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

class FullscreenPlayerActivity : LocaleAwareActivity() {

    // ─── Overlay states ───────────────────────────────────────────────────────────
    enum class FsState { PLAYING, OVERLAY_INFO, OVERLAY_CHANNEL_LIST }
    /**
     * The setter is private, so state changes only through transitionTo, which keeps the view
     * visibility in step with it.
     */
    var state: FsState = FsState.PLAYING
        private set

    // ─── Data ─────────────────────────────────────────────────────────────────────
    var allChannels: List<Channel> = emptyList()
    var allNavGroups: List<NavGroup> = emptyList()
    var favListChannelsMap: Map<Int, List<Channel>> = emptyMap()

    var currentChannel: Channel? = null
    private var previousChannel: Channel? = null

    var currentNavGroupIndex: Int = 0

    private var epgGridJob: kotlinx.coroutines.Job? = null

    // Track dialog reference so it can be dismissed when overlay closes
    private var trackDialog: Dialog? = null
    // Id of the channel last confirmed in the channel list; -1 when none
    private var lastOkChannelId: Long = -1L

    // ─── Views ────────────────────────────────────────────────────────────────────
    private lateinit var overlayInfo: View
    private lateinit var tvTime: TextView
    private lateinit var arrowPrev: TextView
    private lateinit var arrowNext: TextView

    private lateinit var overlayChList: View
    private lateinit var rvChannelList: RecyclerView
    private lateinit var rvEpgGrid: RecyclerView
    private lateinit var tvCurrentTime: TextView

    private lateinit var channelAdapter: FullscreenChannelAdapter
    lateinit var epgAdapter: FullscreenEpgAdapter

    private val hideHandler = Handler(Looper.getMainLooper())
    private val timeFmt = SimpleDateFormat("HH:mm", Locale.getDefault())

    // ─── State machine ────────────────────────────────────────────────────────────

    fun transitionTo(newState: FsState) {
        // Cancel any pending auto-hide first. Every entry into OVERLAY_INFO then restarts the full
        // HIDE_DELAY_MS countdown, and no other state is left with a stale timer.
        hideHandler.removeCallbacks(hideRunnable)
        state = newState

        when (newState) {
            FsState.PLAYING -> {
                trackDialog?.dismiss()
                trackDialog = null
                overlayInfo.visibility = View.GONE
                overlayChList.visibility = View.GONE
                arrowPrev.visibility = View.GONE
                arrowNext.visibility = View.GONE
                stopEpgAutoScroll()
                resetNavGroupIndexToCurrentChannel()
                channelAdapter.submitList(emptyList())
            }

            FsState.OVERLAY_INFO -> {
                overlayInfoButtonsFocused = false
                clearAudioIconFocus()
                overlayInfo.visibility = View.VISIBLE
                overlayChList.visibility = View.GONE
                arrowPrev.visibility = if (isTouchDevice()) View.VISIBLE else View.GONE
                arrowNext.visibility = if (isTouchDevice()) View.VISIBLE else View.GONE
                tvTime.text = timeFmt.format(Date())
                updateHint()
                updateFavButton()
                hideHandler.postDelayed(hideRunnable, HIDE_DELAY_MS)
            }

            FsState.OVERLAY_CHANNEL_LIST -> {
                overlayInfo.visibility = View.VISIBLE
                overlayChList.visibility = View.VISIBLE
                arrowPrev.visibility = View.GONE
                arrowNext.visibility = View.GONE
                lastOkChannelId = -1L  // reset sentinel for fresh channel-list entry
                tvCurrentTime.text = timeFmt.format(Date())
                resetNavGroupToCurrentChannel()

                // Populate channel list + EPG window
                val navGroup = allNavGroups.getOrNull(currentNavGroupIndex)
                // A favListId other than -1 marks a favorite-list group, whose channels come from
                // the map; a list missing from the map gives an empty list. Any other group
                // matches channels by title, ignoring case.
                val groupChannels = if (navGroup != null && navGroup.favListId != -1) {
                    favListChannelsMap[navGroup.favListId] ?: emptyList()
                } else {
                    // With no group at this index, the filter keeps only channels whose groupTitle
                    // is empty.
                    allChannels.filter { it.groupTitle.equals(navGroup?.displayName ?: "", ignoreCase = true) }
                }
                refreshEpgWindow()
                loadEpgForGrid(groupChannels)
                startEpgAutoScroll()
                // Scroll EPG to current time after the grid is laid out
                rvEpgGrid.post { scrollToCurrentTime() }

                // Set selection on current channel
                val currentIdx = channelAdapter.indexOf(currentChannel?.id ?: -1L)
                if (currentIdx >= 0) {
                    channelAdapter.setSelected(currentIdx)
                    epgAdapter.setSelectedChannel(currentIdx)
                    // Sync RV after EPG data loads
                    lifecycleScope.launch {
                        // The grid rows only line up with the channel rows once the EPG load
                        // finishes. Syncing before the join would scroll a grid that may still be
                        // empty.
                        epgGridJob?.join()
                        syncScrollToRow(currentIdx)
                        // Request focus on the matching row for proper DPAD navigation
                        rvChannelList.post {
                            rvChannelList.findViewHolderForAdapterPosition(currentIdx)?.itemView?.requestFocus()
                        }
                    }
                }
            }
        }
    }

    /**
     * The state is checked again because the runnable may run after the user has opened the
     * channel list.
     */
    private val hideRunnable = Runnable {
        if (state == FsState.OVERLAY_INFO) transitionTo(FsState.PLAYING)
    }

    fun switchChannel(channel: Channel) {
        previousChannel = currentChannel
        currentChannel = channel
        playChannel(channel)
        updateOverlayForChannel(channel)
    }

    private fun switchToPreviousChannel() {
        val prev = previousChannel ?: run {
            toast(getString(R.string.fs_no_previous_channel)); return
        }
        // Switching to the same channel twice leaves previousChannel equal to the current one.
        // That case is treated as having no previous channel.
        if (prev.id == currentChannel?.id) {
            toast(getString(R.string.fs_no_previous_channel)); return
        }
        switchChannel(prev)
        if (state == FsState.OVERLAY_CHANNEL_LIST) {
            val idx = channelAdapter.indexOf(prev.id)
            if (idx >= 0) channelAdapter.setSelected(idx)
        }
        lastOkChannelId = prev.id
        // Ends in the info overlay even when starting from the channel list, so the overlay hides
        // after HIDE_DELAY_MS.
        transitionTo(FsState.OVERLAY_INFO)
    }


    // ─── Audio icon focus ────────────────────────────────────────────────────────

    private var audioFocusIdx = 0

    private lateinit var audioIconViews: List<TextView>

    /**
     * The order must match audioIconViews, because icon focus and updateFavButton map actions to
     * views by index.
     */
    private val audioActions = listOf(
        AudioAction.CLOSE, AudioAction.EPG, AudioAction.FAV, AudioAction.TRACK,
        AudioAction.RELOAD, AudioAction.ASPECT, AudioAction.SUBTITLE, AudioAction.INFO,
    )

    private fun updateAudioIconFocus() {
        audioIconViews.forEachIndexed { i, iv ->
            iv.isActivated = (i == audioFocusIdx)
        }
    }

    private fun clearAudioIconFocus() {
        audioIconViews.forEach { it.isActivated = false }
    }

    private var overlayInfoButtonsFocused = false

    // ─── Favorite button helpers ────────────────────────────────────────────────

    /** Returns true if the current channel is a member of any favorite list. */
    private fun isCurrentChannelFavorite(): Boolean {
        val ch = currentChannel ?: return false
        return favListChannelsMap.values.any { channels -> channels.any { it.id == ch.id } }
    }

    /** Updates the favorite button text and color based on whether the current channel is in a favorites list. */
    fun updateFavButton() {
        val idx = audioActions.indexOf(AudioAction.FAV)
        // This returns early if there are fewer icon views than actions, so FAV has no matching
        // view.
        val iv = audioIconViews.getOrNull(idx) ?: return
        val isFav = isCurrentChannelFavorite()
        iv.text = getString(if (isFav) R.string.fs_btn_favorites else R.string.fs_fav_not_in_list)
        iv.setTextColor(if (isFav) Color.parseColor("#00D4D3") else Color.WHITE)
    }

    private enum class AudioAction { CLOSE, EPG, FAV, TRACK, RELOAD, ASPECT, SUBTITLE, INFO }

    companion object {
        const val HIDE_DELAY_MS = 3_000L
    }
}
