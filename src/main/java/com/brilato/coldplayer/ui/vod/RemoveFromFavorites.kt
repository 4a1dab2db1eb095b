package com.brilato.coldplayer.ui.vod

import android.widget.Toast
import com.brilato.coldplayer.ColdPlayerApp
import com.brilato.coldplayer.R
import com.brilato.coldplayer.data.playlist.model.Channel

internal suspend fun removeFromFavorites(
        app: ColdPlayerApp,
        favListId: Int,
        ch: Channel,
        fragment: VodFragment,
    ) {
        // Removal finishes before the reload, so the reload sees the updated list.
        app.favoritesRepository.removeFromList(favListId, ch.channelNumber)
        fragment.reloadFavorites()
        Toast.makeText(
            fragment.requireContext(),
            fragment.getString(R.string.vod_fav_delete_from_list),
            Toast.LENGTH_SHORT,
        ).show()
    }
