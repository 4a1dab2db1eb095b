package com.brilato.coldplayer

import android.util.Log
import androidx.media3.common.Player

/**
 * Prueft, ob die Wiedergabeposition voranschreitet.
 * Zwei Checks in Folge mit weniger als 800ms Fortschritt starten Recovery.
 * Laeuft keine Wiedergabe (oder Recovery ist aktiv), wird der Check beendet.
 */
internal fun ColdPlayerApp.runPlaybackProgressCheck() {
    val player = livePlayer ?: return
    if (player.playbackState != Player.STATE_READY || !player.playWhenReady ||
        livePlayerUrl == null || recoveryManager.isRecovering) {
        // The check ends itself whenever progress is not expected, including while recovery is
        // running.
        cancelPlaybackProgressCheck()
        return
    }
    val position = player.currentPosition
    val progress = position - lastPlaybackPosition

    Log.d("ColdPlayer/Player", "PlaybackProgress-Check: delta=${progress}ms in 6000ms (stallCount=$playbackProgressStallCount)")

    // A zero baseline only records the position. For example, 500 ms of progress in two
    // consecutive checks triggers recovery, while 900 ms resets the count.
    if (progress < 800 && lastPlaybackPosition > 0L) {
        playbackProgressStallCount++
        if (playbackProgressStallCount >= 2) {
            Log.d(
                "ColdPlayer/Player",
                "PlaybackProgress-Check: Wiedergabe degradiert ($playbackProgressStallCount aufeinanderfolgende Checks mit delta=${progress}ms < 800ms) – starte Recovery",
            )
            cancelPlaybackProgressCheck()
            recoveryManager.onCodecDegraded()
        }
    } else {
        playbackProgressStallCount = 0
    }
    // Stored after every active check, so the delta always covers one check interval.
    lastPlaybackPosition = position
}
