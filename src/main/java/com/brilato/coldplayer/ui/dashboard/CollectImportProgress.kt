package com.brilato.coldplayer.ui.dashboard

import com.brilato.coldplayer.ColdPlayerApp

/**
 * Collects [com.brilato.coldplayer.data.playlist.PlaylistRepository.importProgress]
 * and shows a Toast for each finished import. The shared flow never
 * completes, so this runs until its scope is cancelled.
 */
internal suspend fun collectM3uUpdateProgress(app: ColdPlayerApp, fragment: DashboardFragment) {
    // Each call creates its own collector bound to this fragment. Two concurrent collections would
    // show duplicate toasts.
    app.playlistRepository.importProgress.collect(TriggerM3uUpdateCollector(fragment))
}

/**
 * Subscribes [fragment] to the repository's import progress and drives the loading overlay
 * and status toasts for every event; the shared flow never completes.
 */
internal suspend fun collectImportProgress(app: ColdPlayerApp, fragment: DashboardFragment) {
    // Suspends for as long as the calling coroutine lives; cancel that coroutine to stop
    // collecting.
    app.playlistRepository.importProgress.collect(ImportProgressCollector(fragment))
}
