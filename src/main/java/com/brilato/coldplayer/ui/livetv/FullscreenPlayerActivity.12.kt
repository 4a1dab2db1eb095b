package com.brilato.coldplayer.ui.livetv

import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.brilato.coldplayer.data.playlist.model.Channel
import com.brilato.coldplayer.ui.common.LocaleAwareActivity

class FullscreenPlayerActivity : LocaleAwareActivity() {

    enum class FsState { PLAYING, OVERLAY_INFO, OVERLAY_CHANNEL_LIST }
    private var state = FsState.PLAYING

    var currentChannel: Channel? = null
    var allChannels: List<Channel> = emptyList(); private set
    private var currentGroupIndex = 0
    private var allGroups = listOf<String>()
    private var lastOkChannelId: Long = -1L


    private var favListId: Int = -1
    private var favListChannels: List<Channel> = emptyList()
    private var favGroupDisplayName: String = ""


    var currentNavGroupIndex = 0
    var allNavGroups: List<FullscreenPlayerActivity.NavGroup> = emptyList()

    var favListChannelsMap: Map<Int, List<Channel>> = emptyMap()

    private val hideHandler = Handler(Looper.getMainLooper())
    private val hideRunnable = Runnable { transitionTo(FsState.PLAYING) }

    private lateinit var rvChannelList: RecyclerView

    private lateinit var channelAdapter: FullscreenChannelAdapter

    private lateinit var rvEpgGrid: RecyclerView

    lateinit var epgAdapter: FullscreenEpgAdapter

    private var overlayInfoButtonsFocused = false
    private var audioFocusIdx = 0
    private var audioAtBoundary = false
    private var groupAtBoundary = false

    private val audioActions = FullscreenPlayerActivity.AudioAction.values().toList()

