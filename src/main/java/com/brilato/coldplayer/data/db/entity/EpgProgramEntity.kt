/*
 * Converts rows of the Room "epg_programs" table to and from the domain EpgProgram, copying every
 * field unchanged.
 */
package com.brilato.coldplayer.data.db.entity

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.brilato.coldplayer.data.epg.model.EpgProgram

@Entity(tableName = "epg_programs")
data class EpgProgramEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val channelId: String,
    val title: String,
    val start: Long,
    val stop: Long,
    val description: String?,
) {
    fun toDomain() = EpgProgram(
        id = id,
        channelId = channelId,
        title = title,
        start = start,
        stop = stop,
        description = description,
    )

    companion object {
        fun fromDomain(program: EpgProgram) = EpgProgramEntity(
            id = program.id,
            channelId = program.channelId,
            title = program.title,
            start = program.start,
            stop = program.stop,
            description = program.description,
        )
    }
}
