package com.brilato.coldplayer

import android.app.Activity
import android.app.Application
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.view.SurfaceView
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.RenderersFactory
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import com.brilato.coldplayer.data.license.AppSecretProvider
import com.brilato.coldplayer.data.epg.EpgRepository
import com.brilato.coldplayer.data.metadata.MetadataRepository
import com.brilato.coldplayer.data.playlist.CategorySettingsRepository
import com.brilato.coldplayer.data.playlist.PlaylistRepository
import com.brilato.coldplayer.data.playlist.FavoritesRepository
import com.brilato.coldplayer.data.prefs.LicenseSecurePrefs
import com.brilato.coldplayer.data.prefs.LocaleHelper
import com.brilato.coldplayer.data.reminder.ReminderRepository
import com.brilato.coldplayer.data.reminder.ReminderScheduler
import com.brilato.coldplayer.data.update.UpdateCheckResult
import com.brilato.coldplayer.data.update.UpdateInfo
import com.brilato.coldplayer.data.vod.WatchProgressRepository
import com.brilato.coldplayer.domain.device.DeviceIdRepository
import com.brilato.coldplayer.domain.health.HealthCollector
import com.brilato.coldplayer.domain.license.LicenseManager
import com.brilato.coldplayer.domain.message.MessageSync
import com.brilato.coldplayer.domain.update.UpdateManager
import com.brilato.coldplayer.player.BufferProfile
import com.brilato.coldplayer.player.PlayerRecoveryManager
import com.brilato.coldplayer.player.PlayerStateEvent
import com.brilato.coldplayer.player.ResamplingAudioRenderersFactory
import com.brilato.coldplayer.player.SslFallbackHttpDataSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The application: holds the repositories and managers every screen reaches through
 * `application as ColdPlayerApp`, the shared live player with its recovery and watchdogs, and starts
 * the licence, message, health and update checks of each start.
 */
class ColdPlayerApp : Application() {

    /** Outlives every screen; work started here keeps running when an activity closes. */
    val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    val playlistRepository by lazy { PlaylistRepository(this) }
    val epgRepository by lazy { EpgRepository(this) }
    val metadataRepository by lazy { MetadataRepository(playlistRepository) }
    val favoritesRepository by lazy { FavoritesRepository(this) }
    val watchProgressRepository by lazy { WatchProgressRepository(this) }
    val categorySettingsRepository by lazy { CategorySettingsRepository(this) }
    val licenseManager by lazy { LicenseManager(this) }
    val deviceIdRepository by lazy { DeviceIdRepository(this) }
    val updateManager by lazy { UpdateManager(this) }
    val recoveryManager by lazy { PlayerRecoveryManager(this, appScope) }

    /** The activity in front (set on resume, cleared on pause). */
    var currentActivity: Activity? = null

    /** A forced update not yet shown; shown once on the next resumed FragmentActivity. */
    var pendingForceUpdate: UpdateInfo? = null

    /** Set by the live screens to show a reminder in place: (channel name, title, tvgId, logo URL). */
    var reminderPopupHandler: ((String, String, String, String?) -> Unit)? = null

    val reminderRepository by lazy { ReminderRepository(this) }
    val reminderScheduler by lazy { ReminderScheduler(this) }

    // ── Live player ─────────────────────────────────────────────────────────

    private var player: ExoPlayer? = null
    private var playerProfile = BufferProfile.FAST_SWITCH

    /** The shared live player; a released player is replaced by a new one on the next access. */
    var livePlayer: ExoPlayer
        get() = player ?: createPlayer(BufferProfile.FAST_SWITCH).also { player = it }
        set(value) { player = value }

    var livePlayerUrl: String? = null
    var livePlayerSurfaceView: SurfaceView? = null
    var softwareFallbackUsed = false

    /** True from the first READY after [resetPlaybackStarted]; later buffering counts as rebuffering. */
    var hasPlaybackStarted = false
        private set

