/*
 * Outcome of a playlist delivery-status request; success returns the server's playlist info, and
 * failures are split into auth and network messages.
 */
package com.brilato.coldplayer.data.playlist.model

/**
 * Playlist teslim durumu sonucu.
 */
sealed class PlaylistDeliveredResult {
    data class Success(
        val playlist: PlaylistServerInfo
    ) : PlaylistDeliveredResult()

    data class AuthError(val message: String) : PlaylistDeliveredResult()
    data class NetworkError(val message: String) : PlaylistDeliveredResult()
}
