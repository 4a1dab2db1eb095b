/*
 * Mirrors each playlist import progress update on the fragment's loading overlay and reloads
 * content when the main import or its background VOD-series stage ends.
 */
package com.brilato.coldplayer.ui.vod

import android.view.View
import com.brilato.coldplayer.ColdPlayerApp
import com.brilato.coldplayer.data.playlist.PlaylistRepository

internal suspend fun observePlaylistImport(app: ColdPlayerApp, fragment: VodFragment) {
    app.playlistRepository.importProgress.collect { progress ->
        fragment.loadingOverlay.setProgress(progress)
        when (progress) {
            is PlaylistRepository.ImportProgress.Downloading,
            is PlaylistRepository.ImportProgress.Parsing -> {
                // The animation starts only for manual imports and only while the overlay is not
                // yet visible, so repeated updates don't restart it.
                if (app.playlistRepository.isManualImport && fragment.loadingOverlay.visibility != View.VISIBLE) {
                    fragment.loadingOverlay.startAnimation()
                }
            }
            is PlaylistRepository.ImportProgress.Finished -> {
                // Keep the overlay up while a background VOD-series import
                // is still running; it is hidden on VodSeriesFinished.
                if (!app.playlistRepository.isVodSeriesImporting) {
                    fragment.loadingOverlay.stopAndHide()
                }
                fragment.loadContent()
            }
            is PlaylistRepository.ImportProgress.VodSeriesFinished -> {
                // An overlay left up after Finished is hidden here, when the series import ends.
                fragment.loadingOverlay.stopAndHide()
                fragment.loadContent()
            }
        }
    }
}
