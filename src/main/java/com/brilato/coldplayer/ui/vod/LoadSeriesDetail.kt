/*
 * Fetches metadata for a series channel, then fills the fragment's detail dialog and hides the
 * loading indicators.
 */
package com.brilato.coldplayer.ui.vod

import android.widget.ProgressBar
import android.widget.TextView
import com.brilato.coldplayer.ColdPlayerApp
import com.brilato.coldplayer.data.playlist.model.Channel

internal suspend fun loadSeriesDetail(
    app: ColdPlayerApp,
    channel: Channel,
    fragment: VodFragment,
    dialogView: android.view.View,
    loadingBar: ProgressBar,
    loadingText: TextView
) {
    val meta = app.metadataRepository.fetchMetadata(channel)
    // The fetch suspends, so the dialog may have closed meanwhile; a null or dismissed dialog
    // skips the update.
    if (fragment.detailDialog?.isShowing == true) {
        fragment.populateSeriesMetadata(dialogView, meta, channel.logoUrl)
        loadingBar.visibility = android.view.View.GONE
        loadingText.visibility = android.view.View.GONE
    }
}
