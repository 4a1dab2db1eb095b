package com.brilato.coldplayer.data.playlist.model

/**
 * Playlist güncelleme isteği; null alanlar gönderilmez.
 */
data class PlaylistUpdateRequest(
    val playlistName: String?,
    val playlistUrl: String?
)