    val isPlaybackActive: Boolean
        get() = player != null && livePlayerUrl != null

    var onRebufferStarted: (() -> Unit)? = null
    var onRebufferFinished: (() -> Unit)? = null
    var onStreamError: ((String) -> Unit)? = null

    private val _playerStateEvents = MutableSharedFlow<PlayerStateEvent>(extraBufferCapacity = 32)
    val playerStateEvents: SharedFlow<PlayerStateEvent> = _playerStateEvents

    // Watchdog state, read and written by the check functions in this package.
    internal var lastBufferedPosition = 0L
    internal var bufferStallCount = 0
    internal var lastPlaybackPosition = 0L
    internal var playbackProgressStallCount = 0
    private var bufferAdvancementJob: Job? = null
    private var playbackProgressJob: Job? = null
    private val mainHandler = Handler(Looper.getMainLooper())
    private val stallWatchdog = Runnable { runStallWatchdog() }
    private val isPlayingWatchdog = Runnable { runIsPlayingWatchdog() }

    override fun onCreate() {
        super.onCreate()
        HealthCollector.init(this)
        MessageSync.init(this, AppSecretProvider.getSigningKey())
        registerActivityLifecycleCallbacks(
            ActivityLifecycleTracker(Ref.BooleanRef(), mainHandler, Runnable { Process.killProcess(Process.myPid()) }, this)
        )
        appScope.launch { playlistRepository.importProgress.collect(PlaylistImportEpgCollector(this@ColdPlayerApp)) }
        appScope.launch { runStartupChecks() }
        appScope.launch { checkForUpdateOnStart() }
    }

    /**
     * Licence status (registers the device when it has no credentials), then with the device's
     * credentials the admin messages and the health report.
     */
    internal suspend fun runStartupChecks() {
        licenseManager.refreshStatus()
        val id = LicenseSecurePrefs.getDeviceId(this)
        val token = LicenseSecurePrefs.getDeviceToken(this)
        if (id.isNullOrBlank() || token.isNullOrBlank()) return
        fetchStartupMessages(id, token)
        val report = HealthCollector.buildReportJson(
            LocaleHelper.load(this),
            LocaleHelper.isExplicitlySet(this),
            LicenseSecurePrefs.getCachedStatus(this),
            LicenseSecurePrefs.getCachedActivationType(this),
            LicenseSecurePrefs.getStatusCheckedAt(this),
            licenseManager.isStatusCheckedThisSession(),
        )
        sendStartupHealthReport(report, id, token)
    }

    internal suspend fun checkForUpdateOnStart() {
        val result = updateManager.checkForUpdate()
        if (result is UpdateCheckResult.ForceUpdate) {
            pendingForceUpdate = result.info
            showForceUpdateDialog(result.info)
        }
    }

    private val epgRefreshLock = Mutex()

    /**
     * Loads the EPG of [playlistUrl] from the playlist's XMLTV sources (or the one derived from an
     * Xtream URL) unless programmes of that playlist are already cached. One refresh at a time.
     */
    suspend fun refreshEpgIfNeeded(playlistUrl: String) = epgRefreshLock.withLock {
        if (epgRepository.getLastRefreshedPlaylistUrl() == playlistUrl && epgRepository.cachedCount() > 0) {
            return@withLock
        }
        val meta = playlistRepository.getPlaylistMeta()?.takeIf { it.url == playlistUrl }
        val epgUrls = meta?.epgUrls.orEmpty()
            .ifEmpty { listOfNotNull(playlistRepository.deriveEpgUrl(playlistUrl)) }
        if (epgRepository.refreshEpg(epgUrls) is EpgRepository.EpgRefreshResult.Success) {
            epgRepository.setLastRefreshedPlaylistUrl(playlistUrl)
        }
    }

    /** After a switch of the active playlist: its EPG. */
    suspend fun onActivePlaylistChanged(playlistUrl: String) {
        refreshEpgIfNeeded(playlistUrl)
    }

