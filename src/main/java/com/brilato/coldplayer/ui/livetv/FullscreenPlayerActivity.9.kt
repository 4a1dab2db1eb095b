package com.brilato.coldplayer.ui.livetv

import android.annotation.SuppressLint
import android.app.Dialog
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.SurfaceView
import android.widget.FrameLayout
import android.widget.TextView
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import com.brilato.coldplayer.ColdPlayerApp
import com.brilato.coldplayer.R
import com.brilato.coldplayer.data.playlist.model.Channel
import com.brilato.coldplayer.data.playlist.model.ChannelCategory
import com.brilato.coldplayer.data.prefs.AspectMode
import com.brilato.coldplayer.data.prefs.AspectPrefs
import com.brilato.coldplayer.ui.common.BufferPercentageView
import com.brilato.coldplayer.ui.common.LocaleAwareActivity
import com.brilato.coldplayer.ui.common.StreamBufferingView
import com.brilato.coldplayer.ui.common.TrackSelectionDialog
import com.brilato.coldplayer.ui.common.TrackSelectionDialog.TrackType

@SuppressLint("UnsafeOptInUsageError")
class FullscreenPlayerActivity : LocaleAwareActivity() {

    /**
     * Enum defining all audio-related actions available in the fullscreen audio overlay.
     */
    private enum class AudioAction {
        CLOSE,
        EPG,
        FAV,
        TRACK,
        RELOAD,
        ASPECT,
        SUBTITLE,
        INFO
    }

    // ── State machine ──────────────────────────────────────────────────────

    /** Fullscreen activity states. */
    enum class FsState {
        /** Playback without overlay. */
        PLAYING,
        /** Info overlay shown. */
        OVERLAY_INFO,
        /** Channel list overlay shown. */
        OVERLAY_CHANNEL_LIST,
    }

    /** Current state in the fullscreen state machine. */
    var state: FsState = FsState.PLAYING

    var player: ExoPlayer? = null
    var currentChannel: Channel? = null
    lateinit var surfaceView: SurfaceView
    lateinit var bufferingView: StreamBufferingView
    lateinit var rebufferView: BufferPercentageView
    private lateinit var tvHint: TextView

    /** Handler on which [initialLoadingRunnable] is posted. */
    val initialLoadingHandler = Handler(Looper.getMainLooper())

    /** Posted on [initialLoadingHandler] while the stream is initially loading. */
    val initialLoadingRunnable = Runnable { handleInitialLoading(this) }

    /**
     * List of all channels available in the active playlist.
     */
    var allChannels: List<Channel> = emptyList()

    /**
     * Cache of channels mapped by favorite list ID.
     */
    var favListChannelsMap: Map<Int, List<Channel>> = emptyMap()
        private set

    /**
     * Reloads the favorite lists of the active playlist and rebuilds [favListChannelsMap].
     */
    suspend fun reloadFavListsMap() {
        val app = application as ColdPlayerApp
        // Without a playlist URL, the existing map is left unchanged.
        val playlistUrl = app.playlistRepository.getPlaylistUrl() ?: return
        val favRepo = app.favoritesRepository
        val lists = favRepo.getLists(playlistUrl, ChannelCategory.LIVE_TV)
        // If channel numbers repeat, the last channel wins. Numbers with no channel in allChannels
        // are dropped from each list.
        val channelsByNumber = allChannels.associateBy { it.channelNumber }
        val map = mutableMapOf<Int, List<Channel>>()
        for (fl in lists) {
            val numbers = favRepo.getChannelNumbers(fl.id)
            map[fl.id] = numbers.mapNotNull { channelsByNumber[it] }
        }
        // The whole map is built first and then swapped in, so readers never see a partial map.
        favListChannelsMap = map
    }

    /**
     * Handler for auto-hiding the fullscreen audio action overlay.
     */
    private val hideHandler = Handler(Looper.getMainLooper())

    /**
     * Posted on [hideHandler] while the info overlay is shown.
     */
    private val hideRunnable = Runnable { handleHide(this) }

    private var overlayInfoButtonsFocused = false

    private fun updateHint() {
        tvHint.text = if (overlayInfoButtonsFocused)
            getString(R.string.fs_hint_overlay_focused)
        else
            getString(R.string.fs_hint_overlay_unfocused)
    }

    // ── Audio Overlay ──────────────────────────────────────────
    private val audioActions = AudioAction.entries.toList()
    /**
     * Indexes audioActions, whose order is AudioAction's declaration order. The icon views use the
     * same indexes.
     */
    private var audioFocusIdx = 0
    private lateinit var audioIconViews: List<TextView>
    private var subtitlesEnabled = false
    private var trackDialog: Dialog? = null
    private fun executeAudioAction() {
        Log.d("ColdPlayer/EPG", "executeAudioAction: ${audioActions[audioFocusIdx].name}")
        when (audioActions[audioFocusIdx]) {
            AudioAction.CLOSE    -> finishWithResult()
            AudioAction.EPG      -> openEpgWithCleanState()
            AudioAction.FAV      -> {
                // With no current channel, the favorites action does nothing.
                val ch = currentChannel ?: return
                showAddToFavoritesDialog(ch)
            }
            AudioAction.TRACK    -> showTrackMenu(TrackType.AUDIO)
            AudioAction.RELOAD   -> reloadStream()
            AudioAction.ASPECT   -> cycleAspectMode()
            AudioAction.SUBTITLE -> showTrackMenu(TrackType.SUBTITLE)
            AudioAction.INFO     -> showInfoDialog()
        }
    }

