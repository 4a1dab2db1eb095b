/*
 * Deletes a favorite list by its id in the repository, then refreshes the management activity's
 * lists.
 */
package com.brilato.coldplayer.ui.favorites

import com.brilato.coldplayer.ColdPlayerApp
import com.brilato.coldplayer.data.playlist.model.FavoriteList

suspend fun ColdPlayerApp.deleteList(list: FavoriteList, activity: FavoritesManagementActivity) {
    favoritesRepository.deleteList(list.id)
    // Runs after the delete finishes, so the reload no longer shows the list.
    activity.reloadLists()
}
