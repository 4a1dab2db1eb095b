package com.brilato.coldplayer.data.db.entity

import androidx.room.Entity
import com.brilato.coldplayer.data.playlist.model.Channel
import com.brilato.coldplayer.data.playlist.model.ChannelCategory

/**
 * Rows are keyed by playlistUrl plus streamUrl, not by id, so one stream can appear once in each
 * playlist, and a second row with both values equal takes the same key.
 */
@Entity(tableName = "channels", primaryKeys = ["playlistUrl", "streamUrl"])
data class ChannelEntity(
    val id: Long = 0,
    val playlistUrl: String,
    val name: String,
    val logoUrl: String?,
    val tvgId: String?,
    val tvgCountry: String?,
    val groupTitle: String?,
    val streamUrl: String,
    /** Stored as the enum name. */
    val category: String,
    val channelNumber: Int = 0,
    val addedTs: Long? = null,
    val rating: String? = null,
) {
    /**
     * A category text that matches no current enum name, such as one for a renamed constant, gives
     * LIVE_TV instead of failing.
     */
    fun toDomain() = Channel(
        id = id,
        playlistUrl = playlistUrl,
        name = name,
        logoUrl = logoUrl,
        tvgId = tvgId,
        tvgCountry = tvgCountry,
        groupTitle = groupTitle,
        streamUrl = streamUrl,
        category = CATEGORY_MAP[category] ?: ChannelCategory.LIVE_TV,
        channelNumber = channelNumber,
        addedTs = addedTs,
        rating = rating,
    )

    companion object {
        /** Categories by enum name; unknown names fall back to LIVE_TV. */
        private val CATEGORY_MAP = ChannelCategory.entries.associateBy { it.name }

        fun fromDomain(channel: Channel) = ChannelEntity(
            id = channel.id,
            playlistUrl = channel.playlistUrl,
            name = channel.name,
            logoUrl = channel.logoUrl,
            tvgId = channel.tvgId,
            tvgCountry = channel.tvgCountry,
            groupTitle = channel.groupTitle,
            streamUrl = channel.streamUrl,
            category = channel.category.name,
            channelNumber = channel.channelNumber,
            addedTs = channel.addedTs,
            rating = channel.rating,
        )
    }
}
