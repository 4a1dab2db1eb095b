/*
 * Runs a channel search through the playlist repository, passing the fragment's selected
 * categories only when some are chosen and otherwise calling it with the query alone.
 */
package com.brilato.coldplayer.ui.search

import com.brilato.coldplayer.ColdPlayerApp
import com.brilato.coldplayer.data.playlist.model.Channel

suspend fun loadSearchResults(
    app: ColdPlayerApp,
    fragment: SearchFragment,
    query: String
): List<Channel> {
    return if (fragment.searchCategories.isNotEmpty()) {
        app.playlistRepository.searchChannels(query, fragment.searchCategories)
    } else {
        app.playlistRepository.searchChannels(query)
    }
}
