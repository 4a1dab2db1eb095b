package com.brilato.coldplayer.ui.dashboard

import android.widget.Toast
import com.brilato.coldplayer.ColdPlayerApp
import com.brilato.coldplayer.R
import com.brilato.coldplayer.data.playlist.PlaylistRepository

/**
 * Triggers a background playlist refresh from [url] and shows a toast if the
 * repository reports an already active import.
 *
 * @param app      The ColdPlayerApp instance (provides the playlist repository).
 * @param url      The playlist URL to refresh.
 * @param fragment The [DashboardFragment] for context access and UI callbacks.
 */
internal suspend fun refreshPlaylist(
    app: ColdPlayerApp,
    url: String,
    fragment: DashboardFragment
) {
    val result = app.playlistRepository.importPlaylist(url, userTriggered = false)
    // The active-import case is recognised only by matching the message against the localized
    // string, so the repository must return exactly that text. Other errors get no toast here.
    if (result is PlaylistRepository.ImportResult.Error &&
        result.message == fragment.getString(R.string.playlist_import_active)) {
        fragment.stopLoadingUi()
        Toast.makeText(fragment.requireContext(), result.message, Toast.LENGTH_SHORT).show()
    }
}
