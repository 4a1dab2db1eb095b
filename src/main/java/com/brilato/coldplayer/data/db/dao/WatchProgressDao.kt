/*
 * Stores and reads playback positions in the SQLite table watch_progress, keyed by playlist URL,
 * channel number and episode id. An empty episode id marks a channel-level row, and a non-empty
 * one marks an episode row. upsert writes a row stamped with the current time, and the readers map
 * cursor rows back into Progress values, with the list readers ordering newest first by
 * last_watched_at. Deletion works at three scopes: one row, the episode rows of a channel, or a
 * whole playlist.
 */
package com.brilato.coldplayer.data.db.dao

import android.content.ContentValues
import com.brilato.coldplayer.data.db.ColdPlayerDbHelper

/**
 * Holds no state besides the helper, and fetches readableDatabase or writableDatabase afresh on
 * each call.
 */
class WatchProgressDao(private val db: ColdPlayerDbHelper) {

    /**
     * One row of watch_progress, where episodeId defaults to the empty string used for
     * channel-level rows.
     */
    data class Progress(
        val playlistUrl: String,
        val channelNumber: Int,
        val episodeId: String = "",
        val positionMs: Long,
        val durationMs: Long,
        val lastWatchedAt: Long,
    ) {
        /**
         * Position divided by duration, clamped to 0..1. For example, 30000 of 120000 gives 0.25,
         * and 130000 of 120000 clamps to 1.0. A durationMs of zero or less gives 0 instead of
         * dividing.
         */
        val fraction: Float get() =
            if (durationMs > 0) (positionMs.toFloat() / durationMs).coerceIn(0f, 1f) else 0f
    }

    /**
     * Matches all three keys exactly, with channelNumber bound as text because selection arguments
     * are strings. The default episodeId reads the channel-level row. Returns null when nothing
     * matches, and reads only the first row.
     */
    fun get(playlistUrl: String, channelNumber: Int, episodeId: String = ""): Progress? {
        db.readableDatabase.query(
            "watch_progress", null,
            "playlist_url = ? AND channel_number = ? AND episode_id = ?",
            arrayOf(playlistUrl, channelNumber.toString(), episodeId),
            null, null, null
        ).use { c ->
            if (!c.moveToFirst()) return null
            return Progress(
                playlistUrl    = c.getString(c.getColumnIndexOrThrow("playlist_url")),
                channelNumber  = c.getInt(c.getColumnIndexOrThrow("channel_number")),
                episodeId      = c.getString(c.getColumnIndexOrThrow("episode_id")),
                positionMs     = c.getLong(c.getColumnIndexOrThrow("position_ms")),
                durationMs     = c.getLong(c.getColumnIndexOrThrow("duration_ms")),
                lastWatchedAt  = c.getLong(c.getColumnIndexOrThrow("last_watched_at")),
            )
        }
    }

    /** Returns all episode-level progress entries for the given series. */
    fun getEpisodes(playlistUrl: String, channelNumber: Int): List<Progress> {
        val result = mutableListOf<Progress>()
        // The episode_id != '' filter leaves out the channel-level row, so only episode rows come
        // back, newest first.
        db.readableDatabase.query(
            "watch_progress", null,
            "playlist_url = ? AND channel_number = ? AND episode_id != ''",
            arrayOf(playlistUrl, channelNumber.toString()),
            null, null, "last_watched_at DESC"
        ).use { c ->
            while (c.moveToNext()) {
                result.add(Progress(
                    playlistUrl    = c.getString(c.getColumnIndexOrThrow("playlist_url")),
                    channelNumber  = c.getInt(c.getColumnIndexOrThrow("channel_number")),
                    episodeId      = c.getString(c.getColumnIndexOrThrow("episode_id")),
                    positionMs     = c.getLong(c.getColumnIndexOrThrow("position_ms")),
                    durationMs     = c.getLong(c.getColumnIndexOrThrow("duration_ms")),
                    lastWatchedAt  = c.getLong(c.getColumnIndexOrThrow("last_watched_at")),
                ))
            }
        }
        return result
    }

    /**
     * The caller cannot choose last_watched_at, because it is always set to
     * System.currentTimeMillis(). Leaving episodeId out writes the channel-level row.
     */
    fun upsert(
        playlistUrl: String,
        channelNumber: Int,
        positionMs: Long,
        durationMs: Long,
        episodeId: String = "",
    ) {
        val cv = ContentValues().apply {
            put("playlist_url",    playlistUrl)
            put("channel_number",  channelNumber)
            put("episode_id",      episodeId)
            put("position_ms",     positionMs)
            put("duration_ms",     durationMs)
            put("last_watched_at", System.currentTimeMillis())
        }
        // CONFLICT_REPLACE makes a row that clashes on a unique constraint replace the existing
        // one. The returned row id, or -1 on failure, is ignored.
        db.writableDatabase.insertWithOnConflict(
            "watch_progress", null, cv,
            android.database.sqlite.SQLiteDatabase.CONFLICT_REPLACE
        )
    }

    /**
     * Removes only the row matching all three keys and does nothing if none matches. With the
     * default episodeId, it removes the channel-level row and leaves that channel's episode rows
     * in place.
     */
    fun delete(playlistUrl: String, channelNumber: Int, episodeId: String = "") {
        db.writableDatabase.delete(
            "watch_progress",
            "playlist_url = ? AND channel_number = ? AND episode_id = ?",
            arrayOf(playlistUrl, channelNumber.toString(), episodeId),
        )
    }

