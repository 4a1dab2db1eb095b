package com.brilato.coldplayer.ui.favorites

import com.brilato.coldplayer.ColdPlayerApp
import com.brilato.coldplayer.data.playlist.model.FavoriteList

/** Rename [list] to [newName] and tell [activity] to reload its lists.
 *
 * @param app      The [ColdPlayerApp] whose favoritesRepository is used.
 * @param list     List to rename.
 * @param newName  New display name.
 * @param activity Callback target for reloadLists. */
internal suspend fun renameListAndReload(
    app: ColdPlayerApp,
    list: FavoriteList,
    newName: String,
    activity: VodFavoritesManagementActivity,
) {
    app.favoritesRepository.renameList(list.id, newName)
    // Called only after renameList returns, so the reload reads the renamed list; if renameList
    // throws, reloadLists is never reached.
    activity.reloadLists()
}
