package com.brilato.coldplayer.data.playlist.model

/**
 * Yeni playlist ekleme isteği.
 */
data class PlaylistCreateRequest(
    val playlistType: String,
    val playlistName: String?,
    val playlistUrl: String
)
