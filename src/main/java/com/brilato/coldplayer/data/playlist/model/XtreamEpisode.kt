/*
 * One episode of a series, with its container extension and season number.
 */
package com.brilato.coldplayer.data.playlist.model

data class XtreamEpisode(
    val id: Int,
    val episodeNum: Int,
    val title: String?,
    val containerExtension: String,
    val seasonNumber: Int
)
