/*
 * Decides how to react when live playback of a channel fails or stalls, and drives the retries.
 * Player errors are sorted into codec, network, format or unknown groups. Codec errors get one
 * rebuild with software video decoders, and format errors are retried on the same player. Network
 * and unknown errors, like the stall, end-of-stream, no-progress and frame-drop signals, rebuild
 * the player with a larger buffer profile before reconnecting. Network and format attempts share
 * one retry counter capped at three, which a successful recovery clears after ten seconds of
 * stable playback. No stream is reloaded until onChannelSwitched has supplied a URL, and progress
 * is published as player state events and through isReconnecting.
 */
package com.brilato.coldplayer.player

import android.util.Log
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.UnrecognizedInputFormatException
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.brilato.coldplayer.ColdPlayerApp
import com.brilato.coldplayer.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Every rebuild swaps the player held in app.livePlayer, so a reference taken earlier may point to
 * a released player.
 */
class PlayerRecoveryManager(
    private val app: ColdPlayerApp,
    private val scope: CoroutineScope
) {
    companion object {
        private const val TAG = "ColdPlayer/Recovery"
        /**
         * Counts attempts from startNetworkRecovery and handleFormatError together; the software
         * decoder fallback does not use it.
         */
        private const val MAX_RETRIES = 3
        /**
         * How long playback must stay ready after a successful recovery before retryCount is
         * cleared.
         */
        private const val RETRY_DECAY_MS = 10_000L
    }

    private enum class ErrorCategory { CODEC, NETWORK, FORMAT, UNKNOWN }

    /**
     * Matches error codes first; only codes outside all three lists fall through to the cause
     * check, so a parsing error caused by an unrecognised input format is FORMAT either way and
     * handleFormatError fails it at once.
     */
    private fun classifyError(error: PlaybackException): ErrorCategory = when (error.errorCode) {
        PlaybackException.ERROR_CODE_DECODER_INIT_FAILED,
        PlaybackException.ERROR_CODE_DECODER_QUERY_FAILED,
        PlaybackException.ERROR_CODE_DECODING_FAILED,
        PlaybackException.ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES,
        PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED,
        PlaybackException.ERROR_CODE_DECODING_RESOURCES_RECLAIMED -> ErrorCategory.CODEC
        PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS,
        PlaybackException.ERROR_CODE_IO_CLEARTEXT_NOT_PERMITTED,
        PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND,
        PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED,
        PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT,
        PlaybackException.ERROR_CODE_IO_NO_PERMISSION,
        PlaybackException.ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE -> ErrorCategory.NETWORK
        PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED,
        PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED,
        PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED,
        PlaybackException.ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED ->
            ErrorCategory.FORMAT
        else -> if (error.cause is UnrecognizedInputFormatException) ErrorCategory.FORMAT
                else ErrorCategory.UNKNOWN
    }

    /**
     * Set only by onChannelSwitched; while null, reconnectStream does nothing, so retries before
     * the first switch rebuild the player but never load a stream.
     */
    private var currentUrl: String? = null
    /**
     * Together with softwareDecoderActive this describes the player this class last built;
     * FAST_SWITCH with hardware decoders is the default state that onChannelSwitched and reset
     * restore.
     */
    private var currentProfile: BufferProfile = BufferProfile.FAST_SWITCH
    private var retryCount = 0
    private var retryJob: Job? = null
    private var retryDecayJob: Job? = null
    private var softwareDecoderActive = false
    /**
     * Makes a rebuild requested while another is in progress get skipped instead of creating a
     * second player.
     */
    private var isRebuilding = false
    /**
     * True from the moment a retry is scheduled until onPlaybackReady, a pause, a switch or a
     * final failure clears it; the watchdog entry points use it to avoid stacking recoveries.
     */
    internal var isRecovering = false
        set(value) {
            field = value
            // postValue can be called from any thread but delivers later on the main thread, so
            // quick true/false toggles may reach observers only as the last value.
            reconnecting.postValue(value)
        }

    private val reconnecting = MutableLiveData(false)

    /** Follows [isRecovering], for screens that show a reconnect overlay. */
    val isReconnecting: LiveData<Boolean> = reconnecting

    /**
     * Gives the new channel a fresh budget: any pending retry and decay timer are cancelled, and
     * the software fallback may be tried again.
     */
    fun onChannelSwitched(url: String) {
        retryCount = 0
        currentUrl = url
        retryJob?.cancel()
        retryJob = null
        isRecovering = false
        cancelRetryDecay()
        app.softwareFallbackUsed = false
        // Only rebuild when a non-default player is in use and it is not idle
        if ((softwareDecoderActive || currentProfile != BufferProfile.FAST_SWITCH)
            && app.livePlayer.playbackState != Player.STATE_IDLE
        ) {
            // An idle player is left alone, so a non-default profile or the software flag stays
            // set until a later switch or reset.
            rebuildPlayerWithDefaultFactory()
        }
    }

    /**
     * Does not check isRecovering, so an error during a pending retry counts as a further attempt
     * and replaces the scheduled one.
     */
    fun onPlayerError(error: PlaybackException) {
        val category = classifyError(error)
        Log.d(TAG, "Fehler klassifiziert: $category (code=${error.errorCode}, msg=${error.message})")

        when (category) {
            ErrorCategory.CODEC -> handleCodecError(error)
            ErrorCategory.FORMAT -> handleFormatError(error)
            // Unknown errors take the network path, so they also escalate the buffer profile.
            ErrorCategory.NETWORK, ErrorCategory.UNKNOWN -> startNetworkRecovery(error.message ?: "Unbekannter Fehler")
        }
    }

    /**
     * The watchdog entry points share one pattern: ignore while a recovery is pending, fail with
     * their own text once the budget is spent, otherwise start network recovery.
     */
    fun onLiveStreamEnded() {
        if (isRecovering) { Log.d(TAG, "EOS: Bereits in Recovery – ignoriert"); return }
        if (retryCount >= MAX_RETRIES) {
            Log.d(TAG, "EOS: Max Retries bereits erreicht – kein weiterer Versuch")
            app.emitPlayerState(PlayerStateEvent.RecoveryFailed("Live-Stream unerwartet beendet"))
            return
        }
        Log.d(TAG, "EOS: Live-Stream unerwartet beendet – starte Recovery")
        startNetworkRecovery("Live-Stream unerwartet beendet (EOS)")
    }

    fun onStreamStalled() {
        if (isRecovering) { Log.d(TAG, "Stall: Bereits in Recovery – ignoriert"); return }
        if (retryCount >= MAX_RETRIES) {
            Log.d(TAG, "Stall: Max Retries bereits erreicht – kein weiterer Versuch")
            app.emitPlayerState(PlayerStateEvent.RecoveryFailed("Stream-Stall – keine weiteren Versuche"))
            return
        }
        Log.d(TAG, "Stall: Stream-Stall erkannt – starte Recovery")
        startNetworkRecovery("Stream-Stall erkannt (Puffer laeuft nicht nach)")
    }

    fun onPlaybackNotProgressing() {
        if (isRecovering) { Log.d(TAG, "PlaybackNotProgressing: Bereits in Recovery – ignoriert"); return }
        if (retryCount >= MAX_RETRIES) {
            Log.d(TAG, "PlaybackNotProgressing: Max Retries erreicht – RecoveryFailed")
            app.emitPlayerState(PlayerStateEvent.RecoveryFailed("Wiedergabe fortschreitet nicht"))
            return
        }
        Log.d(TAG, "PlaybackNotProgressing: Zombie-Stream erkannt – starte Recovery")
        startNetworkRecovery("Wiedergabe fortschreitet nicht (Zombie-Stream)")
    }

    /**
     * Frame drops use the buffer-profile escalation, not the software fallback; only once the
     * budget is spent are they reported as a codec capability problem with the current video or
     * display size.
     */
    fun onCodecDegraded() {
        if (isRecovering) { Log.d(TAG, "CodecDegraded: Bereits in Recovery – ignoriert"); return }
        if (retryCount >= MAX_RETRIES) {
            Log.d(TAG, "CodecDegraded: Max Retries erreicht – CodecCapabilityError")
            val (videoW, videoH) = extractVideoResolution()
            app.emitPlayerState(PlayerStateEvent.CodecCapabilityError(
                "Codec-Degradierung: zu viele gedroppte Frames", videoW, videoH
            ))
            return
        }
        Log.d(TAG, "CodecDegraded: Massive Frame-Drops erkannt – starte Recovery")
        startNetworkRecovery("Codec-Degradierung: massive Frame-Drops")
    }

    /**
     * Works like onChannelSwitched but keeps currentUrl and rebuilds to the default player even
     * when it is idle.
     */
    fun reset() {
        retryCount = 0
        retryJob?.cancel()
        retryJob = null
        isRecovering = false
        cancelRetryDecay()
        app.softwareFallbackUsed = false
        if (softwareDecoderActive || currentProfile != BufferProfile.FAST_SWITCH) {
            rebuildPlayerWithDefaultFactory()
        }
    }

    /**
     * Only the first ready state after a scheduled retry counts; other ready events leave the
     * counter and the timer alone.
     */
    fun onPlaybackReady() {
        if (isRecovering) {
            Log.d(TAG, "Recovery erfolgreich mit Profil: ${currentProfile.label}")
            app.emitPlayerState(PlayerStateEvent.RecoverySucceeded(currentProfile.label))
            isRecovering = false
            startRetryDecay()
        }
    }

    // After a stable playback period the retry counter falls back to zero; the profile stays that of the running player
    // until a channel switch or reset rebuilds it
    private fun startRetryDecay() {
        retryDecayJob?.cancel()
        retryDecayJob = scope.launch {
            // Example: after the second network attempt succeeds, retryCount is 2; if no recovery
            // starts within 10000 ms, it drops to 0, so the next failure begins again at NORMAL
            // with no backoff.
            delay(RETRY_DECAY_MS)
            if (retryCount > 0) {
                Log.d(TAG, "Retry-Decay: ${RETRY_DECAY_MS}ms stabile Wiedergabe → retryCount zurueckgesetzt (war $retryCount)")
                retryCount = 0
            }
        }
    }

    private fun cancelRetryDecay() {
        retryDecayJob?.cancel()
        retryDecayJob = null
    }

    /**
     * Stops a scheduled retry without touching retryCount or the profile, so a later failure
     * continues from the same attempt number.
     */
    fun onPlayerPaused() {
        retryJob?.cancel()
        retryJob = null
        isRecovering = false
        cancelRetryDecay()
    }

    /**
     * Changes only the flags and builds no player, so a later onChannelSwitched or reset sees the
     * default state and does not rebuild.
     */
    fun resetDecoderState() {
        softwareDecoderActive = false
        currentProfile = BufferProfile.FAST_SWITCH
    }

    private fun handleFormatError(error: PlaybackException) {
        // An unrecognised input format is treated as permanent, with no retry and no use of the
        // budget.
        if (error.cause is UnrecognizedInputFormatException) {
            val msg = app.getString(R.string.stream_format_not_recognized)
            Log.e(TAG, "Format-Fehler: UnrecognizedInputFormat – sofort RecoveryFailed")
            app.emitPlayerState(PlayerStateEvent.RecoveryFailed(msg))
            isRecovering = false
            return
        }

        if (retryCount >= MAX_RETRIES) {
            Log.e(TAG, "Format-Fehler: Max Retries erreicht – RecoveryFailed")
            app.emitPlayerState(PlayerStateEvent.RecoveryFailed(error.message ?: "Stream-Format nicht erkannt"))
            isRecovering = false
            return
        }

        // The decay timer is cancelled before counting, or a timer from an earlier success could
        // zero the counter in the middle of this sequence.
        cancelRetryDecay()
        retryCount++
        val backoffMs = backoffForFormatRetry(retryCount)
        Log.d(TAG, "Format-Fehler (Versuch $retryCount/$MAX_RETRIES), Backoff: ${backoffMs}ms – ${error.message}")
        app.emitPlayerState(PlayerStateEvent.ErrorOccurred(error.message ?: "Stream-Format nicht erkannt", retryCount, MAX_RETRIES))
        app.emitPlayerState(PlayerStateEvent.RecoveryStarted(currentProfile.label))

        retryJob?.cancel()
        // Unlike network recovery, the same player is kept; it is only paused during the backoff
        // and reloaded afterwards.
        app.pauseLivePlayerIfPresent()

        isRecovering = true
        retryJob = scope.launch {
            delay(backoffMs)
            withContext(Dispatchers.Main) {
                reconnectStream()
            }
        }
    }

    /**
     * Example: the first format retry waits 3000 ms and the second 6000 ms; the third and any
     * later attempt wait 9000 ms.
     */
    private fun backoffForFormatRetry(retry: Int): Long = when (retry) {
        1 -> 3000L
        2 -> 6000L
        else -> 9000L
    }

    /**
     * The size is read before any rebuild, from the failing player's format or else the display.
     */
    private fun handleCodecError(error: PlaybackException) {
        val (videoW, videoH) = extractVideoResolution()

        // The flag lives on app and stays set until onChannelSwitched or reset clears it, so a
        // second codec error on the same channel goes straight to CodecCapabilityError.
        if (!app.softwareFallbackUsed) {
            app.softwareFallbackUsed = true
            Log.d(TAG, "Codec-Fehler: Versuche Software-Decoder-Fallback")
            app.emitPlayerState(PlayerStateEvent.SoftwareDecoderFallbackStarted(videoW, videoH))
            retryJob?.cancel()
            isRecovering = true
            retryJob = scope.launch {
                withContext(Dispatchers.Main) {
                    // A reconnect follows because the freshly built player has no media item.
                    rebuildPlayerWithSoftwareDecoders()
                    reconnectStream()
                }
            }
        } else {
            Log.e(TAG, "Codec-Fehler: Software-Fallback ausgeschoepft – CodecCapabilityError")
            app.emitPlayerState(PlayerStateEvent.CodecCapabilityError(
                error.message ?: "Codec-Fehler", videoW, videoH
            ))
            isRecovering = false
        }
    }

    private fun rebuildPlayerWithSoftwareDecoders() {
        if (isRebuilding) {
            Log.w(TAG, "Rebuild bereits laufend – Software-Fallback abgebrochen")
            return
        }
        isRebuilding = true
        Log.d(TAG, "Rebuild Player mit Software-Video-Decodern")
        val newPlayer = app.createPlayer(currentProfile, SoftwareVideoRenderersFactory(app))
        // A player without a video renderer cannot show the stream, so it is released and reported
        // instead of swapped in.
        val hasVideoRenderer = (0 until newPlayer.rendererCount).any {
            newPlayer.getRendererType(it) == C.TRACK_TYPE_VIDEO
        }
        if (!hasVideoRenderer) {
            Log.e(TAG, "SoftwareVideoRenderersFactory hat keinen Video-Renderer – kein Fallback moeglich")
            newPlayer.release()
            val (videoW, videoH) = extractVideoResolution()
            app.emitPlayerState(PlayerStateEvent.CodecCapabilityError(
                "Kein Video-Decoder verfuegbar", videoW, videoH
            ))
            isRecovering = false
            isRebuilding = false
            return
        }
        val oldPlayer = app.livePlayer
        // The new player is published before the old one is stopped and released, so
        // app.livePlayer never refers to a released instance.
        app.livePlayer = newPlayer
        oldPlayer.stop()
        oldPlayer.release()
        softwareDecoderActive = true
        app.emitPlayerState(PlayerStateEvent.PlayerRebuilt(app.livePlayer))
        isRebuilding = false
    }

    // Uses the current video format if known, otherwise the display size
    private fun extractVideoResolution(): Pair<Int, Int> {
        // A width or height of 0 or less counts as unknown.
        val fmt = app.livePlayer?.videoFormat
        return if (fmt != null && fmt.width > 0 && fmt.height > 0) {
            Pair(fmt.width, fmt.height)
        } else {
            val dm = app.resources.displayMetrics
            Pair(dm.widthPixels, dm.heightPixels)
        }
    }

    /**
     * Example: attempt 1 uses NORMAL after 0 ms, attempt 2 uses ROBUST after 2000 ms, and attempt
     * 3 stays on ROBUST after 4000 ms without a rebuild; a fourth call emits RecoveryFailed.
     */
    private fun startNetworkRecovery(reason: String) {
        if (retryCount >= MAX_RETRIES) {
            Log.e(TAG, "Max Retries erreicht ($retryCount/$MAX_RETRIES) – RecoveryFailed: $reason")
            app.emitPlayerState(PlayerStateEvent.RecoveryFailed(reason))
            isRecovering = false
            return
        }

        cancelRetryDecay()
        retryCount++
        val nextProfile = escalateProfile()
        val backoffMs = backoffForRetry(retryCount)
        Log.d(TAG, "Recovery (Versuch $retryCount/$MAX_RETRIES): $reason, Profil: ${nextProfile.label}, Backoff: ${backoffMs}ms")
        app.emitPlayerState(PlayerStateEvent.ErrorOccurred(reason, retryCount, MAX_RETRIES))
        app.emitPlayerState(PlayerStateEvent.RecoveryStarted(nextProfile.label))

        retryJob?.cancel()
        app.pauseLivePlayerIfPresent()

        isRecovering = true
        // The backoff waits on the scope's dispatcher; the rebuild and reconnect are switched to
        // the main thread, where the player calls are made.
        retryJob = scope.launch {
            delay(backoffMs)
            withContext(Dispatchers.Main) {
                rebuildPlayer(nextProfile)
                reconnectStream()
            }
        }
    }

    private fun escalateProfile(): BufferProfile = when {
        retryCount >= 2 -> BufferProfile.ROBUST
        retryCount >= 1 -> BufferProfile.NORMAL
        else -> currentProfile
    }

    private fun backoffForRetry(retry: Int): Long = when (retry) {
        1 -> 0L
        2 -> 2000L
        else -> 4000L
    }

    /**
     * Sets the flags back to the default before building, so the new player and the recorded state
     * agree.
     */
    private fun rebuildPlayerWithDefaultFactory() {
        if (isRebuilding) {
            Log.w(TAG, "Rebuild bereits laufend – Default-Factory-Rebuild abgebrochen")
            return
        }
        isRebuilding = true
        Log.d(TAG, "Rebuild Player mit Default-Factory (Hardware-Decoder wiederherstellen)")
        currentProfile = BufferProfile.FAST_SWITCH
        softwareDecoderActive = false
        val oldPlayer = app.livePlayer
        val newPlayer = app.createPlayer(BufferProfile.FAST_SWITCH)
        app.livePlayer = newPlayer
        oldPlayer.stop()
        oldPlayer.release()
        app.emitPlayerState(PlayerStateEvent.PlayerRebuilt(app.livePlayer))
        isRebuilding = false
    }

    private fun rebuildPlayer(profile: BufferProfile) {
        // Skipped when the player already has this profile with hardware decoders; a
        // software-decoder player is always replaced, which ends the software fallback.
        if (profile == currentProfile && !softwareDecoderActive) return
        if (isRebuilding) {
            Log.w(TAG, "Rebuild bereits laufend – Profil-Rebuild abgebrochen")
            return
        }
        isRebuilding = true
        Log.d(TAG, "Rebuild Player: ${currentProfile.label} → ${profile.label}")
        currentProfile = profile
        softwareDecoderActive = false
        val oldPlayer = app.livePlayer
        val newPlayer = app.createPlayer(profile)
        app.livePlayer = newPlayer
        oldPlayer.stop()
        oldPlayer.release()
        app.emitPlayerState(PlayerStateEvent.PlayerRebuilt(app.livePlayer))
        isRebuilding = false
    }

    private fun reconnectStream() {
        // A retry scheduled before any channel URL is known ends here without loading anything.
        val url = currentUrl ?: return
        val player = app.livePlayer
        Log.d(TAG, "Reconnect Stream: $url mit Profil ${currentProfile.label}")
        // The surface is attached again because a rebuilt player starts without one.
        app.livePlayerSurfaceView?.let { player.setVideoSurfaceView(it) }
        player.setMediaItem(MediaItem.fromUri(url))
        player.prepare()
        player.playWhenReady = true
        app.livePlayerUrl = url
    }
}
