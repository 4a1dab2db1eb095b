package com.brilato.coldplayer.data.vod

import android.content.Context
import com.brilato.coldplayer.data.db.AppDatabase
import com.brilato.coldplayer.data.db.dao.WatchProgressDao
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Async wrapper around [WatchProgressDao] that routes all queries through
 * [Dispatchers.IO] so callers can stay on the main thread.
 */
class WatchProgressRepository(context: Context) {

    /**
     * Only the application context is kept, so a repository that outlives an Activity does not
     * keep that Activity alive.
     */
    private val appContext = context.applicationContext

    // A fresh DAO over the shared database helper for each call.
    private val dao: WatchProgressDao
        get() = WatchProgressDao(AppDatabase.getInstance(appContext))

    /**
     * Retrieves the cached watch progress for a given item.
     */
    suspend fun get(playlistUrl: String, channelNumber: Int, episodeId: String = "") = withContext(Dispatchers.IO) {
        // The dao getter is read inside the IO block, so AppDatabase.getInstance and building the
        // DAO also run off the caller's thread. Reading dao before withContext would move that
        // work back onto the caller.
        dao.get(playlistUrl, channelNumber, episodeId)
    }

    /**
     * Retrieves all cached episode progress entries for a given playlist and parent channel number.
     */
    suspend fun getEpisodes(playlistUrl: String, channelNumber: Int) = withContext(Dispatchers.IO) {
        dao.getEpisodes(playlistUrl, channelNumber)
    }

    /**
     * Retrieves all watch progress entries for the given playlist.
     */
    suspend fun getAll(playlistUrl: String) = withContext(Dispatchers.IO) {
        dao.getAll(playlistUrl)
    }

    /**
     * Retrieves only the watch progress entries whose channel numbers exist in the
     * provided list.
     */
    suspend fun getForChannels(playlistUrl: String, channelNumbers: List<Int>) =
        withContext(Dispatchers.IO) {
            dao.getForChannels(playlistUrl, channelNumbers)
        }

    /**
     * Retrieves watch progress entries saved since [sinceMs] for the given playlist.
     */
    suspend fun getRecent(playlistUrl: String, sinceMs: Long) =
        withContext(Dispatchers.IO) {
            dao.getRecent(playlistUrl, sinceMs)
        }

    /**
     * Upserts the watch progress for a given item.
     */
    suspend fun save(playlistUrl: String, channelNumber: Int, positionMs: Long, durationMs: Long, episodeId: String = ""): Unit = withContext(Dispatchers.IO) {

        // The declared Unit return type discards whatever the DAO call returns, so this signature
        // stays the same if the DAO's result type changes. delete, deleteEpisodes and deleteAll
        // work the same way.
        dao.upsert(playlistUrl, channelNumber, positionMs, durationMs, episodeId)
    }

    /**
     * Deletes the watch progress for a given item.
     */
    suspend fun delete(playlistUrl: String, channelNumber: Int, episodeId: String = ""): Unit = withContext(Dispatchers.IO) {
        dao.delete(playlistUrl, channelNumber, episodeId)
    }

    /**
     * Deletes all episode progress entries for a given series.
     */
    suspend fun deleteEpisodes(playlistUrl: String, channelNumber: Int): Unit = withContext(Dispatchers.IO) {
        dao.deleteEpisodes(playlistUrl, channelNumber)
    }

    /**
     * Deletes all watch progress entries for the given playlist.
     */
    suspend fun deleteAll(playlistUrl: String): Unit = withContext(Dispatchers.IO) {
        dao.deleteAll(playlistUrl)
    }
}
