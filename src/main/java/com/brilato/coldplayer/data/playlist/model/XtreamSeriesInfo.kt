package com.brilato.coldplayer.data.playlist.model

/**
 * Detailed series information with episodes.
 */
data class XtreamSeriesInfo(
    val seriesId: Int,
    val name: String,
    val cover: String?,
    val categoryId: String,
    val episodes: Map<String, List<XtreamEpisode>>,
)
