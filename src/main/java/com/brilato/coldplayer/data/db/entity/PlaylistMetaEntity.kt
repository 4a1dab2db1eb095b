package com.brilato.coldplayer.data.db.entity

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.brilato.coldplayer.data.playlist.model.PlaylistMeta

/**
 * The url is the primary key, so the table holds at most one row per playlist URL.
 */
@Entity(tableName = "playlist_meta")
data class PlaylistMetaEntity(
    @PrimaryKey val url: String,
    val name: String?,
    val epgUrls: String,           // Comma-separated list of EPG URLs
    val lastUpdated: Long,
    // Xtream credentials
    val xtreamHost: String? = null,
    val xtreamUsername: String? = null,
    val xtreamPassword: String? = null,
    val xtreamBaseUrl: String? = null,
    val etag: String? = null,
    val lastModified: String? = null,
    val expDate: Long? = null,
    val serverId: String? = null,
    val outputFormat: String? = null,
) {
    /**
     * Counts default to 0 because this row has no columns for them. A blank epgUrls string becomes
     * an empty list rather than a list with one empty string. For example, "a,b" becomes ["a",
     * "b"].
     */
    fun toDomain(channelCount: Int = 0, liveCount: Int = 0, movieCount: Int = 0, seriesCount: Int = 0): PlaylistMeta =
        PlaylistMeta(
            url = url,
            name = name,
            epgUrls = if (epgUrls.isBlank()) emptyList() else epgUrls.split(","),
            lastUpdated = lastUpdated,
            channelCount = channelCount,
            liveCount = liveCount,
            movieCount = movieCount,
            seriesCount = seriesCount,
            xtreamHost = xtreamHost,
            xtreamUsername = xtreamUsername,
            xtreamPassword = xtreamPassword,
            xtreamBaseUrl = xtreamBaseUrl,
            etag = etag,
            lastModified = lastModified,
            expDate = expDate,
            serverId = serverId,
            outputFormat = outputFormat,
        )

    companion object {
        fun fromDomain(meta: PlaylistMeta): PlaylistMetaEntity = PlaylistMetaEntity(
            url = meta.url,
            name = meta.name,
            epgUrls = meta.epgUrls.joinToString(","),
            lastUpdated = meta.lastUpdated,
            xtreamHost = meta.xtreamHost,
            xtreamUsername = meta.xtreamUsername,
            xtreamPassword = meta.xtreamPassword,
            xtreamBaseUrl = meta.xtreamBaseUrl,
            etag = meta.etag,
            lastModified = meta.lastModified,
            expDate = meta.expDate,
            serverId = meta.serverId,
            outputFormat = meta.outputFormat,
        )
    }
}