    /** Deletes all episode-level entries for the given series. */
    fun deleteEpisodes(playlistUrl: String, channelNumber: Int) {
        // Keeps the channel-level row (empty episode_id) while dropping every episode row of the
        // channel.
        db.writableDatabase.delete(
            "watch_progress",
            "playlist_url = ? AND channel_number = ? AND episode_id != ''",
            arrayOf(playlistUrl, channelNumber.toString()),
        )
    }

    /**
     * Removes every row of the playlist, whatever its channel or episode.
     */
    fun deleteAll(playlistUrl: String) {
        db.writableDatabase.delete(
            "watch_progress",
            "playlist_url = ?",
            arrayOf(playlistUrl),
        )
    }

    /** Returns progress entries of the given playlist watched at or after [sinceMs]. */
    fun getRecent(playlistUrl: String, sinceMs: Long): List<Progress> {
        val result = mutableListOf<Progress>()
        // The bound is inclusive, so a row stamped exactly at sinceMs is returned.
        db.readableDatabase.query(
            "watch_progress",
            arrayOf("playlist_url", "channel_number", "episode_id", "position_ms", "duration_ms", "last_watched_at"),
            "playlist_url = ? AND last_watched_at >= ?",
            arrayOf(playlistUrl, sinceMs.toString()),
            null, null, "last_watched_at DESC"
        ).use { c ->
            while (c.moveToNext()) {
                result.add(Progress(
                    playlistUrl    = c.getString(c.getColumnIndexOrThrow("playlist_url")),
                    channelNumber  = c.getInt(c.getColumnIndexOrThrow("channel_number")),
                    episodeId      = c.getString(c.getColumnIndexOrThrow("episode_id")),
                    positionMs     = c.getLong(c.getColumnIndexOrThrow("position_ms")),
                    durationMs     = c.getLong(c.getColumnIndexOrThrow("duration_ms")),
                    lastWatchedAt  = c.getLong(c.getColumnIndexOrThrow("last_watched_at")),
                ))
            }
        }
        return result
    }

    /** Returns all progress entries for the given playlist. */
    fun getAll(playlistUrl: String): List<Progress> {
        val result = mutableListOf<Progress>()
        db.readableDatabase.query(
            "watch_progress",
            arrayOf("playlist_url", "channel_number", "episode_id", "position_ms", "duration_ms", "last_watched_at"),
            "playlist_url = ?",
            arrayOf(playlistUrl),
            null, null, "last_watched_at DESC"
        ).use { c ->
            while (c.moveToNext()) {
                result.add(Progress(
                    playlistUrl    = c.getString(c.getColumnIndexOrThrow("playlist_url")),
                    channelNumber  = c.getInt(c.getColumnIndexOrThrow("channel_number")),
                    episodeId      = c.getString(c.getColumnIndexOrThrow("episode_id")),
                    positionMs     = c.getLong(c.getColumnIndexOrThrow("position_ms")),
                    durationMs     = c.getLong(c.getColumnIndexOrThrow("duration_ms")),
                    lastWatchedAt  = c.getLong(c.getColumnIndexOrThrow("last_watched_at")),
                ))
            }
        }
        return result
    }

    /** Returns progress entries for the specified channel numbers, queried in chunks of 200. */
    fun getForChannels(playlistUrl: String, channelNumbers: List<Int>): List<Progress> {
        // Returning early avoids building an empty IN () list, which would not be valid SQL.
        if (channelNumbers.isEmpty()) return emptyList()
        val result = mutableListOf<Progress>()
        // Each chunk runs as its own query, which keeps the bound parameters per query at 201 or
        // fewer. For example, 450 channels give chunks of 200, 200 and 50, so three queries run.
        // The DESC ordering holds only within a chunk, so the combined list is not sorted by time
        // overall. A channel number repeated in different chunks yields its rows twice.
        channelNumbers.chunked(200).forEach { chunk ->
            val placeholders = chunk.joinToString(",") { "?" }
            db.readableDatabase.query(
                "watch_progress",
                arrayOf("playlist_url", "channel_number", "episode_id", "position_ms", "duration_ms", "last_watched_at"),
                "playlist_url = ? AND channel_number IN ($placeholders)",
                arrayOf(playlistUrl) + chunk.map { it.toString() }.toTypedArray(),
                null, null, "last_watched_at DESC"
            ).use { c ->
                while (c.moveToNext()) {
                    result.add(Progress(
                        playlistUrl    = c.getString(c.getColumnIndexOrThrow("playlist_url")),
                        channelNumber  = c.getInt(c.getColumnIndexOrThrow("channel_number")),
                        episodeId      = c.getString(c.getColumnIndexOrThrow("episode_id")),
                        positionMs     = c.getLong(c.getColumnIndexOrThrow("position_ms")),
                        durationMs     = c.getLong(c.getColumnIndexOrThrow("duration_ms")),
                        lastWatchedAt  = c.getLong(c.getColumnIndexOrThrow("last_watched_at")),
                    ))
                }
            }
        }
        // Returns the rows from every chunk in chunk order, or an empty list when no channel has
        // progress.
        return result
    }
}
