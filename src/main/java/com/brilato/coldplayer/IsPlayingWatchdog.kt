package com.brilato.coldplayer

import android.util.Log
import androidx.media3.common.Player

/**
 * Startet Recovery, wenn der Player bereit ist und abspielen soll,
 * aber nicht spielt.
 */
internal fun ColdPlayerApp.runIsPlayingWatchdog() {
    val player = livePlayer ?: return
    // The player is ready and meant to play but is not playing. Without a live URL there is
    // nothing to recover.
    if (!player.isPlaying && player.playWhenReady &&
        player.playbackState == Player.STATE_READY && livePlayerUrl != null
    ) {
        Log.d("ColdPlayer/Player", "isPlaying-Watchdog: Stream nicht progressiv nach 8000ms – starte Recovery")
        recoveryManager.onPlaybackNotProgressing()
    }
}
