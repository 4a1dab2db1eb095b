package com.brilato.coldplayer.ui.vod

import android.view.View
import android.widget.ProgressBar
import android.widget.TextView

import com.brilato.coldplayer.ColdPlayerApp
import com.brilato.coldplayer.data.playlist.model.Channel

/**
 * Fetches movie metadata in the background and populates [dialogView]'s info
 * section once the result arrives, then hides the loading spinner and the loading
 * text. No-ops if the dialog has already been dismissed.
 */
internal suspend fun VodFragment.loadVodDetail(
    app: ColdPlayerApp,
    channel: Channel,
    dialogView: View,
    loadingBar: ProgressBar,
    loadingText: TextView
) {
    val meta = app.metadataRepository.fetchMetadata(channel)
    // Checked after the fetch returns, because the dialog may have been dismissed while this call
    // was suspended. In that case the fetched metadata is dropped.
    if (detailDialog?.isShowing == true) {
        populateMetadata(dialogView, meta, channel.logoUrl)
        loadingBar.visibility = View.GONE
        loadingText.visibility = View.GONE
    }
}
