package com.brilato.coldplayer.ui.dashboard

import com.brilato.coldplayer.ColdPlayerApp

/**
 * Collects [com.brilato.coldplayer.data.playlist.PlaylistRepository.importProgress]
 * and shows a Toast for each finished import. The shared flow never
 * completes, so this runs until its scope is cancelled.
 */
internal suspend fun collectImportProgress(app: ColdPlayerApp, fragment: DashboardFragment) {
    // Each call creates its own collector bound to this fragment. Two concurrent collections would
    // show duplicate toasts.
    app.playlistRepository.importProgress.collect(TriggerM3uUpdateCollector(fragment))
}
