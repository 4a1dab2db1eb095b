package com.brilato.coldplayer.data.playlist.model

/**
 * Named favorites list belonging to a playlist.
 */
data class FavoriteList(
    val id: Int,
    val playlistUrl: String,
    val name: String,
    val category: ChannelCategory = ChannelCategory.LIVE_TV,
    val sortOrder: Int = 0,
    val channelCount: Int = 0
)
