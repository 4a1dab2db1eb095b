package com.brilato.coldplayer.ui.dashboard

import com.brilato.coldplayer.ColdPlayerApp
import com.brilato.coldplayer.data.playlist.model.ChannelCategory

/**
 * Imports only the given Xtream [category] from [url].
 */
internal suspend fun runCategoryRefresh(
    app: ColdPlayerApp,
    url: String,
    category: ChannelCategory
) {
    // Suspends until the import call returns, so callers continue only afterwards.
    app.playlistRepository.importXtreamCategoryOnly(url, category, userTriggered = false)
}
