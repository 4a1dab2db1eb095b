package com.brilato.coldplayer.ui.livetv

import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.GestureDetector
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.recyclerview.widget.RecyclerView
import com.brilato.coldplayer.ColdPlayerApp
import com.brilato.coldplayer.R
import com.brilato.coldplayer.data.playlist.model.Channel
import com.brilato.coldplayer.data.prefs.AspectMode
import com.brilato.coldplayer.ui.common.BufferPercentageView
import com.brilato.coldplayer.ui.common.LocaleAwareActivity
import com.brilato.coldplayer.ui.common.StreamBufferingView
import kotlinx.coroutines.Job
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class FullscreenPlayerActivity : LocaleAwareActivity() {

    companion object {
        private const val TAG = "ColdPlayer/EPG"
        private const val OVERLAY_TIMEOUT_MS = 3000L
        /**
         * Programme width scales with duration: a 30-minute slot is 120 dp wide, and the full
         * 765-minute window (45 minutes back plus 12 hours ahead) is 3060 dp.
         */
        private const val EPG_DP_PER_MINUTE = 4f
        const val EXTRA_CHANNEL_ID = "extra_channel_id"
        const val EXTRA_GROUP_TITLE = "extra_group_title"
        const val EXTRA_FAV_LIST_ID = "extra_fav_list_id"
        const val EXTRA_PREV_CHANNEL_ID = "extra_prev_channel_id"
        /**
         * Result keys are separate from the launch extras so the caller can tell the channel
         * chosen here from the one it passed in.
         */
        const val EXTRA_RESULT_CHANNEL_ID = "result_channel_id"
        const val EXTRA_RESULT_GROUP_TITLE = "result_group_title"
        const val EXTRA_RESULT_FAV_LIST_ID = "result_fav_list_id"
        private const val EPG_WINDOW_PAST_MINUTES = 45L
        private const val EPG_WINDOW_FUTURE_HOURS = 12L
    }

    // Actions shown in the audio bar
    private enum class AudioAction { CLOSE, EPG, FAV, TRACK, RELOAD, ASPECT, SUBTITLE, INFO }

    /**
     * Lazy because packageManager needs the attached context, which does not exist yet when
     * properties are initialised.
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
    private val initialLoadingHandler = Handler(Looper.getMainLooper())
    /**
     * Runs on the main looper because it touches views; shows the indicator at 0 percent.
     */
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
    private var overlayInfoButtonsFocused = false

    // ── Overlay 2: EPG/Info panel (right side) ────────────────────────────
    private lateinit var fsEpgInfoPanel: View
    private lateinit var tvInfoEpgTime: TextView
    private lateinit var tvInfoEpgTitle: TextView
    private lateinit var tvInfoEpgDesc: TextView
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
    private lateinit var hsvTimeRuler: SyncHorizontalScrollView
    private lateinit var llTimeRuler: LinearLayout
    private lateinit var channelAdapter: FullscreenChannelAdapter
    private lateinit var epgAdapter: FullscreenEpgAdapter
    private val epgScrollCoordinator = EpgScrollCoordinator()
    private var epgGridJob: Job? = null
    private var epgAutoScrollJob: Job? = null
    private var epgWindowStartMs = 0L
    private var epgWindowEndMs = 0L
    private var isSyncingScroll = false

    // ── Overlay 4: Audio bar ──────────────────────────────────────────────
    private lateinit var audioBar: View
    private lateinit var tvToast: TextView
    private lateinit var audioIconViews: List<TextView>
    /**
     * Enum order sets the order of the bar actions, and audioFocusIdx indexes into this list.
     */
    private val audioActions = AudioAction.values().toList()
    private var audioFocusIdx = 0
    private var trackDialog: Dialog? = null
    private var subtitlesEnabled = false
    private val toastHideRunnable = Runnable { tvToast.visibility = View.GONE }

    // ── State ─────────────────────────────────────────────────────────────
    private lateinit var gestureDetector: GestureDetector
    private var suppressNextTap = false
    private var audioAtBoundary = false
    private var channelListAtBoundary = false
    private var channelStepAtBoundary = false
    private var groupAtBoundary = false

    // ── Player ────────────────────────────────────────────────────────────
    private var player: ExoPlayer? = null
    private var videoWidth = 0
    private var videoHeight = 0
    private var videoSizeListener: Player.Listener? = null
    private var aspectMode = AspectMode.AUTO

    // ── Overlay states ────────────────────────────────────────────────────
    enum class FsState { PLAYING, OVERLAY_INFO, OVERLAY_CHANNEL_LIST }
    private var state = FsState.PLAYING

    // ── Displayed Info + Channel List ─────────────────────────────────────
    private var currentChannel: Channel? = null
    private var previousChannel: Channel? = null
    private val hideHandler = Handler(Looper.getMainLooper())
    private val hideRunnable = Runnable { transitionTo(FsState.PLAYING) }
    /**
     * 24-hour clock using the locale and time zone in effect when the activity is created.
     */
    private val timeFmt = SimpleDateFormat("HH:mm", Locale.getDefault()).apply {
        timeZone = TimeZone.getDefault()
    }
    private val timeUpdater = object : Runnable {
        override fun run() {
            // The clocks are visible only in the overlays, so plain playback skips the update.
            if (state != FsState.PLAYING) {
                val now = timeFmt.format(Date())
                tvTime.text = now
                tvCurrentTime.text = now
            }
        }
    }

    // ── Data ──────────────────────────────────────────────────────────────
    private var allChannels: List<Channel> = emptyList()
    private var allGroups: List<String> = emptyList()
    private var currentGroupIndex = 0
    private var currentNavGroupIndex = 0
    private var allNavGroups: List<NavGroup> = emptyList()
    private var lastOkChannelId: Long = -1L
    private var favListId: Int = -1
    private var favListChannels: List<Channel> = emptyList()
    private var favGroupDisplayName: String = ""
    private var favListChannelsMap: Map<Int, List<Channel>> = emptyMap()
    private var isReturningToFragment = false

    // ── Lifecycle ─────────────────────────────────────────────────────────
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        supportActionBar?.hide()
        setContentView(R.layout.activity_fullscreen_player)
        // Back closes an open overlay first; only from plain playback does it leave the screen
        // with a result.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                when (state) {
                    FsState.PLAYING                -> finishWithResult()
                    FsState.OVERLAY_INFO           -> transitionTo(FsState.PLAYING)
                    FsState.OVERLAY_CHANNEL_LIST   -> transitionTo(FsState.PLAYING)
                }
            }
        })
        // Views are lateinit, so they must be bound before any setup step reads them.
        bindViews()
        setupChannelList()
        setupEpgGrid()
        setupTouch()
        initPlayer()
        loadData()
        observeEpgRefresh()
        observePlaylistImport()
    }

    override fun onResume() {
        super.onResume()
        val app = application as ColdPlayerApp
        // The shared player is read again on every resume, since onDestroy nulls the field and the
        // app owns the instance.
        player = app.livePlayer
        // Reminder popups go only to the foreground screen; onPause clears this handler again.
        app.reminderPopupHandler = ::showReminderPopup

        // If the shared player URL was cleared, return to LiveTvActivity.
        if (app.livePlayerUrl == null) {
            val intent = Intent(this, LiveTvActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            startActivity(intent)
            finish()
            return
        }

        // Register the surface and attach it to the player.
        app.livePlayerSurfaceView = surfaceView
        app.livePlayer.setVideoSurfaceView(surfaceView)
    }

    override fun onPause() {
        super.onPause()
        val app = application as ColdPlayerApp
        app.reminderPopupHandler = null

        // Keep playback running only when handing the shared player back to the list screen; any
        // other exit pauses it here and stops it in onStop.
        if (!isReturningToFragment) {
            player?.pause()
        }

        // When returning to the list screen, stop this surface's callbacks from attaching or
        // detaching the shared player, which is about to render elsewhere.
        if (isReturningToFragment) {
            surfaceView.holder.removeCallback(surfaceCallback)
        }

        // Detach the surface from the player.
        player?.setVideoSurfaceView(null)

        // Unregister the surface from the app.
        app.livePlayerSurfaceView = null
    }

    override fun onStop() {
        super.onStop()
        if (!isReturningToFragment) {
            player?.stop()  // stops playback
            player?.setVideoSurfaceView(null)  // Reset the link between player and surfaceview
            val app = application as ColdPlayerApp
            // Clearing the URL marks the shared player as stopped for the next onResume check.
            app.livePlayerUrl = null
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        hideHandler.removeCallbacks(hideRunnable)
        hideHandler.removeCallbacks(toastHideRunnable)
        surfaceView.holder.removeCallback(surfaceCallback)
        epgGridJob?.cancel()
        epgAutoScrollJob?.cancel()
        epgScrollCoordinator.clear()
        trackDialog?.dismiss()
        // Remove the listener before dropping the player reference, because the shared player
        // outlives this activity.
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

}
