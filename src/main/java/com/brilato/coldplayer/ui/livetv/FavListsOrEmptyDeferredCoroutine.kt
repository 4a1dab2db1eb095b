/*
 * Returns the live TV favorite lists for the fragment's current playlist URL, read through the
 * favorites repository.
 */
package com.brilato.coldplayer.ui.livetv

import com.brilato.coldplayer.ColdPlayerApp
import com.brilato.coldplayer.data.playlist.model.ChannelCategory
import com.brilato.coldplayer.data.playlist.model.FavoriteList

/** Playlist URL hazırsa çek, değilse boş liste */
suspend fun favListsOrEmptyDeferredCoroutine(
    app: ColdPlayerApp,
    frag: LiveTvFragment,
): List<FavoriteList> {
    // An empty URL gives an empty list without calling the repository, so it is never queried with
    // an empty key.
    return if (frag.playlistUrl.isNotEmpty())
        app.favoritesRepository.getLists(frag.playlistUrl, ChannelCategory.LIVE_TV)
    else emptyList()
}
