package com.brilato.coldplayer.data.playlist.model

/**
 * Represents a TV series from Xtream Codes API.
 */
data class XtreamSeries(
    val seriesId: Int,
    val name: String,
    val cover: String?,
    val categoryId: String,
    val rating: String? = null,
    val added: String? = null,
    val lastModified: String? = null,
)
