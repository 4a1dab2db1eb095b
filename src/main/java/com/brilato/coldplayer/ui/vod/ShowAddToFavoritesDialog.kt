/*
 * Shows a picker of the favorite lists for the fragment's category so a channel can be added to
 * one, plus a final entry for creating a new list. Picking a list that already holds the channel
 * only shows a toast. Picking any other list adds the channel, reloads favorites, then confirms
 * with a toast.
 */
package com.brilato.coldplayer.ui.vod

import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.brilato.coldplayer.ColdPlayerApp
import com.brilato.coldplayer.R
import com.brilato.coldplayer.data.playlist.model.Channel
import com.brilato.coldplayer.ui.common.showColdPlayerDialog
import kotlinx.coroutines.launch

internal suspend fun showAddToFavoritesDialog(app: ColdPlayerApp, playlistUrl: String, fragment: VodFragment, channel: Channel) {
    val cat = fragment.category
    val lists = app.favoritesRepository.getLists(playlistUrl, cat)
    val currentListIds = app.favoritesRepository.getListIdsForChannel(playlistUrl, cat, channel.channelNumber)

    // Lists already holding the channel get a check-mark prefix, and unmarked rows get spaces to
    // line up, e.g. "✓  Movies  (12)".
    val items = lists.map { list ->
        val prefix = if (list.id in currentListIds) "\u2713  " else "     "
        "$prefix${list.name}  (${list.channelCount})"
    } + listOf("     " + fragment.getString(R.string.fav_create_new))

    showColdPlayerDialog(fragment.requireContext(), fragment.getString(R.string.fav_add_title) + "\n" + channel.name, items) { which ->
        if (which < lists.size) {
            // Indices below lists.size map to lists; the single extra index is the create-new
            // entry.
            val list = lists[which]
            if (list.id in currentListIds) {
                Toast.makeText(fragment.requireContext(), fragment.getString(R.string.fav_already_in, list.name), Toast.LENGTH_SHORT).show()
            } else {
                // The add runs in the view lifecycle scope, so it is cancelled if the view is
                // destroyed.
                fragment.viewLifecycleOwner.lifecycleScope.launch {
                    app.favoritesRepository.addToList(list.id, channel.channelNumber)
                    fragment.reloadFavorites()
                    Toast.makeText(fragment.requireContext(), fragment.getString(R.string.fav_added_to, channel.name, list.name), Toast.LENGTH_SHORT).show()
                }
            }
        } else {
            fragment.createAndAddToNewList(channel)
        }
    }
}
