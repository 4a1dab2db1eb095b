/*
 * Carries parsed programmes, channel display names and parse counters from XmltvParser to callers.
 */
package com.brilato.coldplayer.data.epg.parser

import com.brilato.coldplayer.data.epg.model.EpgProgram

data class XmltvResult(
    val programs: List<EpgProgram>,
    val channelDisplayNames: Map<String, List<String>>,
    val totalProgrammes: Int,
    val skippedEmptyChannel: Int,
    val uniqueChannelIds: Int
)
