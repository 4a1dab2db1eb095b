/*
 * Fetches the channels of a chosen category, caches them in the fragment by category name and
 * shows them. It then selects the first channel without a special name start, loads its guide data
 * and moves focus to it.
 */
package com.brilato.coldplayer.ui.livetv

import com.brilato.coldplayer.ColdPlayerApp

internal suspend fun loadCategoryChannels(
    app: ColdPlayerApp,
    item: CategoryAdapter.Item,
    fragment: LiveTvFragment,
) {
        val categoryChannels = app.playlistRepository.getChannelsByGroupTitle(item.name)
        // The fragment may have been detached during the query, so the overlay is hidden here to
        // avoid leaving it running.
        if (!fragment.isAdded) {
            fragment.loadingOverlay.stopAndHide()
            return
        }
        // A new map is built rather than mutated, and an existing entry for the same name is
        // replaced.
        fragment.channelsByCategory = fragment.channelsByCategory + (item.name to categoryChannels)
        // Skip leading entries with a special name start; fall back to the first channel
        val firstValidIdx = categoryChannels
            .indexOfFirst { with(fragment) { !it.hasSpecialNameStart() } }
            .coerceAtLeast(0)
        fragment.chAdapter.submitList(categoryChannels)
        fragment.loadChannelPrograms(categoryChannels)
        fragment.chAdapter.setSelected(firstValidIdx)
        fragment.chFocusIdx = firstValidIdx
        val first = categoryChannels.getOrNull(firstValidIdx)
        if (first != null) fragment.loadEpg(first, updateOverlay = false)

        if (categoryChannels.isNotEmpty()) {
            // Posting waits for the submitted list to be laid out; the view holder can still be
            // null, in which case focus stays where it was.
            fragment.rvChannels.post {
                val vh = fragment.rvChannels.findViewHolderForAdapterPosition(firstValidIdx)
                vh?.itemView?.requestFocus()
            }
        }
        fragment.loadingOverlay.stopAndHide()
}
