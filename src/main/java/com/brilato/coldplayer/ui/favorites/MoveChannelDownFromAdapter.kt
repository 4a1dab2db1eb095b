/*
 * Asks the repository to move a channel down in a favorite list, identified by list id and channel
 * number; nothing here refreshes the screen.
 */
package com.brilato.coldplayer.ui.favorites

import com.brilato.coldplayer.ColdPlayerApp
import com.brilato.coldplayer.data.playlist.model.Channel
import com.brilato.coldplayer.data.playlist.model.FavoriteList

suspend fun ColdPlayerApp.moveChannelDown(list: FavoriteList, ch: Channel) {
    favoritesRepository.moveChannelDown(list.id, ch.channelNumber)
}
