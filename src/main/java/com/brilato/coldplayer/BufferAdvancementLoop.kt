package com.brilato.coldplayer

import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

/** Führt den Buffer-Advancement-Check alle 3s auf dem Main-Thread aus, solange der Scope aktiv ist. */
internal suspend fun CoroutineScope.bufferAdvancementLoop(app: ColdPlayerApp, player: ExoPlayer) {
    while (isActive) {
        // The delay comes first, so the first check runs 3 s after the loop starts, not
        // immediately.
        delay(3_000)
        // The check reads the player, so it runs on Main.
        withContext(Dispatchers.Main) {
            app.checkBufferAdvancement(player)
        }
    }
}
