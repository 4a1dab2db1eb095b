/*
 * Suspends while the playlist repository returns its channels in the live TV category.
 */
package com.brilato.coldplayer.ui.livetv

import com.brilato.coldplayer.ColdPlayerApp
import com.brilato.coldplayer.data.playlist.model.Channel
import com.brilato.coldplayer.data.playlist.model.ChannelCategory

/**
 * DB'den canlı TV kanallarını yükler.
 */
suspend fun channelsDeferredCoroutine(app: ColdPlayerApp): List<Channel> {
    // The repository does the category filtering, and its list is returned unchanged.
    return app.playlistRepository.getChannels(ChannelCategory.LIVE_TV)
}
