/*
 * Carries a playlist URL plus the nonce, timestamp and signature sent with it.
 */
package com.brilato.coldplayer.data.playlist.model

data class PlaylistUrlResponse(
    val playlistId: String,
    val url: String,
    val nonce: String,
    val timestamp: Long,
    val signature: String
)
