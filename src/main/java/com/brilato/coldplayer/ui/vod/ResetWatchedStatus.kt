/*
 * Clears a VOD entry's watch progress, both its own record and its episodes' records. Both are
 * keyed by the selected playlist URL and channel number. Each overload then refreshes its calling
 * fragment so watched markers disappear.
 */
package com.brilato.coldplayer.ui.vod

import com.brilato.coldplayer.ColdPlayerApp
import com.brilato.coldplayer.data.playlist.model.Channel

internal suspend fun resetWatchedStatus(app: ColdPlayerApp, item: VodCoverAdapter.Item, fragment: VodFragment) {
    val url = app.playlistRepository.getPlaylistUrl() ?: ""
    val channelNumber = item.channel.channelNumber
    app.watchProgressRepository.delete(url, channelNumber)
    app.watchProgressRepository.deleteEpisodes(url, channelNumber)
    // The reload runs after both deletes finish, so the refreshed list reads the cleared progress.
    fragment.loadContent()
}

suspend fun resetWatchedStatus(
    app: ColdPlayerApp,
    channel: Channel,
    fragment: VodHorizontalFragment
) {
    val selectedPlaylistUrl = app.playlistRepository.getPlaylistUrl() ?: ""
    app.watchProgressRepository.delete(selectedPlaylistUrl, channel.channelNumber)
    app.watchProgressRepository.deleteEpisodes(selectedPlaylistUrl, channel.channelNumber)
    fragment.refreshData()
}
