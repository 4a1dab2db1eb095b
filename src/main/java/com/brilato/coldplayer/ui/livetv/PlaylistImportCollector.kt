package com.brilato.coldplayer.ui.livetv

import android.view.View
import com.brilato.coldplayer.ColdPlayerApp
import com.brilato.coldplayer.data.playlist.PlaylistRepository
import kotlinx.coroutines.flow.FlowCollector

/**
 * PlaylistImportCollector — das `collect`-Lambda von
 * [ObservePlaylistImportAction].
 *
 * Reagiert auf alle ImportProgress-Zustände aus
 * `PlaylistRepository.importProgress`:
 *  - Downloading/Parsing → setProgress + ggf. Overlay starten
 *  - Finished → Overlay schließen + ggf. Kanäle neu laden + EPG-Refresh anstoßen
 *  - VodSeriesFinished → no-op (kein lokaler Effekt im Live-TV)
 */
internal class PlaylistImportCollector(
    private val fragment: LiveTvFragment,
    private val app: ColdPlayerApp
) : FlowCollector<PlaylistRepository.ImportProgress> {

    override suspend fun emit(value: PlaylistRepository.ImportProgress) {
        // Every state reaches the overlay first, including Finished and VodSeriesFinished.
        fragment.loadingOverlay.setProgress(value)
        when (value) {
            is PlaylistRepository.ImportProgress.Downloading,
            is PlaylistRepository.ImportProgress.Parsing -> {
                // Nur während manueller Importe das Overlay zeigen
                if (app.playlistRepository.isManualImport && fragment.loadingOverlay.visibility != View.VISIBLE) {
                    // The visibility check keeps the animation from restarting while the overlay
                    // is already shown.
                    fragment.loadingOverlay.startAnimation()
                }
            }
            is PlaylistRepository.ImportProgress.Finished -> {
                fragment.loadingOverlay.stopAndHide()
                // Channels are not reloaded when returning from fullscreen. The EPG refresh below
                // runs in either case.
                if (!fragment.returningFromFullscreen) {
                    fragment.loadChannels(true)
                }
                fragment.triggerEpgRefreshIfNeeded(app)
            }
            // VodSeriesFinished ist für Live-TV-Kanäle irrelevant (kein lokaler Effekt)
            is PlaylistRepository.ImportProgress.VodSeriesFinished -> {}
        }
    }
}
