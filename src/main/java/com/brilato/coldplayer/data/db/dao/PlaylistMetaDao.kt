/*
 * Reads and writes rows of the playlist_meta table, turning each row into a PlaylistMetaEntity and
 * each entity back into column values. getByUrl, getByServerId and getAll each repeat the same row
 * mapping. insertOrUpdate writes an entity keyed by url in two steps: an insert that is ignored on
 * conflict, then an update of the row with that url. The columns expDate, server_id and
 * output_format are looked up with getColumnIndex and become null when the column is missing from
 * the cursor, while every other column must exist or getColumnIndexOrThrow throws.
 */
package com.brilato.coldplayer.data.db.dao

import android.content.ContentValues
import android.database.Cursor

import com.brilato.coldplayer.data.db.ColdPlayerDbHelper
import com.brilato.coldplayer.data.db.entity.PlaylistMetaEntity

class PlaylistMetaDao(private val db: ColdPlayerDbHelper) {

    /**
     * Maps only the first row the cursor yields and returns null when no row has this url.
     */
    fun getByUrl(url: String): PlaylistMetaEntity? {
        val cursor = db.readableDatabase.query(
            "playlist_meta",
            null,
            "url = ?",
            arrayOf(url),
            null, null, null
        )
        // use closes the cursor when the block ends, including when a column lookup throws.
        return cursor.use { c ->
            if (c.moveToFirst()) {
                // A NULL epgUrls is turned into an empty string. For expDate, getColumnIndex gives
                // -1 when the column is absent, so takeIf drops it and the field is null; a
                // present column holding NULL also gives null, and only a stored number reaches
                // getLong.
                PlaylistMetaEntity(
                    url = c.getString(c.getColumnIndexOrThrow("url")),
                    name = c.getString(c.getColumnIndexOrThrow("name")),
                    epgUrls = c.getString(c.getColumnIndexOrThrow("epgUrls")) ?: "",
                    lastUpdated = c.getLong(c.getColumnIndexOrThrow("lastUpdated")),
                    xtreamHost = c.getString(c.getColumnIndexOrThrow("xtreamHost")),
                    xtreamUsername = c.getString(c.getColumnIndexOrThrow("xtreamUsername")),
                    xtreamPassword = c.getString(c.getColumnIndexOrThrow("xtreamPassword")),
                    xtreamBaseUrl = c.getString(c.getColumnIndexOrThrow("xtreamBaseUrl")),
                    etag = c.getString(c.getColumnIndexOrThrow("etag")),
                    lastModified = c.getString(c.getColumnIndexOrThrow("lastModified")),
                    expDate = c.getColumnIndex("expDate").takeIf { it >= 0 }?.let { if (c.isNull(it)) null else c.getLong(it) },
                    serverId = c.getColumnIndex("server_id").takeIf { it >= 0 }?.let { if (c.isNull(it)) null else c.getString(it) },
                    outputFormat = c.getColumnIndex("output_format").takeIf { it >= 0 }?.let { if (c.isNull(it)) null else c.getString(it) }
                )
            } else null
        }
    }

    /**
     * Same mapping as getByUrl, matched on server_id, and only the first matching row is returned.
     * The selection names server_id directly, so this query needs that column to exist even though
     * the mapping tolerates its absence.
     */
    fun getByServerId(serverId: String): PlaylistMetaEntity? {
        val cursor = db.readableDatabase.query(
            "playlist_meta",
            null,
            "server_id = ?",
            arrayOf(serverId),
            null, null, null
        )
        return cursor.use { c ->
            if (c.moveToFirst()) {
                PlaylistMetaEntity(
                    url = c.getString(c.getColumnIndexOrThrow("url")),
                    name = c.getString(c.getColumnIndexOrThrow("name")),
                    epgUrls = c.getString(c.getColumnIndexOrThrow("epgUrls")) ?: "",
                    lastUpdated = c.getLong(c.getColumnIndexOrThrow("lastUpdated")),
                    xtreamHost = c.getString(c.getColumnIndexOrThrow("xtreamHost")),
                    xtreamUsername = c.getString(c.getColumnIndexOrThrow("xtreamUsername")),
                    xtreamPassword = c.getString(c.getColumnIndexOrThrow("xtreamPassword")),
                    xtreamBaseUrl = c.getString(c.getColumnIndexOrThrow("xtreamBaseUrl")),
                    etag = c.getString(c.getColumnIndexOrThrow("etag")),
                    lastModified = c.getString(c.getColumnIndexOrThrow("lastModified")),
                    expDate = c.getColumnIndex("expDate").takeIf { it >= 0 }?.let { if (c.isNull(it)) null else c.getLong(it) },
                    serverId = c.getColumnIndex("server_id").takeIf { it >= 0 }?.let { if (c.isNull(it)) null else c.getString(it) },
                    outputFormat = c.getColumnIndex("output_format").takeIf { it >= 0 }?.let { if (c.isNull(it)) null else c.getString(it) }
                )
            } else null
        }
    }

