/*
 * Keeps a persistent mapping from stream URL to channel number for each playlist in the
 * channel_numbers table, and deletes favourites that point at numbers being removed. Callers read
 * assignments with loadAll and maxNumber, add new ones through insertBatch, and prune them either
 * against an in-memory set of active URLs or against the channels table. Every write runs in one
 * transaction that is committed only when all its statements succeed.
 */
package com.brilato.coldplayer.data.db.dao

import com.brilato.coldplayer.data.db.ColdPlayerDbHelper

class ChannelNumberDao(private val db: ColdPlayerDbHelper) {

    /** Lädt alle gespeicherten Nummern für eine Playlist. streamUrl → channelNumber */
    fun loadAll(playlistUrl: String): Map<String, Int> {
        // Each row becomes one entry keyed by stream URL; a playlist with no stored numbers yields
        // an empty map.
        val result = mutableMapOf<String, Int>()
        db.readableDatabase.query(
            "channel_numbers", arrayOf("stream_url", "channel_number"),
            "playlist_url = ?", arrayOf(playlistUrl), null, null, null
        ).use { cursor ->
            while (cursor.moveToNext()) result[cursor.getString(0)] = cursor.getInt(1)
        }
        return result
    }

    /** Höchste bereits vergebene Kanalnummer für eine Playlist */
    fun maxNumber(playlistUrl: String): Int =
        db.readableDatabase.rawQuery(
            "SELECT MAX(channel_number) FROM channel_numbers WHERE playlist_url = ?",
            arrayOf(playlistUrl)
        ).use { cursor -> if (cursor.moveToFirst()) cursor.getInt(0) else 0 }

    /** Speichert neue Kanal-Nummern-Zuordnungen (INSERT OR IGNORE) */
    fun insertBatch(playlistUrl: String, entries: Map<String, Int>) {
        // With nothing to write, no transaction is opened.
        if (entries.isEmpty()) return
        val db = db.writableDatabase
        db.beginTransaction()
        try {
            // One compiled statement is reused for every entry, and clearBindings drops the
            // previous row's values first; INSERT OR IGNORE skips rows rejected by a table
            // constraint instead of aborting the batch.
            val stmt = db.compileStatement(
                "INSERT OR IGNORE INTO channel_numbers (playlist_url, stream_url, channel_number) VALUES (?,?,?)"
            )
            stmt.use {
                for ((url, num) in entries) {
                    stmt.clearBindings()
                    stmt.bindString(1, playlistUrl)
                    stmt.bindString(2, url)
                    stmt.bindLong(3, num.toLong())
                    stmt.executeInsert()
                }
            }
            // Reached only if every insert ran; otherwise endTransaction in finally rolls the
            // batch back.
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /** Entfernt Nummern für Kanäle, die nicht mehr in der Playlist vorhanden sind */
    fun deleteObsolete(playlistUrl: String, activeStreamUrls: Set<String>) {
        val existing = loadAll(playlistUrl)
        // Example: stored {a→1, b→2} with active {a} gives {b→2}, so favourites numbered 2 in this
        // playlist's lists are deleted, then the row for b.
        val obsolete = existing.filter { it.key !in activeStreamUrls }
        if (obsolete.isEmpty()) return
        val db = db.writableDatabase
        db.beginTransaction()
        try {
            for ((url, num) in obsolete) {
                // Favourite items refer to channels by number, so they are deleted by that number,
                // limited to this playlist's lists.
                db.execSQL(
                    "DELETE FROM favorite_items WHERE channel_number = ? AND list_id IN " +
                    "(SELECT id FROM favorite_lists WHERE playlist_url = ?)",
                    arrayOf(num.toString(), playlistUrl)
                )
                db.delete("channel_numbers", "playlist_url = ? AND stream_url = ?",
                    arrayOf(playlistUrl, url))
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Entfernt veraltete ChannelNumbers UND zugehörige verwaiste Favoriten-Einträge.
     * Prüft gegen die channels-Tabelle statt gegen eine geladene Kanalliste.
     */
    fun deleteObsoleteViaSql(playlistUrl: String) {
        val db = db.writableDatabase
        db.beginTransaction()
        // The favourites delete must run first: its subquery finds the obsolete numbers in
        // channel_numbers, which the second statement removes, so in reverse order it would find
        // none.
        try {
            // Zugehörige Favoriten-Einträge entfernen (wo Kanal nicht mehr in channels existiert)
            db.execSQL(
                """DELETE FROM favorite_items WHERE list_id IN (
                       SELECT id FROM favorite_lists WHERE playlist_url = ?
                   ) AND channel_number IN (
                       SELECT channel_number FROM channel_numbers
                       WHERE playlist_url = ?
                         AND stream_url NOT IN (SELECT streamUrl FROM channels WHERE playlistUrl = ?)
                   )""",
                arrayOf(playlistUrl, playlistUrl, playlistUrl)
            )
            // Veraltete ChannelNumbers entfernen
            db.execSQL(
                """DELETE FROM channel_numbers WHERE playlist_url = ?
                       AND stream_url NOT IN (SELECT streamUrl FROM channels WHERE playlistUrl = ?)""",
                arrayOf(playlistUrl, playlistUrl)
            )
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }
}
