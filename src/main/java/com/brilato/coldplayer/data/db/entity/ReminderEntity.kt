/*
 * Stores program reminders as Room rows in the reminders table and copies every field one to one
 * to and from the Reminder domain model.
 */
package com.brilato.coldplayer.data.db.entity

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.brilato.coldplayer.data.reminder.model.Reminder

/**
 * An id of 0 marks a reminder that has not been saved yet, so Room assigns a new id on insert.
 * stopMs and createdAtMs fall back to 0 when they are not given.
 */
@Entity(tableName = "reminders")
data class ReminderEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val channelId: String,
    val channelName: String,
    val programTitle: String,
    val startMs: Long,
    val stopMs: Long = 0L,
    val logoUrl: String?,
    val createdAtMs: Long = 0L,
) {
    fun toDomain(): Reminder = Reminder(
        id = id,
        channelId = channelId,
        channelName = channelName,
        programTitle = programTitle,
        startMs = startMs,
        stopMs = stopMs,
        logoUrl = logoUrl,
        createdAtMs = createdAtMs,
    )

    companion object {
        // Keeps the domain id, so a Reminder with id 0 is inserted as a new row. A non-zero id
        // refers to an existing row.
        fun fromDomain(reminder: Reminder): ReminderEntity = ReminderEntity(
            id = reminder.id,
            channelId = reminder.channelId,
            channelName = reminder.channelName,
            programTitle = reminder.programTitle,
            startMs = reminder.startMs,
            stopMs = reminder.stopMs,
            logoUrl = reminder.logoUrl,
            createdAtMs = reminder.createdAtMs,
        )
    }
}
