package com.brilato.coldplayer.ui.dashboard

import com.brilato.coldplayer.ColdPlayerApp
import com.brilato.coldplayer.data.playlist.isXtreamPlaylist
import com.brilato.coldplayer.data.playlist.model.ChannelCategory

/**
 * When the playlist is an Xtream Codes source and the requested [category]
 * needs a refresh, hands off to [DashboardFragment.triggerCategoryRefresh]
 * with [navigate]. Otherwise navigates immediately.
 */
internal suspend fun handleTileClick(
    app: ColdPlayerApp,
    url: String,
    category: ChannelCategory,
    fragment: DashboardFragment,
    navigate: () -> Unit
) {
    val isXtream = app.playlistRepository.isXtreamPlaylist(url)
    // Only Xtream sources check per-category staleness. M3U tiles always navigate directly, since
    // their refresh is prompted by checkM3uUpdateDue.
    if (isXtream && app.playlistRepository.needsCategoryRefresh(category)) {
        fragment.triggerCategoryRefresh(url, category, navigate)
    } else {
        navigate()
    }
}
