/*
 * Tests the application's recovery manager by feeding it PlaybackExceptions and reading back the
 * PlayerStateEvents it emits. A collector started before each test appends every event to a
 * synchronized list. drain returns what came in, clears the list and leaves out buffering reports.
 * The main looper is idled by set amounts to step through retry delays, and frozenPlayer gives the
 * watchdogs a player whose buffer and position never move. The last test checks that
 * SslFallbackHttpDataSource does not drop to HTTP when a certificate is rejected.
 */
package com.brilato.coldplayer.player

import android.net.Uri
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DataSpec
import androidx.media3.exoplayer.ExoPlayer
import com.brilato.coldplayer.UntrustedTlsServer
import com.brilato.coldplayer.app
import com.brilato.coldplayer.checkBufferAdvancement
import com.brilato.coldplayer.runPlaybackProgressCheck
import java.lang.reflect.Proxy
import java.util.Collections
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class PlayerRecoveryTest {

    private val url = "http://127.0.0.1:1/live/news.ts"
    private val events = Collections.synchronizedList(mutableListOf<PlayerStateEvent>())
    private lateinit var collector: Job

    @Before
    fun collect() {
        // Unconfined together with UNDISPATCHED starts collecting before launch returns, so no
        // event emitted right after is missed.
        collector = CoroutineScope(Dispatchers.Unconfined).launch(start = CoroutineStart.UNDISPATCHED) {
            app.playerStateEvents.collect { events += it }
        }
        // Each test starts with a channel switch to url, and the recovery attempts then rebuild on
        // that URL.
        app.recoveryManager.onChannelSwitched(url)
    }

    @After
    fun stop() = collector.cancel()

    /**
     * The message "test <code>" lets the assertions below match events on the error code.
     */
    private fun error(code: Int) = PlaybackException("test $code", null, code)

    /** Events since the last call, without the buffering reports of the real player. */
    private fun drain(): List<PlayerStateEvent> = synchronized(events) {
        // Filtering and clearing under the same lock keeps the collector from adding an event
        // between the two steps that would then be lost.
        events.filter { it !is PlayerStateEvent.BufferingStateChanged }.also { events.clear() }
    }

    /** A player that is READY and meant to play but whose buffer and position do not move. */
    private fun frozenPlayer(): ExoPlayer = Proxy.newProxyInstance(
        ExoPlayer::class.java.classLoader, arrayOf(ExoPlayer::class.java),
    ) { _, method, _ ->
        when (method.name) {
            "getPlaybackState" -> Player.STATE_READY
            "getPlayWhenReady" -> true
            "isPlaying" -> false
            "getBufferedPosition", "getCurrentPosition" -> 5_000L
            "getRendererCount" -> 0
            else -> null
        }
    } as ExoPlayer

    @Test
    fun networkErrorsRetryWithGrowingBackoffAndBufferCodecFallsBackFormatRetries() {
        app.recoveryManager.onPlayerError(error(PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED))
        ShadowLooper.idleMainLooper()
        var seen = drain()
        // The first network error is attempt 1 of 3 and rebuilds at once with the Normal strategy.
        assertEquals(PlayerStateEvent.ErrorOccurred("test 2001", 1, 3), seen[0])
        assertEquals(PlayerStateEvent.RecoveryStarted("Normal"), seen[1])
        assertTrue(seen[2] is PlayerStateEvent.PlayerRebuilt)
        assertEquals(url, app.livePlayerUrl)
        assertTrue(app.recoveryManager.isReconnecting.value == true)

        app.recoveryManager.onPlayerError(error(PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT))
        // The second attempt uses the Robust strategy after a 2 s delay. At 1 999 ms only the
        // error and start events are out, and one more millisecond brings the rebuild.
        ShadowLooper.idleMainLooper(1_999, TimeUnit.MILLISECONDS)
        seen = drain()
        assertEquals(listOf(PlayerStateEvent.ErrorOccurred("test 2002", 2, 3), PlayerStateEvent.RecoveryStarted("Robust")), seen)
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS)
        assertTrue(drain().single() is PlayerStateEvent.PlayerRebuilt)

        // A codec error rebuilds once with the software decoders (none for video here, so it reports).
        app.recoveryManager.onChannelSwitched("$url?2")
        drain()
        app.recoveryManager.onPlayerError(error(PlaybackException.ERROR_CODE_DECODER_INIT_FAILED))
        ShadowLooper.idleMainLooper()
        seen = drain()
        assertTrue(seen[0] is PlayerStateEvent.SoftwareDecoderFallbackStarted)
        assertTrue(app.softwareFallbackUsed)

        // A format error retries after 3 s on the same player.
        app.recoveryManager.onPlayerError(error(PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED))
        seen = drain()
        assertEquals(PlayerStateEvent.ErrorOccurred("test 3001", 1, 3), seen[0])
        // After 3 s the retry plays the URL of the switch.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        assertEquals("$url?2", app.livePlayerUrl)
    }

    @Test
    fun retriesStopAtTheLimitAndTheSoftwareFallbackIsTriedOnce() {
        // Three bad-status errors, each given 4 s of looper time for its retry, use up all three
        // attempts, so the fourth reports RecoveryFailed.
        repeat(3) {
            app.recoveryManager.onPlayerError(error(PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS))
            ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS)
        }
        drain()
        app.recoveryManager.onPlayerError(error(PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS))
        assertEquals(listOf(PlayerStateEvent.RecoveryFailed("test 2004")), drain())

        // With the fallback marked as used, a decoding error cannot rebuild with software decoders
        // again and reports CodecCapabilityError instead.
        app.softwareFallbackUsed = true
        app.recoveryManager.onPlayerError(error(PlaybackException.ERROR_CODE_DECODING_FAILED))
        assertTrue(drain().single() is PlayerStateEvent.CodecCapabilityError)
    }

    @Test
    fun watchdogsDetectAStalledBufferAndAPositionThatDoesNotMove() {
        val frozen = frozenPlayer()
        // Four checks of a buffer stuck at 5 000 ms are enough to report a stall as attempt 1 of
        // 3.
        repeat(4) { app.checkBufferAdvancement(frozen) }
        assertEquals(
            PlayerStateEvent.ErrorOccurred("Stream-Stall erkannt (Puffer laeuft nicht nach)", 1, 3),
            drain().first(),
        )

        // A channel switch restarts the attempt count before the second watchdog runs.
        app.recoveryManager.onChannelSwitched(url)
        app.livePlayer = frozen
        app.livePlayerUrl = url
        // The first check of each only records where the player stands.
        repeat(3) { app.runPlaybackProgressCheck() }
        // A player that is READY and meant to play, but not playing, with its position fixed at 5
        // 000 ms, is read as massive frame drops.
        assertEquals(
            PlayerStateEvent.ErrorOccurred("Codec-Degradierung: massive Frame-Drops", 1, 3),
            drain().first(),
        )
    }

    @Test
    fun aStreamWhoseCertificateIsRejectedIsNotFetchedOverHttp() {
        UntrustedTlsServer().use { server ->
            val source = SslFallbackHttpDataSource.Factory().createDataSource()
            // The handshake fails on the untrusted certificate, and the count of 0 shows that no
            // plain HTTP request followed.
            assertThrows(java.io.IOException::class.java) { source.open(DataSpec(Uri.parse("https://127.0.0.1:${server.port}/live/news.ts"))) }
            assertEquals(0, server.plainRequests.get())
        }
    }
}
