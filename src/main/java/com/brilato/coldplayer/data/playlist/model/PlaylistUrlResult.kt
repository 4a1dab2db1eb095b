/*
 * Four outcomes of a playlist URL fetch: a response on success, or an auth, signature or network
 * failure with its message.
 */
package com.brilato.coldplayer.data.playlist.model

sealed class PlaylistUrlResult {
    data class Success(val response: PlaylistUrlResponse) : PlaylistUrlResult()
    data class AuthError(val message: String) : PlaylistUrlResult()
    data class InvalidSignature(val message: String) : PlaylistUrlResult()
    data class NetworkError(val message: String) : PlaylistUrlResult()
}
