/*
 * Reads and writes programme guide entries in the epg_programs table, keyed by channel id with
 * start and stop times in milliseconds. Single lookups for the current or next programme go
 * through querySingle and load every column. Window and batch queries select five columns and
 * build entities with mapRowLight, leaving description null until getDescription loads it by id.
 * Writes are deleteAll, which empties the table, and insertAll, which adds a list in one
 * transaction.
 */
package com.brilato.coldplayer.data.db.dao

import android.content.ContentValues
import android.database.Cursor
import android.util.Log
import com.brilato.coldplayer.data.db.ColdPlayerDbHelper
import com.brilato.coldplayer.data.db.entity.EpgProgramEntity

class EpgDao(private val db: ColdPlayerDbHelper) {

    /**
     * Matches a programme running at nowMs, with start inclusive and stop exclusive; if several
     * overlap, the latest start wins. Example: rows 100–200 and 150–300 at nowMs 160 return
     * 150–300.
     */
    fun getCurrentProgram(channelId: String, nowMs: Long): EpgProgramEntity? =
        querySingle(
            "channel_id = ? AND start <= ? AND stop > ?",
            arrayOf(channelId, nowMs.toString(), nowMs.toString()),
            orderBy = "start DESC"
        )

    /**
     * The earliest programme starting strictly after nowMs; one starting exactly at nowMs counts
     * as current.
     */
    fun getNextProgram(channelId: String, nowMs: Long): EpgProgramEntity? =
        querySingle(
            "channel_id = ? AND start > ?",
            arrayOf(channelId, nowMs.toString()),
            orderBy = "start ASC"
        )

    /** Alle Sendungen im Zeitfenster laden ohne description. */
    fun getProgramsInWindow(channelId: String, fromMs: Long, toMs: Long): List<EpgProgramEntity> {
        val result = mutableListOf<EpgProgramEntity>()
        val cols = arrayOf("_id", "channel_id", "title", "start", "stop")
        // Overlap test: for fromMs 1000 and toMs 2000, a programme 500–1001 is included, while
        // 500–1000 and 2000–2500 are not.
        db.readableDatabase.query(
            "epg_programs",
            cols,
            "channel_id = ? AND stop > ? AND start < ?",
            arrayOf(channelId, fromMs.toString(), toMs.toString()),
            null, null, "start"
        ).use { cursor ->
            while (cursor.moveToNext()) result += mapRowLight(cursor)
        }
        return result
    }

    /** Beschreibung einer einzelnen Sendung nachladen. */
    fun getDescription(programId: Long): String? =
        db.readableDatabase.query(
            "epg_programs", arrayOf("description"),
            "_id = ?", arrayOf(programId.toString()), null, null, null, "1"
        ).use { if (it.moveToFirst()) it.getString(0) else null }

    /**
     * Batch-Lookup: aktuelle Sendung für mehrere Kanäle auf einmal laden.
     *
     * @param channelIds IDs der Kanäle
     * @param nowMs Aktuelle Zeit in Millisekunden
     * @return Map von Channel-ID → EpgProgramEntity der aktuellen Sendung
     */
    fun getCurrentProgramsBatch(channelIds: Collection<String>, nowMs: Long): Map<String, EpgProgramEntity> {
        // Returning here also avoids building an empty IN () list.
        if (channelIds.isEmpty()) return emptyMap()
        Log.d("ColdPlayer/EPG", "getCurrentProgramsBatch: ${channelIds.size} channelIds, nowMs=$nowMs")

        val result = mutableMapOf<String, EpgProgramEntity>()

        // Chunks of 200 bound the number of parameters per statement; each chunk binds its ids,
        // then nowMs twice, matching the IN list, start <= ? and stop > ?.
        channelIds.chunked(200).forEach { chunk ->
            val placeholders = chunk.joinToString(",") { "?" }
            val args = (chunk + listOf(nowMs.toString(), nowMs.toString())).toTypedArray()

            // For each channel, the subquery picks the latest start among programmes running at
            // nowMs, and the join fetches the full row. Channels with nothing running are absent
            // from the map.
            db.readableDatabase.rawQuery(
                """SELECT e._id, e.channel_id, e.title, e.start, e.stop FROM epg_programs e
                   INNER JOIN (
                       SELECT channel_id, MAX(start) as max_start
                       FROM epg_programs
                       WHERE channel_id IN ($placeholders)
                         AND start <= ?
                         AND stop > ?
                       GROUP BY channel_id
                   ) latest ON e.channel_id = latest.channel_id
                            AND e.start = latest.max_start""",
                args
            ).use { cursor ->
                while (cursor.moveToNext()) {
                    val program = mapRowLight(cursor)
                    // If two rows share a channel and start, the map keeps the one read last.
                    result[program.channelId] = program
                }
            }
        }

        Log.d("ColdPlayer/EPG", "getCurrentProgramsBatch: ${result.size} Ergebnisse aus DB")
        return result
    }

