/*
 * Deletes both saved progress and episode progress for each recently watched channel in the
 * current playlist, then reloads the screen.
 */
package com.brilato.coldplayer.ui.vod

import com.brilato.coldplayer.ColdPlayerApp

internal suspend fun confirmResetAllWatched(app: ColdPlayerApp, fragment: VodFragment) {
    val plUrl = app.playlistRepository.playlistUrl ?: ""
    fragment.recentlyWatched.forEach { ch ->
        app.watchProgressRepository.delete(plUrl, ch.channelNumber)
        app.watchProgressRepository.deleteEpisodes(plUrl, ch.channelNumber)
    }
    fragment.loadContent()
}