    private lateinit var tvGroupName: TextView


    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        // While focus is inside the EPG grid, navigation keys go straight to the grid handler
        if (event != null && state == FsState.OVERLAY_CHANNEL_LIST && epgAdapter.focusInEpg) {
            when (event.keyCode) {
                KeyEvent.KEYCODE_BACK,
                KeyEvent.KEYCODE_DPAD_DOWN,
                KeyEvent.KEYCODE_DPAD_UP,
                KeyEvent.KEYCODE_DPAD_LEFT,
                KeyEvent.KEYCODE_DPAD_RIGHT,
                KeyEvent.KEYCODE_ESCAPE -> {
                    return if (event.action == KeyEvent.ACTION_DOWN) {
                        handleKeyChannelList(event.keyCode, event)
                    } else {
                        // Key-up events are consumed too, so the matching release of a handled
                        // press never reaches the views.
                        true
                    }
                }
                KeyEvent.KEYCODE_DPAD_CENTER,
                KeyEvent.KEYCODE_ENTER -> {
                    // Only the first down event selects, so holding OK does not open a menu or
                    // tile again on every repeat.
                    return if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
                        handleKeyChannelList(event.keyCode, event)
                    } else {
                        true
                    }
                }
            }
        }
        return super.dispatchKeyEvent(event)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        val isOk = keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER
        if (isOk) {
            // Tracking is needed for onKeyLongPress to fire. Repeats are swallowed so holding OK
            // waits for the long press instead of firing the short-press action again.
            event?.startTracking()
            if (event?.repeatCount ?: 0 > 0) return true
        }
        return when (state) {
            FsState.PLAYING -> handleKeyPlaying(keyCode, event)
            FsState.OVERLAY_INFO -> handleKeyOverlayInfo(keyCode, event)
            FsState.OVERLAY_CHANNEL_LIST -> handleKeyChannelList(keyCode, event)
        }
    }

    /**
     * A long press on OK or MENU opens the favorites dialog for the current channel. With no
     * current channel, the key falls through to the default handling.
     */
    override fun onKeyLongPress(keyCode: Int, event: KeyEvent?): Boolean {
        val isOk = keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER
        if (isOk) {
            val ch = currentChannel
            if (ch != null) {
                showAddToFavoritesDialog(ch)
                return true
            }
        }
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            val ch = currentChannel
            if (ch != null) {
                showAddToFavoritesDialog(ch)
                return true
            }
        }
        return super.onKeyLongPress(keyCode, event)
    }

    private fun handleKeyPlaying(keyCode: Int, event: KeyEvent?): Boolean {
        val isRepeat = (event?.repeatCount ?: 0) > 0
        return when (keyCode) {
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER,
            KeyEvent.KEYCODE_DPAD_UP -> {
                transitionTo(FsState.OVERLAY_INFO); true
            }
            KeyEvent.KEYCODE_DPAD_DOWN -> { switchToPreviousChannel(); true }
            KeyEvent.KEYCODE_DPAD_RIGHT -> { stepChannel(+1, isRepeat); true }
            KeyEvent.KEYCODE_DPAD_LEFT -> { stepChannel(-1, isRepeat); true }
            KeyEvent.KEYCODE_CHANNEL_UP -> { stepChannel(-1, isRepeat); true }
            KeyEvent.KEYCODE_CHANNEL_DOWN -> { stepChannel(+1, isRepeat); true }
            KeyEvent.KEYCODE_ESCAPE -> { finishWithResult(); true }
            else -> super.onKeyDown(keyCode, event)
        }
    }

    /**
     * The pending hide is always removed first, so at most one is queued. Each key in the info
     * overlay restarts a full 3-second countdown, and in any other state the hide is only
     * cancelled.
     */
    private fun handleKeyOverlayInfoResetTimer() {
        hideHandler.removeCallbacks(hideRunnable)
        if (state == FsState.OVERLAY_INFO) {
            hideHandler.postDelayed(hideRunnable, 3000L)
        }
    }

    /**
     * This handler has two focus modes. From the channel row, UP moves onto the audio icons. From
     * the icons, UP opens the EPG and DOWN returns to the row.
     */
    private fun handleKeyOverlayInfo(keyCode: Int, event: KeyEvent?): Boolean {
        val isRepeat = (event?.repeatCount ?: 0) > 0

        if (!overlayInfoButtonsFocused) {
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_UP -> {
                    overlayInfoButtonsFocused = true
                    audioFocusIdx = 0
                    updateAudioIconFocus()
                    updateHint()
                    handleKeyOverlayInfoResetTimer()
                }
                KeyEvent.KEYCODE_DPAD_RIGHT  -> stepChannel(+1, isRepeat)
                KeyEvent.KEYCODE_DPAD_LEFT   -> stepChannel(-1, isRepeat)
                KeyEvent.KEYCODE_DPAD_DOWN   -> switchToPreviousChannel()
                KeyEvent.KEYCODE_ESCAPE      -> transitionTo(FsState.PLAYING)
                KeyEvent.KEYCODE_CHANNEL_UP   -> stepChannel(-1, isRepeat)
                KeyEvent.KEYCODE_CHANNEL_DOWN -> stepChannel(+1, isRepeat)
                else -> { handleKeyOverlayInfoResetTimer(); return super.onKeyDown(keyCode, event) }
            }
            return true
        }

        // Left/right move between the audio icons; the first press past an end only arms the wrap
        when (keyCode) {
            KeyEvent.KEYCODE_DPAD_LEFT -> {
                val newIdx = audioFocusIdx - 1
                if (newIdx < 0) {
                    // With three actions focused at index 0, the first LEFT only arms the wrap. A
                    // second, fresh LEFT jumps to index 2. A held key never wraps.
                    if (audioAtBoundary && !isRepeat) { audioFocusIdx = audioActions.size - 1; audioAtBoundary = false }
                    else { audioAtBoundary = true }
                } else { audioFocusIdx = newIdx; audioAtBoundary = false }
                updateAudioIconFocus()
                handleKeyOverlayInfoResetTimer()
            }
            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                val newIdx = audioFocusIdx + 1
                if (newIdx >= audioActions.size) {
                    if (audioAtBoundary && !isRepeat) { audioFocusIdx = 0; audioAtBoundary = false }
                    else { audioAtBoundary = true }
                } else { audioFocusIdx = newIdx; audioAtBoundary = false }
                updateAudioIconFocus()
                handleKeyOverlayInfoResetTimer()
            }
            KeyEvent.KEYCODE_DPAD_DOWN -> {
                overlayInfoButtonsFocused = false
                clearAudioIconFocus()
                updateHint()
                handleKeyOverlayInfoResetTimer()
            }
            KeyEvent.KEYCODE_DPAD_UP -> { openEpgWithCleanState() }
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                executeAudioAction()
                handleKeyOverlayInfoResetTimer()
            }
            KeyEvent.KEYCODE_CHANNEL_UP   -> stepChannel(-1, isRepeat)
            KeyEvent.KEYCODE_CHANNEL_DOWN -> stepChannel(+1, isRepeat)
            KeyEvent.KEYCODE_ESCAPE -> transitionTo(FsState.PLAYING)
            else -> { handleKeyOverlayInfoResetTimer(); return super.onKeyDown(keyCode, event) }
        }
        return true
    }

    /**
     * Every key is reported as handled, so unlisted keys in this state never reach the default
     * handling.
     */
    private fun handleKeyChannelList(keyCode: Int, event: KeyEvent?): Boolean {
        val isRepeat = (event?.repeatCount ?: 0) > 0
        when (keyCode) {
            KeyEvent.KEYCODE_DPAD_UP -> {
                if (epgAdapter.focusInEpg) navigateEpgVertical(-1)
                else moveChannelFocus(-1)
            }
            KeyEvent.KEYCODE_DPAD_DOWN -> {
                if (epgAdapter.focusInEpg) navigateEpgVertical(+1)
                else moveChannelFocus(+1)
            }
            KeyEvent.KEYCODE_DPAD_LEFT -> {
                if (epgAdapter.focusInEpg) {
                    val col = epgAdapter.getSelectedEpgColIndex()
                    // LEFT from the first column leaves the grid and goes back to the channel
                    // list.
                    if (col <= 0) exitEpgFocus()
                    else navigateEpgHorizontal(-1)
                }
            }
            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                if (epgAdapter.focusInEpg) navigateEpgHorizontal(+1)
                else enterEpgFocus()
            }
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                if (epgAdapter.focusInEpg) {
                    val rowIdx = epgAdapter.getSelectedChannelIndex()
                    val colIdx = epgAdapter.getSelectedEpgColIndex()
                    val channel = epgAdapter.getChannel(rowIdx)
                    val program = epgAdapter.getFilledPrograms(rowIdx).getOrNull(colIdx)
                    // A tile with an empty channelId has no program to act on, so OK selects the
                    // row instead.
                    if (channel != null && program != null && program.channelId.isNotEmpty()) {
                        showEpgProgramMenu(channel, program)
                    } else {
                        selectFocusedTile()
                    }
                } else {
                    selectFocusedTile()
                }
            }
            KeyEvent.KEYCODE_MEDIA_REWIND -> {
                stepGroup(-1, isRepeat)
            }
            KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, KeyEvent.KEYCODE_FORWARD -> {
                stepGroup(+1, isRepeat)
            }
            KeyEvent.KEYCODE_CHANNEL_UP -> {
                stepChannel(-1, isRepeat)
            }
            KeyEvent.KEYCODE_CHANNEL_DOWN -> {
                stepChannel(+1, isRepeat)
            }
            KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_ESCAPE -> transitionTo(FsState.PLAYING)
            else -> {}
        }
        return true
    }

    private fun enterEpgFocus() {
        val rowIdx = epgAdapter.getSelectedChannelIndex()
        if (rowIdx < 0) return
        // Blocking the list's descendants keeps focus search from jumping back into the channel
        // list while the grid owns focus.
        rvChannelList.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS)
        val programs = epgAdapter.getFilledPrograms(rowIdx)
        val now = System.currentTimeMillis()
        // Start on the program airing now, falling back to the first tile
        val colIdx = programs.indexOfFirst { !it.channelId.isEmpty() && it.start <= now && it.stop > now }
            .takeIf { it >= 0 } ?: 0
        epgAdapter.setSelectedEpgTile(rowIdx, colIdx)
        focusEpgTile(rowIdx, colIdx)
    }

    /**
     * With 5 groups at index 4, +1 only arms the wrap. A second, non-repeated press moves to index
     * 0.
     */
    private fun stepGroup(delta: Int, isRepeat: Boolean) {
        if (allNavGroups.isEmpty()) return
        val size = allNavGroups.size
        val newIndex = currentNavGroupIndex + delta
        // Past either end, the first press only arms the wrap; a second, non-repeated press wraps around
        if (newIndex in 0 until size) {
            currentNavGroupIndex = newIndex
            groupAtBoundary = false
        } else {
            if (groupAtBoundary && !isRepeat) {
                currentNavGroupIndex = if (newIndex < 0) size - 1 else 0
                groupAtBoundary = false
            } else {
                groupAtBoundary = true
                return
            }
        }
        val navGroup = allNavGroups[currentNavGroupIndex]
        // A favListId other than -1 marks a favorites group. Its channels come from
        // favListChannelsMap, and an unknown id gives an empty list.
        if (navGroup.favListId != -1) {
            favListId = navGroup.favListId
            favListChannels = favListChannelsMap[navGroup.favListId] ?: emptyList()
            favGroupDisplayName = navGroup.displayName
        } else {
            favListId = -1
            favListChannels = emptyList()
            favGroupDisplayName = ""
            // Groups are matched by name ignoring case. If no name matches, the index falls back
            // to 0.
            val newIdx = allGroups.indexOfFirst { it.equals(navGroup.displayName, ignoreCase = true) }.coerceAtLeast(0)
            currentGroupIndex = newIdx
        }
        tvGroupName.text = navGroup.displayName
        val channels = if (navGroup.favListId != -1)
            favListChannels
        else
            allChannels.filter { it.groupTitle.equals(navGroup.displayName, ignoreCase = true) }
        channelAdapter.submitList(channels, -1L)
        // After a group change, -1 means no channel has been confirmed with OK.
        lastOkChannelId = -1L
        if (channels.isNotEmpty()) { channelAdapter.setSelected(0); rvEpgGrid.post { syncScrollToRow(0) } }
        if (channels.isNotEmpty()) {
            channelAdapter.setSelected(0)
            loadEpgForGrid(channels)
            epgAdapter.setSelectedChannel(0)
            // This is posted so the scroll runs after the grid has laid out the newly loaded rows.
            rvEpgGrid.post {
                syncScrollToRow(0)
                showInfoForChannelRow(0)
            }
        }
    }

}
