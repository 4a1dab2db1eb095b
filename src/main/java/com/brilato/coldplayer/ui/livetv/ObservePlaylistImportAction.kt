package com.brilato.coldplayer.ui.livetv

import com.brilato.coldplayer.ColdPlayerApp

/**
 * Beobachtet PlaylistRepository.importProgress
 * und propagiert den Fortschritt an `loadingOverlay` im Fragment.
 */
class ObservePlaylistImportAction(
    private val fragment: LiveTvFragment,
    private val app: ColdPlayerApp
) {

    suspend fun observe() {
        // Suspends while the caller's coroutine stays active, handing every import state to
        // PlaylistImportCollector.
        app.playlistRepository.importProgress.collect(
            PlaylistImportCollector(fragment, app)
        )
    }
}
