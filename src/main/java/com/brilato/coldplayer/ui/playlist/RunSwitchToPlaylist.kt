package com.brilato.coldplayer.ui.playlist

import android.widget.Toast
import com.brilato.coldplayer.ColdPlayerApp
import com.brilato.coldplayer.R
import com.brilato.coldplayer.data.playlist.PlaylistRepository
import com.brilato.coldplayer.data.playlist.model.PlaylistMeta
import com.brilato.coldplayer.data.prefs.LastPlayedPrefs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Switches the active playlist to [url], re-imports it and activates it on the server. */
internal suspend fun PlaylistSettingsFragment.runSwitchToPlaylist(
    activeUrl: String?, url: String, playlist: PlaylistMeta,
    app: ColdPlayerApp, progressJob: Job
) {
    // Stays false if a step throws, so the list is reloaded below.
    var importOk = false
    try {
        // activeUrl was read before the switch, so it still names the previous source.
        val oldUrl = activeUrl
        repo.setActivePlaylist(url)
        LastPlayedPrefs.clear(requireContext())
        if (oldUrl != null && oldUrl != url) {
            // Clean up the previous source before the new import lands.
            withContext(Dispatchers.IO) { SwitchToPlaylistClearChannels(this@runSwitchToPlaylist, oldUrl)() }
        }
        // An offline fallback counts as success.
        importOk = when (repo.importPlaylist(url, true, playlist.name, true)) {
            is PlaylistRepository.ImportResult.Success,
            is PlaylistRepository.ImportResult.OfflineFallback -> true
            else -> false
        }
        repo.activatePlaylistOnServer(url)
        // Run the follow-up on the app scope so it outlives this fragment.
        app.appScope.launch { app.onActivePlaylistChanged(url) }
    } finally {
        // Cancelled even when the switch throws.
        progressJob.cancel()
        // The view may be destroyed during the suspensions above.
        if (view != null) {
            // Leave the overlay up while another import is still running.
            if (!repo.isImporting) {
                loadingOverlay.stopAndHide()
                btnImport.isEnabled = true
            }
            if (!importOk) loadPlaylists()
        }
    }
    // Reached only if no step threw; shown even after a failed import.
    if (view != null) {
        Toast.makeText(requireContext(), getString(R.string.playlist_switched), Toast.LENGTH_SHORT).show()
        if (importOk) {
            // Close the host activity after a successful switch.
            requireActivity().finish()
        }
    }
}
