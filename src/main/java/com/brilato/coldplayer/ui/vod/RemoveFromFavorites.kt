/*
 * Offers three ways to remove a channel from a favorites list, and each one deletes the entry
 * through the favorites repository first. VodFragment then reloads its favorites,
 * VodHorizontalFragment refreshes its data, and the action object calls a callback supplied by the
 * caller.
 */
package com.brilato.coldplayer.ui.vod

import android.content.Context
import android.widget.Toast
import com.brilato.coldplayer.ColdPlayerApp
import com.brilato.coldplayer.R
import com.brilato.coldplayer.data.playlist.model.Channel

internal suspend fun removeFromFavorites(
        app: ColdPlayerApp,
        favListId: Int,
        ch: Channel,
        fragment: VodFragment,
    ) {
        app.favoritesRepository.removeFromList(favListId, ch.channelNumber)
        fragment.reloadFavorites()
        // requireContext throws if the fragment is detached, so this call must run while the
        // fragment is still attached.
        Toast.makeText(
            fragment.requireContext(),
            fragment.getString(R.string.vod_fav_delete_from_list),
            Toast.LENGTH_SHORT,
        ).show()
    }

suspend fun removeFromFavorites(
    app: ColdPlayerApp,
    favListId: Int,
    channel: Channel,
    fragment: VodHorizontalFragment
) {
    app.favoritesRepository.removeFromList(favListId, channel.channelNumber)
    // Unlike the other two variants, this one shows no toast.
    fragment.refreshData()
}

object RemoveFromFavoritesAction {

    /**
     * Removes [channel] from list [favListId], then lets the screen reload ([onRemoved]) and
     * confirms with a toast.
     */
    suspend fun execute(
        app: ColdPlayerApp,
        context: Context,
        favListId: Int,
        channel: Channel,
        onRemoved: () -> Unit,
    ) {
        app.favoritesRepository.removeFromList(favListId, channel.channelNumber)
        onRemoved()
        Toast.makeText(context, context.getString(R.string.vod_fav_delete_from_list), Toast.LENGTH_SHORT).show()
    }
}
