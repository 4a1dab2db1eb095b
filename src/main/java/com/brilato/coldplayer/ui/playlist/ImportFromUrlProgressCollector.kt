/*
 * Collects import progress and shows each update on the fragment's loading overlay, then passes
 * the final result back to the fragment.
 */
package com.brilato.coldplayer.ui.playlist

import com.brilato.coldplayer.data.playlist.PlaylistRepository
import kotlinx.coroutines.flow.FlowCollector

internal class ImportFromUrlProgressCollector(
    private val fragment: PlaylistSettingsFragment
) : FlowCollector<PlaylistRepository.ImportProgress> {

    override suspend fun emit(progress: PlaylistRepository.ImportProgress) {
        fragment.loadingOverlay.setProgress(progress)
        // Only Finished ends the import, so the overlay is hidden and the import button re-enabled
        // before handleResult runs.
        if (progress is PlaylistRepository.ImportProgress.Finished) {
            fragment.loadingOverlay.stopAndHide()
            fragment.btnImport.isEnabled = true
            fragment.handleResult(progress.result)
        }
    }
}
