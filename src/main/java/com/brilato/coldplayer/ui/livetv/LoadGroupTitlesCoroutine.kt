package com.brilato.coldplayer.ui.livetv

import com.brilato.coldplayer.ColdPlayerApp

/** Hızlı yol: sayfayı hemen göstermek için yalnızca grup adlarını al. */
suspend fun loadGroupTitlesCoroutine(app: ColdPlayerApp, fragment: LiveTvFragment) {
    val groupTitles = app.playlistRepository.getLiveTvGroupTitles()
    if (!fragment.isAdded) return

    val skeleton = fragment.channelsByCategory.toMutableMap()
    for (group in groupTitles) {
        // Only groups not yet present get an empty list, so channels already loaded for a group
        // are kept.
        if (!skeleton.containsKey(group)) skeleton[group] = emptyList()
    }
    fragment.channelsByCategory = skeleton
    // Kanallar cache hazır olduğunda yüklenecek
    fragment.isSkeletonPhase = true
    fragment.rebuildCategories()
}
