/*
 * Creates a live-TV favorites list for the activity's playlist, renames it only when the
 * repository's chosen name differs from the requested one, then reloads the activity's lists.
 */
package com.brilato.coldplayer.ui.favorites

import com.brilato.coldplayer.ColdPlayerApp
import com.brilato.coldplayer.data.playlist.model.ChannelCategory

internal suspend fun createNewList(
    app: ColdPlayerApp,
    activity: FavoritesManagementActivity,
    name: String,
) {
    val newList = app.favoritesRepository.createList(activity.playlistUrl, ChannelCategory.LIVE_TV)
    if (name != newList.name) {
        app.favoritesRepository.renameList(newList.id, name)
    }
    activity.reloadLists()
}
