package com.brilato.coldplayer.ui.dashboard

import com.brilato.coldplayer.ColdPlayerApp

/**
 * Subscribes [fragment] to the repository's import progress and drives the loading overlay
 * and status toasts for every event; the shared flow never completes.
 */
internal suspend fun collectImportProgress(app: ColdPlayerApp, fragment: DashboardFragment) {
    // Suspends for as long as the calling coroutine lives; cancel that coroutine to stop
    // collecting.
    app.playlistRepository.importProgress.collect(ImportProgressCollector(fragment))
}
