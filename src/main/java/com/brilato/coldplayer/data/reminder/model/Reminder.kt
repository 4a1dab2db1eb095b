package com.brilato.coldplayer.data.reminder.model

/**
 * A scheduled program reminder for a program on a specific channel.
 * A stopMs of 0 means the end time is unknown.
 */
data class Reminder(
    val id: Long = 0,
    val channelId: String,
    val channelName: String,
    val programTitle: String,
    val startMs: Long,
    val stopMs: Long = 0L,
    val logoUrl: String? = null,
    val createdAtMs: Long = 0L
)
