package com.brilato.coldplayer.ui.playlist

import com.brilato.coldplayer.data.playlist.PlaylistRepository
import kotlinx.coroutines.flow.FlowCollector

/**
 * Progress collector for Xtream API import.
 *
 * Updates the loading overlay with each progress update. When the import finishes,
 * the overlay is dismissed and the result is forwarded to [PlaylistSettingsFragment.handleResult].
 */
internal class XtreamLoginProgressCollector(
    private val fragment: PlaylistSettingsFragment
) : FlowCollector<PlaylistRepository.ImportProgress> {

    override suspend fun emit(progress: PlaylistRepository.ImportProgress) {
        fragment.loadingOverlay.setProgress(progress)
        // Every update, Finished included, reaches the overlay first, so the final progress is
        // shown before the overlay is hidden and the button re-enabled.
        if (progress is PlaylistRepository.ImportProgress.Finished) {
            fragment.loadingOverlay.stopAndHide()
            fragment.btnImport.isEnabled = true
            fragment.handleResult(progress.result)
        }
    }
}
