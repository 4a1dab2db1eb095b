/*
 * Loads a series' episodes, keyed by String as the repository returns them, or null if the fetch
 * throws.
 */
package com.brilato.coldplayer.ui.vod

import com.brilato.coldplayer.data.playlist.model.XtreamEpisode

internal suspend fun VodDetailDialogHelper.fetchEpisodesMap(seriesId: Int): Map<String, List<XtreamEpisode>>? {
    return try {
        app.playlistRepository.fetchSeriesEpisodes(seriesId)
    } catch (_: Exception) {
        null
    }
}
