/*
 * Fetches the current EPG programme titles for the channels in pages of 200 and hands them to the
 * fragment's channel adapter. Channels with a blank title are left out. The first page goes
 * through submitProgramTitles, and each later page goes through addProgramTitles.
 */
package com.brilato.coldplayer.ui.livetv

import android.util.Log

import com.brilato.coldplayer.ColdPlayerApp
import com.brilato.coldplayer.data.playlist.model.Channel

/**
 * Lädt aktuelle EPG-Sendungen für Kanäle und aktualisiert den ChannelAdapter.
 */
suspend fun loadChannelPrograms(app: ColdPlayerApp, channels: List<Channel>, fragment: LiveTvFragment) {
    // This is both the page size and the step between offsets. For example, 450 channels are read
    // at offsets 0, 200 and 400.
    val initialLimit = 200

    // Erste Batch laden
    val (firstBatch, hasMore) = app.epgRepository.getCurrentProgramsBatchPaged(channels, 0, initialLimit)
    val initialTitles = mutableMapOf<Long, String>()
    for ((channelId, program) in firstBatch) {
        if (program.title.isNotBlank()) {
            initialTitles[channelId] = program.title
        }
    }
    Log.d("ColdPlayer/EPG", "loadChannelPrograms: ${initialTitles.size} Sendungsnamen (erste ${minOf(channels.size, initialLimit)} Kanaele)")
    fragment.chAdapter.submitProgramTitles(initialTitles)

    // Restliche Channels nachladen (nur wenn mehr da sind)
    var offset = initialLimit
    // The loop runs only while the repository reports more results and the offset is still inside
    // the channel list.
    while (hasMore && offset < channels.size) {
        val (batch, moreAvailable) = app.epgRepository.getCurrentProgramsBatchPaged(channels, offset, initialLimit)
        val batchTitles = mutableMapOf<Long, String>()
        for ((channelId, program) in batch) {
            if (program.title.isNotBlank()) {
                batchTitles[channelId] = program.title
            }
        }
        // Pages that produce no titles skip the adapter call.
        if (batchTitles.isNotEmpty()) {
            fragment.chAdapter.addProgramTitles(batchTitles)
        }
        offset += initialLimit
        // After each page the same stop conditions are checked again, using the flag returned by
        // this page.
        if (!moreAvailable || offset >= channels.size) break
    }
}
