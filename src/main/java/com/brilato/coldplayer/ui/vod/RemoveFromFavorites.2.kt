package com.brilato.coldplayer.ui.vod

import com.brilato.coldplayer.ColdPlayerApp
import com.brilato.coldplayer.data.playlist.model.Channel

suspend fun removeFromFavorites(
    app: ColdPlayerApp,
    favListId: Int,
    channel: Channel,
    fragment: VodHorizontalFragment
) {
    app.favoritesRepository.removeFromList(favListId, channel.channelNumber)
    // Refresh only after the removal has finished, so the view shows the change.
    fragment.refreshData()
}
