/*
 * Moves a channel one place down in a favorites list by passing the list id and channel number to
 * the repository.
 */
package com.brilato.coldplayer.ui.favorites

import com.brilato.coldplayer.ColdPlayerApp
import com.brilato.coldplayer.data.playlist.model.Channel
import com.brilato.coldplayer.data.playlist.model.FavoriteList

private suspend fun moveChannelDown(
    app: ColdPlayerApp,
    list: FavoriteList,
    ch: Channel,
) {
    app.favoritesRepository.moveChannelDown(list.id, ch.channelNumber)
}
