/*
 * Turns each import progress event from the playlist repository into dashboard updates. Every
 * event first notifies the fragment, then updates the loading overlay. A Finished event also ends
 * the loading UI and shows a long toast built from its result.
 */
package com.brilato.coldplayer.ui.dashboard

import android.widget.Toast
import com.brilato.coldplayer.R
import com.brilato.coldplayer.data.playlist.PlaylistRepository
import kotlinx.coroutines.flow.FlowCollector

/**
 * [FlowCollector] that maps [PlaylistRepository.ImportProgress] events to UI actions.
 */
internal class ImportProgressCollector(
    private val fragment: DashboardFragment
) : FlowCollector<PlaylistRepository.ImportProgress> {

    override suspend fun emit(value: PlaylistRepository.ImportProgress) {
        fragment.onProgressReceived()
        fragment.loadingOverlay.setProgress(value)
        if (value is PlaylistRepository.ImportProgress.Finished) {
            fragment.stopLoadingUi()
            // Each result kind has its own string resource. Success shows the channel count,
            // OfflineFallback shows the cached count and the reason, and Error shows the message.
            val msg = when (val result = value.result) {
                is PlaylistRepository.ImportResult.Success ->
                    fragment.getString(R.string.status_import_success, result.channelCount)
                is PlaylistRepository.ImportResult.OfflineFallback ->
                    fragment.getString(
                        R.string.status_offline_fallback,
                        result.cachedCount,
                        result.reason
                    )
                is PlaylistRepository.ImportResult.Error ->
                    fragment.getString(R.string.status_import_error, result.message)
            }
            Toast.makeText(fragment.requireContext(), msg, Toast.LENGTH_LONG).show()
        }
    }
}
