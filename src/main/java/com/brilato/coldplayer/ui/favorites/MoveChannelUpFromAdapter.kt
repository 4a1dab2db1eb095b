/*
 * Makes the same repository call as moveChannelUp, moving a channel up within a favorite list by
 * list id and channel number.
 */
package com.brilato.coldplayer.ui.favorites

import com.brilato.coldplayer.ColdPlayerApp
import com.brilato.coldplayer.data.playlist.model.Channel
import com.brilato.coldplayer.data.playlist.model.FavoriteList

suspend fun ColdPlayerApp.moveChannelUpFromAdapter(list: FavoriteList, ch: Channel) {
    favoritesRepository.moveChannelUp(list.id, ch.channelNumber)
}
