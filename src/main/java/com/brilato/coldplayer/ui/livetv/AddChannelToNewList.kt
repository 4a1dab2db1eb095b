/*
 * Creates a new Live TV favorites list for the fragment's playlist and gives it the chosen name.
 * It then adds the channel by its channel number, reloads the fragment's favorites and shows a
 * confirmation toast.
 */
package com.brilato.coldplayer.ui.livetv

import android.content.Context
import android.widget.Toast

import com.brilato.coldplayer.ColdPlayerApp
import com.brilato.coldplayer.R
import com.brilato.coldplayer.data.playlist.model.Channel
import com.brilato.coldplayer.data.playlist.model.ChannelCategory

suspend fun addChannelToNewList(
    app: ColdPlayerApp,
    fragment: LiveTvFragment,
    name: String,
    channel: Channel,
    ctx: Context
) {
    val repo = app.favoritesRepository
    val list = repo.createList(fragment.playlistUrl, ChannelCategory.LIVE_TV)
    // The list comes back with its own default name, so the rename call is made only when the two
    // names differ.
    if (name != list.name) repo.renameList(list.id, name)
    repo.addToList(list.id, channel.channelNumber)
    fragment.reloadFavorites()
    Toast.makeText(ctx, fragment.getString(R.string.fav_added_to, channel.name, name), Toast.LENGTH_SHORT).show()
}
