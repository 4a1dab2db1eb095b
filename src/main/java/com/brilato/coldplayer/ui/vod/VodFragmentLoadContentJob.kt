/*
 * Loads the channels of the fragment's category and rebuilds the group list: favorite lists,
 * recently watched, newly added and top rated rows, then pinned and remaining groups. Data comes
 * from the playlist, watch-progress, category-settings and favorites repositories and is kept in
 * the fragment's fields before the items go to groupAdapter. When the category has no channels, it
 * shows either the import overlay or the empty text and clears every group. Otherwise it finishes
 * by clamping the group focus, resetting cover focus and posting a focus request.
 */
package com.brilato.coldplayer.ui.vod

import android.view.View
import com.brilato.coldplayer.ColdPlayerApp
import com.brilato.coldplayer.R
import com.brilato.coldplayer.data.playlist.getNewlyAdded
import com.brilato.coldplayer.data.prefs.SettingsPrefs

// ─────────────────────────────────────────────────────────────────────────
// VodFragment extension — loadContent logic
// ─────────────────────────────────────────────────────────────────────────

internal suspend fun VodFragment.loadContentJob(app: ColdPlayerApp) {
    app.playlistRepository.getPlaylistMeta()
    val allChannels = app.playlistRepository.getChannels(category)

    if (allChannels.isEmpty()) {
        // Import aktifse overlay göster; değilse "No content" yazısını bırak.
        // Overlay zaten görünürse startAnimation tekrar çağrılmaz.
        val vodWorking = app.playlistRepository.isVodSeriesImporting
        if (vodWorking) {
            tvNoContent.visibility = View.GONE
            if (loadingOverlay.visibility != View.VISIBLE) loadingOverlay.startAnimation()
        } else {
            tvNoContent.visibility = View.VISIBLE
        }
        // Groups and covers from any earlier load are cleared before returning.
        groups = emptyList()
        groupAdapter.submitList(emptyList())
        groupFocusIdx = 0
        coverFocusIdx = 0
        showCoversForGroup(0)
        return
    }
    tvNoContent.visibility = View.GONE

    // allGroups keeps the order in which titles first appear, so channelsByGroup follows playlist
    // order. For example, titles B, A, B give keys [B, A]. Channels with a null or blank title
    // belong to no group.
    val grouped = allChannels.filter { !it.groupTitle.isNullOrBlank() }.groupBy { it.groupTitle!! }
    val allGroups = allChannels.mapNotNull { it.groupTitle }.filter { it.isNotBlank() }.distinct()
    channelsByGroup = allGroups.associateWith { grouped[it] ?: emptyList() }

    // Without a playlist URL the key is an empty string, and the favorites branch below then
    // clears favorites instead of loading them.
    val recentKey = app.playlistRepository.getPlaylistUrl() ?: ""
    val lastChannelNums = allChannels.map { it.channelNumber }
    lastChannelNumbers = lastChannelNums
    val recentProgress = app.watchProgressRepository.getForChannels(recentKey, lastChannelNums)
    val channelByNum = allChannels.associateBy { it.channelNumber }
    progressMap = recentProgress.associate { it.channelNumber to it }
    val hiddenForRecent = app.categorySettingsRepository.getHiddenNames(recentKey, category)
    // Progress entries are mapped back to this category's channels. Entries whose channel number
    // is not in the list are dropped, as are channels in hidden groups. Duplicates keep their
    // first occurrence, so order follows recentProgress.
    recentlyWatched = recentProgress
        .mapNotNull { channelByNum[it.channelNumber] }
        .filter { it.groupTitle !in hiddenForRecent }
        .distinctBy { it.channelNumber }

    // Yeni Eklenenler: gizli gruplar çıkarılır; grup filtresi boşsa tüm gruplar kalır.
    val newAddedGroups = SettingsPrefs.getNewlyAddedFilter(requireContext(), recentKey, category)
    val allNewAdded = app.playlistRepository.getNewlyAdded(recentKey, category)
    newlyAdded = allNewAdded
        .filter { it.groupTitle !in hiddenForRecent }
        .filter { newAddedGroups.isEmpty() || it.groupTitle in newAddedGroups }

    // Top Rated: gizli gruplar çıkarılır; grup filtresi boşsa tüm gruplar kalır.
    val topRatedGroups = SettingsPrefs.getTopRatedFilter(requireContext(), recentKey, category)
    val allTopRated = app.playlistRepository.getTopRated(recentKey, category)
    topRated = allTopRated
        .filter { it.groupTitle !in hiddenForRecent }
        .filter { topRatedGroups.isEmpty() || it.groupTitle in topRatedGroups }

    // Favoriler: sadece playlist URL'si varsa yüklenir.
    if (recentKey.isNotEmpty()) {
        allFavoriteLists = app.favoritesRepository.getLists(recentKey, category)
        buildFavoriteChannelsMap(app, recentKey, allChannels)
    } else {
        allFavoriteLists = emptyList()
        favoriteChannelsByListId = emptyMap()
        favoriteNumbers = emptySet()
    }
    coverAdapter.updateFavorites(favoriteNumbers)

    val sortMode = SettingsPrefs.getSortMode(requireContext(), recentKey, category)
    currentSortMode = sortMode

    val hiddenSet = app.categorySettingsRepository.getHiddenNames(recentKey, category)
    val pinnedList = app.categorySettingsRepository.getPinnedNamesOrdered(recentKey, category)
    lastHiddenNames = hiddenSet
    lastPinnedNames = pinnedList

    // Gizli olmayan gruplar (DEFAULT sıralamasını koruyarak)
    val visible = allGroups.filter { it !in hiddenSet }
    // Pin'li olanları sıralı tut, gizli olmayan pinleri başa al
    val pinnedVisible = pinnedList.filter { it in visible }
    val pinnedItems = pinnedVisible.map {
        VodGroupAdapter.Item(it, channelsByGroup[it]?.size ?: 0, isPinned = true)
    }
    // Pinned names are removed here, so a pinned group is listed only once. Pinned groups keep
    // their stored pin order whatever the sort mode.
    val restNames = visible.filter { it !in pinnedList.toSet() }
    // Only A_Z and Z_A reorder, using plain case-sensitive string order, so "action" sorts after
    // "Zombie". STANDARD and BY_RATING keep first-appearance order.
    val sortedRest = when (sortMode) {
        SettingsPrefs.SortMode.A_Z -> restNames.sortedBy { it }
        SettingsPrefs.SortMode.Z_A -> restNames.sortedByDescending { it }
        SettingsPrefs.SortMode.STANDARD,
        SettingsPrefs.SortMode.BY_RATING -> restNames
    }
    val restItems = sortedRest.map {
        VodGroupAdapter.Item(it, channelsByGroup[it]?.size ?: 0)
    }

    // Final order is favorite lists, then the three special rows (each only when non-empty), then
    // pinned groups, then the rest. A special row appearing or disappearing shifts every later
    // index.
    val items = mutableListOf<VodGroupAdapter.Item>()
    val favoriteItems = allFavoriteLists.map { list ->
        VodGroupAdapter.Item(
            displayName = list.name,
            count = favoriteChannelsByListId[list.id]?.size ?: 0,
            favListId = list.id,
        )
    }
    items.addAll(favoriteItems)
    if (recentlyWatched.isNotEmpty()) {
        items.add(
            VodGroupAdapter.Item(
                displayName = getString(R.string.vod_recently_watched),
                count = recentlyWatched.size,
                isRecentlyWatched = true,
            ),
        )
    }
    if (newlyAdded.isNotEmpty()) {
        items.add(
            VodGroupAdapter.Item(
                displayName = getString(R.string.vod_newly_added),
                count = newlyAdded.size,
                isNewlyAdded = true,
            ),
        )
    }
    if (topRated.isNotEmpty()) {
        items.add(
            VodGroupAdapter.Item(
                displayName = getString(R.string.vod_top_rated),
                count = topRated.size,
                isTopRated = true,
            ),
        )
    }
    items.addAll(pinnedItems)
    items.addAll(restItems)
    groups = items
    groupAdapter.submitList(items)

    // With 5 items and a stored index of 7, focus becomes 4. If every group is hidden and no
    // special row exists, items is empty, the index becomes 0 and the label is blank.
    val safeGroup = groupFocusIdx.coerceAtMost((items.size - 1).coerceAtLeast(0))
    groupFocusIdx = safeGroup
    groupAdapter.setActivated(safeGroup)
    tvCurrentGroup.text = items.getOrNull(safeGroup)?.displayName ?: ""

    coverFocusIdx = 0
    showCoversForGroup(safeGroup)
    groupAtBoundary = false
    // Posting delays the focus request until the view has handled the newly submitted list.
    requireView().post { focusRvItem(rvGroups, groupFocusIdx) }
}
