/*
 * Builds the cover grid for one favorite list by mapping its stored channel numbers onto the
 * activity's loaded channels and pairing each with its watch progress. It then resets the grid's
 * focus index and reorder state. It relies on activity.allChannels already being filled.
 */
package com.brilato.coldplayer.ui.favorites

import android.view.View
import com.brilato.coldplayer.ColdPlayerApp
import com.brilato.coldplayer.data.playlist.model.FavoriteList

internal class CoversLoader(
    private val app: ColdPlayerApp,
    private val activity: VodFavoritesManagementActivity,
    private val list: FavoriteList,
    private val showFocus: Boolean,
) {
    suspend fun execute() {
        val hidden = app.categorySettingsRepository.getHiddenNames(activity.playlistUrl, activity.category)
        val favNums = app.favoritesRepository.getChannelNumbers(list.id)
        // If allChannels holds duplicate numbers, associateBy keeps the last channel for each.
        val channelMap = activity.allChannels.associateBy { it.channelNumber }
        // Keep the list's order, dropping channels that are missing, of another category or in hidden groups
        val channels = favNums.mapNotNull { channelMap[it] }
            .filter { it.category == activity.category && it.groupTitle !in hidden }
        // Progress is only requested for channels that survive the filter. A channel with no
        // progress record gets a null in its Item.
        val progress = app.watchProgressRepository
            .getForChannels(activity.playlistUrl, channels.map { it.channelNumber })
            .associateBy { it.channelNumber }
        val cover = channels.map { ch -> FavCoverAdapter.Item(ch, progress[ch.channelNumber]) }
        activity.coverAdapter.submitList(cover)
        activity.coverFocusIdx = 0
        activity.isReordering = false
        activity.tvReorderHint.visibility = View.GONE
        activity.tvEmpty.visibility = if (cover.isEmpty()) View.VISIBLE else View.GONE
        // Focus is only drawn when requested and there is at least one cover.
        if (showFocus && cover.isNotEmpty()) {
            activity.coverAdapter.setFocused(0)
        }
    }
}
