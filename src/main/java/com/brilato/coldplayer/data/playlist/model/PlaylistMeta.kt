package com.brilato.coldplayer.data.playlist.model

/**
 * A saved playlist with its channel counts. expDate is the Xtream account expiry in epoch seconds.
 */
data class PlaylistMeta(
    val url: String,
    val name: String?,
    val epgUrls: List<String>,
    val lastUpdated: Long,
    val channelCount: Int = 0,
    val liveCount: Int = 0,
    val movieCount: Int = 0,
    val seriesCount: Int = 0,
    val xtreamHost: String? = null,
    val xtreamUsername: String? = null,
    val xtreamPassword: String? = null,
    val xtreamBaseUrl: String? = null,
    val etag: String? = null,
    val lastModified: String? = null,
    val expDate: Long? = null,
    val serverId: String? = null,
    val outputFormat: String? = null,
)
