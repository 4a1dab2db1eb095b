/*
 * Plays a single movie or series episode full screen and handles input from the D-pad and media
 * keys. Intent extras fill the navigation fields. A license check then gates building an
 * ExoPlayer, and that player's listener drives the buffering views, progress saving and error
 * recovery. A two-state machine (PLAYING/OVERLAY) routes key-downs, and overlay buttons map by
 * list index onto executeAction. Info dialogs fetch metadata and, for series, list episodes;
 * choosing an episode finishes this activity and relaunches it. The position is written to
 * watchProgressRepository on READY, every five minutes, on pause and on exit.
 */
package com.brilato.coldplayer.ui.vod

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.RenderersFactory
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.LinearLayoutManager
import com.brilato.coldplayer.ColdPlayerApp
import com.brilato.coldplayer.R
import com.brilato.coldplayer.data.db.dao.WatchProgressDao
import com.brilato.coldplayer.data.metadata.MovieMetadata
import com.brilato.coldplayer.data.playlist.model.Channel
import com.brilato.coldplayer.data.playlist.model.ChannelCategory
import com.brilato.coldplayer.data.playlist.model.XtreamCredentials
import com.brilato.coldplayer.data.playlist.model.XtreamEpisode
import com.brilato.coldplayer.data.prefs.AspectMode
import com.brilato.coldplayer.data.prefs.AspectPrefs
import com.brilato.coldplayer.data.prefs.LocaleHelper
import com.brilato.coldplayer.domain.license.model.PlaybackPermission
import com.brilato.coldplayer.player.ResamplingAudioRenderersFactory
import com.brilato.coldplayer.player.SoftwareVideoRenderersFactory
import com.brilato.coldplayer.player.SslFallbackHttpDataSource
import com.brilato.coldplayer.ui.common.BufferPercentageView
import com.brilato.coldplayer.ui.common.LocaleAwareActivity
import com.brilato.coldplayer.ui.common.SpeedSelectionDialog
import com.brilato.coldplayer.ui.common.StreamBufferingView
import com.brilato.coldplayer.ui.common.TrackSelectionDialog
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class VodPlayerActivity : LocaleAwareActivity() {

    /**
     * Intent extra keys read in onCreate. openEpisodeFromDetail writes the same keys when it
     * relaunches this activity for another episode.
     */
    companion object {
        const val EXTRA_CHANNEL_NUMBER = "extra_vod_ch_num"
        const val EXTRA_PLAYLIST_URL = "extra_vod_playlist"
        const val EXTRA_CHANNEL_NAME = "extra_vod_ch_name"
        const val EXTRA_STREAM_URL = "extra_vod_stream"
        const val EXTRA_EPISODE_ID = "extra_vod_episode_id"
        const val EXTRA_CATEGORY = "extra_vod_category"
        const val EXTRA_YEAR = "extra_vod_year"
        const val EXTRA_GENRES = "extra_vod_genres"
        const val EXTRA_EPISODE_LABEL = "extra_vod_episode_label"
        const val EXTRA_GROUP_TITLE = "extra_vod_group_title"
        const val EXTRA_SERIES_ID = "extra_vod_series_id"
        const val EXTRA_SERIES_NAME = "extra_vod_series_name"
        /**
         * Time in milliseconds that the button-less seek overlay stays up after a seek made in
         * PLAYING state.
         */
        private const val SEEK_FEEDBACK_MS = 2000L
    }

    // Player
    lateinit var player: ExoPlayer
    private lateinit var playerView: PlayerView
    private lateinit var bufferingView: StreamBufferingView
    private lateinit var rebufferView: BufferPercentageView
    /**
     * Overwritten from AspectPrefs in initViews, so AUTO only applies until the views are set up.
     */
    private var aspectMode = AspectMode.AUTO
    /**
     * Mirrors the stored subtitle preference. applySubtitles disables or enables the whole text
     * track type from it.
     */
    private var subtitlesEnabled = false
    /**
     * Passed to SpeedSelectionDialog as the current value. It is not persisted here, so every
     * launch starts at 1.0.
     */
    private var currentSpeed = 1.0f

    // Error recovery
    private var vodRetryCount = 0
    /**
     * NETWORK errors get up to this many retries. FORMAT/UNKNOWN errors share vodRetryCount but
     * are capped at one.
     */
    private val vodMaxRetries = 2
    private val vodRetryHandler = Handler(Looper.getMainLooper())
    /**
     * Allows exactly one rebuild with SoftwareVideoRenderersFactory. initPlayerInternal clears it,
     * so each fresh start gets one fallback again.
     */
    private var softwareFallbackUsed = false
    /**
     * Kept so the software fallback can rebuild the player with the same URL.
     */
    private var currentStreamUrl = ""

    // Initial loading
    private var hasPlaybackStarted = false
    /**
     * Coroutine that refreshes the buffer percentage every 200 ms while the player is buffering.
     * Only one runs at a time because startVodBufferPolling cancels the previous one.
     */
    private var bufferPollJob: Job? = null
    private val initialLoadingHandler = Handler(Looper.getMainLooper())
    /**
     * Posted 2000 ms after a BUFFERING state that happens before playback starts. It shows the
     * initial buffering view only if playback still hasn't started and a player exists.
     */
    private val initialLoadingRunnable = Runnable {
        if (!hasPlaybackStarted && ::player.isInitialized) {
            bufferingView.showBuffering(player.bufferedPercentage)
        }
    }

    // Progress
    private lateinit var pbTimeline: ProgressBar

    // State
    private enum class State { PLAYING, OVERLAY }
    /**
     * PLAYING means the controls are hidden, although seek feedback may briefly show a button-less
     * overlay. OVERLAY means the button bar is visible and D-pad keys move between buttons.
     */
    private var state = State.PLAYING

    // Overlay refs
    private lateinit var overlay: View
    private lateinit var tvTitle: TextView
    private lateinit var tvMeta: TextView
    private lateinit var tvCurrentTime: TextView
    private lateinit var tvDuration: TextView
    private lateinit var btnBack: TextView
    private lateinit var btnPrev: TextView
    private lateinit var btnPlay: TextView
    private lateinit var btnStop: TextView
    private lateinit var btnNext: TextView
    private lateinit var btnSpeed: TextView
    private lateinit var btnAudio: TextView
    private lateinit var btnAspect: TextView
    private lateinit var btnSubtitle: TextView
    private lateinit var btnInfo: TextView
    private lateinit var btnBar: View
    private lateinit var tvHint: TextView
    /**
     * Index into getOverlayButtons; the starting value 2 is btnPlay. It is not reset when the
     * overlay closes, so the next overlay opens on the last focused button.
     */
    private var btnFocusIdx = 2 // Play

    // Nav data
    var channelNumber = 0
    /**
     * Together with channelNumber and episodeId, this is the key that saveProgress and the detail
     * dialog use for watchProgressRepository.
     */
    var playlistUrl = ""
    var channelName = ""
    var episodeId = ""
    /**
     * Holds a ChannelCategory name as a string. Each place that parses it falls back to MOVIE when
     * the name is unknown.
     */
    private var category = "MOVIE"
    private var year = ""
    private var genres = ""
    private var episodeLabel = ""
    private var groupTitle = ""
    /**
     * When non-blank, buildChannel uses it instead of channelName, so an episode looks up the
     * series' metadata.
     */
    var seriesName = ""
    var seriesId = 0

    // Info detail dialog
    private var infoDialog: Dialog? = null
    /**
     * Kept so transitionTo(PLAYING) and onDestroy can dismiss open track and speed dialogs. Each
     * dialog's close callback sets its field back to null.
     */
    private var trackDialog: Dialog? = null
    private var speedDialog: Dialog? = null
    /**
     * Last result of a metadata fetch. It is written even when the dialog it was fetched for has
     * already closed.
     */
    private var metadata: MovieMetadata? = null

    // Periodic auto-save (every 5 minutes)
    private var periodicSaveJob: kotlinx.coroutines.Job? = null

    /**
     * Order must match the indices in executeAction and in the click listeners (0 Back, 1 Prev, 2
     * Play, 3 Stop, 4 Next, 5 Speed, 6 Audio, 7 Aspect, 8 Subtitle, 9 Info). D-pad LEFT/RIGHT
     * moves along this list.
     */
    private fun getOverlayButtons() = listOf<TextView>(btnBack, btnPrev, btnPlay, btnStop, btnNext, btnSpeed, btnAudio, btnAspect, btnSubtitle, btnInfo)

    // Handlers
    private val progressHandler = Handler(Looper.getMainLooper())
    /**
     * Reposts itself every 500 ms on the main looper to keep the time labels and timeline current.
     * buildAndStartPlayer and onResume start it; onPause and onDestroy remove it.
     */
    private val progressRunnable = object : Runnable {
        override fun run() {
            updateProgressUI()
            progressHandler.postDelayed(this, 500)
        }
    }
    private val autoHideHandler = Handler(Looper.getMainLooper())
    /**
     * Hides the overlay 5000 ms after it was shown or after the last overlay key. Opening a track
     * or speed dialog cancels it, and closing the dialog re-arms it.
     */
    private val autoHideRunnable = Runnable {
        transitionTo(State.PLAYING)
    }
    private val seekFeedbackHandler = Handler(Looper.getMainLooper())
    private val seekFeedbackRunnable = Runnable { hideSeekFeedback() }

    /**
     * Lifecycle entry: reads every navigation field from the intent, then builds the views, the
     * player and the resume check.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps the display awake for as long as this window is shown during playback.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_vod_player)

        channelNumber = intent.getIntExtra(EXTRA_CHANNEL_NUMBER, 0)
        playlistUrl = intent.getStringExtra(EXTRA_PLAYLIST_URL) ?: ""
        channelName = intent.getStringExtra(EXTRA_CHANNEL_NAME) ?: ""
        episodeId = intent.getStringExtra(EXTRA_EPISODE_ID) ?: ""
        category = intent.getStringExtra(EXTRA_CATEGORY) ?: "MOVIE"
        year = intent.getStringExtra(EXTRA_YEAR) ?: ""
        genres = intent.getStringExtra(EXTRA_GENRES) ?: ""
        episodeLabel = intent.getStringExtra(EXTRA_EPISODE_LABEL) ?: ""
        groupTitle = intent.getStringExtra(EXTRA_GROUP_TITLE) ?: ""
        seriesId = intent.getIntExtra(EXTRA_SERIES_ID, 0)
        seriesName = intent.getStringExtra(EXTRA_SERIES_NAME) ?: ""
        // An empty string is passed on unchanged if the extra is missing. MediaItem.fromUri then
        // receives an empty URI.
        val streamUrl = intent.getStringExtra(EXTRA_STREAM_URL) ?: ""

        // Order matters. initViews writes the title and meta text from the fields just read,
        // initPlayer attaches the player to playerView that initViews looked up, and checkResume
        // runs last.
        initViews()
        initPlayer(streamUrl)
        checkResume()
    }

    /// Saves the current position and closes the player.
    private fun finishWithSave() {
        // saveProgress reads player without an initialization check, so this requires that
        // buildAndStartPlayer has already run.
        saveProgress()
        finish()
    }

    /**
     * Binds all overlay views, fills the title and meta line, loads the aspect and subtitle
     * preferences, and wires each button to its executeAction index.
     */
    private fun initViews() {
        playerView = findViewById(R.id.vod_player_view)
        bufferingView = findViewById(R.id.vod_buffering_view)
        rebufferView = findViewById(R.id.vod_rebuffer_view)
        overlay = findViewById(R.id.vod_overlay)
        tvTitle = findViewById(R.id.vod_tv_title)
        tvMeta = findViewById(R.id.vod_tv_meta)
        tvCurrentTime = findViewById(R.id.vod_tv_current_time)
        tvDuration = findViewById(R.id.vod_tv_duration)
        pbTimeline = findViewById(R.id.vod_pb_timeline)
        btnBack = findViewById(R.id.vod_btn_back)
        btnPrev = findViewById(R.id.vod_btn_prev)
        btnPlay = findViewById(R.id.vod_btn_play)
        btnStop = findViewById(R.id.vod_btn_stop)
        btnNext = findViewById(R.id.vod_btn_next)
        btnAudio = findViewById(R.id.vod_btn_audio)
        btnAspect = findViewById(R.id.vod_btn_aspect)
        btnSubtitle = findViewById(R.id.vod_btn_subtitle)
        btnSpeed = findViewById(R.id.vod_btn_speed)
        btnInfo = findViewById(R.id.vod_btn_info)
        btnBar = findViewById(R.id.vod_button_bar)
        tvHint = findViewById(R.id.vod_tv_hint)

        // Set texts
        tvTitle.text = channelName
        // Precedence: an episode label wins; otherwise year and genres are combined, e.g. year
        // "2019" and genres "Drama" give "2019 | Drama"; otherwise whichever one is non-blank is
        // used; otherwise the line is empty.
        tvMeta.text = when {
            episodeLabel.isNotBlank() -> episodeLabel
            year.isNotBlank() && genres.isNotBlank() -> "$year | $genres"
            year.isNotBlank() -> year
            genres.isNotBlank() -> genres
            else -> ""
        }

        aspectMode = AspectPrefs.load(this)
        subtitlesEnabled = AspectPrefs.loadSubtitles(this)
        btnAspect.text = "\u2B1C ${aspectMode.label}"
        // The same text choice is repeated after a track dialog closes, so the button follows the
        // stored preference.
        btnSubtitle.text = getString(if (subtitlesEnabled) R.string.fs_subtitle_on else R.string.fs_btn_subtitle_off)

        // Indices match getOverlayButtons, so a touch click and D-pad CENTER on the focused button
        // run the same action.
        btnBack.setOnClickListener { executeAction(0) }
        btnPrev.setOnClickListener { executeAction(1) }
        btnPlay.setOnClickListener { executeAction(2) }
        btnStop.setOnClickListener { executeAction(3) }
        btnNext.setOnClickListener { executeAction(4) }
        btnSpeed.setOnClickListener { executeAction(5) }
        btnAudio.setOnClickListener { executeAction(6) }
        btnAspect.setOnClickListener { executeAction(7) }
        btnSubtitle.setOnClickListener { executeAction(8) }
        btnInfo.setOnClickListener { executeAction(9) }

        // Tapping the video toggles between the hidden and visible overlay.
        playerView.setOnClickListener {
            if (state == State.PLAYING) transitionTo(State.OVERLAY)
            else transitionTo(State.PLAYING)
        }
    }

    /**
     * Starts playback only when licenseManager reports Allowed or OfflineAllowed. On Blocked it
     * shows a toast, launches NetworkMonitor.showLicenseBlocked and finishes without ever
     * assigning player.
     */
    private fun initPlayer(streamUrl: String) {
        val app = application as com.brilato.coldplayer.ColdPlayerApp
        when (val perm = app.licenseManager.currentPermission) {
            is PlaybackPermission.Allowed,
            is PlaybackPermission.OfflineAllowed -> initPlayerInternal(streamUrl)
            is PlaybackPermission.Blocked -> {
                Toast.makeText(this, R.string.license_blocked, Toast.LENGTH_LONG).show()
                // The coroutine is launched before finish(), in lifecycleScope. Because player
                // stays unassigned in this branch, onPause, onDestroy and updateProgressUI check
                // ::player.isInitialized.
                lifecycleScope.launch {
                    com.brilato.coldplayer.NetworkMonitor.showLicenseBlocked(app, this@VodPlayerActivity)
                }
                finish()
            }
        }
    }

    /**
     * Normal start path. It records the URL for a possible fallback, re-arms the one software
     * fallback, and uses ResamplingAudioRenderersFactory without requiring a video renderer.
     */
    private fun initPlayerInternal(streamUrl: String) {
        currentStreamUrl = streamUrl
        softwareFallbackUsed = false
        buildAndStartPlayer(streamUrl, ResamplingAudioRenderersFactory(this), requireVideoRenderer = false)
    }

    /**
     * Returns false only when requireVideoRenderer is true and the factory yields no video
     * renderer. In that case the new player is released and the existing one is left as it was.
     * Otherwise it swaps in the new player, attaches the listener, and starts playback and the
     * progress loop.
     */
    private fun buildAndStartPlayer(
        streamUrl: String,
        renderersFactory: RenderersFactory,
        requireVideoRenderer: Boolean
    ): Boolean {
        // Every media request goes through this factory, because it is the only data source handed
        // to DefaultMediaSourceFactory.
        val httpDsFactory = SslFallbackHttpDataSource.Factory()

        // Max Video Size: 2x Bildschirmauflösung erlauben — d.h. ein 2160p
        // Screen darf bis 4320p hochgerechnet werden.
        val dm = resources.displayMetrics
        // Example: on a 1920x1080 display, the track selector rejects video tracks larger than
        // 3840x2160.
        val trackSelector = DefaultTrackSelector(this).apply {
            setParameters(
                buildUponParameters()
                    .setMaxVideoSize(dm.widthPixels * 2, dm.heightPixels * 2)
            )
        }

        val newPlayer = ExoPlayer.Builder(this, renderersFactory)
            .setTrackSelector(trackSelector)
            .setMediaSourceFactory(DefaultMediaSourceFactory(httpDsFactory))
            .build()

        if (requireVideoRenderer) {
            // Counts the renderers the factory produced. Without a video renderer, the software
            // fallback would play audio over a blank screen.
            val hasVideo = (0 until newPlayer.rendererCount)
                .any { newPlayer.getRendererType(it) == C.TRACK_TYPE_VIDEO }
            if (!hasVideo) {
                newPlayer.release()
                return false
            }
        }

        // The old player is released only after the new one has passed the check, so a rejected
        // fallback never leaves the activity without a player.
        if (::player.isInitialized) {
            player.stop()
            player.release()
        }

        // The field is reassigned here. The listener and all other methods read the field rather
        // than a captured instance, so after a fallback they act on the new player.
        player = newPlayer
        playerView.player = player
        // The built-in controller is disabled because the custom overlay and dispatchKeyEvent
        // provide the controls.
        playerView.useController = false

        // A new player counts as not yet started, so its first BUFFERING goes to the initial
        // loading view rather than the rebuffer view.
        hasPlaybackStarted = false
        player.setMediaItem(MediaItem.fromUri(streamUrl))

        player.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                when (playbackState) {
                    Player.STATE_BUFFERING -> {
                        // Once playback has started, buffering shows the small rebuffer view
                        // immediately. Before the start, the full buffering view is delayed by
                        // 2000 ms through initialLoadingRunnable.
                        if (hasPlaybackStarted) {
                            rebufferView.show(player.bufferedPercentage)
                            bufferingView.hide()
                            cancelInitialLoadingDelay()
                        } else {
                            cancelInitialLoadingDelay()
                            initialLoadingHandler.postDelayed(initialLoadingRunnable, 2000)
                            rebufferView.hide()
                        }
                        // Polling runs in both branches and picks the view from hasPlaybackStarted
                        // on every 200 ms tick.
                        startVodBufferPolling()
                    }
                    Player.STATE_READY -> {
                        hasPlaybackStarted = true
                        // Resetting here gives each later error the full retry budget once a retry
                        // has reached READY.
                        vodRetryCount = 0
                        bufferingView.hide()
                        rebufferView.hide()
                        cancelInitialLoadingDelay()
                        stopVodBufferPolling()
                        // READY is reached again after every rebuffer and seek, so the position is
                        // saved each time and the five-minute timer restarts from zero.
                        saveProgress()
                        startPeriodicSave()
                    }
                    Player.STATE_ENDED -> {
                        // After the end, a later BUFFERING (for example after seeking back) is
                        // treated as an initial load again. The periodic save keeps running.
                        hasPlaybackStarted = false
                        bufferingView.hide()
                        rebufferView.hide()
                        cancelInitialLoadingDelay()
                        stopVodBufferPolling()
                    }
                }
            }

            override fun onPlayerError(error: PlaybackException) {
                // Every playback error, including those after a software fallback, goes through
                // handleVodError.
                handleVodError(error)
            }
        })

        // Playback starts right away, and the progress loop is posted on each build, including
        // rebuilds.
        player.prepare()
        player.play()
        progressHandler.post(progressRunnable)
        // Deferred with post so the layout params are applied once playerView is attached.
        playerView.post { applyAspectMode() }
        // Track selection parameters belong to each player instance, so the subtitle choice is
        // applied again to every new player.
        applySubtitles()
        return true
    }

    /**
     * Runs the suspending checkResume(app) overload in lifecycleScope, so it is cancelled if the
     * activity is destroyed first.
     */
    private fun checkResume() {
        val app = application as com.brilato.coldplayer.ColdPlayerApp
        lifecycleScope.launch {
            this@VodPlayerActivity.checkResume(app)
        }
    }

    // ── State Machine ────────────────────────────────────────────────────────

    private fun transitionTo(newState: State) {
        // Every transition first drops any pending auto-hide; only OVERLAY arms it again.
        state = newState
        autoHideHandler.removeCallbacks(autoHideRunnable)
        when (newState) {
            State.PLAYING -> {
                // Returning to PLAYING closes any open track or speed dialog together with the
                // overlay.
                trackDialog?.dismiss(); trackDialog = null
                speedDialog?.dismiss(); speedDialog = null
                seekFeedbackHandler.removeCallbacks(seekFeedbackRunnable)
                overlay.visibility = View.GONE
            }
            State.OVERLAY -> {
                seekFeedbackHandler.removeCallbacks(seekFeedbackRunnable)
                // Seek feedback may have left the button bar and hint GONE, so they are restored
                // before the overlay is shown.
                btnBar.visibility = View.VISIBLE
                tvHint.visibility = View.VISIBLE
                overlay.visibility = View.VISIBLE
                updateOverlayFocus()
                updateProgressUI()
                // The overlay hides itself after 5000 ms unless resetAutoHide or a dialog
                // intervenes.
                autoHideHandler.postDelayed(autoHideRunnable, 5000)
            }
        }
    }

    private fun updateOverlayFocus() {
        // Focus is shown only through isActivated on the button at btnFocusIdx. Android view focus
        // is not moved, so key handling stays in dispatchKeyEvent.
        getOverlayButtons().forEachIndexed { i, btn -> btn.isActivated = (i == btnFocusIdx) }
    }

    /**
     * Redraws the time labels, timeline and play-button glyph from the player's current state. It
     * returns early while no player has been built.
     */
    private fun updateProgressUI() {
        if (!::player.isInitialized) return
        val pos = player.currentPosition
        // The duration is unknown (negative) until the media is prepared. Clamping it to 1 avoids
        // a division by zero, and the duration label clamps it to 0 to show 0:00.
        val dur = player.duration.coerceAtLeast(1)
        tvCurrentTime.text = formatTime(pos)
        tvDuration.text = formatTime(player.duration.coerceAtLeast(0))
        // The position is scaled to thousandths of the duration, e.g. 30000 ms of 120000 ms gives
        // 250.
        pbTimeline.progress = ((pos.toFloat() / dur) * 1000).toInt()
        btnPlay.text = if (player.isPlaying) "\u23F8" else "\u25B6"
    }

    /**
     * Splits milliseconds into hours, minutes and seconds. 3725000 becomes "1:02:05", while 125000
     * has no hours and becomes "2:05".
     */
    private fun formatTime(ms: Long): String {
        val s = ms / 1000 % 60
        val m = ms / 60000 % 60
        val h = ms / 3600000
        return if (h > 0) {
            String.format("%d:%02d:%02d", h, m, s)
        } else {
            String.format("%d:%02d", m, s)
        }
    }

    // ── Key Handling ──────────────────────────────────────────────────────────

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Swallow BACK key-up; BACK is handled on key-down
        if (event.action == KeyEvent.ACTION_UP && event.keyCode == KeyEvent.KEYCODE_BACK) {
            return true
        }
        // Key-ups and other non-down actions go to the default dispatch. Key-downs go only to the
        // state's handler, and a false result is returned without calling super, so views never
        // see unhandled key-downs.
        if (event.action != KeyEvent.ACTION_DOWN) return super.dispatchKeyEvent(event)
        return when (state) {
            State.PLAYING -> handlePlayingKey(event.keyCode)
            State.OVERLAY -> handleOverlayKey(event.keyCode)
        }
    }

    /**
     * With the overlay hidden: UP, CENTER and ENTER open it, LEFT/RIGHT and rewind/fast-forward
     * seek 30 s with brief feedback, play/pause toggles and shows the overlay, and BACK goes
     * through the double-press check.
     */
    private fun handlePlayingKey(keyCode: Int): Boolean = when (keyCode) {
        KeyEvent.KEYCODE_DPAD_UP,
        KeyEvent.KEYCODE_DPAD_CENTER,
        KeyEvent.KEYCODE_ENTER -> {
            transitionTo(State.OVERLAY)
            true
        }
        KeyEvent.KEYCODE_DPAD_LEFT,
        KeyEvent.KEYCODE_MEDIA_REWIND -> {
            seekBackward30s()
            showSeekFeedback()
            true
        }
        KeyEvent.KEYCODE_DPAD_RIGHT,
        KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> {
            seekForward30s()
            showSeekFeedback()
            true
        }
        KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> {
            // The overlay is opened after toggling so the new play/pause glyph is visible.
            togglePlayPause()
            transitionTo(State.OVERLAY)
            true
        }
        KeyEvent.KEYCODE_BACK -> {
            // BACK in PLAYING state uses the double-press exit. BACK in OVERLAY state only hides
            // the overlay.
            handleBackPressed()
        }
        else -> false
    }

    private fun handleOverlayKey(keyCode: Int): Boolean {
        // Any key-down while the overlay is up pushes the auto-hide back to a full 5000 ms, even a
        // key that is not handled.
        resetAutoHide()
        return when (keyCode) {
            KeyEvent.KEYCODE_DPAD_DOWN,
            KeyEvent.KEYCODE_BACK -> {
                transitionTo(State.PLAYING)
                true
            }
            KeyEvent.KEYCODE_DPAD_LEFT -> {
                // Focus clamps at both ends instead of wrapping. LEFT on Back (0) stays at 0, and
                // RIGHT on Info stays at the last index.
                btnFocusIdx = (btnFocusIdx - 1).coerceAtLeast(0)
                updateOverlayFocus()
                true
            }
            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                btnFocusIdx = (btnFocusIdx + 1).coerceAtMost(getOverlayButtons().size - 1)
                updateOverlayFocus()
                true
            }
            KeyEvent.KEYCODE_DPAD_CENTER,
            KeyEvent.KEYCODE_ENTER -> {
                // Runs the same action as clicking the focused button.
                executeAction(btnFocusIdx)
                true
            }
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> {
                togglePlayPause()
                resetAutoHide()
                true
            }
            KeyEvent.KEYCODE_MEDIA_REWIND -> {
                seekBackward30s()
                resetAutoHide()
                true
            }
            KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> {
                seekForward30s()
                resetAutoHide()
                true
            }
            else -> false
        }
    }

    /**
     * Maps an overlay index to its action. The progress UI is refreshed afterwards in every case.
     */
    private fun executeAction(idx: Int) {
        when (idx) {
            0 -> finishWithSave() // Back
            // Prev and Next are 30-second seeks, not item navigation. Only the backward seek is
            // clamped, at 0.
            1 -> player.seekTo((player.currentPosition - 30000).coerceAtLeast(0)) // Prev
            2 -> { if (player.isPlaying) player.pause() else player.play() } // Play
            3 -> finishWithSave() // Stop
            4 -> player.seekTo(player.currentPosition + 30000) // Next
            5 -> showSpeedMenu() // Speed
            6 -> showTrackMenu(TrackSelectionDialog.TrackType.AUDIO) // Audio
            7 -> cycleAspectMode()
            8 -> showTrackMenu(TrackSelectionDialog.TrackType.SUBTITLE) // Subtitle
            9 -> showInfoDialog() // Info
        }
        // Runs even after finishWithSave, because finish() only schedules the activity's teardown.
        updateProgressUI()
    }

    /**
     * Restarts the 5000 ms countdown from now.
     */
    private fun resetAutoHide() {
        autoHideHandler.removeCallbacks(autoHideRunnable)
        autoHideHandler.postDelayed(autoHideRunnable, 5000)
    }

    // ── Seek Preview ─────────────────────────────────────────────────────────

    private fun showSeekFeedback() {
        // Only used while controls are hidden. In OVERLAY state the full overlay already shows the
        // position.
        if (state != State.PLAYING) return
        btnBar.visibility = View.GONE
        tvHint.visibility = View.GONE
        // Shows the overlay with only the timeline and times, so the new position is visible.
        overlay.visibility = View.VISIBLE
        updateProgressUI()
        seekFeedbackHandler.removeCallbacks(seekFeedbackRunnable)
        // Repeated seeks keep pushing the hide back, so the feedback disappears 2000 ms after the
        // last seek.
        seekFeedbackHandler.postDelayed(seekFeedbackRunnable, SEEK_FEEDBACK_MS)
    }

    private fun hideSeekFeedback() {
        // If the overlay was opened in the meantime, the hide is skipped so the full overlay is
        // not torn down.
        if (state != State.PLAYING) return
        overlay.visibility = View.GONE
        // Restores the bar and hint while the overlay is hidden, so the next OVERLAY shows them.
        btnBar.visibility = View.VISIBLE
        tvHint.visibility = View.VISIBLE
    }

    // ── Double BACK: first press + toast, second press exits ─────────────────
    private var backPressedOnce = false
    /**
     * Clears backPressedOnce 2000 ms after the first BACK press.
     */
    private val backHandler = Handler(Looper.getMainLooper())
    private val backResetRunnable = Runnable { backPressedOnce = false }

    /**
     * The first BACK press arms the flag and shows a toast. A second press within 2000 ms saves
     * and exits. After 2000 ms, backResetRunnable disarms the flag and the next press starts over.
     * It always reports the key as handled.
     */
    private fun handleBackPressed(): Boolean {
        if (backPressedOnce) {
            backHandler.removeCallbacks(backResetRunnable)
            backPressedOnce = false
            finishWithSave()
        } else {
            backPressedOnce = true
            Toast.makeText(
                this,
                getString(R.string.vod_press_back_again),
                Toast.LENGTH_SHORT
            ).show()
            backHandler.postDelayed(backResetRunnable, 2000)
        }
        return true
    }

    // ── Actions ──────────────────────────────────────────────────────────────

    private fun togglePlayPause() {
        // Uses the same logic as the Play action in executeAction.
        if (player.isPlaying) player.pause() else player.play()
        updateProgressUI()
    }

    private fun seekForward30s() {
        // Not clamped at the upper end; the position passed can exceed the duration.
        player.seekTo(player.currentPosition + 30000)
        updateProgressUI()
    }

    private fun seekBackward30s() {
        // Clamped at 0, so seeking back 30 s from 12 s goes to 0.
        player.seekTo((player.currentPosition - 30000).coerceAtLeast(0))
        updateProgressUI()
    }

    private fun showInfoDialog() {
        // Only SERIES opens the episode dialog. Any other category, including an unparseable name,
        // opens the movie detail.
        val cat = try { ChannelCategory.valueOf(category) } catch (_: Exception) { ChannelCategory.MOVIE }
        if (cat == ChannelCategory.SERIES) showSeriesDetail() else showVodDetail()
    }

    // ══════════════════════════════════════════════════════════════════════════
    // VOD DETAIL DIALOG (Movies)
    // ══════════════════════════════════════════════════════════════════════════

    private fun showVodDetail() {
        // Builds the side-panel movie dialog. It fills the watch progress and a Play-from-start
        // button right away, then fills the rest when the metadata fetch returns.
        val dialogView = layoutInflater.inflate(R.layout.dialog_vod_detail, null)

        val tvTitle = dialogView.findViewById<TextView>(R.id.vod_detail_title)
        tvTitle.text = channelName

        // Watch progress
        val progressSection = dialogView.findViewById<LinearLayout>(R.id.vod_detail_progress_section)
        val progressLabel = dialogView.findViewById<TextView>(R.id.vod_detail_progress_label)
        val progressFill = dialogView.findViewById<View>(R.id.vod_detail_progress_fill)

        lifecycleScope.launch {
            val app = this@VodPlayerActivity.application as com.brilato.coldplayer.ColdPlayerApp
            // Looks up the entry for the same playlistUrl, channelNumber and episodeId key that
            // saveProgress writes.
            val progress = app.watchProgressRepository.get(playlistUrl, channelNumber, episodeId)
            if (progress != null && progress.fraction > 0f) {
                progressSection.visibility = View.VISIBLE
                // Example: a fraction of 0.375 is shown as 37 percent, because toInt truncates.
                val pct = (progress.fraction * 100).toInt()
                progressLabel.text = getString(R.string.vod_detail_watched_percent, pct)
                // Posted so the parent has been measured. Reading measuredWidth earlier would give
                // 0. Example: a 600 px container at a fraction of 0.375 gives a 225 px fill.
                progressFill.post {
                    val container = progressFill.parent as View
                    val params = progressFill.layoutParams
                    params.width = (container.measuredWidth * progress.fraction).toInt()
                    progressFill.layoutParams = params
                }
            }
        }

        // Buttons
        val btnPlay = dialogView.findViewById<TextView>(R.id.vod_detail_btn_play)
        val btnClose = dialogView.findViewById<TextView>(R.id.vod_detail_btn_close)
        val btnCloseHeader = dialogView.findViewById<ImageView>(R.id.vod_detail_btn_close_header)

        btnPlay.setOnClickListener {
            dismissInfoDetail()
            // Play in the detail dialog always restarts from 0, whatever the saved position.
            player.seekTo(0)
            player.play()
        }
        btnClose.setOnClickListener { dismissInfoDetail() }
        btnCloseHeader.setOnClickListener { dismissInfoDetail() }

        val dialog = Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        dialog.setContentView(dialogView)
        dialog.window?.apply {
            setGravity(android.view.Gravity.END)
            // 620 dp converted to pixels, e.g. 1240 px at a density of 2.0. The window is
            // right-aligned and takes the full height.
            val width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 620f, resources.displayMetrics).toInt()
            setLayout(width, android.view.ViewGroup.LayoutParams.MATCH_PARENT)
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setDimAmount(0.5f)
            addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        }
        dialog.setCanceledOnTouchOutside(true)
        // Clearing infoDialog on dismissal is what the metadata callback checks before it touches
        // the dialog's views.
        dialog.setOnDismissListener { infoDialog = null }
        // Handled on ACTION_UP. BACK closes the dialog, and LEFT pulls focus back to Play.
        dialog.setOnKeyListener { _, kc, ev ->
            if (kc == KeyEvent.KEYCODE_BACK && ev.action == KeyEvent.ACTION_UP) {
                dismissInfoDetail(); true
            } else if (kc == KeyEvent.KEYCODE_DPAD_LEFT && ev.action == KeyEvent.ACTION_UP) {
                btnPlay.requestFocus(); true
            } else false
        }
        dialog.show()
        infoDialog = dialog
        // Focus is requested after the dialog has laid out; before show() the button could not
        // take focus.
        btnPlay.post {
            btnPlay.requestFocus()
        }

        // Kick off metadata fetch
        val loadingView = dialogView.findViewById<ProgressBar>(R.id.vod_detail_loading)
        val loadingText = dialogView.findViewById<TextView>(R.id.vod_detail_loading_text)
        val app = this@VodPlayerActivity.application as com.brilato.coldplayer.ColdPlayerApp
        // The resolver is set before the fetch, so the request uses the current app locale.
        setupLanguageResolver(app)

        lifecycleScope.launch {
            metadata = app.metadataRepository.fetchMetadata(buildChannel())
            // The result is stored in metadata either way, but views are filled only if this
            // dialog is still open.
            if (infoDialog?.isShowing == true) {
                populateMovieMetadata(dialogView, metadata)
                loadingView.visibility = View.GONE
                loadingText.visibility = View.GONE
            }
        }
    }

    /**
     * Fills the movie dialog from fetched metadata. It only makes optional views visible and never
     * hides them, so it expects a freshly inflated dialog view. With null metadata, only the
     * rating and description placeholders are set.
     */
    private fun populateMovieMetadata(
        dialogView: View,
        meta: com.brilato.coldplayer.data.metadata.MovieMetadata?
    ) {
        val tvRating = dialogView.findViewById<TextView>(R.id.vod_detail_rating)
        val tvYear = dialogView.findViewById<TextView>(R.id.vod_detail_year)
        val tvDesc = dialogView.findViewById<TextView>(R.id.vod_detail_desc)
        val ivPoster = dialogView.findViewById<ImageView>(R.id.vod_detail_poster)
        val genresScroll = dialogView.findViewById<HorizontalScrollView>(R.id.vod_detail_genres_scroll)
        val genresContainer = dialogView.findViewById<LinearLayout>(R.id.vod_detail_genres_container)
        val labelDirector = dialogView.findViewById<TextView>(R.id.vod_detail_director_label)
        val tvDirector = dialogView.findViewById<TextView>(R.id.vod_detail_director)
        val labelCast = dialogView.findViewById<TextView>(R.id.vod_detail_cast_label)
        val tvCast = dialogView.findViewById<TextView>(R.id.vod_detail_cast)
        val tvAdult = dialogView.findViewById<TextView>(R.id.vod_detail_adult)
        val tvAgeRating = dialogView.findViewById<TextView>(R.id.vod_detail_age_rating)
        val btnTrailer = dialogView.findViewById<TextView>(R.id.vod_detail_btn_trailer)

        if (meta != null) {
            // A null rating shows the no-rating string instead of a formatted value.
            tvRating.text = meta.rating?.let { getString(R.string.vod_detail_rating_format, it) }
                ?: getString(R.string.vod_detail_no_rating)

            if (!meta.ageRating.isNullOrBlank()) {
                tvAgeRating.text = meta.ageRating
                tvAgeRating.visibility = View.VISIBLE
            }
            if (meta.adult) tvAdult.visibility = View.VISIBLE

            meta.year.let { if (!it.isNullOrBlank()) { tvYear.text = it; tvYear.visibility = View.VISIBLE } }
            tvDesc.text = meta.description ?: getString(R.string.vod_detail_no_description)

            if (!meta.posterUrl.isNullOrBlank()) {
                // Coil loads the poster at size 256 into the ImageView and crossfades it in.
                coil.Coil.imageLoader(ivPoster.context).enqueue(
                    coil.request.ImageRequest.Builder(ivPoster.context)
                        .data(meta.posterUrl).target(ivPoster).size(256).crossfade(true).build()
                )
            }

            if (meta.genres.isNotEmpty()) {
                // Existing tags are removed first, so filling the view again does not duplicate
                // genres.
                genresContainer.removeAllViews()
                meta.genres.forEach { genre ->
                    val tag = TextView(this).apply {
                        text = genre; textSize = 11f
                        setTextColor(resources.getColor(R.color.vod_genre_tag_text, null))
                        setBackgroundResource(R.drawable.bg_vod_genre_tag)
                        // Padding is 8 dp horizontally and 3 dp vertically, converted with the
                        // screen density, e.g. 16 px and 6 px at a density of 2.0.
                        setPadding(
                            (8 * resources.displayMetrics.density).toInt(),
                            (3 * resources.displayMetrics.density).toInt(),
                            (8 * resources.displayMetrics.density).toInt(),
                            (3 * resources.displayMetrics.density).toInt()
                        )
                    }
                    // The margin is set after addView, because addView is what gives the tag its
                    // LinearLayout.LayoutParams.
                    genresContainer.addView(tag)
                    (tag.layoutParams as LinearLayout.LayoutParams).marginEnd =
                        (6 * resources.displayMetrics.density).toInt()
                }
                genresScroll.visibility = View.VISIBLE
            }

            if (!meta.director.isNullOrBlank()) {
                labelDirector.visibility = View.VISIBLE
                tvDirector.text = meta.director
                tvDirector.visibility = View.VISIBLE
            }
            if (meta.cast.isNotEmpty()) {
                labelCast.visibility = View.VISIBLE
                tvCast.text = meta.cast.joinToString(", ")
                tvCast.visibility = View.VISIBLE
            }
            if (!meta.trailerKey.isNullOrBlank()) {
                btnTrailer.visibility = View.VISIBLE
                // The button passes the raw trailerKey; showTrailerDialog encodes it.
                btnTrailer.setOnClickListener { showTrailerDialog(meta.trailerKey, meta.name) }
            }
        } else {
            // Without metadata, everything else keeps its inflated state.
            tvRating.text = getString(R.string.vod_detail_no_rating)
            tvDesc.text = getString(R.string.vod_detail_no_description)
        }
    }

    // ══════════════════════════════════════════════════════════════════════════
    // SERIES DETAIL DIALOG (with episode list)
    // ══════════════════════════════════════════════════════════════════════════

    private fun showSeriesDetail() {
        // Builds the wider side panel for series. It fills the title, episode list adapter and
        // close buttons, then starts three coroutines: the favorite button binding, the metadata
        // fetch and the episode loading.
        val dialogView = layoutInflater.inflate(R.layout.dialog_series_detail, null)

        val tvTitle = dialogView.findViewById<TextView>(R.id.series_detail_title)
        tvTitle.text = channelName

        val seasonLabel = dialogView.findViewById<TextView>(R.id.series_detail_season_label)
        val seasonScroll = dialogView.findViewById<HorizontalScrollView>(R.id.series_detail_season_scroll)
        val seasonContainer = dialogView.findViewById<LinearLayout>(R.id.series_detail_season_container)
        val episodeLabel = dialogView.findViewById<TextView>(R.id.series_detail_episode_label)
        val episodesLoading = dialogView.findViewById<ProgressBar>(R.id.series_detail_episodes_loading)
        val rvEpisodes = dialogView.findViewById<EpisodeRecyclerView>(R.id.series_detail_rv_episodes)
        rvEpisodes.layoutManager = LinearLayoutManager(this)
        // Nested scrolling is turned off so the list scrolls together with the rest of the panel.
        rvEpisodes.isNestedScrollingEnabled = false

        // Picking an episode replaces this activity with a new instance for that episode.
        val episodeAdapter = SeriesEpisodeAdapter { _, item ->
            openEpisodeFromDetail(item.episode, item.streamUrl)
        }
        rvEpisodes.adapter = episodeAdapter

        val btnClose = dialogView.findViewById<TextView>(R.id.series_detail_btn_close)
        val btnCloseHeader = dialogView.findViewById<ImageView>(R.id.series_detail_btn_close_header)
        val btnFavorites = dialogView.findViewById<TextView>(R.id.series_detail_btn_favorites)

        btnClose.setOnClickListener { dismissInfoDetail() }
        btnCloseHeader.setOnClickListener { dismissInfoDetail() }

        val app = this@VodPlayerActivity.application as com.brilato.coldplayer.ColdPlayerApp
        val cat = try { ChannelCategory.valueOf(category) } catch (_: Exception) { ChannelCategory.MOVIE }

        lifecycleScope.launch {
            // bindFavoriteButton gets the parsed category, with the same MOVIE fallback as
            // elsewhere.
            bindFavoriteButton(app, cat, btnFavorites)
        }

        val dialog = Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        dialog.setContentView(dialogView)
        dialog.window?.apply {
            setGravity(android.view.Gravity.END)
            // 810 dp instead of the movie dialog's 620 dp, leaving room for the episode list.
            val width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 810f, resources.displayMetrics).toInt()
            setLayout(width, android.view.ViewGroup.LayoutParams.MATCH_PARENT)
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setDimAmount(0.5f)
            addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        }
        dialog.setCanceledOnTouchOutside(true)
        dialog.setOnDismissListener { infoDialog = null }
        // Only BACK on ACTION_UP is handled; all other keys reach the dialog's views.
        dialog.setOnKeyListener { _, kc, ev ->
            if (kc == KeyEvent.KEYCODE_BACK && ev.action == KeyEvent.ACTION_UP) {
                dismissInfoDetail(); true
            } else false
        }
        dialog.show()
        infoDialog = dialog

        // Kick off metadata fetch
        val loadingView = dialogView.findViewById<ProgressBar>(R.id.series_detail_loading)
        val loadingText = dialogView.findViewById<TextView>(R.id.series_detail_loading_text)
        setupLanguageResolver(app)

        lifecycleScope.launch {
            metadata = app.metadataRepository.fetchMetadata(buildChannel())
            // As in the movie dialog, the views are filled only while this dialog is still
            // showing.
            if (infoDialog?.isShowing == true) {
                populateSeriesMetadata(dialogView, metadata)
                loadingView.visibility = View.GONE
                loadingText.visibility = View.GONE
            }
        }

        // Load episodes
        lifecycleScope.launch {
            // Runs alongside the metadata fetch. loadSeriesDetail receives the season row, the
            // episode list and the adapter that showEpisodesForSeason and updateSeasonSelection
            // work on.
            loadSeriesDetail(app, this@VodPlayerActivity, episodesLoading, rvEpisodes, seasonLabel, seasonScroll, seasonContainer, episodeLabel, episodeAdapter)
        }
    }

    /**
     * Same rules as populateMovieMetadata, applied to the series layout's view IDs.
     */
    private fun populateSeriesMetadata(
        dialogView: View,
        meta: com.brilato.coldplayer.data.metadata.MovieMetadata?
    ) {
        val tvRating = dialogView.findViewById<TextView>(R.id.series_detail_rating)
        val tvYear = dialogView.findViewById<TextView>(R.id.series_detail_year)
        val tvDesc = dialogView.findViewById<TextView>(R.id.series_detail_desc)
        val ivPoster = dialogView.findViewById<ImageView>(R.id.series_detail_poster)
        val genresScroll = dialogView.findViewById<HorizontalScrollView>(R.id.series_detail_genres_scroll)
        val genresContainer = dialogView.findViewById<LinearLayout>(R.id.series_detail_genres_container)
        val labelDirector = dialogView.findViewById<TextView>(R.id.series_detail_director_label)
        val tvDirector = dialogView.findViewById<TextView>(R.id.series_detail_director)
        val labelCast = dialogView.findViewById<TextView>(R.id.series_detail_cast_label)
        val tvCast = dialogView.findViewById<TextView>(R.id.series_detail_cast)
        val tvAdult = dialogView.findViewById<TextView>(R.id.series_detail_adult)
        val tvAgeRating = dialogView.findViewById<TextView>(R.id.series_detail_age_rating)
        val btnTrailer = dialogView.findViewById<TextView>(R.id.series_detail_btn_trailer)

        if (meta != null) {
            tvRating.text = meta.rating?.let { getString(R.string.vod_detail_rating_format, it) }
                ?: getString(R.string.vod_detail_no_rating)

            if (!meta.ageRating.isNullOrBlank()) {
                tvAgeRating.text = meta.ageRating
                tvAgeRating.visibility = View.VISIBLE
            }
            if (meta.adult) tvAdult.visibility = View.VISIBLE

            meta.year.let { if (!it.isNullOrBlank()) { tvYear.text = it; tvYear.visibility = View.VISIBLE } }
            tvDesc.text = meta.description ?: getString(R.string.vod_detail_no_description)

            if (!meta.posterUrl.isNullOrBlank()) {
                coil.Coil.imageLoader(ivPoster.context).enqueue(
                    coil.request.ImageRequest.Builder(ivPoster.context)
                        .data(meta.posterUrl).target(ivPoster).size(256).crossfade(true).build()
                )
            }

            if (meta.genres.isNotEmpty()) {
                genresContainer.removeAllViews()
                meta.genres.forEach { genre ->
                    val tag = TextView(this).apply {
                        text = genre; textSize = 11f
                        setTextColor(resources.getColor(R.color.vod_genre_tag_text, null))
                        setBackgroundResource(R.drawable.bg_vod_genre_tag)
                        setPadding(
                            (8 * resources.displayMetrics.density).toInt(),
                            (3 * resources.displayMetrics.density).toInt(),
                            (8 * resources.displayMetrics.density).toInt(),
                            (3 * resources.displayMetrics.density).toInt()
                        )
                    }
                    genresContainer.addView(tag)
                    (tag.layoutParams as LinearLayout.LayoutParams).marginEnd =
                        (6 * resources.displayMetrics.density).toInt()
                }
                genresScroll.visibility = View.VISIBLE
            }

            if (!meta.director.isNullOrBlank()) {
                labelDirector.visibility = View.VISIBLE
                tvDirector.text = meta.director
                tvDirector.visibility = View.VISIBLE
            }
            if (meta.cast.isNotEmpty()) {
                labelCast.visibility = View.VISIBLE
                tvCast.text = meta.cast.joinToString(", ")
                tvCast.visibility = View.VISIBLE
            }
            if (!meta.trailerKey.isNullOrBlank()) {
                btnTrailer.visibility = View.VISIBLE
                btnTrailer.setOnClickListener { showTrailerDialog(meta.trailerKey, meta.name) }
            }
        } else {
            tvRating.text = getString(R.string.vod_detail_no_rating)
            tvDesc.text = getString(R.string.vod_detail_no_description)
        }
    }

    /**
     * Builds a lookup-only Channel for the metadata repository. The name prefers seriesName, a
     * blank group title becomes null, and the stream URL is left empty.
     */
    private fun buildChannel(): Channel = Channel(
        playlistUrl = playlistUrl,
        name = seriesName.ifBlank { channelName },
        logoUrl = null, tvgId = null, tvgCountry = null, groupTitle = groupTitle.ifBlank { null },
        streamUrl = "",
        category = try { ChannelCategory.valueOf(category) } catch (_: Exception) { ChannelCategory.MOVIE },
        channelNumber = channelNumber
    )

    private fun setupLanguageResolver(app: com.brilato.coldplayer.ColdPlayerApp) {
        // Replaces the repository's resolver on every dialog open and ignores its argument. The
        // saved app locale "de" maps to "de-DE", "tr" to "tr-TR", and anything else to "en-US".
        app.metadataRepository.languageResolver = { _ ->
            when (LocaleHelper.load(app)) { "de" -> "de-DE"; "tr" -> "tr-TR"; else -> "en-US" }
        }
    }

    private fun dismissInfoDetail() {
        // Dismissing also triggers the dialog's dismiss listener; the extra null assignment keeps
        // the field cleared either way.
        infoDialog?.dismiss()
        infoDialog = null
    }

    /**
     * Parses the category as elsewhere and runs showAddToFavoritesDialogSuspend in lifecycleScope
     * with the button to update.
     */
    fun showAddToFavoritesDialog(btnFavorites: TextView) {
        val app = application as ColdPlayerApp
        val cat = try { ChannelCategory.valueOf(category) } catch (_: Exception) { ChannelCategory.MOVIE }
        lifecycleScope.launch {
            showAddToFavoritesDialogSuspend(app, cat, btnFavorites)
        }
    }

    /**
     * This one-argument overload launches the suspending three-argument createAndAddToNewList with
     * the app and the parsed category.
     */
    fun createAndAddToNewList(btnFavorites: TextView) {
        val app = application as ColdPlayerApp
        val cat = try { ChannelCategory.valueOf(category) } catch (_: Exception) { ChannelCategory.MOVIE }
        lifecycleScope.launch {
            createAndAddToNewList(app, cat, btnFavorites)
        }
    }

    /**
     * Shows the trailer in a WebView by wrapping an embedded player in an iframe, inside a dialog
     * that covers 75 % of the screen.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private fun showTrailerDialog(youtubeKey: String?, title: String?) {
        val ctx = this@VodPlayerActivity
        val dialogView = ctx.layoutInflater.inflate(R.layout.dialog_trailer, null)
        val webView = dialogView.findViewById<WebView>(R.id.trailer_webview)
        val tvTitle = dialogView.findViewById<TextView>(R.id.trailer_title)
        val btnClose = dialogView.findViewById<android.widget.ImageView>(R.id.trailer_btn_close)
        val trailerContainer = dialogView.findViewById<View>(R.id.trailer_container)
        val trailerRoot = dialogView.findViewById<ViewGroup>(R.id.trailer_root)

        tvTitle.text = title ?: getString(R.string.vod_detail_trailer)
        // JavaScript, autoplay without a user gesture, and DOM storage are enabled for the
        // embedded player page.
        webView.settings.javaScriptEnabled = true
        webView.settings.mediaPlaybackRequiresUserGesture = false
        webView.settings.domStorageEnabled = true
        // The chrome client gets the container and root views, which lets it act on the dialog's
        // layout.
        webView.webChromeClient = VodPlayerTrailerWebChromeClient(trailerContainer, trailerRoot, ctx)

        // The key comes from remote metadata; encode it so it cannot break out of the URL attribute
        val safeKey = Uri.encode(youtubeKey)
        val trailerHtml = """<!DOCTYPE html><html><head>
            <meta name="viewport" content="width=device-width, initial-scale=1">
            <meta name="referrer" content="strict-origin-when-cross-origin">
            <style>
                html,body{margin:0;padding:0;height:100%;background:#000;overflow:hidden}
                iframe{position:absolute;top:0;left:0;width:100%;height:100%;border:0}
            </style>
            </head><body>
            <iframe src="https://www.youtube.com/embed/$safeKey?autoplay=1&rel=0&enablejsapi=1"
                referrerpolicy="strict-origin-when-cross-origin"
                allow="autoplay; fullscreen; encrypted-media"
                allowfullscreen></iframe>
            </body></html>""".trimIndent()
        // The https base URL made from the package name gives the inline page an origin. Under
        // strict-origin-when-cross-origin, only that origin is sent as referrer to the iframe.
        webView.loadDataWithBaseURL("https://${ctx.packageName}", trailerHtml, "text/html", "utf-8", null)

        val trailerDialog = Dialog(ctx, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        trailerDialog.setContentView(dialogView)
        trailerDialog.window?.apply {
            setGravity(Gravity.CENTER)
            // Example: a 1920x1080 screen gives a 1440x810 dialog.
            setLayout(
                (ctx.resources.displayMetrics.widthPixels * 0.75).toInt(),
                (ctx.resources.displayMetrics.heightPixels * 0.75).toInt()
            )
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
        trailerDialog.setCanceledOnTouchOutside(true)
        // The WebView is destroyed on every dismissal path, whether by BACK, the close button or a
        // touch outside.
        trailerDialog.setOnDismissListener {
            this.trailerDialog = null
            webView.destroy()
        }
        btnClose.setOnClickListener { trailerDialog.dismiss() }
        trailerDialog.setOnKeyListener { _, kc, ev ->
            if (kc == KeyEvent.KEYCODE_BACK && ev.action == KeyEvent.ACTION_UP) {
                trailerDialog.dismiss(); true
            } else false
        }
        trailerDialog.show()
        this@VodPlayerActivity.trailerDialog = trailerDialog
    }

    /**
     * Kept so onDestroy can dismiss an open trailer. The dialog's dismiss listener clears it.
     */
    internal var trailerDialog: Dialog? = null

    /**
     * Matches season names to container children by position. Children that are not TextViews, or
     * missing positions, are skipped. Only the match with selectedSeason is marked selected and
     * activated.
     */
    fun updateSeasonSelection(container: LinearLayout, sortedSeasons: List<String>, selectedSeason: String) {
        for (i in 0 until sortedSeasons.size) {
            val btn = container.getChildAt(i) as? TextView
            if (btn != null) {
                val isSelected = sortedSeasons[i] == selectedSeason
                btn.isSelected = isSelected
                btn.isActivated = isSelected
                btn.setTextColor(resources.getColor(R.color.text_primary, null))
            }
        }
    }

    /**
     * Shows one season's episodes sorted by episodeNum. A missing season gives an empty list. Each
     * item carries its stream URL, which is empty without credentials, and any saved progress.
     */
    fun showEpisodesForSeason(
        episodesMap: Map<String, List<XtreamEpisode>>,
        creds: XtreamCredentials?,
        progressMap: Map<String, WatchProgressDao.Progress>,
        seasonNum: String,
        episodeAdapter: SeriesEpisodeAdapter,
        rvEpisodes: EpisodeRecyclerView,
        episodeLabel: TextView
    ) {
        val episodes = episodesMap[seasonNum] ?: emptyList()
        val items = episodes.sortedBy { it.episodeNum }.map { episode ->
            val url = creds?.seriesStreamUrl(episode.id, episode.containerExtension) ?: ""
            // Example: season 1, episode 3 gives "S1E3", looked up as "42:S1E3" for channelNumber
            // 42.
            val epKey = "S${episode.seasonNumber}E${episode.episodeNum}"
            // Progress entries are keyed by "<channelNumber>:S<season>E<episode>"
            val progress = progressMap["$channelNumber:$epKey"]
            SeriesEpisodeAdapter.EpisodeItem(episode, url, progress)
        }
        episodeLabel.text = getString(R.string.series_episodes_label)
        episodeAdapter.submitList(items)
    }

    /**
     * The episode ID has the form "S1E3". The label appends " - title" when a title exists. The
     * new name falls back to "<channelName> S1E3" without one.
     */
    private fun openEpisodeFromDetail(episode: XtreamEpisode, streamUrl: String) {
        val epId = "S${episode.seasonNumber}E${episode.episodeNum}"
        val titleSuffix = episode.title?.let { " - $it" } ?: ""
        val epLabel = "S${episode.seasonNumber}E${episode.episodeNum}$titleSuffix"
        val intent = Intent(this, VodPlayerActivity::class.java).apply {
            putExtra(EXTRA_CHANNEL_NUMBER, channelNumber)
            putExtra(
                EXTRA_CHANNEL_NAME,
                episode.title ?: "$channelName S${episode.seasonNumber}E${episode.episodeNum}"
            )
            putExtra(EXTRA_STREAM_URL, streamUrl)
            putExtra(EXTRA_PLAYLIST_URL, playlistUrl)
            putExtra(EXTRA_EPISODE_ID, epId)
            putExtra(EXTRA_CATEGORY, category)
            putExtra(EXTRA_EPISODE_LABEL, epLabel)
            putExtra(EXTRA_GROUP_TITLE, groupTitle)
            putExtra(EXTRA_SERIES_ID, seriesId)
            putExtra(EXTRA_SERIES_NAME, seriesName)
        }
        // This instance's position is saved under its own episodeId before finish(). The new
        // instance then starts with the next episode's extras.
        dismissInfoDetail()
        saveProgress()
        finish()
        startActivity(intent)
    }


    /**
     * Releases the player after saving and removes every pending handler callback and coroutine,
     * so nothing touches released views or the released player afterwards.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (::player.isInitialized) {
            saveProgress()
            player.release()
        }
        stopPeriodicSave()
        autoHideHandler.removeCallbacks(autoHideRunnable)
        seekFeedbackHandler.removeCallbacks(seekFeedbackRunnable)
        progressHandler.removeCallbacks(progressRunnable)
        backHandler.removeCallbacks(backResetRunnable)
        vodRetryHandler.removeCallbacksAndMessages(null)
        cancelInitialLoadingDelay()
        stopVodBufferPolling()
        infoDialog?.dismiss()
        trackDialog?.dismiss()
        speedDialog?.dismiss()
        trailerDialog?.dismiss()
    }

    /**
     * Skipped only when both values are zero or less. Position 0 with a known duration of 5400000
     * is still saved, while an unknown duration is stored as 0.
     */
    private fun saveProgress() {
        val pos = player.currentPosition
        val dur = player.duration.coerceAtLeast(0L)
        if (pos <= 0 && dur <= 0) return
        val app = application as com.brilato.coldplayer.ColdPlayerApp
        lifecycleScope.launch {
            app.watchProgressRepository.save(playlistUrl, channelNumber, pos, dur, episodeId)
        }
    }

    /** Every 5 minutes during playback, save the current position so a crash or
     *  rotation doesn't lose much of the resume position. */
    private fun startPeriodicSave() {
        // Cancels any earlier loop, so READY firing again never runs two loops.
        periodicSaveJob?.cancel()
        periodicSaveJob = lifecycleScope.launch {
            while (isActive) {
                // 5 × 60 × 1000 = 300000 ms between saves.
                delay(5 * 60 * 1000L)
                saveProgress()
            }
        }
    }

    private fun stopPeriodicSave() {
        // Nulling the job lets a later startPeriodicSave begin cleanly.
        periodicSaveJob?.cancel()
        periodicSaveJob = null
    }

    /**
     * ZOOM crops to fill the screen; the other modes fit without cropping. WIDE and CLASSIC also
     * shrink playerView to a centered box of that ratio. AUTO and ZOOM keep it at MATCH_PARENT.
     */
    private fun applyAspectMode() {
        val dm = resources.displayMetrics
        val screenW = dm.widthPixels
        val screenH = dm.heightPixels
        player.videoScalingMode = if (aspectMode == AspectMode.ZOOM) C.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING else C.VIDEO_SCALING_MODE_SCALE_TO_FIT
        val lp = android.widget.FrameLayout.LayoutParams(
            android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
            android.widget.FrameLayout.LayoutParams.MATCH_PARENT
        )
        lp.gravity = Gravity.CENTER
        when (aspectMode) {
            AspectMode.AUTO, AspectMode.ZOOM -> {}
            AspectMode.WIDE -> fitRatioToScreen(lp, screenW, screenH, 16f / 9f)   // 1.7777…
            AspectMode.CLASSIC -> fitRatioToScreen(lp, screenW, screenH, 4f / 3f) // 1.3333…
        }
        // New layout params replace the old ones on every call, so switching back to AUTO restores
        // the full size.
        playerView.layoutParams = lp
    }

    /**
     * Fits the largest box of the given ratio into the screen. Example: 4:3 on 1920x1080 (1.78)
     * gives 1440x1080. 16:9 on 1280x1024 (1.25) is wider than the screen, so it gives 1280x720.
     */
    private fun fitRatioToScreen(
        lp: FrameLayout.LayoutParams,
        screenW: Int,
        screenH: Int,
        ratio: Float
    ) {
        if (ratio > screenW.toFloat() / screenH) {
            lp.width = screenW
            lp.height = (screenW / ratio).toInt()
        } else {
            lp.width = (screenH * ratio).toInt()
            lp.height = screenH
        }
    }

    private fun cycleAspectMode() {
        val modes = AspectMode.values()
        // Moves to the next enum value by ordinal and wraps from the last back to the first.
        aspectMode = modes[(aspectMode.ordinal + 1) % modes.size]
        // Saved before it is applied, so the choice carries over to the next launch.
        AspectPrefs.save(this, aspectMode)
        applyAspectMode()
        btnAspect.text = "\u2B1C ${aspectMode.label}"
    }

    private fun applySubtitles() {
        // Only enables or disables the text track type; the chosen track itself is left to
        // TrackSelectionDialog.
        player.trackSelectionParameters = player.trackSelectionParameters
            .buildUpon()
            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, !subtitlesEnabled)
            .build()
    }

    /**
     * Stops auto-hide while the dialog is open. On close, it reloads the subtitle preference into
     * the button text and re-arms auto-hide only if the overlay is still up.
     */
    private fun showTrackMenu(trackType: TrackSelectionDialog.TrackType) {
        autoHideHandler.removeCallbacks(autoHideRunnable)
        trackDialog = TrackSelectionDialog.show(this, player, trackType) {
            trackDialog = null
            subtitlesEnabled = AspectPrefs.loadSubtitles(this)
            btnSubtitle.text = getString(if (subtitlesEnabled) R.string.fs_subtitle_on else R.string.fs_btn_subtitle_off)
            if (state == State.OVERLAY) autoHideHandler.postDelayed(autoHideRunnable, 5000)
        }
    }

    /**
     * Stops auto-hide while the dialog is open. The first callback records the chosen speed, and
     * the second clears the reference and re-arms auto-hide when the overlay is still up.
     */
    private fun showSpeedMenu() {
        autoHideHandler.removeCallbacks(autoHideRunnable)
        speedDialog = SpeedSelectionDialog.show(
            this, player, currentSpeed,
            { newSpeed ->
                currentSpeed = newSpeed
                // Example: 1.0 shows "1x", 1.5 shows "1.5x", and 2.0 shows "2.0x" from the float's
                // toString.
                btnSpeed.text = "\u23E9 ${if (newSpeed == 1.0f) "1x" else "${newSpeed}x"}"
            },
            {
                speedDialog = null
                if (state == State.OVERLAY) autoHideHandler.postDelayed(autoHideRunnable, 5000)
            }
        )
    }

    // ── Error Recovery ───────────────────────────────────────────────────────

    private enum class VodErrorCategory {
        /**
         * Decides the recovery path: PERMANENT and CODEC fail at once, EXCEEDS_CAPABILITIES tries
         * the software fallback, NETWORK retries with growing delays, and FORMAT/UNKNOWN retry
         * once.
         */
        PERMANENT, NETWORK, CODEC, EXCEEDS_CAPABILITIES, FORMAT, UNKNOWN
    }

    /**
     * The cases are Media3 PlaybackException error codes. Code 2004 looks at the HTTP status, and
     * a status that cannot be found (0) counts as NETWORK.
     */
    private fun classifyVodError(error: PlaybackException): VodErrorCategory = when (error.errorCode) {
        // Connection failed / timeout, file not found, no permission
        2001, 2002, 2005, 2006 -> VodErrorCategory.NETWORK
        // Bad HTTP status: auth / missing resources are not retried
        2004 -> when (extractHttpStatus(error)) {
            401, 403, 404 -> VodErrorCategory.PERMANENT
            else -> VodErrorCategory.NETWORK
        }
        // Container / manifest parsing errors
        3001, 3002, 3003, 3004 -> VodErrorCategory.FORMAT
        // Decoder errors
        4001, 4002, 4003, 4005, 4006 -> VodErrorCategory.CODEC
        // Format exceeds the decoder's capabilities
        4004 -> VodErrorCategory.EXCEEDS_CAPABILITIES
        else -> VodErrorCategory.UNKNOWN
    }

    /**
     * Walks the cause chain and returns the first InvalidResponseCodeException's status. It
     * returns 0 when the chain has none.
     */
    private fun extractHttpStatus(error: PlaybackException): Int {
        var cause: Throwable? = error.cause
        while (cause != null) {
            if (cause is HttpDataSource.InvalidResponseCodeException) {
                return cause.responseCode
            }
            cause = cause.cause
        }
        return 0
    }

    private fun handleVodError(error: PlaybackException) {
        // An error stops the loading indicators. The player counts as not started again, so a
        // retry shows initial buffering.
        hasPlaybackStarted = false
        cancelInitialLoadingDelay()
        stopVodBufferPolling()

        when (classifyVodError(error)) {
            VodErrorCategory.PERMANENT -> {
                // A 401 falls through to the generic message; only 403 and 404 have their own
                // text.
                val msg = when (extractHttpStatus(error)) {
                    403 -> getString(R.string.vod_error_403)
                    404 -> getString(R.string.vod_error_404)
                    else -> getString(R.string.vod_error_generic)
                }
                showVodErrorDialog(msg)
            }
            VodErrorCategory.CODEC -> {
                showVodErrorDialog(getString(R.string.vod_error_codec))
            }
            VodErrorCategory.EXCEEDS_CAPABILITIES -> {
                if (!softwareFallbackUsed) {
                    // The flag and counter are set before the rebuild, so an error from the
                    // software player gets a fresh retry budget but no second fallback.
                    softwareFallbackUsed = true
                    vodRetryCount = 0
                    bufferingView.showBuffering(0)
                    rebufferView.hide()
                    val success = buildAndStartPlayer(
                        currentStreamUrl,
                        SoftwareVideoRenderersFactory(this),
                        requireVideoRenderer = true
                    )
                    // false means the software factory produced no video renderer. The hardware
                    // player stays in place and the error dialog is shown.
                    if (!success) {
                        showVodErrorDialog(getString(R.string.vod_error_resolution))
                    }
                } else {
                    showVodErrorDialog(getString(R.string.vod_error_resolution))
                }
            }
            VodErrorCategory.NETWORK -> {
                if (vodRetryCount < vodMaxRetries) {
                    vodRetryCount++
                    val retryDelay = vodRetryCount * 2000L
                    bufferingView.showRetry(vodRetryCount, vodMaxRetries)
                    rebufferView.hide()
                    vodRetryHandler.postDelayed({
                        // Re-preparing the same player retries its current media item from the
                        // failed state.
                        player.prepare()
                        player.play()
                    }, retryDelay)
                } else {
                    showVodErrorDialog(getString(R.string.vod_error_network))
                }
            }
            VodErrorCategory.FORMAT, VodErrorCategory.UNKNOWN -> {
                // The counter is shared with NETWORK, so a format error after one unreset network
                // retry fails at once.
                if (vodRetryCount < 1) {
                    vodRetryCount++
                    bufferingView.showRetry(vodRetryCount, 1)
                    rebufferView.hide()
                    vodRetryHandler.postDelayed({
                        player.prepare()
                        player.play()
                    }, 2000)
                } else {
                    showVodErrorDialog(getString(R.string.vod_error_generic))
                }
            }
        }
    }

    /**
     * Hides all loading views and drops pending retries before showing the dialog. The dialog
     * cannot be cancelled, so its only button is the way out, and it saves and finishes.
     */
    private fun showVodErrorDialog(message: String) {
        bufferingView.hide()
        rebufferView.hide()
        vodRetryHandler.removeCallbacksAndMessages(null)

        val dialog = AlertDialog.Builder(this, R.style.ThemeOverlay_ColdPlayer_Dialog)
            .setMessage(message)
            .setPositiveButton(getString(R.string.vod_error_back)) { _, _ ->
                finishWithSave()
            }
            .setCancelable(false)
            .create()
        dialog.show()
        // Focus moves to the button so D-pad CENTER can confirm it.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.requestFocus()
    }

    // ── Initial Loading ──────────────────────────────────────────────────────

    private fun cancelInitialLoadingDelay() {
        // Drops a pending 2000 ms initial loading display.
        initialLoadingHandler.removeCallbacks(initialLoadingRunnable)
    }

    private fun startVodBufferPolling() {
        bufferPollJob?.cancel()
        // Every 200 ms it refreshes whichever view matches hasPlaybackStarted, until READY, ENDED,
        // an error, onPause or onDestroy stops it.
        bufferPollJob = lifecycleScope.launch {
            while (isActive) {
                delay(200)
                val pct = player.bufferedPercentage
                if (hasPlaybackStarted) {
                    rebufferView.show(pct)
                } else {
                    bufferingView.showBuffering(pct)
                }
            }
        }
    }

    private fun stopVodBufferPolling() {
        bufferPollJob?.cancel()
        bufferPollJob = null
    }

    // ── Lifecycle (cont.) ────────────────────────────────────────────────────

    override fun onPause() {
        // Pauses and saves, then stops all periodic work. Playback is not resumed automatically
        // later.
        super.onPause()
        if (::player.isInitialized) {
            player.pause()
            saveProgress()
        }
        stopPeriodicSave()
        progressHandler.removeCallbacks(progressRunnable)
        stopVodBufferPolling()
    }

    override fun onResume() {
        // Restarts the progress loop, and the periodic save only if playback had started. Buffer
        // polling resumes with the next BUFFERING state.
        super.onResume()
        if (::player.isInitialized) {
            progressHandler.post(progressRunnable)
            if (hasPlaybackStarted) startPeriodicSave()
        }
    }
}
