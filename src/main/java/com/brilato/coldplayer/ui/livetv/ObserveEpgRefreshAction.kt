package com.brilato.coldplayer.ui.livetv

import com.brilato.coldplayer.ColdPlayerApp

/**
 * Beobachtet `epgRefreshed` und lädt EPG neu —
 * sowohl für den epgChannel als auch für alle Kanäle im chAdapter.
 */
class ObserveEpgRefreshAction(
    private val fragment: LiveTvFragment,
    private val app: ColdPlayerApp
) {

    suspend fun observe() {
        // Suspends until the caller's coroutine is cancelled or the flow ends. Each emission
        // triggers one refresh.
        app.epgRepository.epgRefreshed.collect(
            EpgRefreshCollector(fragment, app)
        )
    }
}
