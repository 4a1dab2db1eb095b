/*
 * Fills the channel panel with a favorites list's channels, in the order the repository returns
 * their numbers, skipping channels in hidden groups, then resets focus and reordering state.
 */
package com.brilato.coldplayer.ui.favorites

import android.view.View

import com.brilato.coldplayer.ColdPlayerApp
import com.brilato.coldplayer.data.playlist.model.ChannelCategory
import com.brilato.coldplayer.data.playlist.model.FavoriteList

internal suspend fun loadChannelsForList(
    app: ColdPlayerApp,
    activity: FavoritesManagementActivity,
    list: FavoriteList,
    showFocus: Boolean,
) {
    val hiddenNames = app.categorySettingsRepository.getHiddenNames(activity.playlistUrl, ChannelCategory.LIVE_TV)
    val numbers = app.favoritesRepository.getChannelNumbers(list.id)
    val byNumber = activity.allChannels.associateBy { it.channelNumber }
    // Numbers with no match in allChannels are dropped; e.g. numbers [5, 9, 2] where 9 is missing
    // and 2's group is hidden yield only channel 5.
    val channels = numbers.mapNotNull { byNumber[it] }.filter { it.groupTitle !in hiddenNames }
    activity.channelAdapter.submitList(channels)
    activity.chFocusIdx = 0
    activity.isReordering = false
    activity.tvReorderHint.visibility = View.GONE
    activity.tvEmpty.visibility = if (channels.isEmpty()) View.VISIBLE else View.GONE
    // Focus is drawn only when the caller asks for it and a first row exists.
    if (showFocus && channels.isNotEmpty()) {
        activity.channelAdapter.setFocused(0)
    }
}
