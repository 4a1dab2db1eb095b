package com.brilato.coldplayer.data.epg.model

/**
 * Programmes built by XmltvParser always have stop greater than start.
 */
data class EpgProgram(
    val id: Long = 0,
    val channelId: String,   // "tvg-id" value from XMLTV
    val title: String,
    val start: Long,         // Epoch milliseconds
    val stop: Long,          // Epoch milliseconds
    val description: String? = null
)
