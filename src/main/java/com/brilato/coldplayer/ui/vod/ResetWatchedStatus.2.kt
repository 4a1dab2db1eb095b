package com.brilato.coldplayer.ui.vod

import com.brilato.coldplayer.ColdPlayerApp
import com.brilato.coldplayer.data.playlist.model.Channel

suspend fun resetWatchedStatus(
    app: ColdPlayerApp,
    channel: Channel,
    fragment: VodHorizontalFragment
) {
    val selectedPlaylistUrl = app.playlistRepository.getPlaylistUrl() ?: ""
    app.watchProgressRepository.delete(selectedPlaylistUrl, channel.channelNumber)
    // Both the title's own progress and its per-episode progress are cleared before the refresh.
    app.watchProgressRepository.deleteEpisodes(selectedPlaylistUrl, channel.channelNumber)
    fragment.refreshData()
}
