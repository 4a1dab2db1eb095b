/*
 * When invoked, suspends while passing the playlist URL to the app's refreshEpgIfNeeded.
 */
package com.brilato.coldplayer.ui.playlist

import com.brilato.coldplayer.ColdPlayerApp

internal class SwitchToPlaylistRefreshEpg(
    private val app: ColdPlayerApp,
    private val url: String
) {
    suspend operator fun invoke() {
        app.refreshEpgIfNeeded(url)
    }
}
