package com.brilato.coldplayer.data.playlist.model

/**
 * Detailed VOD information from Xtream Codes API.
 */
data class XtreamVodInfo(
    val plot: String?,
    val cast: String?,
    val director: String?,
    val genre: String?,
    val rating: String?,
    val tmdbId: String?,
    val coverBig: String?,
    val youtubeTrailer: String?,
)
