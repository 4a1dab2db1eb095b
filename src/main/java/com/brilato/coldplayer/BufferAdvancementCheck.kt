package com.brilato.coldplayer

import android.util.Log
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

/**
 * Prueft, ob der Buffer vorankommt.
 *
 * - Buffer waechst → kein Recovery noetig
 * - Buffer stagniert 3x in Folge bei STATE_READY → Recovery
 */
internal fun ColdPlayerApp.checkBufferAdvancement(player: ExoPlayer) {
    val current = player.bufferedPosition

    // Nur wenn Wiedergabe laeuft (READY) aber nicht vorankommt
    if (current <= lastBufferedPosition && player.playbackState == Player.STATE_READY) {
        // Any check outside STATE_READY goes to the else branch and resets the count.
        bufferStallCount++
        Log.d("ColdPlayer/Player", "Buffer-Check: kein Fortschritt ($bufferStallCount/3, pos=$current)")

        if (bufferStallCount >= 3) {
            Log.d("ColdPlayer/Player", "Buffer-Check: Stream-Upload stalled – starte Recovery")
            // With the 3 s loop, recovery starts after about 9 s without buffer growth.
            cancelBufferAdvancementCheck()
            recoveryManager.onStreamStalled()
        }
    } else {
        bufferStallCount = 0
    }

    // Updated on every call, so only consecutive stalled checks add up.
    lastBufferedPosition = current
}
