/*
 * Lets the user add the current channel to one of the playlist's Live TV favourite lists, or start
 * a new list. It loads the lists and the ids of the lists already holding the channel, builds one
 * label per list plus a final create entry, and maps the clicked index back to a list. Repository
 * work after a click runs in lifecycle coroutines.
 */
package com.brilato.coldplayer.ui.livetv

import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.brilato.coldplayer.R
import com.brilato.coldplayer.data.playlist.model.Channel
import com.brilato.coldplayer.data.playlist.model.ChannelCategory
import com.brilato.coldplayer.data.playlist.model.FavoriteList
import com.brilato.coldplayer.ui.common.showColdPlayerDialog
import kotlinx.coroutines.launch

suspend fun FullscreenPlayerActivity.showFavoritesDialog(
    app: com.brilato.coldplayer.ColdPlayerApp,
    channel: Channel
) {
    // A missing URL becomes empty, and the dialog is then skipped silently.
    val playlistUrl = app.playlistRepository.getPlaylistUrl() ?: ""
    if (playlistUrl.isEmpty()) return
    val category = ChannelCategory.LIVE_TV
    val lists = app.favoritesRepository.getLists(playlistUrl, category)
    val existingIds = app.favoritesRepository.getListIdsForChannel(
        playlistUrl, category, channel.channelNumber
    )

    // Lists that already contain the channel are marked with a check mark
    val checkPrefix = "\u2713  "
    // Blank padding so unmarked names line up with checked ones.
    val noPrefix = "     "
    val items = lists.map { list ->
        val prefix = if (list.id in existingIds) checkPrefix else noPrefix
        "$prefix${list.name}  (${list.channelCount})"
    }.toMutableList()
    // The create entry is appended last, so its index equals lists.size; with three lists it is
    // index 3.
    items.add("${noPrefix}${getString(R.string.fav_create_new)}")

    val title = getString(R.string.fs_fav_add_to, channel.name)
    showColdPlayerDialog(
        this,
        title,
        items,
        onItemClick = { which ->
            if (which < lists.size) {
                // Indices below lists.size match lists one to one, because items was built from
                // lists in the same order.
                val list = lists[which]
                // existingIds is the snapshot taken when the dialog was built.
                if (list.id in existingIds) {
                    Toast.makeText(
                        this@showFavoritesDialog,
                        getString(R.string.fav_already_in, list.name),
                        Toast.LENGTH_SHORT
                    ).show()
                } else {
                    // The click callback isn't suspending, so repository work is launched on the
                    // activity's lifecycle scope.
                    lifecycleScope.launch {
                        addChannelToExistingList(app, list, channel, this@showFavoritesDialog)
                    }
                }
            } else {
                lifecycleScope.launch {
                    showNewFavoriteListDialog(app, playlistUrl, channel)
                }
            }
        }
    )
}

/** Adds [channel] to the existing [list], then refreshes the favourites state and the button. */
private suspend fun addChannelToExistingList(
    app: com.brilato.coldplayer.ColdPlayerApp,
    list: FavoriteList,
    channel: Channel,
    activity: FullscreenPlayerActivity
) {
    // Adds the channel by its channel number; the caller has already ruled out lists that held it.
    app.favoritesRepository.addToList(list.id, channel.channelNumber)
    activity.reloadFavListsMap()
    activity.updateFavButton()
    Toast.makeText(
        activity,
        activity.getString(R.string.fav_added_to, channel.name, list.name),
        Toast.LENGTH_SHORT
    ).show()
}
