/*
 * Collects playlist import progress and starts an EPG refresh only when a Finished event carries
 * Success or OfflineFallback. All other progress values and results return silently, and the
 * refresh needs the repository's stored playlist URL.
 */
package com.brilato.coldplayer

import android.util.Log
import com.brilato.coldplayer.data.playlist.PlaylistRepository
import kotlinx.coroutines.flow.FlowCollector

/**
 * Reagiert auf [PlaylistRepository.ImportProgress.Finished] des Playlist-Imports:
 * Nur bei Erfolg (vollständig oder OfflineFallback) wird `refreshEpgIfNeeded`
 * aufgerufen. Fehler-Results triggern KEINEN EPG-Refresh.
 */
internal class PlaylistImportEpgCollector(
    private val app: ColdPlayerApp,
) : FlowCollector<PlaylistRepository.ImportProgress> {

    override suspend fun emit(value: PlaylistRepository.ImportProgress) {
        if (value !is PlaylistRepository.ImportProgress.Finished) return
        // Any other ImportResult subtype counts as a failure, so a new subtype triggers no refresh
        // unless it is added here.
        val isSuccessfulImport = when (value.result) {
            is PlaylistRepository.ImportResult.Success -> true
            is PlaylistRepository.ImportResult.OfflineFallback -> true
            else -> false
        }
        if (!isSuccessfulImport) return

        Log.d(
            "ColdPlayer/EPG",
            "observePlaylistImportForEpg: Playlist-Import erfolgreich → starte EPG-Refresh",
        )
        // A successful import without a stored playlist URL only logs an error and skips the
        // refresh.
        app.playlistRepository.getPlaylistUrl()?.let { playlistUrl ->
            app.refreshEpgIfNeeded(playlistUrl)
        } ?: Log.e("ColdPlayer/EPG", "observePlaylistImportForEpg: keine Playlist-URL nach Import → Abbruch")
    }
}