    /**
     * A player with the profile's buffer sizes, the given renderers, the SSL-fallback data source
     * and the listener that feeds recovery and the watchdogs.
     */
    fun createPlayer(
        profile: BufferProfile,
        factory: RenderersFactory = ResamplingAudioRenderersFactory(this),
    ): ExoPlayer {
        playerProfile = profile
        val newPlayer = ExoPlayer.Builder(this, factory)
            .setLoadControl(profile.toLoadControl())
            .setMediaSourceFactory(DefaultMediaSourceFactory(SslFallbackHttpDataSource.Factory()))
            .build()
        newPlayer.addListener(LivePlayerListener(newPlayer))
        return newPlayer
    }

    fun releaseLivePlayer() {
        cancelWatchdogs()
        // A pending reconnect would otherwise start a new player after the screen has gone.
        recoveryManager.onPlayerPaused()
        player?.release()
        player = null
        livePlayerUrl = null
    }

    fun pauseLivePlayerIfPresent() {
        player?.pause()
    }

    fun resetPlaybackStarted() {
        hasPlaybackStarted = false
    }

    fun emitPlayerState(event: PlayerStateEvent) {
        _playerStateEvents.tryEmit(event)
        if (event is PlayerStateEvent.RecoveryFailed) onStreamError?.invoke(event.errorMessage)
    }

    /** How full the buffer is against what the current profile needs to start playing, 0..100. */
    fun computeBufferPercentage(player: ExoPlayer): Int =
        (player.totalBufferedDuration * 100 / playerProfile.bufferForPlaybackMs).toInt().coerceIn(0, 100)

    fun cancelBufferAdvancementCheck() {
        bufferAdvancementJob?.cancel()
        bufferAdvancementJob = null
    }

    fun cancelPlaybackProgressCheck() {
        playbackProgressJob?.cancel()
        playbackProgressJob = null
    }

    private fun startWatchdogs(player: ExoPlayer) {
        cancelWatchdogs()
        mainHandler.postDelayed(isPlayingWatchdog, 8_000)
        lastBufferedPosition = player.bufferedPosition
        bufferStallCount = 0
        bufferAdvancementJob = appScope.launch(Dispatchers.Default) { bufferAdvancementLoop(this@ColdPlayerApp, player) }
        lastPlaybackPosition = 0L
        playbackProgressStallCount = 0
        playbackProgressJob = appScope.launch {
            while (isActive) {
                delay(6_000)
                runPlaybackProgressCheck()
            }
        }
    }

    private fun cancelWatchdogs() {
        mainHandler.removeCallbacks(stallWatchdog)
        mainHandler.removeCallbacks(isPlayingWatchdog)
        cancelBufferAdvancementCheck()
        cancelPlaybackProgressCheck()
    }

    private inner class LivePlayerListener(private val owner: ExoPlayer) : Player.Listener {
        override fun onPlaybackStateChanged(playbackState: Int) {
            // A replaced player may still report while it is being released.
            if (owner !== player) return
            when (playbackState) {
                Player.STATE_BUFFERING -> {
                    cancelWatchdogs()
                    emitBufferingState(owner)
                    if (hasPlaybackStarted) onRebufferStarted?.invoke()
                    mainHandler.postDelayed(stallWatchdog, 15_000)
                }
                Player.STATE_READY -> {
                    if (hasPlaybackStarted) onRebufferFinished?.invoke()
                    hasPlaybackStarted = true
                    emitPlayerState(PlayerStateEvent.BufferingStateChanged(false, 100))
                    recoveryManager.onPlaybackReady()
                    startWatchdogs(owner)
                }
                Player.STATE_ENDED -> {
                    cancelWatchdogs()
                    recoveryManager.onLiveStreamEnded()
                }
                else -> cancelWatchdogs()
            }
        }

        override fun onPlayerError(error: PlaybackException) {
            if (owner !== player) return
            cancelWatchdogs()
            recoveryManager.onPlayerError(error)
        }
    }
}
