package com.brilato.coldplayer.ui.vod

import com.brilato.coldplayer.ColdPlayerApp

private suspend fun resetWatchedStatus(app: ColdPlayerApp, item: VodCoverAdapter.Item, fragment: VodFragment) {
    val url = app.playlistRepository.getPlaylistUrl() ?: ""
    val channelNumber = item.channel.channelNumber
    // Clears both the item's own progress and its per-episode progress, then reloads the content.
    app.watchProgressRepository.delete(url, channelNumber)
    app.watchProgressRepository.deleteEpisodes(url, channelNumber)
    fragment.loadContent()
}
