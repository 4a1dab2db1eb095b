/*
 * Follows the same flow as the movie loader, including fetchMovieMeta, but fills the dialog
 * through populateSeriesMetadata.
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

internal fun VodDetailDialogHelper.loadSeriesMetadata(
    dlg: Dialog,
    view: View?,
    loadingBar: ProgressBar,
    loadingText: TextView,
    channel: Channel
) = uiScope.launch {
    val meta = withContext(Dispatchers.IO) { fetchMovieMeta(channel) }
    // Returns without touching views once the dialog is no longer showing.
    if (!dlg.isShowing) return@launch

    try {
        // Any exception here, including one from a null view, is swallowed, and the loading bar
        // and text stay shown.
        populateSeriesMetadata(view!!, meta)
        loadingBar.visibility = View.GONE
        loadingText.visibility = View.GONE
    } catch (_: Exception) { }
}
