package com.brilato.coldplayer.data.playlist.model

/**
 * User and server information from Xtream Codes API.
 */
data class XtreamUserInfo(
    val auth: Boolean,
    val status: String?,
    val expDate: Long?,
    val maxConnections: Int?,
)
