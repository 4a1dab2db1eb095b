/*
 * Stores per-playlist visibility and pin state for channel categories in the SQLite table
 * category_settings, one row per playlist URL, category type and category name. Each suspend
 * method moves its database work to Dispatchers.IO, so callers can use it from the main thread.
 * Hide and pin flags live side by side in the same row. Both setters update that row first and
 * insert only when nothing matched. Pins are ordered by pin_order, which setPinned hands out by
 * counting up from the largest value seen so far.
 */
package com.brilato.coldplayer.data.playlist

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import com.brilato.coldplayer.data.db.ColdPlayerDbHelper
import com.brilato.coldplayer.data.playlist.model.ChannelCategory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Every query keys the category type by the enum constant's name, so renaming a ChannelCategory
 * constant leaves its stored rows unmatched.
 */
class CategorySettingsRepository(
    private val dbHelper: ColdPlayerDbHelper
) {
    /**
     * Takes the application context so the helper does not keep an Activity or other short-lived
     * context alive.
     */
    constructor(context: Context) : this(ColdPlayerDbHelper(context.applicationContext))

    /**
     * Returns the names marked hidden for one playlist and type; a name with no row counts as
     * visible, and the set collapses any duplicate names.
     */
    suspend fun getHiddenNames(
        playlistUrl: String,
        categoryType: ChannelCategory
    ): Set<String> = withContext(Dispatchers.IO) {
        val db = dbHelper.readableDatabase
        val result = mutableSetOf<String>()
        db.query(
            "category_settings",
            arrayOf("category_name"),
            "playlist_url = ? AND category_type = ? AND is_hidden = 1",
            arrayOf(playlistUrl, categoryType.name),
            null, null, null
        ).use { cursor ->
            while (cursor.moveToNext()) {
                result.add(cursor.getString(0))
            }
        }
        return@withContext result
    }

    /**
     * Updating first leaves an existing row's pin fields untouched. A new row is inserted only
     * when the update changed zero rows.
     */
    suspend fun setHidden(
        playlistUrl: String,
        categoryType: ChannelCategory,
        categoryName: String,
        hidden: Boolean
    ) = withContext(Dispatchers.IO) {
        val db = dbHelper.writableDatabase
        val values = ContentValues().apply {
            put("playlist_url", playlistUrl)
            put("category_type", categoryType.name)
            put("category_name", categoryName)
            put("is_hidden", if (hidden) 1 else 0)
        }
        val updateValues = ContentValues().apply {
            put("is_hidden", if (hidden) 1 else 0)
        }
        val updated = db.update(
            "category_settings",
            updateValues,
            "playlist_url = ? AND category_type = ? AND category_name = ?",
            arrayOf(playlistUrl, categoryType.name, categoryName)
        )
        if (updated == 0) {
            db.insertWithOnConflict(
                "category_settings",
                null,
                values,
                SQLiteDatabase.CONFLICT_REPLACE
            )
        }
    }

    /**
     * Gives pinned names by ascending pin_order, so the earliest pinned name comes first.
     */
    suspend fun getPinnedNamesOrdered(
        playlistUrl: String,
        categoryType: ChannelCategory
    ): List<String> = withContext(Dispatchers.IO) {
        val db = dbHelper.readableDatabase
        val result = mutableListOf<String>()
        db.query(
            "category_settings",
            arrayOf("category_name"),
            "playlist_url = ? AND category_type = ? AND is_pinned = 1",
            arrayOf(playlistUrl, categoryType.name),
            null, null, "pin_order ASC"
        ).use { cursor ->
            while (cursor.moveToNext()) {
                result.add(cursor.getString(0))
            }
        }
        return@withContext result
    }

    suspend fun setPinned(
        playlistUrl: String,
        categoryType: ChannelCategory,
        categoryName: String
    ) = withContext(Dispatchers.IO) {
        val db = dbHelper.writableDatabase
        // MAX spans every row for this playlist and type, pinned or not. With pins at 1 and 2 the
        // next pin gets 3, and unpinning does not lower the maximum, so the numbers keep growing.
        val currentMax = db.query(
            "category_settings",
            arrayOf("MAX(pin_order)"),
            "playlist_url = ? AND category_type = ?",
            arrayOf(playlistUrl, categoryType.name),
            null, null, null
        ).use { cursor ->
            if (cursor.moveToFirst()) cursor.getInt(0) else 0
        }
        val nextOrder = currentMax + 1
        val values = ContentValues().apply {
            put("playlist_url", playlistUrl)
            put("category_type", categoryType.name)
            put("category_name", categoryName)
            put("is_pinned", 1)
            // Re-pinning a name that is already pinned also takes this new order, which moves it
            // to the end of the pinned list.
            put("pin_order", nextOrder)
        }
        val updateValues = ContentValues().apply {
            put("is_pinned", 1)
            put("pin_order", nextOrder)
        }
        val updated = db.update(
            "category_settings",
            updateValues,
            "playlist_url = ? AND category_type = ? AND category_name = ?",
            arrayOf(playlistUrl, categoryType.name, categoryName)
        )
        if (updated == 0) {
            db.insertWithOnConflict(
                "category_settings",
                null,
                values,
                SQLiteDatabase.CONFLICT_REPLACE
            )
        }
    }

    /**
     * Does not insert a row and does not renumber the remaining pins, so gaps in pin_order stay.
     * It returns the number of rows changed, which is 0 when the name had no row.
     */
    suspend fun unsetPinned(
        playlistUrl: String,
        categoryType: ChannelCategory,
        categoryName: String
    ): Int = withContext(Dispatchers.IO) {
        val db = dbHelper.writableDatabase
        val values = ContentValues().apply {
            put("is_pinned", 0)
            put("pin_order", 0)
        }
        return@withContext db.update(
            "category_settings",
            values,
            "playlist_url = ? AND category_type = ? AND category_name = ?",
            arrayOf(playlistUrl, categoryType.name, categoryName)
        )
    }

    /**
     * Returns false when no row exists. If several rows matched, only the first is read.
     */
    suspend fun isPinned(
        playlistUrl: String,
        categoryType: ChannelCategory,
        categoryName: String
    ): Boolean = withContext(Dispatchers.IO) {
        val db = dbHelper.readableDatabase
        db.query(
            "category_settings",
            arrayOf("is_pinned"),
            "playlist_url = ? AND category_type = ? AND category_name = ?",
            arrayOf(playlistUrl, categoryType.name, categoryName),
            null, null, null
        ).use { cursor ->
            return@withContext cursor.moveToFirst() && cursor.getInt(0) == 1
        }
    }

    /**
     * Like isPinned, returns false when no row exists. The hidden flag is independent of the pin
     * flag in the same row.
     */
    suspend fun isHidden(
        playlistUrl: String,
        categoryType: ChannelCategory,
        categoryName: String
    ): Boolean = withContext(Dispatchers.IO) {
        val db = dbHelper.readableDatabase
        db.query(
            "category_settings",
            arrayOf("is_hidden"),
            "playlist_url = ? AND category_type = ? AND category_name = ?",
            arrayOf(playlistUrl, categoryType.name, categoryName),
            null, null, null
        ).use { cursor ->
            return@withContext cursor.moveToFirst() && cursor.getInt(0) == 1
        }
    }
}
