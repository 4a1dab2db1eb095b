/*
 * Saves a whole channel order for a favorite list in one repository call, passing the channel
 * numbers in order.
 */
package com.brilato.coldplayer.ui.favorites

import com.brilato.coldplayer.ColdPlayerApp
import com.brilato.coldplayer.data.playlist.model.FavoriteList

suspend fun ColdPlayerApp.persistChannelOrder(list: FavoriteList, numbers: List<Int>) {
    favoritesRepository.reorderAll(list.id, numbers)
}
