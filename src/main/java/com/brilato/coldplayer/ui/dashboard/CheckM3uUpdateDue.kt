package com.brilato.coldplayer.ui.dashboard

import com.brilato.coldplayer.ColdPlayerApp
import com.brilato.coldplayer.data.playlist.isXtreamPlaylist

/**
 * Checks whether the M3U playlist is due for a refresh and shows the
 * [DashboardFragment.showM3uUpdateDialog] prompt if so.
 *
 * Skipped for Xtream Codes sources.
 */
internal suspend fun checkM3uUpdateDue(app: ColdPlayerApp, fragment: DashboardFragment) {
    // Without a configured playlist URL there is nothing to refresh, so no prompt is shown.
    val url = app.playlistRepository.playlistUrl ?: return
    // Xtream sources are refreshed per category instead.
    if (app.playlistRepository.isXtreamPlaylist(url)) return
    if (app.playlistRepository.needsRefresh()) {
        fragment.showM3uUpdateDialog(url, app)
    }
}
