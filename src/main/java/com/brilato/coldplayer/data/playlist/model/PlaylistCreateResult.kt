/*
 * Outcome of adding a playlist; because the class is sealed, a when over it must handle the
 * success, validation, auth and network cases.
 */
package com.brilato.coldplayer.data.playlist.model

/**
 * Playlist ekleme işlemi sonucu.
 */
sealed class PlaylistCreateResult {
    data class Success(
        val playlist: PlaylistServerInfo
    ) : PlaylistCreateResult()

    data class ValidationError(val message: String) : PlaylistCreateResult()
    data class AuthError(val message: String) : PlaylistCreateResult()
    data class NetworkError(val message: String) : PlaylistCreateResult()
}
