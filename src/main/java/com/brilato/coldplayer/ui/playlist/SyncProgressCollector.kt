/*
 * Mirrors collected progress onto the fragment's loading overlay like the import collector, but
 * its Finished handling also clears the input fields.
 */
package com.brilato.coldplayer.ui.playlist

import com.brilato.coldplayer.data.playlist.PlaylistRepository
import kotlinx.coroutines.flow.FlowCollector

internal class SyncProgressCollector(
    private val fragment: PlaylistSettingsFragment
) : FlowCollector<PlaylistRepository.ImportProgress> {
    override suspend fun emit(progress: PlaylistRepository.ImportProgress) {
        fragment.loadingOverlay.setProgress(progress)

        // Hide on Finished event
        if (progress is PlaylistRepository.ImportProgress.Finished) {
            fragment.loadingOverlay.stopAndHide()
            fragment.btnImport.isEnabled = true
            // Runs last, after the overlay is hidden and the import button re-enabled.
            fragment.clearInputFields()
        }
    }
}
