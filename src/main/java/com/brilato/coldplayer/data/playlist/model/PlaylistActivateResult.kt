/*
 * Outcome of making a playlist active: success carries the server's playlist info, while failures
 * carry only a message string.
 */
package com.brilato.coldplayer.data.playlist.model

/**
 * Aktif playlist işlemi sonucu.
 */
sealed class PlaylistActivateResult {
    data class Success(
        val playlist: PlaylistServerInfo
    ) : PlaylistActivateResult()

    data class AuthError(val message: String) : PlaylistActivateResult()
    data class NetworkError(val message: String) : PlaylistActivateResult()
}
