/*
 * Builds the sets of hidden category names for live TV, movies and series in the current playlist,
 * and asks the repository only for the kinds the fragment currently shows.
 */
package com.brilato.coldplayer.ui.search

import com.brilato.coldplayer.ColdPlayerApp
import com.brilato.coldplayer.data.playlist.model.ChannelCategory

suspend fun loadHiddenCategories(
    app: ColdPlayerApp,
    fragment: SearchFragment
): Triple<Set<String>, Set<String>, Set<String>> {
    val playlistUrl = app.playlistRepository.getPlaylistUrl().orEmpty()
    // Without a saved playlist URL there are no settings to look up, so all three sets come back
    // empty.
    if (playlistUrl.isEmpty()) return Triple(emptySet(), emptySet(), emptySet())

    val hiddenLiveTv = if (fragment.showLiveTv) {
        app.categorySettingsRepository.getHiddenNames(playlistUrl, ChannelCategory.LIVE_TV)
    } else {
        emptySet()
    }
    val hiddenMovies = if (fragment.showMovies) {
        app.categorySettingsRepository.getHiddenNames(playlistUrl, ChannelCategory.MOVIE)
    } else {
        emptySet()
    }
    val hiddenSeries = if (fragment.showSeries) {
        app.categorySettingsRepository.getHiddenNames(playlistUrl, ChannelCategory.SERIES)
    } else {
        emptySet()
    }
    return Triple(hiddenLiveTv, hiddenMovies, hiddenSeries)
}
