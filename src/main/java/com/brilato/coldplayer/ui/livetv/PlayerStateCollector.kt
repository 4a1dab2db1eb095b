/*
 * Collects the app's player state events for as long as the calling coroutine runs. Each event is
 * mapped onto the Live TV fragment's buffering, re-buffering and error views. Initial buffering
 * posts a delayed runnable on the fragment's initialLoadingHandler, and most other branches cancel
 * that runnable before changing the views. A rebuilt player is stored in the fragment, and the
 * app's livePlayer is attached to the fragment's surface view.
 */
package com.brilato.coldplayer.ui.livetv

import androidx.media3.exoplayer.ExoPlayer

import com.brilato.coldplayer.ColdPlayerApp
import com.brilato.coldplayer.R
import com.brilato.coldplayer.player.PlayerStateEvent

suspend fun collectPlayerStates(app: ColdPlayerApp, fragment: LiveTvFragment) {
    app.playerStateEvents.collect { event ->
        when (event) {
            is PlayerStateEvent.BufferingStateChanged -> {
                if (event.isBuffering) {
                    if (event.isInitial) {
                        // Initial Buffering: Anzeige verzögert (2s)
                        fragment.initialLoadingHandler.removeCallbacks(fragment.initialLoadingRunnable)
                        // Removing the runnable before posting it keeps only one pending. Repeated
                        // initial buffering events therefore restart the 2000 ms delay instead of
                        // stacking it.
                        fragment.initialLoadingHandler.postDelayed(fragment.initialLoadingRunnable, 2000)
                        fragment.rebufferView.hide()
                    } else {
                        // Re-Buffering Logik
                        fragment.streamBufferingView.hide()
                        // Cancels the pending initial delay so that it cannot fire while the
                        // re-buffer percentage is shown.
                        fragment.initialLoadingHandler.removeCallbacks(fragment.initialLoadingRunnable)

                        // Re-Buffering mit Prozentanzeige
                        fragment.rebufferView.show(event.percentage)
                    }
                } else {
                    // Buffering has ended, so this branch clears both buffering views, the stream
                    // error and the pending delayed runnable.
                    fragment.streamBufferingView.hide()
                    fragment.rebufferView.hide()
                    fragment.hideStreamError()
                    fragment.initialLoadingHandler.removeCallbacks(fragment.initialLoadingRunnable)
                }
            }

            is PlayerStateEvent.PlayerRebuilt -> {
                // The cast requires the rebuilt player to be an ExoPlayer.
                fragment.player = event.newPlayer as ExoPlayer
                val newApp = fragment.requireActivity().application as ColdPlayerApp
                val livePlayer = newApp.livePlayer
                livePlayer.setVideoSurfaceView(fragment.surfaceView)
                // Nach Cold Start: Aktuelle Position anwenden falls was geladen
                if (livePlayer.isPlaying || livePlayer.playWhenReady) {
                    livePlayer.seekTo(livePlayer.currentPosition)
                }
            }

            is PlayerStateEvent.ErrorOccurred -> {
                fragment.initialLoadingHandler.removeCallbacks(fragment.initialLoadingRunnable)
                // Passes both counts to the buffering view, for example retry 2 of 3.
                fragment.streamBufferingView.showRetry(event.retryCount, event.maxRetries)
            }

            is PlayerStateEvent.RecoveryStarted -> {}

            is PlayerStateEvent.RecoverySucceeded -> {
                // A successful recovery hides only the buffering view and the error. The
                // rebufferView and any pending delayed runnable are left as they are.
                fragment.streamBufferingView.hide()
                fragment.hideStreamError()
            }

            is PlayerStateEvent.RecoveryFailed -> {
                fragment.initialLoadingHandler.removeCallbacks(fragment.initialLoadingRunnable)
                fragment.streamBufferingView.hide()
                fragment.rebufferView.hide()

                // When the event carries no message, the generic stream_error string is used
                // instead.
                val message = event.errorMessage
                    ?: fragment.getString(R.string.stream_error)
                fragment.showStreamError(message)
            }

            is PlayerStateEvent.CodecCapabilityError -> {
                fragment.initialLoadingHandler.removeCallbacks(fragment.initialLoadingRunnable)
                fragment.streamBufferingView.hide()
                fragment.rebufferView.hide()

                // Appends the reported video size. For example, 3840 and 2160 give the suffix
                // (3840x2160).
                fragment.showStreamError(
                    fragment.getString(R.string.stream_codec_error) +
                        " (${event.videoWidth}x${event.videoHeight})"
                )
            }

            is PlayerStateEvent.SoftwareDecoderFallbackStarted -> {
                // Cancels the pending initial delay before the buffering view is shown directly.
                fragment.initialLoadingHandler.removeCallbacks(fragment.initialLoadingRunnable)
                // Software-Decoder-Fallback: Buffering-Anzeige ohne Fortschritt
                fragment.streamBufferingView.showBuffering(0)
            }
        }
    }
}
