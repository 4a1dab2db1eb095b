/*
 * Fetches movie metadata off the main thread, then fills the dialog and hides the loading widgets
 * on uiScope.
 */
package com.brilato.coldplayer.ui.vod

import android.app.Dialog
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import com.brilato.coldplayer.data.playlist.model.Channel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal fun VodDetailDialogHelper.loadMovieMetadata(
    dlg: Dialog,
    dialogView: View?,
    loadingBar: ProgressBar,
    loadingText: TextView,
    channel: Channel
) = uiScope.launch {
    val meta = withContext(Dispatchers.IO) { fetchMovieMeta(channel) }
    // Skips UI work if the dialog closed during the fetch.
    if (!dlg.isShowing) return@launch

    try {
        // A null dialogView throws here and the catch swallows it, leaving the loading widgets
        // visible.
        populateMovieMetadata(dialogView!!, meta)
        loadingBar.visibility = View.GONE
        loadingText.visibility = View.GONE
    } catch (_: Exception) { }
}
