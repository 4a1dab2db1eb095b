/*
 * Runs the first load of the favorites screen: ensures a default list exists, reads lists and
 * live-TV channels, selects the first list and shows its channels, then focuses the lists panel.
 */
package com.brilato.coldplayer.ui.favorites

import com.brilato.coldplayer.ColdPlayerApp
import com.brilato.coldplayer.data.playlist.model.ChannelCategory

internal suspend fun loadData(
    app: ColdPlayerApp,
    activity: FavoritesManagementActivity,
) {
    app.favoritesRepository.ensureDefaultList(activity.playlistUrl, ChannelCategory.LIVE_TV)
    activity.allLists = app.favoritesRepository.getLists(activity.playlistUrl, ChannelCategory.LIVE_TV)
    // allChannels must be set before loadChannelsForList runs, since that call looks channels up
    // by number in it.
    activity.allChannels = app.playlistRepository.getChannels(ChannelCategory.LIVE_TV)
    activity.listAdapter.submitList(activity.allLists)
    if (activity.allLists.isNotEmpty()) {
        val first = activity.allLists.first()
        activity.selectedList = first
        activity.listAdapter.setSelected(0)
        activity.tvSelectedList.text = first.name
        // false keeps focus off the channel panel, because the lists panel receives focus below.
        activity.loadChannelsForList(first, false)
    }
    activity.listFocusIdx = 0
    activity.activePanel = FavoritesManagementActivity.Panel.LISTS
    activity.focusRvItem(activity.rvLists, 0)
}
