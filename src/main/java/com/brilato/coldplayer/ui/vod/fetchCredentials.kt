/*
 * Reads the stored credentials from the playlist repository, giving null instead of throwing when
 * the lookup fails.
 */
package com.brilato.coldplayer.ui.vod

import com.brilato.coldplayer.data.playlist.model.XtreamCredentials

internal suspend fun VodDetailDialogHelper.fetchCredentials(): XtreamCredentials? {
    return try {
        app.playlistRepository.getXtreamCredentials()
    } catch (_: Exception) {
        null
    }
}
