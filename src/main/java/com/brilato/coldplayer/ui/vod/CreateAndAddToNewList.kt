/*
 * Creates a favorites list for the fragment's category, gives it the requested name, adds the
 * channel, reloads favorites and confirms with a toast.
 */
package com.brilato.coldplayer.ui.vod

import android.content.Context
import android.widget.Toast
import com.brilato.coldplayer.ColdPlayerApp
import com.brilato.coldplayer.R
import com.brilato.coldplayer.data.playlist.model.Channel

internal suspend fun createAndAddToNewList(
    app: ColdPlayerApp,
    plUrl: String,
    fragment: VodFragment,
    name: String,
    ch: Channel,
    ctx: Context,
) {
    val created = app.favoritesRepository.createList(plUrl, fragment.category)
    // The rename is skipped when the list the repository created already has the requested name.
    if (name != created.name) app.favoritesRepository.renameList(created.id, name)
    app.favoritesRepository.addToList(created.id, ch.channelNumber)
    fragment.reloadFavorites()
    Toast.makeText(ctx, fragment.getString(R.string.fav_added_to, ch.name, name), Toast.LENGTH_SHORT).show()
}