    /**
     * Callers get no result back, and the two writes are separate statements.
     */
    fun insertOrUpdate(meta: PlaylistMetaEntity) {
        val writableDb = db.writableDatabase
        // This set includes url, which the insert needs to create the row; the update below uses a
        // second set that omits it.
        val cv = ContentValues().apply {
            put("url", meta.url)
            put("name", meta.name)
            put("epgUrls", meta.epgUrls)
            put("lastUpdated", meta.lastUpdated)
            put("xtreamHost", meta.xtreamHost)
            put("xtreamUsername", meta.xtreamUsername)
            put("xtreamPassword", meta.xtreamPassword)
            put("xtreamBaseUrl", meta.xtreamBaseUrl)
            put("etag", meta.etag)
            put("lastModified", meta.lastModified)
            put("expDate", meta.expDate)
            put("server_id", meta.serverId)
            put("output_format", meta.outputFormat)
        }
        // Insert the row if it is new; an existing row is kept and updated below.
        writableDb.insertWithOnConflict("playlist_meta", null, cv, android.database.sqlite.SQLiteDatabase.CONFLICT_IGNORE)
        // url is left out because it is the match key. Every other column is overwritten, so a
        // null field in meta clears the stored value, except server_id: imports write meta without
        // it, and the server link must outlive them. For a row just inserted, this rewrites the
        // same values.
        val updateCv = ContentValues().apply {
            put("name", meta.name)
            put("epgUrls", meta.epgUrls)
            put("lastUpdated", meta.lastUpdated)
            put("xtreamHost", meta.xtreamHost)
            put("xtreamUsername", meta.xtreamUsername)
            put("xtreamPassword", meta.xtreamPassword)
            put("xtreamBaseUrl", meta.xtreamBaseUrl)
            put("etag", meta.etag)
            put("lastModified", meta.lastModified)
            put("expDate", meta.expDate)
            if (meta.serverId != null) put("server_id", meta.serverId)
            put("output_format", meta.outputFormat)
        }
        // The match is on url alone. If meta carries serverId null and the row already has one,
        // the stored server_id is kept while every other column takes the new values.
        writableDb.update("playlist_meta", updateCv, "url = ?", arrayOf(meta.url))
    }

    /**
     * Deletes every row whose url equals the argument. Nothing happens when no row matches.
     */
    fun deleteByUrl(url: String) {
        db.writableDatabase.delete("playlist_meta", "url = ?", arrayOf(url))
    }

    /**
     * Returns all rows with the most recent lastUpdated first, or an empty list when the table has
     * no rows.
     */
    fun getAll(): List<PlaylistMetaEntity> {
        val list = mutableListOf<PlaylistMetaEntity>()
        val cursor = db.readableDatabase.query(
            "playlist_meta",
            null, null, null, null, null, "lastUpdated DESC"
        )
        // moveToNext starts before the first row, so the loop visits each row once and stops after
        // the last.
        cursor.use { c ->
            while (c.moveToNext()) {
                list.add(
                    PlaylistMetaEntity(
                        url = c.getString(c.getColumnIndexOrThrow("url")),
                        name = c.getString(c.getColumnIndexOrThrow("name")),
                        epgUrls = c.getString(c.getColumnIndexOrThrow("epgUrls")) ?: "",
                        lastUpdated = c.getLong(c.getColumnIndexOrThrow("lastUpdated")),
                        xtreamHost = c.getString(c.getColumnIndexOrThrow("xtreamHost")),
                        xtreamUsername = c.getString(c.getColumnIndexOrThrow("xtreamUsername")),
                        xtreamPassword = c.getString(c.getColumnIndexOrThrow("xtreamPassword")),
                        xtreamBaseUrl = c.getString(c.getColumnIndexOrThrow("xtreamBaseUrl")),
                        etag = c.getString(c.getColumnIndexOrThrow("etag")),
                        lastModified = c.getString(c.getColumnIndexOrThrow("lastModified")),
                        expDate = c.getColumnIndex("expDate").takeIf { it >= 0 }?.let { if (c.isNull(it)) null else c.getLong(it) },
                        serverId = c.getColumnIndex("server_id").takeIf { it >= 0 }?.let { if (c.isNull(it)) null else c.getString(it) },
                        outputFormat = c.getColumnIndex("output_format").takeIf { it >= 0 }?.let { if (c.isNull(it)) null else c.getString(it) }
                    )
                )
            }
        }
        return list
    }
}
