package com.brilato.coldplayer.ui.livetv

import com.brilato.coldplayer.ColdPlayerApp
import com.brilato.coldplayer.data.playlist.model.ChannelCategory
import com.brilato.coldplayer.data.playlist.model.FavoriteList

/** Playlist'in canlı TV favori listelerini çek */
suspend fun favListsDeferredCoroutine(
    app: ColdPlayerApp,
    frag: LiveTvFragment,
): List<FavoriteList> =
    app.favoritesRepository.getLists(frag.playlistUrl, ChannelCategory.LIVE_TV)
