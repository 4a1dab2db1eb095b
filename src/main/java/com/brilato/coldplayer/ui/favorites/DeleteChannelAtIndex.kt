/*
 * Removes one channel from a favorites list in storage, then updates the channel panel in place,
 * ends any reordering and refreshes the lists panel from the repository.
 */
package com.brilato.coldplayer.ui.favorites

import android.view.View
import android.widget.Toast

import com.brilato.coldplayer.ColdPlayerApp
import com.brilato.coldplayer.R
import com.brilato.coldplayer.data.playlist.model.Channel
import com.brilato.coldplayer.data.playlist.model.ChannelCategory
import com.brilato.coldplayer.data.playlist.model.FavoriteList

internal suspend fun deleteChannelAtIndex(
    app: ColdPlayerApp,
    list: FavoriteList,
    ch: Channel,
    activity: FavoritesManagementActivity,
    index: Int,
) {
    app.favoritesRepository.removeFromList(list.id, ch.channelNumber)
    // The index returned by removeAt becomes the new channel focus position.
    activity.chFocusIdx = activity.channelAdapter.removeAt(index)
    activity.isReordering = false
    activity.tvReorderHint.visibility = View.GONE
    activity.tvEmpty.visibility = if (activity.channelAdapter.itemCount == 0) View.VISIBLE else View.GONE
    Toast.makeText(activity, activity.getString(R.string.fav_channel_removed), Toast.LENGTH_SHORT).show()
    // Lists are read again after the removal so the lists panel shows the repository's current
    // state.
    activity.allLists = app.favoritesRepository.getLists(activity.playlistUrl, ChannelCategory.LIVE_TV)
    activity.listAdapter.submitList(activity.allLists)
}