    private fun showTrackMenu(trackType: TrackType) {
        val p = player ?: return
        // The overlay must not auto-hide while the dialog is open. On dismiss, the 3 s timer
        // restarts only if the info overlay is still shown.
        hideHandler.removeCallbacks(hideRunnable)
        trackDialog = TrackSelectionDialog.show(this, p, trackType) {
            trackDialog = null
            // The dialog can change the subtitle setting, so it is re-read from prefs and the icon
            // label is refreshed.
            subtitlesEnabled = AspectPrefs.loadSubtitles(this)
            val idx = audioActions.indexOf(AudioAction.SUBTITLE)
            audioIconViews.getOrNull(idx)?.text = subtitleLabel()
            if (state == FsState.OVERLAY_INFO) {
                hideHandler.postDelayed(hideRunnable, 3_000L)
            }
        }
    }

    private fun cycleAspectMode() {
        val modes = AspectMode.entries.toTypedArray()
        // Steps through AspectMode in declaration order and wraps from the last mode back to the
        // first.
        aspectMode = modes[(aspectMode.ordinal + 1) % modes.size]
        AspectPrefs.save(this, aspectMode)
        applyAspectMode()
        // Update the aspect icon label to show the new mode
        val idx = audioActions.indexOf(AudioAction.ASPECT)
        audioIconViews.getOrNull(idx)?.text = "⬜ ${aspectModeLabel()}"
    }

    private fun applySubtitles() {
        val p = player ?: return
        // buildUpon keeps every other track setting. Only the text track type is turned on or off.
        p.trackSelectionParameters = p.trackSelectionParameters.buildUpon()
            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, !subtitlesEnabled)
            .build()
    }

    var aspectMode: AspectMode = AspectMode.AUTO
    var videoWidth:  Int = 0
    var videoHeight: Int = 0

    fun applyAspectMode() {
        val p  = player       ?: return
        val dm = resources.displayMetrics
        val sw = dm.widthPixels
        val sh = dm.heightPixels

        // ZOOM crops the video to fill the screen; all other modes scale to fit
        p.videoScalingMode = if (aspectMode == AspectMode.ZOOM)
            C.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING
        else
            C.VIDEO_SCALING_MODE_SCALE_TO_FIT

        val fit = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ).also { it.gravity = Gravity.CENTER }

        when (aspectMode) {
            AspectMode.AUTO -> {
                // A size of 0 means the video size is not known yet. The layout then stays
                // full-screen until a later call has a size.
                if (videoWidth > 0 && videoHeight > 0) {
                    val r = videoWidth.toFloat() / videoHeight
                    fitRatioToScreen(fit, sw, sh, r)
                }
            }
            AspectMode.WIDE -> fitRatioToScreen(fit, sw, sh, 16f / 9f)
            AspectMode.CLASSIC -> fitRatioToScreen(fit, sw, sh, 4f / 3f)
            // ZOOM keeps the full-screen layout, and the cropping scaling mode set above fills it.
            AspectMode.ZOOM -> {}
        }
        surfaceView.layoutParams = fit
    }

    /** Sizes [lp] to the largest box of the given [ratio] that fits the screen. */
    private fun fitRatioToScreen(lp: FrameLayout.LayoutParams, screenW: Int, screenH: Int, ratio: Float) {
        // Picks the box from the wider of the two ratios. On a 1920x1080 screen (ratio about
        // 1.78), 4:3 takes the else branch and gives 1440x1080. A 2.35 ratio takes the first
        // branch and gives 1920x817. Truncation to Int can shave a pixel.
        if (ratio > screenW.toFloat() / screenH) {
            lp.width = screenW
            lp.height = (screenW / ratio).toInt()
        } else {
            lp.width = (screenH * ratio).toInt()
            lp.height = screenH
        }
    }

    // ── Stream Reload ──────────────────────────────────────────────────────

    private fun reloadStream() {
        val ch = currentChannel ?: return
        Log.d("ColdPlayer/EPG", "reloadStream: ${ch.streamUrl}")
        // Reset recovery state before a manual reload
        val app = application as ColdPlayerApp
        app.recoveryManager.reset()
        // Re-reads the shared live player from the app, so this activity's reference follows
        // whatever instance the app now holds.
        player = app.livePlayer
        val p  = player ?: return
        bufferingView.hide()
        rebufferView.hide()
        // Drops a pending initial-loading check from the previous attempt so it cannot act on the
        // new load.
        initialLoadingHandler.removeCallbacks(initialLoadingRunnable)
        // Stop, then re-prepare the player with the channel's MediaItem.
        p.stop()
        p.clearMediaItems()
        // The order is kept: the recorded URL is cleared before the playback-started flag is
        // reset, and set to the channel only after.
        app.livePlayerUrl = null
        app.resetPlaybackStarted()
        app.livePlayerUrl = ch.streamUrl
        p.setMediaItem(MediaItem.fromUri(ch.streamUrl))
        p.prepare()
        p.playWhenReady = true
        toast(getString(R.string.fs_stream_reloading))
    }

}
