/*
 * Stores named favorite lists per playlist URL and category in favorite_lists, whose id is the
 * list_id that favorite_items rows point to. The category is written as the enum name and read
 * back with valueOf, so both must agree. Reads join the item table to report each list's channel
 * count.
 */
package com.brilato.coldplayer.data.db.dao

import android.content.ContentValues
import com.brilato.coldplayer.data.db.ColdPlayerDbHelper
import com.brilato.coldplayer.data.playlist.model.ChannelCategory
import com.brilato.coldplayer.data.playlist.model.FavoriteList

class FavoriteListsDao(private val db: ColdPlayerDbHelper) {

    /**
     * The LEFT JOIN with GROUP BY fl.id keeps lists that have no items, whose COUNT(fi.id) is 0
     * because COUNT skips NULL ids.
     */
    fun getAll(playlistUrl: String, category: ChannelCategory): List<FavoriteList> {
        val result = mutableListOf<FavoriteList>()
        db.readableDatabase.rawQuery(
            "SELECT fl.id, fl.playlist_url, fl.category, fl.name, fl.sort_order, COUNT(fi.id) AS cnt " +
                "FROM favorite_lists fl LEFT JOIN favorite_items fi ON fi.list_id = fl.id " +
                "WHERE fl.playlist_url = ? AND fl.category = ? GROUP BY fl.id " +
                "ORDER BY fl.sort_order ASC, fl.created_at ASC",
            arrayOf(playlistUrl, category.name)
        ).use { c ->
            while (c.moveToNext()) {
                result += FavoriteList(
                    id          = c.getInt(0),
                    playlistUrl = c.getString(1),
                    category    = ChannelCategory.valueOf(c.getString(2)),
                    name        = c.getString(3),
                    sortOrder   = c.getInt(4),
                    channelCount = c.getInt(5)
                )
            }
        }
        return result
    }

    fun count(playlistUrl: String, category: ChannelCategory): Int =
        db.readableDatabase.rawQuery(
            "SELECT COUNT(*) FROM favorite_lists WHERE playlist_url = ? AND category = ?",
            arrayOf(playlistUrl, category.name)
        ).use { c -> if (c.moveToFirst()) c.getInt(0) else 0 }

    /**
     * Returns the new row id narrowed to Int; insertOrThrow throws SQLException instead of
     * returning -1 on failure.
     */
    fun insert(playlistUrl: String, category: ChannelCategory, name: String, sortOrder: Int = 0): Int {
        val cv = ContentValues().apply {
            put("playlist_url", playlistUrl)
            put("category",     category.name)
            put("name",         name)
            put("sort_order",   sortOrder)
            // Milliseconds since the epoch, used only as the secondary sort key in getAll.
            put("created_at",   System.currentTimeMillis())
        }
        return db.writableDatabase.insertOrThrow("favorite_lists", null, cv).toInt()
    }

    fun rename(id: Int, newName: String) {
        val cv = ContentValues().apply { put("name", newName) }
        db.writableDatabase.update("favorite_lists", cv, "id = ?", arrayOf(id.toString()))
    }

    /**
     * This statement touches only the favorite_lists row, not the list's rows in favorite_items.
     */
    fun delete(id: Int) {
        db.writableDatabase.delete("favorite_lists", "id = ?", arrayOf(id.toString()))
    }
}
