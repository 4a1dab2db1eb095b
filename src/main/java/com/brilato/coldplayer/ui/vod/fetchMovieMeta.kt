/*
 * Fetches movie metadata for a channel using the current credentials; any exception from either
 * repository call yields null.
 */
package com.brilato.coldplayer.ui.vod

import com.brilato.coldplayer.data.metadata.MovieMetadata
import com.brilato.coldplayer.data.playlist.model.Channel

internal suspend fun VodDetailDialogHelper.fetchMovieMeta(channel: Channel): MovieMetadata? {
    return try {
        val creds = app.playlistRepository.getXtreamCredentials()
        app.metadataRepository.fetchMetadata(channel, creds)
    } catch (_: Exception) {
        null
    }
}
