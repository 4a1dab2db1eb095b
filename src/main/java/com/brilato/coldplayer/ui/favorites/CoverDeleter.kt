/*
 * Removes one channel from a favorite list in the repository, then brings the activity's cover
 * grid, focus index, reorder state, empty-state text and list panel into line with the change.
 */
package com.brilato.coldplayer.ui.favorites

import android.view.View
import android.widget.Toast
import com.brilato.coldplayer.ColdPlayerApp
import com.brilato.coldplayer.R
import com.brilato.coldplayer.data.playlist.model.FavoriteList

internal class CoverDeleter(
    private val app: ColdPlayerApp,
    private val list: FavoriteList,
    private val item: FavCoverAdapter.Item,
    private val activity: VodFavoritesManagementActivity,
    private val index: Int,
) {
    suspend fun execute() {
        app.favoritesRepository.removeFromList(list.id, item.channel.channelNumber)
        // The repository removal runs first, and the adapter's removeAt result becomes the new
        // cover focus index.
        activity.coverFocusIdx = activity.coverAdapter.removeAt(index)
        activity.isReordering = false
        activity.tvReorderHint.visibility = View.GONE
        // This is checked after removal, so deleting the last remaining cover shows the empty
        // text.
        activity.tvEmpty.visibility = if (activity.coverAdapter.itemCount == 0) View.VISIBLE else View.GONE
        Toast.makeText(activity, activity.getString(R.string.fav_channel_removed), Toast.LENGTH_SHORT).show()
        // Lists are fetched again after the removal so the list panel is resubmitted with current
        // data.
        activity.allLists = app.favoritesRepository.getLists(activity.playlistUrl, activity.category)
        activity.listAdapter.submitList(activity.allLists)
    }
}
