package com.brilato.coldplayer.data.playlist.model

/**
 * A playlist as the playlist backend lists it. The dates are the server's ISO-8601 strings.
 */
data class PlaylistServerInfo(
    val id: String,
    val playlistType: String,
    val playlistName: String?,
    val isActive: Boolean,
    val delivered: Boolean,
    val deliveredAt: String?,
    val expiresAt: String?,
    val createdAt: String?,
    val updatedAt: String?
)
