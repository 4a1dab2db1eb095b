/*
 * Turns playlist import progress events into a long Toast for each finished import and ignores
 * every other progress event; collectM3uUpdateProgress feeds it from the repository's shared flow.
 */
package com.brilato.coldplayer.ui.dashboard

import android.widget.Toast

import com.brilato.coldplayer.R
import com.brilato.coldplayer.data.playlist.PlaylistRepository

import kotlinx.coroutines.flow.FlowCollector

internal class TriggerM3uUpdateCollector(
    private val fragment: DashboardFragment
) : FlowCollector<PlaylistRepository.ImportProgress> {
    override suspend fun emit(value: PlaylistRepository.ImportProgress) {
        if (value is PlaylistRepository.ImportProgress.Finished) {
            // Events that arrive while the fragment is detached are dropped, because getString and
            // requireContext need an attached host.
            if (!fragment.isAdded) return@emit
            val result = value.result
            // Each result kind fills its own status string with that result's count, reason or
            // message.
            val msg = when (result) {
                is PlaylistRepository.ImportResult.Success ->
                    fragment.getString(R.string.status_import_success, result.channelCount)

                is PlaylistRepository.ImportResult.OfflineFallback ->
                    fragment.getString(R.string.status_offline_fallback, result.cachedCount, result.reason)

                is PlaylistRepository.ImportResult.Error ->
                    fragment.getString(R.string.status_import_error, result.message)
            }
            Toast.makeText(
                fragment.requireContext(),
                msg,
                Toast.LENGTH_LONG
            ).show()
        }
    }
}
