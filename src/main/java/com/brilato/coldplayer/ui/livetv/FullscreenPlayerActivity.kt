/*
 * Runs full-screen live TV on the app-wide shared ExoPlayer. A small state machine of PLAYING,
 * OVERLAY_INFO and OVERLAY_CHANNEL_LIST decides which overlays are visible and which key handler
 * gets D-pad input. onCreate binds the views, builds the channel list and the EPG grid, and
 * attaches the player. It then starts loadData, which takes the starting channel and group from
 * the intent extras and plays that channel. Navigation groups put the favorite lists, with a star
 * prefix, ahead of the playlist groups; channel stepping, group stepping and the grid all read
 * allNavGroups, currentNavGroupIndex, favListId and favListChannelsMap. Coroutines collect player
 * state events, EPG refreshes and playlist import progress. finishWithResult returns the channel,
 * group and favorite list to the caller and sets isReturningToFragment, so onPause and onStop then
 * leave playback running.
 */
package com.brilato.coldplayer.ui.livetv

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.GestureDetector
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.annotation.OptIn
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import coil.Coil
import coil.request.ImageRequest
import coil.request.SuccessResult
import com.brilato.coldplayer.ColdPlayerApp
import com.brilato.coldplayer.R
import com.brilato.coldplayer.data.epg.model.EpgProgram
import com.brilato.coldplayer.data.playlist.PlaylistRepository
import com.brilato.coldplayer.data.playlist.model.Channel
import com.brilato.coldplayer.data.playlist.model.ChannelCategory
import com.brilato.coldplayer.data.playlist.model.FavoriteList
import com.brilato.coldplayer.data.prefs.AspectMode
import com.brilato.coldplayer.data.prefs.AspectPrefs
import com.brilato.coldplayer.data.prefs.LastPlayedPrefs
import com.brilato.coldplayer.domain.license.model.PlaybackPermission
import com.brilato.coldplayer.player.PlayerStateEvent
import com.brilato.coldplayer.ui.common.BufferPercentageView
import com.brilato.coldplayer.ui.common.LocaleAwareActivity
import com.brilato.coldplayer.ui.common.StreamBufferingView
import com.brilato.coldplayer.ui.common.TrackSelectionDialog
import com.brilato.coldplayer.ui.common.TrackSelectionDialog.TrackType
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

private const val EPG_PX_PER_MINUTE = 4f       // dp per minute on the EPG time axis

/**
 * One class-level opt-in covers every Media3 call in this file that is marked UnstableApi.
 */
@OptIn(markerClass = [UnstableApi::class])
@Suppress("DEPRECATION")
class FullscreenPlayerActivity : LocaleAwareActivity() {

    companion object {
        private const val TAG = "ColdPlayer/EPG"
        private const val OVERLAY_TIMEOUT_MS = 3000L
        /**
         * Horizontal scale shared by the ruler, the adapter and the scroll maths. At 4 dp per
         * minute a 30-minute ruler block is 120 dp wide. Changing the value here keeps ruler and
         * tiles aligned, because every one of those places reads this constant.
         */
        private const val EPG_DP_PER_MINUTE = 4f
        /**
         * Intent extra keys for launching this screen. loadData reads them through identical
         * string literals, so a changed value here must also be changed there.
         */
        const val EXTRA_CHANNEL_ID = "extra_channel_id"
        const val EXTRA_GROUP_TITLE = "extra_group_title"
        const val EXTRA_FAV_LIST_ID = "extra_fav_list_id"
        const val EXTRA_PREV_CHANNEL_ID = "extra_prev_channel_id"
        /**
         * Result keys read by the caller after finishWithResult. finishWithResult writes them as
         * identical literals, so the two must stay equal.
         */
        const val EXTRA_RESULT_CHANNEL_ID = "result_channel_id"
        const val EXTRA_RESULT_GROUP_TITLE = "result_group_title"
        const val EXTRA_RESULT_FAV_LIST_ID = "result_fav_list_id"
        /**
         * The EPG window spans 45 minutes before and 12 hours after the moment it is built: 765
         * minutes in all, or 3060 dp at 4 dp per minute.
         */
        private const val EPG_WINDOW_PAST_MINUTES = 45L
        private const val EPG_WINDOW_FUTURE_HOURS = 12L
        /**
         * Delay before hideRunnable drops the info overlay back to PLAYING. Key presses and icon
         * clicks restart the delay.
         */
        const val HIDE_DELAY_MS = 3_000L
    }

    // Actions shown in the audio bar
    private enum class AudioAction { CLOSE, EPG, FAV, TRACK, RELOAD, ASPECT, SUBTITLE, INFO }

