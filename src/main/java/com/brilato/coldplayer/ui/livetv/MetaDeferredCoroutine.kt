/*
 * Suspends while the playlist repository fetches playlist metadata.
 */
package com.brilato.coldplayer.ui.livetv

import com.brilato.coldplayer.ColdPlayerApp
import com.brilato.coldplayer.data.playlist.model.PlaylistMeta

/** Playlist meta verisini çek */
suspend fun metaDeferredCoroutine(app: ColdPlayerApp): PlaylistMeta? {
    // A null result is passed straight through to the caller.
    return app.playlistRepository.getPlaylistMeta()
}
