/*
 * Shows which favourite lists already hold a channel and lets the user add it to one or create a
 * new list. Both queries run before the dialog opens, so the ticks and the already-in check
 * reflect that moment. Choosing a list the channel is not in adds it in the view's lifecycle
 * scope, reloads favourites and confirms with a toast.
 */
package com.brilato.coldplayer.ui.livetv

import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.brilato.coldplayer.ColdPlayerApp
import com.brilato.coldplayer.data.playlist.model.Channel
import com.brilato.coldplayer.data.playlist.model.ChannelCategory
import com.brilato.coldplayer.ui.common.showColdPlayerDialog
import kotlinx.coroutines.launch

internal suspend fun showChannelFavoritesDialog(
    app: ColdPlayerApp,
    fragment: LiveTvFragment,
    channel: Channel,
) {
        val lists = app.favoritesRepository.getLists(fragment.playlistUrl, ChannelCategory.LIVE_TV)
        val covered = app.favoritesRepository.getListIdsForChannel(
            fragment.playlistUrl, ChannelCategory.LIVE_TV, channel.channelNumber
        )
        // For example, a list named News with 4 channels that already holds this channel shows as
        // "✓  News  (4)"; lists that do not hold it are padded so their names line up.
        val items = lists.map { list ->
            val tick = if (list.id in covered) "✓  " else "     "
            "$tick${list.name}  (${list.channelCount})"
        } + listOf("     " + fragment.getString(com.brilato.coldplayer.R.string.fav_create_new))

        showColdPlayerDialog(
            context   = fragment.requireContext(),
            title     = "${fragment.getString(com.brilato.coldplayer.R.string.fav_add_title)}\n${channel.name}",
            actions   = items,
        ) { idx ->
            if (idx < lists.size) {
                val list = lists[idx]
                if (list.id !in covered) {
                    // The dialog callback is not suspending, so the repository write is launched
                    // in a coroutine tied to the fragment's view.
                    fragment.viewLifecycleOwner.lifecycleScope.launch {
                        app.favoritesRepository.addToList(list.id, channel.channelNumber)
                        fragment.reloadFavorites()
                        Toast.makeText(
                            fragment.requireContext(),
                            fragment.getString(com.brilato.coldplayer.R.string.fav_added_to, channel.name, list.name),
                            Toast.LENGTH_SHORT,
                        ).show()
                    }
                } else {
                    Toast.makeText(
                        fragment.requireContext(),
                        fragment.getString(com.brilato.coldplayer.R.string.fav_already_in, list.name),
                        Toast.LENGTH_SHORT,
                    ).show()
                }
            } else {
                fragment.createAndAddToNewList(channel)
            }
        }
}
