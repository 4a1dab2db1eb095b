/*
 * Outcome of deleting a playlist; success is a data object because it carries no playlist data.
 */
package com.brilato.coldplayer.data.playlist.model

/**
 * Playlist silme işlemi sonucu.
 */
sealed class PlaylistDeleteResult {
    data object Success : PlaylistDeleteResult()
    data class AuthError(val message: String) : PlaylistDeleteResult()
    data class NetworkError(val message: String) : PlaylistDeleteResult()
}