    // ── Schreib-Methoden ─────────────────────────────────────────────────────

    fun deleteAll() {
        db.writableDatabase.delete("epg_programs", null, null)
    }

    fun insertAll(programs: List<EpgProgramEntity>) {
        val db = db.writableDatabase
        db.beginTransaction()
        try {
            for (program in programs) {
                val values = ContentValues().apply {
                    put("channel_id", program.channelId)
                    put("title", program.title)
                    put("start", program.start)
                    put("stop", program.stop)
                    put("description", program.description)
                }
                // A failed insert throws, so setTransactionSuccessful is skipped and the whole
                // list rolls back; _id is not set here.
                db.insertOrThrow("epg_programs", null, values)
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    fun countAll(): Int =
        db.readableDatabase.rawQuery("SELECT COUNT(*) FROM epg_programs", null)
            .use { if (it.moveToFirst()) it.getInt(0) else 0 }

    // ── Hilfsmethoden ────────────────────────────────────────────────────────

    private fun querySingle(
        selection: String,
        selectionArgs: Array<String>,
        orderBy: String
    ): EpgProgramEntity? {
        // Null columns load every column, so mapRow can read description.
        return db.readableDatabase.query(
            "epg_programs", null,
            selection, selectionArgs,
            null, null, orderBy, "1"
        ).use { cursor ->
            if (cursor.moveToFirst()) mapRow(cursor) else null
        }
    }

    /**
     * getColumnIndexOrThrow throws on a missing column, so the cursor must include description.
     */
    private fun mapRow(cursor: Cursor): EpgProgramEntity = EpgProgramEntity(
        id          = cursor.getLong(cursor.getColumnIndexOrThrow("_id")),
        channelId   = cursor.getString(cursor.getColumnIndexOrThrow("channel_id")),
        title       = cursor.getString(cursor.getColumnIndexOrThrow("title")),
        start       = cursor.getLong(cursor.getColumnIndexOrThrow("start")),
        stop        = cursor.getLong(cursor.getColumnIndexOrThrow("stop")),
        description = cursor.getString(cursor.getColumnIndexOrThrow("description"))
    )

    /**
     * Reads only the five columns that the window and batch queries select.
     */
    private fun mapRowLight(cursor: Cursor): EpgProgramEntity = EpgProgramEntity(
        id          = cursor.getLong(cursor.getColumnIndexOrThrow("_id")),
        channelId   = cursor.getString(cursor.getColumnIndexOrThrow("channel_id")),
        title       = cursor.getString(cursor.getColumnIndexOrThrow("title")),
        start       = cursor.getLong(cursor.getColumnIndexOrThrow("start")),
        stop        = cursor.getLong(cursor.getColumnIndexOrThrow("stop")),
        description = null   // nicht geladen – nach Bedarf via getDescription() nachladen
    )
}
