/*
 * Immutable record of one stream entry; rating, streamIcon and added are nullable, and only added
 * defaults (to null).
 */
package com.brilato.coldplayer.data.playlist.model

data class XtreamVodStream(
    val num: Int,
    val name: String,
    val streamType: String,
    val streamId: Int,
    val streamIcon: String?,
    val rating: String?,
    val categoryId: String,
    val containerExtension: String,
    val added: String? = null
)