    /**
     * Lazy because packageManager is only usable once the activity is attached. It decides whether
     * the on-screen previous and next arrows appear in OVERLAY_INFO.
     */
    private val isTouchDevice by lazy {
        packageManager.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)
    }

    // ── Views ─────────────────────────────────────────────────────────────
    private lateinit var surfaceView: SurfaceView
    private lateinit var bufferingView: StreamBufferingView
    private lateinit var rebufferView: BufferPercentageView
    private lateinit var tvResolution: TextView
    private lateinit var tvHint: TextView
    private lateinit var arrowPrev: TextView
    private lateinit var arrowNext: TextView
    /**
     * Runs the delayed "initial loading" spinner. initialLoadingRunnable fires only when initial
     * buffering is still in progress 2 seconds later; every later buffering, error or
     * channel-switch path removes it first.
     */
    private val initialLoadingHandler = Handler(Looper.getMainLooper())
    private val initialLoadingRunnable = Runnable { bufferingView.showBuffering(0) }

    // ── Overlay 1: Info (PGA) ─────────────────────────────────────────────
    private lateinit var overlayInfo: View
    private lateinit var ivChannelLogo: ImageView
    private lateinit var tvChannelLogoPlaceholder: TextView
    private lateinit var tvGroupName: TextView
    private lateinit var tvChannelName: TextView
    private lateinit var tvTime: TextView
    private lateinit var tvEpgCurrTime: TextView
    private lateinit var tvEpgCurrTitle: TextView
    private lateinit var tvEpgNextTime: TextView
    private lateinit var tvEpgNextTitle: TextView
    private lateinit var vEpgProgress: View
    /**
     * Splits handleKeyOverlayInfo into two modes. When false, left and right change channel; when
     * true, they move along the audio icon row. Every entry into OVERLAY_INFO resets it to false.
     */
    private var overlayInfoButtonsFocused = false

    // ── Overlay 2: EPG/Info panel (right side) ────────────────────────────
    private lateinit var fsEpgInfoPanel: View
    private lateinit var tvInfoEpgTime: TextView
    private lateinit var tvInfoEpgTitle: TextView
    private lateinit var tvInfoEpgDesc: TextView
    /**
     * The program whose description the info panel is waiting for. A description that arrives late
     * is applied only if this still holds the same id.
     */
    private var infoPanelProgramId: Long = -1L

    // ── Overlay 3: Channel + EPG grid ─────────────────────────────────────
    private lateinit var overlayChList: View
    private lateinit var tvCurrentTime: TextView
    private lateinit var vCurrentTimeLine: View
    private lateinit var rvChannelList: RecyclerView
    private lateinit var btnCloseOverlay: TextView
    private lateinit var btnGroupPrev: TextView
    private lateinit var btnGroupNext: TextView
    private lateinit var rvEpgGrid: RecyclerView
    /**
     * Registered with epgScrollCoordinator, so the ruler scrolls horizontally in step with the
     * tile rows. Its own touch input is blocked in setupEpgGrid.
     */
    private lateinit var hsvTimeRuler: SyncHorizontalScrollView
    private lateinit var llTimeRuler: LinearLayout
    private lateinit var channelAdapter: FullscreenChannelAdapter
    private lateinit var epgAdapter: FullscreenEpgAdapter
    /**
     * Keeps the horizontal scroll of the ruler and the grid rows together. scrollToCurrentTime and
     * the auto-scroll loop feed it the same scrollX and minScrollX values.
     */
    private val epgScrollCoordinator = EpgScrollCoordinator()
    /**
     * The coroutine currently filling the grid through loadEpgRows. loadEpgForGrid cancels it
     * before starting a new one, so only the latest group's rows are submitted. transitionTo joins
     * it before scrolling to the selected row.
     */
    private var epgGridJob: Job? = null
    private var epgAutoScrollJob: Job? = null
    /**
     * Time origin of the grid. A pixel offset x corresponds to epgWindowStartMs plus x divided by
     * pixels-per-minute, in minutes. It is recomputed each time the channel list opens.
     */
    private var epgWindowStartMs = 0L
    private var epgWindowEndMs = 0L
    /**
     * Guard that stops the two vertical scroll listeners from mirroring each other while one of
     * them is running.
     */
    private var isSyncingScroll = false

    // ── Overlay 4: Audio bar ──────────────────────────────────────────────
    private lateinit var audioBar: View
    private lateinit var tvToast: TextView
    private lateinit var audioIconViews: List<TextView>
    /**
     * Snapshot of every AudioAction in declaration order; it is the list that audioFocusIdx points
     * into.
     */
    private val audioActions = AudioAction.values().toList()
    /**
     * Index of the highlighted audio icon, from 0 up to audioActions.size minus 1. Keys and clicks
     * set it, and executeAudioAction runs the action at this index.
     */
    private var audioFocusIdx = 0
    /**
     * Open track selection dialog, if any. Entering PLAYING dismisses it, and its close callback
     * clears it.
     */
    private var trackDialog: Dialog? = null
    private var subtitlesEnabled = false
    /**
     * Posted on hideHandler together with hideRunnable, but added and removed on its own, so
     * cancelling the overlay timer never cancels the toast timer.
     */
    private val toastHideRunnable = Runnable { tvToast.visibility = View.GONE }

    // ── State ─────────────────────────────────────────────────────────────
    private lateinit var gestureDetector: GestureDetector
    /**
     * Set by every button click. dispatchTouchEvent feeds each touch to the gesture detector, and
     * the detector confirms a single tap after the click has already run; without this flag,
     * tapping a button would also toggle the overlay.
     */
    private var suppressNextTap = false
    /**
     * Each of these flags "arms" a wrap-around at the end of a list. The first press past the end
     * only sets the flag. The next fresh press, one that is not an auto-repeat, wraps and clears
     * it.
     */
    private var audioAtBoundary = false
    private var channelListAtBoundary = false
    private var channelStepAtBoundary = false
    private var groupAtBoundary = false

    // ── Player ────────────────────────────────────────────────────────────
    private var player: ExoPlayer? = null
    /**
     * Last video size that was positive in both dimensions. It stays 0 until the player reports a
     * size, and until then AUTO mode leaves the surface at full-screen size.
     */
    private var videoWidth = 0
    private var videoHeight = 0
    /**
     * Kept so the exact listener object can be removed from the old player when the player is
     * rebuilt or the activity is destroyed.
     */
    private var videoSizeListener: Player.Listener? = null
    private var aspectMode = AspectMode.AUTO

    // ── Overlay states ────────────────────────────────────────────────────
    enum class FsState { PLAYING, OVERLAY_INFO, OVERLAY_CHANNEL_LIST }
    /**
     * Only transitionTo assigns this. The back callback, the gesture detector, onKeyDown and
     * dispatchKeyEvent all branch on it.
     */
    private var state = FsState.PLAYING

    // ── Displayed Info + Channel List ─────────────────────────────────────
    private var currentChannel: Channel? = null
    /**
     * Set by switchChannel to the channel that was playing before. switchToPreviousChannel uses it
     * to jump back and forth between two channels.
     */
    private var previousChannel: Channel? = null
    private val hideHandler = Handler(Looper.getMainLooper())
    /**
     * The state check means a stray post that runs after the user has opened the channel list does
     * not close it.
     */
    private val hideRunnable = Runnable { if (state == FsState.OVERLAY_INFO) transitionTo(FsState.PLAYING) }
    /**
     * Shared by every clock and program-time label in this activity, all of which run on the main
     * thread.
     */
    private val timeFmt = SimpleDateFormat("HH:mm", Locale.getDefault()).apply {
        timeZone = TimeZone.getDefault()
    }
    /**
     * Run once a second by the loop started in onCreate. It skips updating while PLAYING, because
     * both clock views are hidden then.
     */
    private val timeUpdater = object : Runnable {
        override fun run() {
            if (state != FsState.PLAYING) {
                val now = timeFmt.format(Date())
                tvTime.text = now
                tvCurrentTime.text = now
            }
        }
    }

    // ── Data ──────────────────────────────────────────────────────────────
    private var allChannels: List<Channel> = emptyList()
    /**
     * Distinct, non-blank group titles, in the order they first appear among the channels.
     */
    private var allGroups: List<String> = emptyList()
    /**
     * Index into allGroups. stepChannel uses it to choose the group to step through when no
     * favorite list is active.
     */
    private var currentGroupIndex = 0
    /**
     * Index into allNavGroups, the unified list of favorite lists and groups shown in the channel
     * overlay.
     */
    private var currentNavGroupIndex = 0
    private var allNavGroups: List<NavGroup> = emptyList()
    private var lastOkChannelId: Long = -1L
    /**
     * -1 means a regular group is active. Any other value is the id of the favorite list whose
     * channels stepChannel walks through.
     */
    private var favListId: Int = -1
    /**
     * Channels of the active favorite list, in the order the repository returns their channel
     * numbers.
     */
    private var favListChannels: List<Channel> = emptyList()
    /**
     * Display name of the active favorite list. finishWithResult falls back to it when no
     * navigation group can be found.
     */
    private var favGroupDisplayName: String = ""
    /**
     * Favorite list id mapped to that list's channels. Channel numbers that match no entry in
     * allChannels are dropped.
     */
    private var favListChannelsMap: Map<Int, List<Channel>> = emptyMap()
    /**
     * Set only by finishWithResult. It tells onPause and onStop to leave the shared player playing
     * and to keep livePlayerUrl.
     */
    private var isReturningToFragment = false

    // ── Lifecycle ─────────────────────────────────────────────────────────
    override fun onCreate(savedInstanceState: Bundle?) {
        // Keeps the display awake for as long as this window is shown, even though nobody is
        // touching the screen during playback.
        super.onCreate(savedInstanceState)
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        supportActionBar?.hide()
        setContentView(R.layout.activity_fullscreen_player)
        // Back goes one level up: from either overlay back to plain playback, and from plain
        // playback out of the activity with a result.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                when (state) {
                    FsState.PLAYING                -> finishWithResult()
                    FsState.OVERLAY_INFO           -> transitionTo(FsState.PLAYING)
                    FsState.OVERLAY_CHANNEL_LIST   -> transitionTo(FsState.PLAYING)
                }
            }
        })
        // The order matters. Every later step uses the lateinit views from bindViews, and
        // epgAdapter must exist before loadData's coroutine reaches updateChannelList and
        // loadEpgForGrid.
        bindViews()
        setupChannelList()
        setupEpgGrid()
        setupTouch()
        initPlayer()
        loadData()
        observeEpgRefresh()
        observePlaylistImport()
        // Runs for the lifetime of the activity; lifecycleScope cancels it in onDestroy.
        lifecycleScope.launch { collectPlayerStateEvents(application as ColdPlayerApp) }
        // Clock ticker. It runs until lifecycleScope is cancelled and does nothing visible while
        // PLAYING.
        lifecycleScope.launch {
            while (true) {
                timeUpdater.run()
                delay(1_000)
            }
        }
    }

    /**
     * The player is read from the app again on every resume because a PlayerRebuilt event may have
     * replaced it. The reminder popup handler is only registered while this screen is in front.
     */
    override fun onResume() {
        super.onResume()
        val app = application as ColdPlayerApp
        player = app.livePlayer
        app.reminderPopupHandler = ::showReminderPopup

        // If the shared player URL was cleared after a channel was shown, return to LiveTvActivity.
        if (app.livePlayerUrl == null && currentChannel != null) {
            val intent = Intent(this, LiveTvActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            startActivity(intent)
            finish()
            return
        }

        // Register the surface and attach it to the player.
        app.livePlayerSurfaceView = surfaceView
        // Registers the surface with the app and attaches it to the player, so the shared player
        // renders into this screen again.
        app.livePlayer.setVideoSurfaceView(surfaceView)
        // Resume the live stream that onPause paused.
        if (currentChannel != null) app.livePlayer.play()
    }

    /**
     * Clears the reminder popup handler so reminders are not shown over a paused screen.
     */
    override fun onPause() {
        super.onPause()
        val app = application as ColdPlayerApp
        app.reminderPopupHandler = null

        // The shared player is paused only when the user is leaving without a result.
        // finishWithResult keeps it playing for the caller.
        if (!isReturningToFragment) {
            player?.pause()
        }

        // Removing the surface callback when returning stops a later surfaceDestroyed from calling
        // setVideoSurfaceView(null) on the shared player, which by then may be rendering
        // elsewhere.
        if (isReturningToFragment) {
            surfaceView.holder.removeCallback(surfaceCallback)
        }

        // Detach the surface from the player.
        player?.setVideoSurfaceView(null)

        // Unregister the surface from the app.
        app.livePlayerSurfaceView = null
    }

    /**
     * A normal stop fully stops the stream. Clearing livePlayerUrl makes the next
     * playChannelInternal prepare the stream again and makes onResume redirect to LiveTvActivity.
     */
    override fun onStop() {
        super.onStop()
        if (!isReturningToFragment) {
            player?.stop()  // stops playback
            player?.setVideoSurfaceView(null)  // Reset the link between player and surfaceview
            val app = application as ColdPlayerApp
            app.livePlayerUrl = null
        }
    }

    /**
     * Releases everything that would otherwise outlive the activity: pending handler posts, the
     * surface callback, the grid jobs, the scroll registrations, any open dialog and the
     * video-size listener on the shared player.
     */
    override fun onDestroy() {
        super.onDestroy()
        hideHandler.removeCallbacks(hideRunnable)
        hideHandler.removeCallbacks(toastHideRunnable)
        surfaceView.holder.removeCallback(surfaceCallback)
        epgGridJob?.cancel()
        epgAutoScrollJob?.cancel()
        epgScrollCoordinator.clear()
        trackDialog?.dismiss()
        videoSizeListener?.let { player?.removeListener(it) }
        videoSizeListener = null
        player = null
    }

    // ── Surface callback ──────────────────────────────────────────────────
    private val surfaceCallback = object : SurfaceHolder.Callback {
        override fun surfaceCreated(holder: SurfaceHolder) {
            val app = application as ColdPlayerApp
            app.livePlayer.setVideoSurfaceView(surfaceView)
        }
        override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}
        override fun surfaceDestroyed(holder: SurfaceHolder) {
            val app = application as ColdPlayerApp
            app.livePlayer.setVideoSurfaceView(null)
        }
    }


    /**
     * Maps each app-wide player event to the two buffering views. Every error and recovery path
     * removes the pending delayed spinner first, so a late spinner cannot cover an error message.
     */
    private suspend fun collectPlayerStateEvents(app: ColdPlayerApp) {
        app.playerStateEvents.collect { event ->
            when (event) {
                is PlayerStateEvent.BufferingStateChanged -> {
                    // Initial buffering shows the spinner only after 2 s, so quick channel starts
                    // do not flash it. Rebuffering during playback shows the percentage view at
                    // once instead.
                    if (event.isBuffering) {
                        if (event.isInitial) {
                            initialLoadingHandler.removeCallbacks(initialLoadingRunnable)
                            initialLoadingHandler.postDelayed(initialLoadingRunnable, 2000L)
                            rebufferView.hide()
                        } else {
                            bufferingView.hide()
                            initialLoadingHandler.removeCallbacks(initialLoadingRunnable)
                            rebufferView.show(event.percentage)
                        }
                    } else {
                        bufferingView.hide()
                        rebufferView.hide()
                        initialLoadingHandler.removeCallbacks(initialLoadingRunnable)
                    }
                }
                is PlayerStateEvent.PlayerRebuilt -> {
                    // Remove old listener from the old player before swapping
                    videoSizeListener?.let { player?.removeListener(it) }
                    player = event.newPlayer as ExoPlayer
                    // Re-attach video size listener to the new player
                    val listener = object : Player.Listener {
                        override fun onVideoSizeChanged(videoSize: VideoSize) {
                            if (videoSize.width > 0 && videoSize.height > 0) {
                                videoWidth = videoSize.width
                                videoHeight = videoSize.height
                                tvResolution.text = "${videoSize.width}×${videoSize.height}"
                                if (aspectMode == AspectMode.AUTO) applyAspectMode()
                            }
                        }
                    }
                    player?.addListener(listener)
                    videoSizeListener = listener
                    // Reattach surface to the live player
                    val livePlayer = (application as ColdPlayerApp).livePlayer
                    livePlayer.setVideoSurfaceView(surfaceView)
                    // Resume playback at the current position
                    if (livePlayer.isPlaying || livePlayer.playWhenReady) {
                        livePlayer.seekTo(livePlayer.currentPosition)
                    }
                }
                is PlayerStateEvent.ErrorOccurred -> {
                    initialLoadingHandler.removeCallbacks(initialLoadingRunnable)
                    bufferingView.showRetry(event.retryCount, event.maxRetries)
                }
                is PlayerStateEvent.RecoveryStarted -> { /* no-op */ }
                is PlayerStateEvent.RecoverySucceeded -> {
                    bufferingView.hide()
                }
                is PlayerStateEvent.RecoveryFailed -> {
                    initialLoadingHandler.removeCallbacks(initialLoadingRunnable)
                    val msg = event.errorMessage ?: getString(R.string.stream_error)
                    bufferingView.showError(msg)
                }
                is PlayerStateEvent.CodecCapabilityError -> {
                    // Codec not supported on this device — show specific error
                    initialLoadingHandler.removeCallbacks(initialLoadingRunnable)
                    val msg = event.errorMessage ?: getString(R.string.stream_codec_error)
                    bufferingView.showCodecError(msg, event.videoWidth, event.videoHeight)
                }
                is PlayerStateEvent.SoftwareDecoderFallbackStarted -> {
                    // Software decoder fallback started — show buffering while the player is rebuilt.
                    initialLoadingHandler.removeCallbacks(initialLoadingRunnable)
                    bufferingView.showBuffering(0)
                }
            }
        }
    }

    /**
     * Builds one grid row per channel, one channel after another, keeping the input order. A
     * channel with no EPG match still gets a row with an empty program list, so grid rows and
     * channel list positions stay aligned. The playing channel's id is passed along, or -1 when
     * there is none, and the info panel is then refreshed for the adapter's selected row.
     */
    private suspend fun loadEpgRows(
        channels: List<Channel>,
        app: ColdPlayerApp,
        windowStart: Long,
        windowEnd: Long
    ) {
        val rows = channels.map { channel ->
            val epgChId = app.epgRepository.resolveEpgChannelId(channel.tvgId, channel.name)
            val programs = if (epgChId != null) {
                app.epgRepository.getProgramsInWindow(epgChId, windowStart, windowEnd)
            } else emptyList()
            FullscreenEpgAdapter.RowData(channel, programs)
        }
        epgAdapter.submitRows(rows, currentChannel?.id ?: -1L)
        showInfoForChannelRow(epgAdapter.selectedChannelIndex)
    }

    /**
     * Reacts to each EPG refresh. It updates the info overlay for the current channel and, while
     * the channel list is open, reloads the grid for the group at currentNavGroupIndex, choosing
     * favorite-list or group-title channels the same way transitionTo does. It does nothing when
     * no channel is current.
     */
    private class EpgRefreshCollector(
        private val activity: FullscreenPlayerActivity
    ) : FlowCollector<Unit> {
        override suspend fun emit(value: Unit) {
            activity.currentChannel?.let { ch ->
                activity.updateOverlayForChannel(ch)
                if (activity.state == FsState.OVERLAY_CHANNEL_LIST) {
                    val navItem = activity.allNavGroups.getOrNull(activity.currentNavGroupIndex)
                    val groupChannels = if (navItem != null && navItem.favListId != -1) {
                        activity.favListChannelsMap[navItem.favListId] ?: emptyList()
                    } else {
                        val groupName = navItem?.displayName ?: ""
                        activity.allChannels.filter { it.groupTitle.equals(groupName, ignoreCase = true) }
                    }
                    activity.loadEpgForGrid(groupChannels)
                }
            }
        }
    }

    /**
     * refreshNotified is shared across emissions, so the "updating" toast appears once per import
     * however many Downloading or Parsing updates arrive. Finished clears it, shows the result
     * toast, and reloads channel data without stopping playback.
     */
    private class PlaylistImportCollector(
        private val refreshNotified: Ref.BooleanRef,
        private val activity: FullscreenPlayerActivity
    ) : FlowCollector<PlaylistRepository.ImportProgress> {
        override suspend fun emit(value: PlaylistRepository.ImportProgress) {
            when (value) {
                is PlaylistRepository.ImportProgress.Downloading,
                is PlaylistRepository.ImportProgress.Parsing -> {
                    if (!refreshNotified.element) {
                        refreshNotified.element = true
                        activity.toast(activity.getString(R.string.playlist_updating))
                    }
                }
                is PlaylistRepository.ImportProgress.Finished -> {
                    refreshNotified.element = false
                    val msg = when (val r = value.result) {
                        is PlaylistRepository.ImportResult.Success ->
                            activity.getString(R.string.playlist_update_complete, r.channelCount)
                        is PlaylistRepository.ImportResult.OfflineFallback ->
                            activity.getString(R.string.status_offline_fallback, r.cachedCount, r.reason)
                        is PlaylistRepository.ImportResult.Error ->
                            activity.getString(R.string.status_import_error, r.message)
                    }
                    activity.toast(msg)
                    activity.refreshChannelDataPreservingCurrent()
                }
                is PlaylistRepository.ImportProgress.VodSeriesFinished -> { /* no-op */ }
            }
        }
    }

    /**
     * Looks up every view once. It also loads the saved aspect mode and subtitle choice before
     * initPlayer runs, so applyAspectMode and applySubtitles see the stored values.
     */
    private fun bindViews() {
        surfaceView     = findViewById(R.id.fs_surface_view)
        bufferingView   = findViewById(R.id.fs_buffering_view)
        rebufferView    = findViewById(R.id.fs_rebuffer_view)
        overlayInfo             = findViewById(R.id.fs_overlay_info)
        ivChannelLogo           = findViewById(R.id.fs_iv_channel_logo)
        tvChannelLogoPlaceholder = findViewById(R.id.fs_tv_channel_logo_placeholder)
        tvChannelName           = findViewById(R.id.fs_tv_channel_name)
        tvTime                  = findViewById(R.id.fs_tv_time)
        vEpgProgress            = findViewById(R.id.fs_v_epg_progress)
        tvEpgCurrTime           = findViewById(R.id.fs_tv_epg_current_time)
        tvEpgCurrTitle          = findViewById(R.id.fs_tv_epg_current_title)
        tvEpgNextTime           = findViewById(R.id.fs_tv_epg_next_time)
        tvEpgNextTitle          = findViewById(R.id.fs_tv_epg_next_title)
        tvResolution            = findViewById(R.id.fs_tv_resolution)
        arrowPrev      = findViewById(R.id.fs_arrow_prev)
        arrowNext      = findViewById(R.id.fs_arrow_next)
        overlayChList  = findViewById(R.id.fs_overlay_channel_list)
        tvGroupName    = findViewById(R.id.fs_tv_group_name)
        btnGroupPrev   = findViewById(R.id.fs_btn_group_prev)
        btnGroupNext   = findViewById(R.id.fs_btn_group_next)
        rvChannelList  = findViewById(R.id.fs_rv_channel_list)
        tvHint         = findViewById(R.id.fs_tv_hint)
        audioBar         = findViewById(R.id.fs_audio_bar)
        tvCurrentTime    = findViewById(R.id.fs_tv_current_time)
        tvToast          = findViewById(R.id.fs_toast)
        btnCloseOverlay  = findViewById(R.id.fs_btn_close_overlay)
        rvEpgGrid         = findViewById(R.id.fs_rv_epg_grid)
        hsvTimeRuler      = findViewById(R.id.fs_hsv_time_ruler)
        llTimeRuler       = findViewById(R.id.fs_ll_time_ruler)
        vCurrentTimeLine  = findViewById(R.id.fs_v_current_time_line)
        fsEpgInfoPanel    = findViewById(R.id.fs_epg_info_panel)
        tvInfoEpgTitle    = findViewById(R.id.fs_info_epg_title)
        tvInfoEpgTime     = findViewById(R.id.fs_info_epg_time)
        tvInfoEpgDesc     = findViewById(R.id.fs_info_epg_desc)
        // Position i must be the view for audioActions[i]. For example, fs_audio_icon_0 at index 2
        // is FAV, fs_audio_icon_3 at index 4 is RELOAD, and fs_audio_icon_4 at index 7 is INFO.
        audioIconViews = listOf(
            findViewById(R.id.fs_btn_back),
            findViewById(R.id.fs_btn_epg),
            findViewById(R.id.fs_audio_icon_0),
            findViewById(R.id.fs_audio_icon_1),
            findViewById(R.id.fs_audio_icon_3),
            findViewById(R.id.fs_btn_aspect),
            findViewById(R.id.fs_btn_subtitle),
            findViewById(R.id.fs_audio_icon_4)
        )
        aspectMode      = AspectPrefs.load(this)
        subtitlesEnabled = AspectPrefs.loadSubtitles(this)
        // getOrNull guards the label update in case the icon list and the enum ever differ in
        // length.
        val aspectTv = audioIconViews.getOrNull(audioActions.indexOf(AudioAction.ASPECT))
        aspectTv?.text = "⬜ ${aspectModeLabel()}"
        val subtitleTv = audioIconViews.getOrNull(audioActions.indexOf(AudioAction.SUBTITLE))
        subtitleTv?.text = subtitleLabel()
    }

    private fun subtitleLabel(): String {
        return getString(if (subtitlesEnabled) R.string.fs_subtitle_on else R.string.fs_btn_subtitle_off)
    }

    /**
     * WIDE and CLASSIC show their ratios as fixed text; AUTO and ZOOM use localized strings.
     */
    private fun aspectModeLabel(): String = when (aspectMode) {
        AspectMode.AUTO    -> getString(R.string.fs_aspect_auto)
        AspectMode.WIDE    -> "16:9"
        AspectMode.CLASSIC -> "4:3"
        AspectMode.ZOOM    -> getString(R.string.fs_aspect_zoom)
    }

    /**
     * Touch input: a single tap toggles the info overlay, and a double tap opens the channel list.
     * Every button click sets suppressNextTap so that the same tap is not handled a second time by
     * the detector.
     */
    private fun setupTouch() {
        gestureDetector = GestureDetector(this,
            object : GestureDetector.SimpleOnGestureListener() {
                override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
                    // The confirmed tap belongs to a button click that was already handled, so it
                    // is consumed once here and nothing else happens.
                    if (suppressNextTap) { suppressNextTap = false; return true }
                    when (state) {
                        FsState.PLAYING      -> transitionTo(FsState.OVERLAY_INFO)
                        FsState.OVERLAY_INFO -> transitionTo(FsState.PLAYING)
                        FsState.OVERLAY_CHANNEL_LIST -> {}
                    }
                    return true
                }
                override fun onDoubleTap(e: MotionEvent): Boolean {
                    // Does nothing while the channel list is already open, so a double tap there
                    // does not rebuild it.
                    if (state != FsState.OVERLAY_CHANNEL_LIST) openEpgWithCleanState()
                    return true
                }
            })

        // A click behaves like focusing the icon and pressing OK. It then restarts the auto-hide
        // timer, but only if the action left the info overlay showing.
        audioIconViews.forEachIndexed { idx, tv ->
            tv.setOnClickListener {
                suppressNextTap = true
                audioFocusIdx = idx
                updateAudioIconFocus()
                executeAudioAction()
                hideHandler.removeCallbacks(hideRunnable)
                if (state == FsState.OVERLAY_INFO) hideHandler.postDelayed(hideRunnable, HIDE_DELAY_MS)
            }
        }
        btnGroupPrev.setOnClickListener  { suppressNextTap = true; stepGroup(-1, false) }
        btnGroupNext.setOnClickListener  { suppressNextTap = true; stepGroup(+1, false) }
        btnCloseOverlay.setOnClickListener { suppressNextTap = true; transitionTo(FsState.PLAYING) }
        arrowPrev.setOnClickListener     { suppressNextTap = true; stepChannel(-1) }
        arrowNext.setOnClickListener     { suppressNextTap = true; stepChannel(+1) }
    }

    /**
     * Every touch passes through the detector before normal dispatch, so taps reach it even when
     * they land on child views. The isInitialized check covers touches that arrive before
     * setupTouch has run.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (::gestureDetector.isInitialized) gestureDetector.onTouchEvent(ev)
        return super.dispatchTouchEvent(ev)
    }

    /**
     * Both the channel list and the grid are filled from the same channel list, so a given
     * position means the same channel in both. The focus callback therefore copies the position to
     * both adapters, the info panel and the vertical scroll.
     */
    private fun setupChannelList() {
        channelAdapter = FullscreenChannelAdapter(
            onChannelSelected = { channel ->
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
        rvChannelList.itemAnimator = null

        // Divider between channel rows
        val dividerPx = (1f * resources.displayMetrics.density).toInt()
        val dividerPaint = Paint().apply { color = Color.parseColor("#33FFFFFF") }
        // Reserves dividerPx below each row and paints it in that gap, just below each child's
        // bottom edge.
        rvChannelList.addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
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
                if (isSyncingScroll) return
                isSyncingScroll = true
                val lm = rvChannelList.layoutManager as? LinearLayoutManager ?: return
                val firstVisible = lm.findFirstVisibleItemPosition()
                if (firstVisible != RecyclerView.NO_POSITION) {
                    (rvEpgGrid.layoutManager as? LinearLayoutManager)?.scrollToPositionWithOffset(firstVisible, 0)
                }
                isSyncingScroll = false
            }
        })

        // Sync listeners for scrolling: EPG Grid -> Channel List
        rvEpgGrid.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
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

    /**
     * Creates the grid adapter with the first EPG window and builds the matching ruler.
     * refreshEpgWindow repeats this work every time the channel list opens.
     */
    private fun setupEpgGrid() {
        val now = System.currentTimeMillis()
        // For example, building the window at 20:00 gives a window from 19:15 to 08:00 the next
        // day.
        epgWindowStartMs = now - EPG_WINDOW_PAST_MINUTES * 60 * 1000L   // 45 min in the past
        epgWindowEndMs   = now + EPG_WINDOW_FUTURE_HOURS * 60 * 60 * 1000L  // 12 hours ahead

        epgAdapter = FullscreenEpgAdapter(
            coordinator  = epgScrollCoordinator,
            dpPerMinute  = EPG_DP_PER_MINUTE,
            windowStartMs = epgWindowStartMs,
            windowEndMs   = epgWindowEndMs,
            onTileFocused = { channel, program ->
                updateInfoPanel(channel, program)
            },
            onTileClick = { channel, program ->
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

        // The ruler follows the coordinator only. It is not focusable and swallows touches, so it
        // cannot be scrolled on its own.
        epgScrollCoordinator.register(hsvTimeRuler)
        hsvTimeRuler.isFocusable = false
        hsvTimeRuler.setOnTouchListener { _, _ -> true }  // block touch
        buildTimeRuler(epgWindowStartMs, epgWindowEndMs)
    }

    /** Rebuilds the EPG adapter and time ruler for a window starting 45 minutes before now. */
    private fun refreshEpgWindow() {
        val now = System.currentTimeMillis()
        epgWindowStartMs = now - EPG_WINDOW_PAST_MINUTES * 60 * 1000L
        epgWindowEndMs   = now + EPG_WINDOW_FUTURE_HOURS * 60 * 60 * 1000L

        // A new adapter is needed because the window bounds are constructor arguments. It starts
        // with no rows until loadEpgForGrid submits them.
        epgAdapter = FullscreenEpgAdapter(
            coordinator  = epgScrollCoordinator,
            dpPerMinute  = EPG_DP_PER_MINUTE,
            windowStartMs = epgWindowStartMs,
            windowEndMs   = epgWindowEndMs,
            onTileFocused = { channel, program ->
                updateInfoPanel(channel, program)
            },
            onTileClick = { channel, program ->
                if (program.channelId.isNotEmpty()) {
                    showEpgProgramMenu(channel, program)
                } else {
                    switchChannel(channel)
                    transitionTo(FsState.PLAYING)
                }
            }
        )
        rvEpgGrid.adapter = epgAdapter
        // The ruler is unregistered while its children are rebuilt and registered again
        // afterwards, so the coordinator deals with the new ruler content.
        epgScrollCoordinator.unregister(hsvTimeRuler)
        buildTimeRuler(epgWindowStartMs, epgWindowEndMs)
        epgScrollCoordinator.register(hsvTimeRuler)
    }

    /**
     * Lays out the ruler as a leading spacer followed by one labelled block per 30 minutes, all at
     * the same pixels-per-minute as the tiles, so each label sits directly above its tile time.
     */
    private fun buildTimeRuler(windowStartMs: Long, windowEndMs: Long) {
        llTimeRuler.removeAllViews()
        val density  = resources.displayMetrics.density
        val pxPerMin = EPG_DP_PER_MINUTE * density
        
        val majorColor = Color.parseColor("#33FFFFFF") // Faint vertical line
        val labelColor = Color.parseColor("#AAFFFFFF")
        
        val tz = TimeZone.getDefault()
        val fmt = SimpleDateFormat("HH:mm", Locale.getDefault()).apply { timeZone = tz }

        // Start from the first 30-minute mark inside the window
        val cal = Calendar.getInstance(tz).apply {
            timeInMillis = windowStartMs
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
            val minutes = get(Calendar.MINUTE)
            if (minutes % 30 != 0) {
                add(Calendar.MINUTE, 30 - (minutes % 30))
            }
        }
        
        val firstTickMs = cal.timeInMillis
        val leadingMs = firstTickMs - windowStartMs
        // The spacer covers the gap from the true window start to the first mark. From 19:15:30 to
        // 19:30 is 14.5 minutes; at density 2 that is 14.5 × 8 = 116 px.
        val leadingPx = ((leadingMs / 60_000f) * pxPerMin).toInt()
        
        if (leadingPx > 0) {
            llTimeRuler.addView(View(this).apply {
                layoutParams = LinearLayout.LayoutParams(leadingPx, ViewGroup.LayoutParams.MATCH_PARENT)
            })
        }
        
        val thirtyMins = 30 * 60 * 1000L
        var cur = firstTickMs
        // Each block spans up to 30 minutes, which is 240 px at density 2. The last block is cut
        // short at windowEndMs.
        while (cur < windowEndMs) {
            val nextTick = cur + thirtyMins
            val chunkEndMs = minOf(nextTick, windowEndMs)
            val durationMin = (chunkEndMs - cur) / 60_000f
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
            
            // A 1 dp line with zero height and weight 1, so it fills the block height left below
            // the label.
            block.addView(View(this).apply {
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

    /**
     * Keeps the current time under a fixed line drawn 45 minutes into the visible area. For
     * example, at density 2 the line sits at 360 px; ten minutes after the window was built, now
     * is 55 minutes in, at 440 px, so the grid scrolls by 80 px.
     */
    private fun scrollToCurrentTime() {
        val now = System.currentTimeMillis()
        val density = resources.displayMetrics.density
        val pxPerMinute = EPG_DP_PER_MINUTE * density
        // The current-time line sits 45 minutes into the visible window
        val lineOffsetPx = (EPG_WINDOW_PAST_MINUTES * pxPerMinute).toInt()
        val nowOffsetPx = ((now - epgWindowStartMs) / 60_000f * pxPerMinute).toInt()
        val scrollX = (nowOffsetPx - lineOffsetPx).coerceAtLeast(0)
        // The same scrollX is also stored as the coordinator's minScrollX, marking the
        // current-time scroll position.
        epgScrollCoordinator.minScrollX = scrollX
        epgScrollCoordinator.scrollTo(scrollX)
        vCurrentTimeLine.visibility = View.VISIBLE
        val lp = vCurrentTimeLine.layoutParams as FrameLayout.LayoutParams
        lp.leftMargin = lineOffsetPx
        vCurrentTimeLine.layoutParams = lp
    }

    /**
     * Repeats the scrollToCurrentTime calculation once a minute, so the grid keeps drifting left
     * as time passes. The previous loop is cancelled first, so only one loop ever runs.
     */
    private fun startEpgAutoScroll() {
        epgAutoScrollJob?.cancel()
        epgAutoScrollJob = lifecycleScope.launch {
            while (true) {
                delay(60_000)
                val now = System.currentTimeMillis()
                val density = resources.displayMetrics.density
                val pxPerMinute = EPG_DP_PER_MINUTE * density
                val lineOffsetPx = (EPG_WINDOW_PAST_MINUTES * pxPerMinute).toInt()
                val nowOffsetPx = ((now - epgWindowStartMs) / 60_000f * pxPerMinute).toInt()
                val scrollX = (nowOffsetPx - lineOffsetPx).coerceAtLeast(0)
                epgScrollCoordinator.minScrollX = scrollX
                epgScrollCoordinator.scrollTo(scrollX)
                tvCurrentTime.text = timeFmt.format(Date())
            }
        }
    }

    /**
     * Full teardown of the grid when returning to PLAYING. It stops both jobs, empties the rows,
     * restores the channel list's focusability (enterEpgFocus blocks it), and clears and hides the
     * info panel.
     */
    private fun stopEpgAutoScroll() {
        epgGridJob?.cancel()
        epgAutoScrollJob?.cancel()
        epgAutoScrollJob = null
        epgScrollCoordinator.clear()
        epgAdapter.clearEpgFocus()
        epgAdapter.submitRows(emptyList())
        vCurrentTimeLine.visibility = View.GONE
        rvChannelList.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
        tvInfoEpgTitle.text = ""
        tvInfoEpgTime.text = ""
        tvInfoEpgDesc.text = ""
        fsEpgInfoPanel.visibility = View.INVISIBLE
    }

    /**
     * Attaches the shared player to this surface and installs the video-size listener. The first
     * aspect fit is posted so that it runs after the first layout pass.
     */
    private fun initPlayer() {
        val app = application as ColdPlayerApp
        player  = app.livePlayer
        surfaceView.holder.addCallback(surfaceCallback)
        surfaceView.post { applyAspectMode() }
        applySubtitles()

        val listener = object : Player.Listener {
            override fun onVideoSizeChanged(videoSize: VideoSize) {
                if (videoSize.width > 0 && videoSize.height > 0) {
                    videoWidth  = videoSize.width
                    videoHeight = videoSize.height
                    tvResolution.text = "${videoSize.width}×${videoSize.height}"
                    if (aspectMode == AspectMode.AUTO) applyAspectMode()
                }
            }
        }
        player?.addListener(listener)
        videoSizeListener = listener
    }

    /**
     * License gate in front of playback. When the permission is Blocked, it shows a toast and
     * starts the license refresh and activation dialog in the background, and the player is left
     * untouched.
     */
    private fun playChannel(channel: Channel) {
        val app = application as ColdPlayerApp
        when (app.licenseManager.currentPermission) {
            is PlaybackPermission.Allowed,
            is PlaybackPermission.OfflineAllowed -> {}
            is PlaybackPermission.Blocked -> {
                Toast.makeText(this, R.string.license_blocked, Toast.LENGTH_LONG).show()
                lifecycleScope.launch { app.licenseManager.refreshAndShowActivationDialogIfNeeded(this@FullscreenPlayerActivity) }
                return
            }
        }
        playChannelInternal(channel)
    }

    /**
     * Records the channel as last played even when it is already playing. If the requested stream
     * URL is already loaded, it only re-attaches the surface and resumes, so reopening the current
     * channel does not restart the stream.
     */
    private fun playChannelInternal(channel: Channel) {
        val app = application as ColdPlayerApp
        player  = app.livePlayer
        player ?: return
        LastPlayedPrefs.save(this, channel.channelNumber, channel.groupTitle ?: "", favListId)
        if (app.livePlayerUrl == channel.streamUrl) {
            player?.setVideoSurfaceView(surfaceView)
            if (player?.isPlaying == false) player?.play()
            return
        }
        bufferingView.hide()
        rebufferView.hide()
        initialLoadingHandler.removeCallbacks(initialLoadingRunnable)
        // Resets the app-level playback-started and recovery tracking for the new URL before the
        // new item is prepared.
        app.resetPlaybackStarted()
        app.recoveryManager.onChannelSwitched(channel.streamUrl)
        player = app.livePlayer
        player?.let { p ->
            val streamUrl = channel.streamUrl
            // livePlayerUrl is set before prepare. It is what the same-URL check above and the
            // redirect in onResume compare against.
            app.livePlayerUrl = streamUrl
            p.setVideoSurfaceView(surfaceView)
            p.setMediaItem(MediaItem.fromUri(streamUrl))
            p.prepare()
            p.playWhenReady = true
        }
    }

    /**
     * Reads the launch extras, then loads channels, favorite lists and navigation groups in a
     * coroutine, picks the starting channel, and plays it with the info overlay showing.
     */
    private fun loadData() {
        val channelId = intent.getLongExtra("extra_channel_id", -1L)
        val groupTitle = intent.getStringExtra("extra_group_title") ?: ""
        favListId = intent.getIntExtra("extra_fav_list_id", -1)

        val app = application as ColdPlayerApp
        lifecycleScope.launch {
            allChannels = app.playlistRepository.getChannels(ChannelCategory.LIVE_TV)
            allGroups = allChannels.mapNotNull { it.groupTitle }.distinct().filter { it.isNotBlank() }

            // Load favorite lists, making sure the default list exists first
            var favLists = emptyList<FavoriteList>()
            // Favorite lists are only read when a playlist URL is known. The default list is
            // created first, so getLists returns it as well.
            val playlistUrl = app.playlistRepository.getPlaylistUrl() ?: ""
            if (playlistUrl.isNotEmpty()) {
                app.favoritesRepository.ensureDefaultList(playlistUrl, ChannelCategory.LIVE_TV)
                favLists = app.favoritesRepository.getLists(playlistUrl, ChannelCategory.LIVE_TV)
            }

            // associateBy keeps the last channel for any channel number that appears more than
            // once.
            val channelByNum = allChannels.associateBy { it.channelNumber }
            // Pre-load channel data for each favorite list
            favListChannelsMap = buildMap {
                favLists.forEach { list ->
                    val nums = app.favoritesRepository.getChannelNumbers(list.id)
                    put(list.id, nums.mapNotNull { channelByNum[it] })
                }
            }

            // Build unified NavGroups: favorite lists first, then regular groups
            allNavGroups = favLists.map { list -> NavGroup("★ ${list.name}", list.id) } +
                    allGroups.map { NavGroup(it) }

            // Favorite mode: the navigation index comes from the list id. currentGroupIndex is
            // still set from the starting channel's own group, which stepChannel uses whenever the
            // list has no channels.
            if (favListId != -1) {
                favListChannels = favListChannelsMap[favListId] ?: emptyList()
                favGroupDisplayName = groupTitle
                currentNavGroupIndex = allNavGroups.indexOfFirst { it.favListId == favListId }
                    .coerceAtLeast(0)
                val ch = allChannels.firstOrNull { it.id == channelId }
                currentGroupIndex = allGroups.indexOfFirst {
                    it.equals(ch?.groupTitle ?: "", ignoreCase = true)
                }.coerceAtLeast(0)
            } else {
                // Group mode: both indices come from the group title, compared without regard to
                // case. An unknown title falls back to index 0.
                currentGroupIndex = allGroups.indexOfFirst {
                    it.equals(groupTitle, ignoreCase = true)
                }.coerceAtLeast(0)
                currentNavGroupIndex = allNavGroups.indexOfFirst {
                    it.favListId == -1 &&
                    it.displayName.equals(groupTitle, ignoreCase = true)
                }.coerceAtLeast(0)
            }

            // If the requested id is missing, the first channel is used. With no channels at all,
            // nothing plays and no overlay is shown.
            currentChannel = allChannels.find { it.id == channelId } ?: allChannels.firstOrNull()

            val prevChId = intent.getLongExtra("extra_prev_channel_id", -1L)
            if (prevChId != -1L) {
                previousChannel = allChannels.find { it.id == prevChId }
            }

            // Playback starts first, then the channel list and grid are filled, the overlay text
            // is set, and the info overlay is shown with its auto-hide timer.
            currentChannel?.let { ch ->
                playChannel(ch)
                updateChannelList(ch)
                updateOverlayForChannel(ch)
                transitionTo(FsState.OVERLAY_INFO)
            }
        }
    }

    /**
     * Fills the channel list for the navigation group at currentNavGroupIndex. allGroups is only
     * used when allNavGroups has no entry at that index. The grid is loaded with the same channel
     * list so that rows line up.
     */
    private fun updateChannelList(activeChannel: Channel) {
        val navGroup     = allNavGroups.getOrNull(currentNavGroupIndex)
        val channels: List<Channel>
        val groupName: String

        if (navGroup != null && navGroup.favListId != -1) {
            groupName = navGroup.displayName
            channels  = favListChannelsMap[navGroup.favListId] ?: emptyList()
        } else {
            groupName = navGroup?.displayName
                ?: allGroups.getOrElse(currentGroupIndex) { "" }
            channels  = allChannels.filter { it.groupTitle.equals(groupName, ignoreCase = true) }
        }

        tvGroupName.text = groupName
        channelAdapter.submitList(channels, activeChannel.id)
        lastOkChannelId = activeChannel.id

        // Scroll to the currently playing channel, then load EPG
        val pos = channelAdapter.indexOf(activeChannel.id)
        // Posted so that the scroll happens once the newly submitted rows have been laid out.
        if (pos >= 0) rvEpgGrid.post { syncScrollToRow(pos) }
        loadEpgForGrid(channels)
    }

    internal fun updateOverlayForChannel(channel: Channel) {
        tvChannelName.text = channel.name
        tvTime.text = timeFmt.format(Date())

        // Kurzname für Platzhalter: Teil nach ":" → max. 4 Zeichen, Fallback: Vollname
        val afterColon = channel.name.substringAfter(":").trim()
        val shortName  = afterColon.ifBlank { channel.name }
            .filter { it.isLetterOrDigit() }.take(4).uppercase()

        val hasLogo = !channel.logoUrl.isNullOrBlank()

        if (!hasLogo) {
            // Kein Logo → sofort Kacheln zeigen, kein Ladeversuch
            ivChannelLogo.visibility           = View.GONE
            tvChannelLogoPlaceholder.visibility = View.VISIBLE
            tvChannelLogoPlaceholder.text      = shortName
        } else {
            // Logo vorhanden → Kürzel zeigen, bis das Logo geladen ist
            ivChannelLogo.visibility           = View.GONE
            tvChannelLogoPlaceholder.visibility = View.VISIBLE
            tvChannelLogoPlaceholder.text      = shortName

            val request = ImageRequest.Builder(this)
                .data(channel.logoUrl)
                .crossfade(true)
                .listener(object : ImageRequest.Listener {
                    override fun onSuccess(request: ImageRequest, result: SuccessResult) {
                        ivChannelLogo.visibility            = View.VISIBLE
                        tvChannelLogoPlaceholder.visibility = View.GONE
                    }
                })
                .target(ivChannelLogo)
                .build()
            Coil.imageLoader(this).enqueue(request)
        }

        val app = application as ColdPlayerApp
        // current and next are fetched on IO. The result is dropped if the user has switched
        // channels before it arrives, so a slow lookup cannot overwrite the newer channel's
        // overlay.
        val epgId = app.epgRepository.resolveEpgChannelId(channel.tvgId, channel.name)
        if (epgId != null) {
            Log.d("ColdPlayer/EPG", "updateOverlayForChannel: ${channel.name} | epgId=$epgId (tvgId=${channel.tvgId})")
            lifecycleScope.launch {
                val (current, next) = withContext(Dispatchers.IO) {
                    Pair(app.epgRepository.getCurrentProgram(epgId),
                         app.epgRepository.getNextProgram(epgId))
                }
                Log.d("ColdPlayer/EPG", "  EPG now='${current?.title}', next='${next?.title}'")
                if (currentChannel?.id != channel.id) return@launch
                updateEpgOverlay(current, next)
            }
        } else {
            Log.d("ColdPlayer/EPG", "updateOverlayForChannel: ${channel.name} → kein EPG-ID-Match")
            clearEpgOverlay()
        }
    }

    /**
     * Fills the current and next program lines. The progress bar shows how much of the current
     * program has elapsed; for example, 20:00 to 21:00 viewed at 20:15 gives 15 × 100 / 60 = 25
     * percent, clamped to 0 to 100.
     */
    internal fun updateEpgOverlay(now: EpgProgram?, next: EpgProgram?) {
        if (now != null) {
            tvEpgCurrTime.text  = timeFmt.format(Date(now.start))
            tvEpgCurrTitle.text = now.title
            val nowMs = System.currentTimeMillis()
            // The division is done in Long milliseconds before toInt. A program whose stop is not
            // after its start shows 0 instead of dividing by zero or going negative.
            val progress = if (now.stop > now.start)
                ((nowMs - now.start) * 100 / (now.stop - now.start)).toInt().coerceIn(0, 100)
            else 0
            setProgressWidth(progress)
        } else {
            tvEpgCurrTime.text  = ""
            tvEpgCurrTitle.text = getString(R.string.ltv_epg_no_data)
            setProgressWidth(0)
        }
        if (next != null) {
            tvEpgNextTime.text  = timeFmt.format(Date(next.start))
            tvEpgNextTitle.text = next.title
        } else {
            tvEpgNextTime.text  = ""
            tvEpgNextTitle.text = ""
        }
    }

    /**
     * Used when the channel has no EPG match, and leaves both lines blank. A match with no current
     * program shows the "no data" text instead.
     */
    private fun clearEpgOverlay() {
        tvEpgCurrTime.text  = ""
        tvEpgCurrTitle.text = ""
        tvEpgNextTime.text  = ""
        tvEpgNextTitle.text = ""
        setProgressWidth(0)
    }

    /**
     * Collects EPG refresh signals for the activity's lifetime through EpgRefreshCollector.
     */
    private fun observeEpgRefresh() {
        lifecycleScope.launch {
            val app = application as ColdPlayerApp
            app.epgRepository.epgRefreshed.collect(EpgRefreshCollector(this@FullscreenPlayerActivity))
        }
    }

    /**
     * Posted so the parent has been measured. For example, 25 percent of a 400 px parent gives 100
     * px. Nothing happens if the parent is not a View.
     */
    private fun setProgressWidth(percent: Int) {
        vEpgProgress.post {
            val parentWidth = (vEpgProgress.parent as? View)?.width ?: return@post
            val lp = vEpgProgress.layoutParams
            lp.width = (parentWidth * percent / 100f).toInt().coerceAtLeast(0)
            vEpgProgress.layoutParams = lp
        }
    }

    // Closes any open overlay first, then opens the channel list on the next frame.
    private fun openEpgWithCleanState() {
        // Going through PLAYING first runs stopEpgAutoScroll and
        // resetNavGroupIndexToCurrentChannel and empties the channel list, so the list is always
        // rebuilt around the current channel.
        transitionTo(FsState.PLAYING)
        window.decorView.post { transitionTo(FsState.OVERLAY_CHANNEL_LIST) }
    }

    /**
     * The only place that changes state. It cancels the pending auto-hide first, so no timer from
     * the previous state can fire into the new one.
     */
    fun transitionTo(newState: FsState) {
        hideHandler.removeCallbacks(hideRunnable)
        state = newState

        when (newState) {
            // Hides every overlay and tears down the grid. The emptied channel adapter makes
            // resetNavGroupToCurrentChannel rebuild the list the next time the channel list opens.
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

            // Always enters with the icon row unfocused. The arrows appear only on touch devices,
            // and the auto-hide timer is started.
            FsState.OVERLAY_INFO -> {
                overlayInfoButtonsFocused = false
                clearAudioIconFocus()
                overlayInfo.visibility = View.VISIBLE
                overlayChList.visibility = View.GONE
                arrowPrev.visibility = if (isTouchDevice) View.VISIBLE else View.GONE
                arrowNext.visibility = if (isTouchDevice) View.VISIBLE else View.GONE
                tvTime.text = timeFmt.format(Date())
                updateHint()
                updateFavButton()
                hideHandler.postDelayed(hideRunnable, HIDE_DELAY_MS)
            }

            // The order matters. resetNavGroupToCurrentChannel may fill the list and start a grid
            // load; refreshEpgWindow then swaps in a new adapter; and loadEpgForGrid cancels that
            // earlier load and fills the new adapter with the current window.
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
                val groupChannels = if (navGroup != null && navGroup.favListId != -1) {
                    favListChannelsMap[navGroup.favListId] ?: emptyList()
                } else {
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
     * Records the old channel as previous, then plays and updates the overlay. Callers handle the
     * list selection and the state change.
     */
    fun switchChannel(channel: Channel) {
        previousChannel = currentChannel
        currentChannel = channel
        playChannel(channel)
        updateOverlayForChannel(channel)
    }

    /**
     * Because switchChannel swaps current and previous, repeated presses flip between two
     * channels: from A to B, a press returns to A, and the next returns to B. Either way the info
     * overlay is shown.
     */
    private fun switchToPreviousChannel() {
        val prev = previousChannel ?: run {
            toast(getString(R.string.fs_no_previous_channel)); return
        }
        if (prev.id == currentChannel?.id) {
            toast(getString(R.string.fs_no_previous_channel)); return
        }
        switchChannel(prev)
        if (state == FsState.OVERLAY_CHANNEL_LIST) {
            val idx = channelAdapter.indexOf(prev.id)
            if (idx >= 0) channelAdapter.setSelected(idx)
        }
        lastOkChannelId = prev.id
        transitionTo(FsState.OVERLAY_INFO)
    }

    /**
     * Marks only the icon at audioFocusIdx as activated.
     */
    private fun updateAudioIconFocus() {
        audioIconViews.forEachIndexed { i, iv ->
            iv.isActivated = (i == audioFocusIdx)
        }
    }

    private fun clearAudioIconFocus() {
        audioIconViews.forEach { it.isActivated = false }
    }

    /** Returns true if the current channel is a member of any favorite list. */
    private fun isCurrentChannelFavorite(): Boolean {
        val ch = currentChannel ?: return false
        // Membership is judged by channel id against the map as it is now, so the result only
        // changes when favListChannelsMap is replaced.
        return favListChannelsMap.values.any { channels -> channels.any { it.id == ch.id } }
    }

    /** Updates the favorite button text and color based on whether the current channel is in a favorites list. */
    fun updateFavButton() {
        // Called on every entry into OVERLAY_INFO, so the label follows the map whenever the
        // overlay opens.
        val idx = audioActions.indexOf(AudioAction.FAV)
        val iv = audioIconViews.getOrNull(idx) ?: return
        val isFav = isCurrentChannelFavorite()
        iv.text = getString(if (isFav) R.string.fs_btn_favorites else R.string.fs_fav_not_in_list)
        iv.setTextColor(if (isFav) Color.parseColor("#00D4D3") else Color.WHITE)
    }

    /**
     * Reloads the favorite lists of the active playlist and rebuilds [favListChannelsMap].
     */
    suspend fun reloadFavListsMap() {
        // Does nothing without a playlist URL. It replaces only the map; allNavGroups is left as
        // it is.
        val app = application as ColdPlayerApp
        val playlistUrl = app.playlistRepository.getPlaylistUrl() ?: return
        val favRepo = app.favoritesRepository
        val lists = favRepo.getLists(playlistUrl, ChannelCategory.LIVE_TV)
        val channelsByNumber = allChannels.associateBy { it.channelNumber }
        val map = mutableMapOf<Int, List<Channel>>()
        for (fl in lists) {
            val numbers = favRepo.getChannelNumbers(fl.id)
            map[fl.id] = numbers.mapNotNull { channelsByNumber[it] }
        }
        favListChannelsMap = map
    }

    private fun updateHint() {
        tvHint.text = if (overlayInfoButtonsFocused)
            getString(R.string.fs_hint_overlay_focused)
        else
            getString(R.string.fs_hint_overlay_unfocused)
    }

    /**
     * Runs the action at audioFocusIdx. Only CLOSE and EPG leave the info overlay; the others open
     * dialogs or act in place.
     */
    private fun executeAudioAction() {
        Log.d("ColdPlayer/EPG", "executeAudioAction: ${audioActions[audioFocusIdx].name}")
        when (audioActions[audioFocusIdx]) {
            AudioAction.CLOSE    -> finishWithResult()
            AudioAction.EPG      -> openEpgWithCleanState()
            AudioAction.FAV      -> {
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

    /**
     * Auto-hide is paused while the dialog is open. On close, the subtitle setting is read back
     * from preferences (the dialog may have changed it), the label is refreshed, and the timer
     * restarts if the info overlay is still showing.
     */
    private fun showTrackMenu(trackType: TrackType) {
        val p = player ?: return
        hideHandler.removeCallbacks(hideRunnable)
        trackDialog = TrackSelectionDialog.show(this, p, trackType) {
            trackDialog = null
            subtitlesEnabled = AspectPrefs.loadSubtitles(this)
            val idx = audioActions.indexOf(AudioAction.SUBTITLE)
            audioIconViews.getOrNull(idx)?.text = subtitleLabel()
            if (state == FsState.OVERLAY_INFO) {
                hideHandler.postDelayed(hideRunnable, HIDE_DELAY_MS)
            }
        }
    }

    /**
     * Moves to the next declared AspectMode and wraps around. For example, with four modes,
     * ordinal 3 becomes (3 + 1) % 4 = 0. The new mode is saved before it is applied.
     */
    private fun cycleAspectMode() {
        val modes = AspectMode.entries.toTypedArray()
        aspectMode = modes[(aspectMode.ordinal + 1) % modes.size]
        AspectPrefs.save(this, aspectMode)
        applyAspectMode()
        // Update the aspect icon label to show the new mode
        val idx = audioActions.indexOf(AudioAction.ASPECT)
        audioIconViews.getOrNull(idx)?.text = "⬜ ${aspectModeLabel()}"
    }

    /**
     * Turns the text track type off or on in the player's track selection parameters, according to
     * subtitlesEnabled.
     */
    private fun applySubtitles() {
        val p = player ?: return
        p.trackSelectionParameters = p.trackSelectionParameters.buildUpon()
            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, !subtitlesEnabled)
            .build()
    }

    /**
     * Sizes the surface from the display size, not the view size, and centres it. ZOOM keeps
     * full-screen size and lets the player crop. AUTO keeps full-screen size until a video size is
     * known.
     */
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
                if (videoWidth > 0 && videoHeight > 0) {
                    val r = videoWidth.toFloat() / videoHeight
                    fitRatioToScreen(fit, sw, sh, r)
                }
            }
            AspectMode.WIDE -> fitRatioToScreen(fit, sw, sh, 16f / 9f)
            AspectMode.CLASSIC -> fitRatioToScreen(fit, sw, sh, 4f / 3f)
            AspectMode.ZOOM -> {}
        }
        surfaceView.layoutParams = fit
    }

    /** Sizes [lp] to the largest box of the given [ratio] that fits the screen. */
    private fun fitRatioToScreen(lp: FrameLayout.LayoutParams, screenW: Int, screenH: Int, ratio: Float) {
        if (ratio > screenW.toFloat() / screenH) {
            lp.width = screenW
            lp.height = (screenW / ratio).toInt()
        } else {
            lp.width = (screenH * ratio).toInt()
            lp.height = screenH
        }
    }

    /**
     * Restarts the current stream from scratch, even if its URL is unchanged, which
     * playChannelInternal's same-URL shortcut would skip.
     */
    private fun reloadStream() {
        val ch = currentChannel ?: return
        Log.d("ColdPlayer/EPG", "reloadStream: ${ch.streamUrl}")
        val app = application as ColdPlayerApp
        // Blocked goes through playChannel's gate, which shows its toast and leaves the player untouched.
        if (app.licenseManager.currentPermission is PlaybackPermission.Blocked) return playChannel(ch)
        // Reset recovery state before a manual reload
        app.recoveryManager.reset()
        player = app.livePlayer
        val p  = player ?: return
        bufferingView.hide()
        rebufferView.hide()
        initialLoadingHandler.removeCallbacks(initialLoadingRunnable)
        // Stop, then re-prepare the player with the channel's MediaItem.
        p.stop()
        p.clearMediaItems()
        // livePlayerUrl is set again before prepare, so playChannelInternal's same-URL check and
        // onResume's redirect see the reloaded stream.
        app.livePlayerUrl = null
        app.resetPlaybackStarted()
        app.livePlayerUrl = ch.streamUrl
        p.setMediaItem(MediaItem.fromUri(ch.streamUrl))
        p.prepare()
        p.playWhenReady = true
        toast(getString(R.string.fs_stream_reloading))
    }

    /**
     * Describes each track as [group.track]. For example, the first track of the second audio
     * group is [1.0], "mp4a.40.2" is shortened to "mp4a", and a bitrate of 128000 shows as "128
     * kbit/s". The active track is marked.
     */
    private fun showInfoDialog() {
        val p = player ?: return
        val view = LayoutInflater.from(this).inflate(R.layout.dialog_player_info, null)
        val tvAudio = view.findViewById<TextView>(R.id.info_text_audio)
        val tvVideo = view.findViewById<TextView>(R.id.info_text_video)
        val chartView = view.findViewById<StreamSpeedChartView>(R.id.info_chart_bandwidth)

        val tracks = p.currentTracks.groups

        // ── Audio Tracks ──────────────────────────────────────────────
        val audioGroups = tracks.filter { it.type == C.TRACK_TYPE_AUDIO }
        val audioText = buildString {
            if (audioGroups.isEmpty()) {
                append(getString(R.string.fs_info_no_audio))
            } else {
                audioGroups.forEachIndexed { g, group ->
                    for (t in 0 until group.length) {
                        val f = group.getTrackFormat(t)
                        val sel = if (group.isTrackSelected(t)) getString(R.string.fs_info_track_active) else ""
                        // Falls back from language to format id to a generated "Track g.t" label.
                        val lang = f.language ?: f.id ?: "Track $g.$t"
                        val codec = f.codecs?.substringBefore(".") ?: "–"
                        val rate = if (f.bitrate > 0) " ${f.bitrate / 1000} kbit/s" else ""
                        appendLine("[$g.$t] $lang  ($codec$rate)$sel")
                    }
                }
            }
        }
        tvAudio.text = audioText.trimEnd()

        // ── Video Tracks ──────────────────────────────────────────────
        val videoGroups = tracks.filter { it.type == C.TRACK_TYPE_VIDEO }
        val videoText = buildString {
            if (videoGroups.isEmpty()) {
                append(getString(R.string.fs_info_no_video))
            } else {
                videoGroups.forEachIndexed { g, group ->
                    for (t in 0 until group.length) {
                        val f = group.getTrackFormat(t)
                        val sel = if (group.isTrackSelected(t)) getString(R.string.fs_info_track_active) else ""
                        val res = if (f.width > 0 && f.height > 0) "${f.width}×${f.height}" else "–"
                        val fps = if (f.frameRate > 0) "${"%.1f".format(f.frameRate)} fps" else ""
                        val codec = f.codecs?.substringBefore(".") ?: f.sampleMimeType?.substringAfterLast("/") ?: "–"
                        val rate = if (f.bitrate > 0) "${f.bitrate / 1000} kbit/s" else ""
                        appendLine("[$g.$t] $res  $fps  $codec  $rate$sel")
                    }
                }
            }
        }
        tvVideo.text = videoText.trimEnd()

        // ── Video-Bandbreite Chart (wird während der Anzeige live aktualisiert) ───
        chartView.clear()
        // Bandwidth sampling runs only while the dialog is open; the dismiss listener cancels this
        // job.
        val samplingJob = lifecycleScope.launch {
            sampleBuffers(p, this@FullscreenPlayerActivity, chartView)
        }
        Log.d("ColdPlayer/EPG", "showInfoDialog: Dialog geöffnet, Buffer-Sampling gestartet")

        // ── Dialog anzeigen, OK-Button → Close ───────────────────────
        val dialog = AlertDialog.Builder(this, R.style.ThemeOverlay_ColdPlayer_Dialog)
            .setTitle(getString(R.string.fs_info_title, currentChannel?.name ?: ""))
            .setView(view)
            .setPositiveButton(getString(R.string.fullscreen_ok), null)
            .setOnDismissListener {
                samplingJob.cancel()
                Log.d("ColdPlayer/EPG", "showInfoDialog: Dialog geschlossen, Sampling beendet")
            }
            .show()

        // Fokus auf OK-Button
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.requestFocus()
    }

    /**
     * In-layout toast that stays for 2 s. A new message replaces the text and restarts the timer.
     */
    fun toast(msg: String) {
        tvToast.text = msg
        tvToast.visibility = View.VISIBLE
        hideHandler.removeCallbacks(toastHideRunnable)
        hideHandler.postDelayed(toastHideRunnable, 2000)
    }

    /**
     * The BooleanRef is created once here and handed to the collector, so the "updating" toast
     * state survives across emissions.
     */
    private fun observePlaylistImport() {
        val app = application as ColdPlayerApp
        val refreshNotified = Ref.BooleanRef()
        lifecycleScope.launch {
            app.playlistRepository.importProgress.collect(PlaylistImportCollector(refreshNotified, this@FullscreenPlayerActivity))
        }
    }

    // ── Kanal verisi YENİLE ───────────────────────────────────────────────
    /**
     * SADECE kanal/grup verisi yenilenir.
     * Player KESİNTİYE GİTMEZ, overlay kapanmaz.
     * Eski kanal yeni listede yoksa mevcut kanal korunur.
     */
    fun refreshChannelDataPreservingCurrent() {
        // Rebuilds the same derived data as loadData: channels, groups, the favorite map and
        // navigation groups. The playing channel is matched by channelNumber and replaced with its
        // fresh object; the player and the visible list are not touched.
        val app = application as ColdPlayerApp
        val currentNum = currentChannel?.channelNumber ?: return  // şu an izlenen kanal yoksa yapacak birşey yok
        lifecycleScope.launch {
            // Kanal + grup listesini çek
            allChannels = app.playlistRepository.getChannels(ChannelCategory.LIVE_TV)
            allGroups = allChannels.mapNotNull { it.groupTitle }.distinct().filter { it.isNotBlank() }
            // Smart Folders yenile
            val playlistUrl = app.playlistRepository.getPlaylistUrl() ?: ""
            val smartLists = if (playlistUrl.isNotEmpty())
                app.favoritesRepository.getLists(playlistUrl, ChannelCategory.LIVE_TV)
            else emptyList()
            val channelByNum = allChannels.associateBy { it.channelNumber }
            favListChannelsMap = smartLists.associate { sl ->
                sl.id to app.favoritesRepository.getChannelNumbers(sl.id).mapNotNull { channelByNum[it] }
            }
            // NavGroups yeniden oluştur
            allNavGroups = smartLists.map { NavGroup("★ ${it.name}", it.id) } + allGroups.map { NavGroup(it) }
            // Mevcut kanal aynı numarayla hâlâ var mı? Varsa güncelle, yoksa dokunma (akışı kesme)
            val updated = allChannels.firstOrNull { it.channelNumber == currentNum }
            if (updated != null) {
                currentChannel = updated
            }

        }
    }

    // Favori listesi seçiliyse onun kanalları, değilse seçili grubun kanalları içinde adım atar
    private fun stepChannel(delta: Int, isRepeat: Boolean = false) {
        val navList = if (favListId != -1 && favListChannels.isNotEmpty()) {
            favListChannels
        } else {
            val group = allGroups.getOrElse(currentGroupIndex) { "" }
            allChannels.filter { it.groupTitle.equals(group, ignoreCase = true) }
        }
        val current = currentChannel ?: return
        if (navList.isEmpty()) return
        val idx = navList.indexOfFirst { it.id == current.id }
        // If the current channel is not in the list, the step lands on index 0 whatever the
        // direction.
        val nextIdx = if (idx >= 0) idx + delta else 0
        // Wrap example: with 5 channels at index 4, pressing +1 gives 5, which is out of range.
        // The first press only arms the wrap. A second fresh press goes to (5 + 5) % 5 = 0, and
        // from index 0 a -1 press goes to (5 - 1) % 5 = 4. A held key never wraps.
        val next = if (nextIdx >= 0 && nextIdx < navList.size) {
            channelStepAtBoundary = false
            navList.getOrNull(nextIdx)
        } else {
            // Sınırda ilk basışta dur, tekrar basılırsa (basılı tutma hariç) başa/sona sar
            if (!channelStepAtBoundary || isRepeat) {
                channelStepAtBoundary = true
                return
            }
            channelStepAtBoundary = false
            navList.getOrNull((navList.size + nextIdx) % navList.size)
        } ?: return
        switchChannel(next)
        // Keeps the open channel list's highlight on the new channel. In PLAYING, the info overlay
        // is shown to confirm the switch.
        if (state == FsState.OVERLAY_CHANNEL_LIST) {
            val selIdx = channelAdapter.indexOf(next.id)
            if (selIdx >= 0) {
                channelAdapter.setSelected(selIdx)
            }
        }
        lastOkChannelId = next.id
        if (state == FsState.PLAYING) {
            transitionTo(FsState.OVERLAY_INFO)
        }
    }

    /**
     * While a grid tile has focus, navigation keys are sent to handleKeyChannelList before the
     * view focus system can move focus elsewhere. Key-up events are consumed, and OK acts only on
     * its first down event.
     */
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
                        true
                    }
                }
                KeyEvent.KEYCODE_DPAD_CENTER,
                KeyEvent.KEYCODE_ENTER -> {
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

    /**
     * startTracking on OK allows onKeyLongPress to fire. Auto-repeats of OK are swallowed, so
     * holding OK opens the favorites dialog instead of repeating the short action.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        val isOk = keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER
        if (isOk) {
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
     * A long press on OK or MENU opens the favorites dialog for the current channel. Without a
     * channel, the press falls through to the default handling.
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

    /**
     * While playing: OK and UP show the info overlay, DOWN jumps to the previous channel, and
     * LEFT, RIGHT and the channel keys step through the list. Channel up moves to the earlier list
     * entry.
     */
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
     * Restarts auto-hide after any key activity, but only while the info overlay is the current
     * state.
     */
    private fun handleKeyOverlayInfoResetTimer() {
        hideHandler.removeCallbacks(hideRunnable)
        if (state == FsState.OVERLAY_INFO) {
            hideHandler.postDelayed(hideRunnable, HIDE_DELAY_MS)
        }
    }

    private fun handleKeyOverlayInfo(keyCode: Int, event: KeyEvent?): Boolean {
        val isRepeat = (event?.repeatCount ?: 0) > 0

        // Unfocused mode: UP moves into the icon row starting at the first icon, and left and
        // right change channel. Keys not handled here still restart the timer.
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
            // UP from the icon row opens the channel list through the clean-state path.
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
     * Always returns true, so every key is consumed while the channel list is open. LEFT outside
     * the grid does nothing.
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
                    val col = epgAdapter.selectedEpgColIndex
                    if (col <= 0) exitEpgFocus()
                    else navigateEpgHorizontal(-1)
                }
            }
            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                if (epgAdapter.focusInEpg) navigateEpgHorizontal(+1)
                else enterEpgFocus()
            }
            // On a real program, OK opens its menu. On a placeholder tile, or outside the grid, it
            // plays the selected row's channel.
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                if (epgAdapter.focusInEpg) {
                    val rowIdx = epgAdapter.selectedChannelIndex
                    val colIdx = epgAdapter.selectedEpgColIndex
                    val channel = epgAdapter.getChannel(rowIdx)
                    val program = epgAdapter.getFilledPrograms(rowIdx).getOrNull(colIdx)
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

    /**
     * Blocks focus to the channel list's children so that D-pad focus stays inside the grid. It
     * starts on the program airing now, or on the first tile if none is.
     */
    private fun enterEpgFocus() {
        val rowIdx = epgAdapter.selectedChannelIndex
        if (rowIdx < 0) return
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
     * Switches the channel list to another navigation group without changing what is playing. Past
     * either end, wrapping works like stepChannel.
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
        // A favorite group makes that list the stepping scope for stepChannel. A regular group
        // clears the favorite scope and points currentGroupIndex at the matching title.
        if (navGroup.favListId != -1) {
            favListId = navGroup.favListId
            favListChannels = favListChannelsMap[navGroup.favListId] ?: emptyList()
            favGroupDisplayName = navGroup.displayName
        } else {
            favListId = -1
            favListChannels = emptyList()
            favGroupDisplayName = ""
            currentGroupIndex = allGroups.indexOfFirst { it.equals(navGroup.displayName, ignoreCase = true) }.coerceAtLeast(0)
        }
        tvGroupName.text = navGroup.displayName
        val channels = if (navGroup.favListId != -1)
            favListChannels
        else
            allChannels.filter { it.groupTitle.equals(navGroup.displayName, ignoreCase = true) }
        channelAdapter.submitList(channels, -1L)
        lastOkChannelId = -1L
        if (channels.isNotEmpty()) { channelAdapter.setSelected(0); rvEpgGrid.post { syncScrollToRow(0) } }
        if (channels.isNotEmpty()) {
            channelAdapter.setSelected(0)
            // The grid is reloaded for the new group's channels so that row 0 in both lists is the
            // same channel.
            loadEpgForGrid(channels)
            epgAdapter.setSelectedChannel(0)
            rvEpgGrid.post {
                syncScrollToRow(0)
                showInfoForChannelRow(0)
            }
        }
    }

    // ── EPG-grid focus keys ───────────────────────────────────────────────────
    private fun exitEpgFocus() {
        epgAdapter.clearEpgFocus()
        rvChannelList.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
        val idx = epgAdapter.selectedChannelIndex
        if (idx >= 0) {
            channelAdapter.setSelected(idx)
            rvChannelList.post {
                rvChannelList.findViewHolderForAdapterPosition(idx)?.itemView?.requestFocus()
            }
        }
        showInfoForChannelRow(idx)   // update info panel immediately on exit
    }

    /**
     * Clamps to the row's tiles. For example, with 6 tiles at column 5, +1 stays at 5 and nothing
     * happens; an empty row clamps to 0.
     */
    private fun navigateEpgHorizontal(delta: Int) {
        val row  = epgAdapter.selectedChannelIndex
        val col  = epgAdapter.selectedEpgColIndex
        val maxC = epgAdapter.getFilledPrograms(row).size - 1
        val newC = (col + delta).coerceIn(0, maxOf(0, maxC))
        if (newC == col) return
        epgAdapter.setSelectedEpgTile(row, newC)
        focusEpgTile(row, newC)
    }

    /**
     * Keeps the column aligned in time. If the current tile runs 20:00 to 21:00, the reference is
     * 20:30, and the new row's tile covering 20:30 is chosen. A placeholder uses the current time
     * instead, and a row with no match uses column 0.
     */
    private fun navigateEpgVertical(delta: Int) {
        val row    = epgAdapter.selectedChannelIndex
        val newRow = (row + delta).coerceIn(0, maxOf(0, epgAdapter.size() - 1))
        if (newRow == row) return

        // Keep programme column aligned: match the midpoint of the
        // currently-selected tile against the new row's programme list.
        val filled = epgAdapter.getFilledPrograms(row)
        val curColIdx = epgAdapter.selectedEpgColIndex
        val refTime = filled.getOrNull(curColIdx)?.let { p ->
            if (p.channelId.isNotEmpty()) (p.start + p.stop) / 2 else System.currentTimeMillis()
        } ?: System.currentTimeMillis()

        // Find the tile in the new row that covers refTime
        val newFilled = epgAdapter.getFilledPrograms(newRow)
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
        epgAdapter.onFocusedRowBound = { holder, focusCol ->
            holder.llTiles.post {
                val tile = holder.llTiles.getChildAt(focusCol)
                tile?.requestFocus()
            }
        }
    }

    /**
     * Moves the highlight within the list, clamped at both ends without wrapping, and keeps the
     * grid row, the scroll and the info panel in step.
     */
    private fun moveChannelFocus(delta: Int) {
        val count = channelAdapter.size()
        if (count == 0) return
        val cur  = channelAdapter.selectedIndex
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

    /**
     * Plays the channel of the grid row when a tile has focus, otherwise the channel of the
     * highlighted list row, then returns to plain playback.
     */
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

    private fun scrollChannelList(delta: Int, isRepeat: Boolean = false) {
        val count = channelAdapter.size()
        if (count == 0) return
        val cur     = channelAdapter.selectedIndex
        val rawNext = cur + delta
        val next: Int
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
        val prog = progs.firstOrNull { it.channelId.isNotEmpty() && it.start <= now && it.stop > now }
            ?: progs.firstOrNull { it.channelId.isNotEmpty() && it.start > now }
            ?: progs.lastOrNull { it.channelId.isNotEmpty() }
            ?: return
        updateInfoPanel(ch, prog)
    }

    /** Scroll both RecyclerViews so [row] sits near the vertical center when it is not fully visible. */
    private fun syncScrollToRow(row: Int) {
        val rowHeight = (56f * resources.displayMetrics.density).toInt()

        val chLm = rvChannelList.layoutManager as LinearLayoutManager
        val chFirst = chLm.findFirstCompletelyVisibleItemPosition()
        val chLast  = chLm.findLastCompletelyVisibleItemPosition()
        if (row < chFirst || row > chLast) {
            val visibleH = rvChannelList.height
            val visibleRows = visibleH / rowHeight
            val centerOffset = (visibleRows / 2).coerceAtLeast(0)
            val targetTop = (row - centerOffset).coerceAtLeast(0)
            chLm.scrollToPositionWithOffset(targetTop, 0)
        }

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

    // ── navGroup ve grup indekslerini mevcut kanala hizala (listeyi güncellemeden) ──
    private fun resetNavGroupIndexToCurrentChannel() {
        // Used when entering PLAYING, so that stepChannel afterwards uses the scope the current
        // channel belongs to. The list itself is not refilled here.
        val ch = currentChannel ?: return
        val navIdx = findNavGroupForChannel(ch)
        // Index'leri her zaman güncelle
        currentNavGroupIndex = navIdx

        val navGroup = allNavGroups.getOrNull(navIdx) ?: return
        if (navGroup.favListId == -1) {
            favListId = -1; favListChannels = emptyList(); favGroupDisplayName = ""
            val idx = allGroups.indexOfFirst { it.equals(navGroup.displayName, ignoreCase = true) }
            currentGroupIndex = idx.coerceAtLeast(0)
        } else {
            favListId = navGroup.favListId
            favListChannels = favListChannelsMap[navGroup.favListId] ?: emptyList()
            favGroupDisplayName = navGroup.displayName
        }
    }

    /**
     * Skips the work when the current group is already shown and contains the channel. Otherwise
     * it moves the indices and favorite scope like resetNavGroupIndexToCurrentChannel and refills
     * the list.
     */
    private fun resetNavGroupToCurrentChannel() {
        val ch = currentChannel ?: return
        val navIdx = findNavGroupForChannel(ch)
        if (navIdx == currentNavGroupIndex && channelAdapter.indexOf(ch.id) >= 0) return

        currentNavGroupIndex = navIdx
        allNavGroups.getOrNull(navIdx)?.let { navGroup ->
            if (navGroup.favListId == -1) {
                favListId = -1; favListChannels = emptyList(); favGroupDisplayName = ""
                val idx = allGroups.indexOfFirst { it.equals(navGroup.displayName, ignoreCase = true) }
                currentGroupIndex = idx.coerceAtLeast(0)
            } else {
                favListId = navGroup.favListId
                favListChannels = favListChannelsMap[navGroup.favListId] ?: emptyList()
                favGroupDisplayName = navGroup.displayName
            }
        }
        updateChannelList(ch)
    }

    // currentChannel'a karşılık gelen navGroup indeksini döner
    private fun findNavGroupForChannel(ch: Channel): Int {
        // Öncelik 1: mevcut favori listesiyle eşleştir (kullanıcı belirli bir listeyi izliyorsa)
        if (favListId != -1) {
            val favIdx = allNavGroups.indexOfFirst { it.favListId == favListId }
            if (favIdx >= 0) return favIdx
        }
        // Öncelik 2: channel'ın groupTitle'ına göre normal pozisyonu bul
        val idx = allNavGroups.indexOfFirst { ng ->
            ng.favListId == -1 && ng.displayName.equals(ch.groupTitle ?: "", ignoreCase = true)
        }
        // With no match this returns 0, the first navigation group, which is the first favorite
        // list whenever any exist.
        return idx.coerceAtLeast(0)
    }

    /**
     * Captures the window bounds at call time and cancels any earlier load, so only the latest
     * call's rows reach the adapter.
     */
    private fun loadEpgForGrid(channels: List<Channel>) {
        epgGridJob?.cancel()
        val app = application as ColdPlayerApp
        val windowStart = epgWindowStartMs
        val windowEnd   = epgWindowEndMs
        epgGridJob = lifecycleScope.launch {
            loadEpgRows(channels, app, windowStart, windowEnd)
        }
    }

    // ── EPG çubuğu / info panel güncelle ───────────────────────────────────────
    private fun updateInfoPanel(channel: Channel, program: EpgProgram) {
        // Shows the panel immediately with the time range and title; placeholders get no time
        // range. The description is fetched only for programs with a positive id.
        fsEpgInfoPanel.visibility = View.VISIBLE
        infoPanelProgramId = program.id

        tvInfoEpgTime.text = if (program.channelId.isNotEmpty()) {
            "${timeFmt.format(Date(program.start))}–${timeFmt.format(Date(program.stop))}"
        } else ""
        tvInfoEpgTitle.text = program.title
        tvInfoEpgDesc.text = ""

        if (program.id > 0) {
            val targetId = program.id
            lifecycleScope.launch {
                val desc = (application as ColdPlayerApp).epgRepository.getProgramDescription(targetId)
                // Sadece seçili program hâlâ aynıysa güncelle (stale yükleme önleme)
                if (infoPanelProgramId == targetId) tvInfoEpgDesc.text = desc ?: ""
            }
        }
    }

    private fun hideInfoPanel() {
        fsEpgInfoPanel.visibility = View.INVISIBLE
        tvInfoEpgTitle.text = ""
        tvInfoEpgTime.text = ""
        tvInfoEpgDesc.text = ""
    }

    // ── Sonuç ile geri dön ──────────────────────────────────────────────────────
    // setResult sonrası finish, decorView.post ile sonraki döngüde çağrılır.
    private fun finishWithResult() {
        val chId = currentChannel?.id ?: -1L
        val navGroup = allNavGroups.getOrNull(currentNavGroupIndex)
        val groupTitle = navGroup?.displayName
            ?: if (favListId != -1) favGroupDisplayName
            else allGroups.getOrNull(currentGroupIndex) ?: currentChannel?.groupTitle ?: ""
        val favListIdResult = navGroup?.favListId ?: -1

        val result = Intent().apply {
            putExtra("result_channel_id",  chId)
            putExtra("result_group_title", groupTitle)
            putExtra("result_fav_list_id", favListIdResult)
        }
        setResult(Activity.RESULT_OK, result)
        isReturningToFragment = true
        window.decorView.post { finish() }
    }

    // ── Reminder popup ────────────────────────────────────────────────────────
    private fun showReminderPopup(programTitle: String, channelName: String, channelTvgId: String, logoUrl: String?) {
        AlertDialog.Builder(this, R.style.ThemeOverlay_ColdPlayer_Dialog)
            .setTitle(R.string.reminder_dialog_title)
            .setMessage(getString(R.string.reminder_dialog_message, programTitle, channelName))
            .setPositiveButton(R.string.reminder_dialog_switch) { _, _ ->
                switchToChannelByTvgId(channelTvgId)
            }
            .setNegativeButton(R.string.reminder_dialog_close, null)
            .show()
    }

    private fun switchToChannelByTvgId(tvgId: String) {
        // An empty tvgId cannot be matched, so the "not found" message is shown without querying
        // the repository.
        if (tvgId.isEmpty()) { Toast.makeText(this, R.string.reminder_dialog_channel_not_found, Toast.LENGTH_SHORT).show(); return }
        val app = application as ColdPlayerApp
        lifecycleScope.launch { switchToChannel(app, this@FullscreenPlayerActivity, tvgId) }
    }

    // ── EPG program menüsü ────────────────────────────────────────────────────
    private fun showEpgProgramMenu(channel: Channel, program: EpgProgram) {
        val app = application as ColdPlayerApp
        val timeFmt = SimpleDateFormat("HH:mm", Locale.getDefault())
        val timeRange = "${timeFmt.format(Date(program.start))}–${timeFmt.format(Date(program.stop))}"
        lifecycleScope.launch { showEpgProgramMenu(app, channel, program, timeRange) }
    }

    // ── Reminder set/remove ────────────────────────────────────────────────────
    internal fun setReminder(channel: Channel, program: EpgProgram, app: ColdPlayerApp) {
        lifecycleScope.launch { applyReminder(app, channel, program, this@FullscreenPlayerActivity) }
    }

    internal fun removeReminder(channel: Channel, program: EpgProgram, app: ColdPlayerApp, reminderId: Long) {
        lifecycleScope.launch { deleteReminder(app, channel, program, reminderId, this@FullscreenPlayerActivity) }
    }

    // ── Fullscreen'den favori listesine ekle ──────────────────────────────────
    private fun showAddToFavoritesDialog(channel: Channel) {
        val app = application as ColdPlayerApp
        lifecycleScope.launch { showFavoritesDialog(app, channel) }
    }

    // ── Yardımcı veri sınıfları ────────────────────────────────────────────────
    data class NavGroup(val displayName: String, val favListId: Int = -1)
}

/** Stores a reminder for [program] and arms its alarm at the programme start. */
private suspend fun applyReminder(
    app: ColdPlayerApp,
    channel: Channel,
    program: EpgProgram,
    activity: FullscreenPlayerActivity
) {
    // addReminder gives -1 when the reminder already exists or the channel has no id to store.
    val reminderId = app.reminderRepository.addReminder(channel, program)
    // The alarm is armed only for a newly stored reminder, at the program's start time.
    if (reminderId > 0) {
        app.reminderScheduler.scheduleAlarm(reminderId, program.start)
        activity.toast(activity.getString(R.string.reminder_toast_set))
    } else {
        activity.toast(activity.getString(R.string.reminder_toast_exists))
    }
}

/** Deletes the reminder for [program] and cancels its alarm. */
private suspend fun deleteReminder(
    app: ColdPlayerApp,
    channel: Channel,
    program: EpgProgram,
    reminderId: Long,
    activity: FullscreenPlayerActivity
) {
    // The alarm is cancelled only when the repository actually removed a reminder; otherwise the
    // "not found" message is shown.
    if (app.reminderRepository.removeReminderFor(channel, program)) {
        app.reminderScheduler.cancelAlarm(reminderId)
        activity.toast(activity.getString(R.string.reminder_toast_removed))
    } else {
        activity.toast(activity.getString(R.string.reminder_toast_not_found))
    }
}

/** Finds the live channel with [tvgId], as ReminderDialogActivity does, and switches to it here. */
private suspend fun switchToChannel(app: ColdPlayerApp, activity: FullscreenPlayerActivity, tvgId: String) {
    // Queries the repository again instead of using allChannels, and takes the first live channel
    // with that tvgId. The switch is followed by the info overlay, like any manual switch.
    val channel = app.playlistRepository.getChannels(ChannelCategory.LIVE_TV).firstOrNull { it.tvgId == tvgId }
    if (channel == null) {
        Toast.makeText(activity, R.string.reminder_dialog_channel_not_found, Toast.LENGTH_SHORT).show()
        return
    }
    activity.switchChannel(channel)
    activity.transitionTo(FullscreenPlayerActivity.FsState.OVERLAY_INFO)
}
