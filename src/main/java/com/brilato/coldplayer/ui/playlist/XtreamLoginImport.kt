package com.brilato.coldplayer.ui.playlist

import com.brilato.coldplayer.R
import com.brilato.coldplayer.data.playlist.PlaylistRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Xtream Codes API login import.
 *
 * Tries each candidate URL in order with [PlaylistRepository.importPlaylist]:
 *
 * ```
 *  Success         ──► clear old playlist's cached channels, finish
 *  OfflineFallback ──► clear old playlist's cached channels, finish
 *  Error           ──► try the next URL, or show error dialog
 * ```
 *
 * @param urls          Candidate playlist URLs, tried in order.
 * @param playlistName  Name for the imported playlist.
 * @param oldUrl        The URL of the playlist being replaced (for cache cleanup).
 */
internal suspend fun PlaylistSettingsFragment.importFromXtreamLogin(
    urls: List<String>,
    playlistName: String?,
    oldUrl: String?
) {
    // Keeps only the most recent failure message, shown once every candidate has failed.
    var lastError: String? = null
    for (url in urls) {
        val result = repo.importPlaylist(url, true, playlistName, true)
        when (result) {
            is PlaylistRepository.ImportResult.Success -> {
                // Remove old cached channels after successful import
                if (oldUrl != null && oldUrl != url) {
                    withContext(Dispatchers.IO) { repo.clearChannelsOnly(oldUrl) }
                }
                // Stops at the first URL that imports, so later candidates are never tried.
                return
            }
            is PlaylistRepository.ImportResult.OfflineFallback -> {
                // Skipped when the same URL was re-imported, since clearing oldUrl would then drop
                // the channels just imported.
                if (oldUrl != null && oldUrl != url) {
                    withContext(Dispatchers.IO) { repo.clearChannelsOnly(oldUrl) }
                }
                return
            }
            is PlaylistRepository.ImportResult.Error -> {
                // If import was blocked (another playlist already importing), show
                // error immediately instead of trying the next URL format.
                if (result.message == getString(R.string.playlist_import_active)) {
                    // The overlay and button are reset here because this return skips the shared
                    // failure path below.
                    loadingOverlay.stopAndHide()
                    btnImport.isEnabled = true
                    showErrorDialog(result.message)
                    return
                }
                lastError = result.message
            }
        }
    }

    // Every URL failed
    loadingOverlay.stopAndHide()
    btnImport.isEnabled = true
    // Only the message from the last tried URL is included in the dialog.
    showErrorDialog(getString(R.string.xtream_all_formats_failed) + ": " + lastError)
}
