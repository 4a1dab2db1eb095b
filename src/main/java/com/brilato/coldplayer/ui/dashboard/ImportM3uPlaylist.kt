package com.brilato.coldplayer.ui.dashboard

import com.brilato.coldplayer.ColdPlayerApp

/**
 * Initiates a playlist import from [url] on the app's repository.
 */
internal suspend fun importM3uPlaylist(app: ColdPlayerApp, url: String) {
    // The returned result is dropped here; outcomes are shown only by the progress collector.
    app.playlistRepository.importPlaylist(url)
}
