/*
 * Fills VodFavoritesManagementActivity's list and channel state from the repositories and leaves
 * the lists panel active with its first row focused.
 */
package com.brilato.coldplayer.ui.favorites

import com.brilato.coldplayer.ColdPlayerApp

/**
 * Initial data load: favorite lists, channels, then selects the first
 * list and focuses the list panel.
 */
internal class DataLoader(
    private val app: ColdPlayerApp,
    private val activity: VodFavoritesManagementActivity,
) {
    suspend fun execute() {
        // This runs before getLists so the fetched lists include any default list it creates.
        app.favoritesRepository.ensureDefaultList(activity.playlistUrl, activity.category)
        activity.allLists = app.favoritesRepository.getLists(activity.playlistUrl, activity.category)
        // allChannels is set before the first list's covers are loaded below.
        activity.allChannels = app.playlistRepository.getChannels(activity.category)

        activity.listAdapter.submitList(activity.allLists)

        if (activity.allLists.isNotEmpty()) {
            val first = activity.allLists.first()
            activity.selectedList = first
            activity.listAdapter.setSelected(0)
            activity.tvSelectedList.text = first.name
            // False is passed here because focus ends on the lists panel, not the covers.
            activity.loadCoversForList(first, false)
        }

        // The index is reset to 0 and the lists panel is activated even when there are no lists.
        activity.listFocusIdx = 0
        activity.activePanel  = VodFavoritesManagementActivity.Panel.LISTS
        activity.focusRvItem(activity.rvLists, 0)
    }
}
