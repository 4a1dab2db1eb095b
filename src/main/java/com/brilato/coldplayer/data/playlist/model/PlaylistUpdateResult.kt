package com.brilato.coldplayer.data.playlist.model

/**
 * Playlist güncelleme işlemi sonucu.
 */
sealed class PlaylistUpdateResult {
    data class Success(val playlist: PlaylistServerInfo) : PlaylistUpdateResult()
    data class AuthError(val message: String) : PlaylistUpdateResult()
    data class NetworkError(val message: String) : PlaylistUpdateResult()
}
