/*
 * Emits a BufferingStateChanged event with true, the percentage from computeBufferPercentage, and
 * the negation of hasPlaybackStarted.
 */
package com.brilato.coldplayer

import androidx.media3.exoplayer.ExoPlayer
import com.brilato.coldplayer.player.PlayerStateEvent

internal fun ColdPlayerApp.emitBufferingState(player: ExoPlayer) {
    emitPlayerState(
        PlayerStateEvent.BufferingStateChanged(
            true,
            computeBufferPercentage(player),
            !hasPlaybackStarted,
        ),
    )
}
