/*
 * Mirrors collected import progress onto the fragment's loading overlay, hiding it and re-enabling
 * the import button once the Finished event arrives.
 */
package com.brilato.coldplayer.ui.playlist

import com.brilato.coldplayer.data.playlist.PlaylistRepository
import kotlinx.coroutines.flow.FlowCollector

internal class ImportProgressCollector(
    private val fragment: PlaylistSettingsFragment
) : FlowCollector<PlaylistRepository.ImportProgress> {
    override suspend fun emit(progress: PlaylistRepository.ImportProgress) {
        // Finished is passed to setProgress too, before the overlay is hidden.
        fragment.loadingOverlay.setProgress(progress)

        // Hide the overlay once the import has finished
        if (progress is PlaylistRepository.ImportProgress.Finished) {
            fragment.loadingOverlay.stopAndHide()
            fragment.btnImport.isEnabled = true
        }
    }
}
