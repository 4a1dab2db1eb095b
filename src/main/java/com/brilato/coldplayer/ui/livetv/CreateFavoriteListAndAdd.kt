/*
 * Creates a Live TV favourite list for the playlist, gives it the user's chosen name, adds the
 * channel, then refreshes the activity's favourite state and shows a confirmation toast. The
 * new-list dialog's create button calls it.
 */
package com.brilato.coldplayer.ui.livetv

import android.widget.Toast
import com.brilato.coldplayer.R
import com.brilato.coldplayer.data.playlist.model.Channel
import com.brilato.coldplayer.data.playlist.model.ChannelCategory

suspend fun FullscreenPlayerActivity.createFavoriteListAndAdd(
    app: com.brilato.coldplayer.ColdPlayerApp,
    playlistUrl: String,
    name: String,
    channel: Channel
) {
    val category = ChannelCategory.LIVE_TV
    val newList = app.favoritesRepository.createList(playlistUrl, category)
    // The repository assigns its own name; apply the one chosen by the user
    if (name != newList.name) app.favoritesRepository.renameList(newList.id, name)
    app.favoritesRepository.addToList(newList.id, channel.channelNumber)
    // The refresh runs after the insert so the map and the button both see the new list.
    reloadFavListsMap()
    updateFavButton()
    Toast.makeText(
        this,
        getString(R.string.fav_added_to, channel.name, name),
        Toast.LENGTH_SHORT
    ).show()
}
