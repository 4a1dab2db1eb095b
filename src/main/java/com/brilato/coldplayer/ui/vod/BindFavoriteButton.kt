/*
 * Sets the VOD player's favorites button by whether the current channel is in any favorites list
 * for this playlist and category. The click then either removes the channel or opens the add
 * dialog.
 */
package com.brilato.coldplayer.ui.vod

import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.brilato.coldplayer.ColdPlayerApp
import com.brilato.coldplayer.R
import com.brilato.coldplayer.data.playlist.model.ChannelCategory
import kotlinx.coroutines.launch

internal suspend fun VodPlayerActivity.bindFavoriteButton(
    app: ColdPlayerApp,
    cat: ChannelCategory,
    btnFavorites: TextView
) {
    // This suspends on the repository lookup, so the label and listener are set only after it
    // returns, and callers must run it inside a coroutine.
    val favListIds = app.favoritesRepository.getListIdsForChannel(
        playlistUrl, cat, channelNumber
    )
    val isFav = favListIds.isNotEmpty()
    if (isFav) {
        btnFavorites.text = getString(R.string.vod_fav_delete_from_list)
        btnFavorites.setOnClickListener {
            this@bindFavoriteButton.lifecycleScope.launch {
                // Only the first matching list id is removed, so if the channel sits in several
                // lists, the others still hold it.
                app.favoritesRepository.removeFromList(favListIds.first(), channelNumber)
                Toast.makeText(
                    this@bindFavoriteButton,
                    getString(R.string.vod_fav_delete_from_list),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    } else {
        btnFavorites.text = getString(R.string.vod_fav_btn)
        btnFavorites.setOnClickListener { showAddToFavoritesDialog(btnFavorites) }
    }
}
