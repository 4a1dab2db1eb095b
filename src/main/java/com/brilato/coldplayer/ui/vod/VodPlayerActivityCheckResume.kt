/*
 * Looks up saved watch progress for the current entry and episode and, if enough has been watched,
 * asks on the main thread whether to resume. Choosing yes seeks the player to the saved position.
 */
package com.brilato.coldplayer.ui.vod

import androidx.appcompat.app.AlertDialog
import com.brilato.coldplayer.ColdPlayerApp
import com.brilato.coldplayer.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Prüft, ob Fortschritt vorhanden ist, und zeigt dann den Resume-Dialog. */
internal suspend fun VodPlayerActivity.checkResume(app: ColdPlayerApp) {
    val progress = app.watchProgressRepository.get(playlistUrl, channelNumber, episodeId)
    // Progress of five seconds or less, or an unknown duration, is not worth offering, so no
    // dialog appears.
    if (progress == null || progress.positionMs <= 5000L || progress.durationMs <= 0L) return

    // The percentage is truncated, not rounded: a fraction of 0.427 shows as 42.
    val pct = (progress.fraction * 100).toInt()
    // The caller may be on a background dispatcher, but the dialog must be built on the main
    // thread.
    withContext(Dispatchers.Main) {
        AlertDialog.Builder(this@checkResume, R.style.ThemeOverlay_ColdPlayer_Dialog)
            .setTitle(getString(R.string.vod_resume_title))
            .setMessage(getString(R.string.vod_resume_message, channelName, pct))
            .setPositiveButton(getString(R.string.vod_resume_yes)) { _, _ ->
                // Der Player ist evtl. noch nicht initialisiert; dann wird nichts gemacht.
                try {
                    player.seekTo(progress.positionMs)
                } catch (_: UninitializedPropertyAccessException) {
                }
            }
            .setNegativeButton(getString(R.string.vod_resume_no), null)
            .show()
            .getButton(AlertDialog.BUTTON_POSITIVE)
            ?.requestFocus()
    }
}
