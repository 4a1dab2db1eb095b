package com.brilato.coldplayer.data.playlist

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Check whether a URL is an Xtream playlist (works for both new URLs and DB-only records). */
suspend fun PlaylistRepository.isXtreamPlaylist(url: String): Boolean = withContext(Dispatchers.IO) {
    // Fast path: credentials can be read from the URL itself
    if (XtreamApi.detectXtreamCredentials(url) != null) return@withContext true
    // DB path: check for stored Xtream metadata
    val meta = playlistMetaDao.getByUrl(url)
    // A missing record or null host both mean not Xtream; a stored host marks DB-only playlists.
    meta?.xtreamHost != null
}
