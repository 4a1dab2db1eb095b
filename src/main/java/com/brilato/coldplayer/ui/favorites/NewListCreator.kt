/*
 * Creates a favorite list for the activity's playlist and category, renames it only when the
 * requested name differs from its initial one, then reloads the activity's lists.
 */
package com.brilato.coldplayer.ui.favorites

import com.brilato.coldplayer.ColdPlayerApp

internal class NewListCreator(
    private val app: ColdPlayerApp,
    private val activity: VodFavoritesManagementActivity,
    private val name: String,
) {
    suspend fun execute() {
        val list = app.favoritesRepository.createList(activity.playlistUrl, activity.category)
        if (name != list.name) {
            app.favoritesRepository.renameList(list.id, name)
        }
        activity.reloadLists()
    }
}
