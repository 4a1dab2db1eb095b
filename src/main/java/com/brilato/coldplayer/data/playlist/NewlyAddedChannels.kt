/*
 * Loads the channels of one category that the DAO reports as added since a cutoff windowDays back,
 * on the IO dispatcher, mapped to domain models.
 */
package com.brilato.coldplayer.data.playlist

import com.brilato.coldplayer.data.playlist.model.Channel
import com.brilato.coldplayer.data.playlist.model.ChannelCategory

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Returns newly added channels for a category within the given days window. */
suspend fun PlaylistRepository.getNewlyAdded(
    playlistUrl: String,
    category: ChannelCategory,
    windowDays: Int = 30,
    limit: Int = 500,
): List<Channel> = withContext(Dispatchers.IO) {
    // The cutoff is in epoch seconds: windowDays 30 subtracts 2,592,000 seconds, and the 24L keeps
    // the product Long.
    val sinceSeconds = System.currentTimeMillis() / 1000 - windowDays * 24L * 60L * 60L
    channelDao
        .getNewlyAdded(playlistUrl, category.name, sinceSeconds, limit)
        .map { it.toDomain() }
}
