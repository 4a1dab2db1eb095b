/*
 * Outcome of listing playlists; success holds the server's list, which may be empty, and each
 * failure holds a message.
 */
package com.brilato.coldplayer.data.playlist.model

/**
 * Playlist listeleme sonucu.
 */
sealed class PlaylistListResult {
    data class Success(val playlists: List<PlaylistServerInfo>) : PlaylistListResult()
    data class AuthError(val message: String) : PlaylistListResult()
    data class NetworkError(val message: String) : PlaylistListResult()
}
