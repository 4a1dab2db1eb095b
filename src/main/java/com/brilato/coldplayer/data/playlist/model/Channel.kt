package com.brilato.coldplayer.data.playlist.model

/**
 * Domain model for a single channel.
 */
data class Channel(
    val id: Long = 0,
    val playlistUrl: String,
    val name: String,
    val logoUrl: String?,
    val tvgId: String? = null,
    val tvgCountry: String? = null,
    val groupTitle: String?,
    val streamUrl: String,
    val category: ChannelCategory,
    val channelNumber: Int = 0,
    val addedTs: Long? = null,
    val rating: String? = null
)
