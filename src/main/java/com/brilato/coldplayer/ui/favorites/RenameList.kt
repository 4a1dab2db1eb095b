/*
 * Renames a favorite list by its id in the repository, then refreshes the management activity's
 * lists.
 */
package com.brilato.coldplayer.ui.favorites

import com.brilato.coldplayer.ColdPlayerApp
import com.brilato.coldplayer.data.playlist.model.FavoriteList

suspend fun ColdPlayerApp.renameList(list: FavoriteList, newName: String, activity: FavoritesManagementActivity) {
    favoritesRepository.renameList(list.id, newName)
    // Runs after the rename finishes, so the reload shows the new name.
    activity.reloadLists()
}
