package com.brilato.coldplayer.data.playlist.model

/**
 * Xtream Codes API domain models.
 * These models represent the data structures used by Xtream Codes playlists.
 */

/**
 * Represents a live TV stream from Xtream Codes API.
 */
data class XtreamLiveStream(
    val num: Int,
    val name: String,
    val streamType: String,
    val streamId: Int,
    val streamIcon: String?,
    val epgChannelId: String?,
    val categoryId: String,
    val added: String? = null,
)
