/*
 * Fetches group-name suggestions for the query, narrowed to the fragment's selected categories
 * when any are set, otherwise with the query alone.
 */
package com.brilato.coldplayer.ui.search

import com.brilato.coldplayer.ColdPlayerApp

suspend fun loadSuggestions(
    app: ColdPlayerApp,
    fragment: SearchFragment,
    query: String
): List<String> {
    return if (fragment.searchCategories.isNotEmpty()) {
        app.playlistRepository.suggestGroups(query, fragment.searchCategories)
    } else {
        app.playlistRepository.suggestGroups(query)
    }
}
