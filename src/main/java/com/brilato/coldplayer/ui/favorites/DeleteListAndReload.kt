package com.brilato.coldplayer.ui.favorites

import com.brilato.coldplayer.ColdPlayerApp
import com.brilato.coldplayer.data.playlist.model.FavoriteList

/** Delete [list] from the repository and tell [activity] to reload its
 * lists.
 *
 * @param app      The [ColdPlayerApp] whose favoritesRepository is used.
 * @param list     List to delete.
 * @param activity Callback target for reloadLists. */
internal suspend fun deleteListAndReload(
    app: ColdPlayerApp,
    list: FavoriteList,
    activity: VodFavoritesManagementActivity,
) {
    app.favoritesRepository.deleteList(list.id)
    // Runs only after deleteList returns, so the reload reads state after the delete; if
    // deleteList throws, no reload happens.
    activity.reloadLists()
}
