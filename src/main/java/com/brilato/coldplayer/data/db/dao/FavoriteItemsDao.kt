/*
 * Stores which channels belong to each favorite list, as rows of favorite_items that tie a list_id
 * to a channel_number with an integer position giving the order within that list. New rows are
 * appended after the list's highest position, moveUp and moveDown swap positions with the nearest
 * neighbour, and reorderAll rewrites positions from a supplied order. Removals do not renumber, so
 * positions can have gaps, and neighbours are found by comparison rather than by position plus or
 * minus one. Lookups scoped to a playlist URL and category join favorite_lists on list_id, since
 * items carry only the list id.
 */
package com.brilato.coldplayer.data.db.dao

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import com.brilato.coldplayer.data.db.ColdPlayerDbHelper
import com.brilato.coldplayer.data.playlist.model.ChannelCategory

class FavoriteItemsDao(private val db: ColdPlayerDbHelper) {

    /**
     * Item table; every row is scoped through its list_id to a row of TBL_L.
     */
    private val TBL   = "favorite_items"
    private val TBL_L = "favorite_lists"

    /**
     * Appends at the end: COALESCE turns an empty list's NULL maximum into -1, so the first item
     * gets position 0 and an item added after positions 0, 1, 4 gets 5. The read and the insert
     * are separate statements, not one transaction.
     */
    fun add(listId: Int, channelNumber: Int) {
        val maxPos = db.readableDatabase.rawQuery(
            "SELECT COALESCE(MAX(position), -1) FROM $TBL WHERE list_id = ?",
            arrayOf(listId.toString())
        ).use { c -> if (c.moveToFirst()) c.getInt(0) else -1 }

        // With CONFLICT_IGNORE, a constraint conflict skips the row silently instead of throwing.
        db.writableDatabase.insertWithOnConflict(TBL, null, ContentValues().apply {
            put("list_id",        listId)
            put("channel_number", channelNumber)
            put("position",       maxPos + 1)
        }, SQLiteDatabase.CONFLICT_IGNORE)
    }

    /**
     * Remaining positions are not shifted, which leaves a gap that the move methods tolerate.
     */
    fun remove(listId: Int, channelNumber: Int) {
        db.writableDatabase.delete(
            TBL, "list_id = ? AND channel_number = ?",
            arrayOf(listId.toString(), channelNumber.toString())
        )
    }

    fun getChannelNumbers(listId: Int): List<Int> {
        val result = mutableListOf<Int>()
        db.readableDatabase.rawQuery(
            "SELECT channel_number FROM $TBL WHERE list_id = ? ORDER BY position ASC",
            arrayOf(listId.toString())
        ).use { c -> while (c.moveToNext()) result += c.getInt(0) }
        return result
    }

    // Channel numbers of every favorite list of the playlist/category, grouped by list id in position order
    fun getAllChannelNumbersByList(playlistUrl: String, category: ChannelCategory): Map<Int, List<Int>> {
        val result = mutableMapOf<Int, MutableList<Int>>()
        db.readableDatabase.rawQuery(
            "SELECT fi.list_id, fi.channel_number FROM $TBL fi JOIN $TBL_L fl ON fi.list_id = fl.id " +
                "WHERE fl.playlist_url = ? AND fl.category = ? ORDER BY fi.list_id, fi.position ASC",
            arrayOf(playlistUrl, category.name)
        ).use { c ->
            while (c.moveToNext()) {
                val listId = c.getInt(0)
                val channelNumber = c.getInt(1)
                result.getOrPut(listId) { mutableListOf() }.add(channelNumber)
            }
        }
        return result
    }

    /**
     * Being a set, a channel that sits in several lists of the category appears once.
     */
    fun getAllFavoriteNumbers(playlistUrl: String, category: ChannelCategory): Set<Int> {
        val result = mutableSetOf<Int>()
        db.readableDatabase.rawQuery(
            "SELECT fi.channel_number FROM $TBL fi JOIN $TBL_L fl ON fi.list_id = fl.id " +
                "WHERE fl.playlist_url = ? AND fl.category = ?",
            arrayOf(playlistUrl, category.name)
        ).use { c -> while (c.moveToNext()) result += c.getInt(0) }
        return result
    }

    fun getListIdsForChannel(
        playlistUrl: String,
        category: ChannelCategory,
        channelNumber: Int
    ): Set<Int> {
        val result = mutableSetOf<Int>()
        db.readableDatabase.rawQuery(
            "SELECT fi.list_id FROM $TBL fi JOIN $TBL_L fl ON fi.list_id = fl.id " +
                "WHERE fl.playlist_url = ? AND fl.category = ? AND fi.channel_number = ?",
            arrayOf(playlistUrl, category.name, channelNumber.toString())
        ).use { c -> while (c.moveToNext()) result += c.getInt(0) }
        return result
    }

    /**
     * Swaps positions with the closest lower position, so with positions 0, 2 and 5, moving the
     * item at 5 gives it 2 and gives the other item 5. Returns without change if the channel is
     * not in the list or is already first.
     */
    fun moveUp(listId: Int, channelNumber: Int) {
        data class Row(val id: Int, val pos: Int)

        val wdb = db.writableDatabase
        val curPos = wdb.rawQuery(
            "SELECT position FROM $TBL WHERE list_id = ? AND channel_number = ?",
            arrayOf(listId.toString(), channelNumber.toString())
        ).use { c -> if (c.moveToFirst()) c.getInt(0) else return }

        val prev = wdb.rawQuery(
            "SELECT id, position FROM $TBL WHERE list_id = ? AND position < ? ORDER BY position DESC LIMIT 1",
            arrayOf(listId.toString(), curPos.toString())
        ).use { c -> if (c.moveToFirst()) Row(c.getInt(0), c.getInt(1)) else null } ?: return

        // The two updates run without a transaction; the second targets the neighbour by id
        // because it no longer has a unique position after the first.
        wdb.execSQL(
            "UPDATE $TBL SET position = ? WHERE list_id = ? AND channel_number = ?",
            arrayOf(prev.pos, listId, channelNumber)
        )
        wdb.execSQL(
            "UPDATE $TBL SET position = ? WHERE list_id = ? AND id = ?",
            arrayOf(curPos, listId, prev.id)
        )
    }

    /**
     * Mirror of moveUp using the closest higher position, doing nothing if the channel is missing
     * or already last.
     */
    fun moveDown(listId: Int, channelNumber: Int) {
        data class Row(val id: Int, val pos: Int)

        val wdb = db.writableDatabase
        val curPos = wdb.rawQuery(
            "SELECT position FROM $TBL WHERE list_id = ? AND channel_number = ?",
            arrayOf(listId.toString(), channelNumber.toString())
        ).use { c -> if (c.moveToFirst()) c.getInt(0) else return }

        val next = wdb.rawQuery(
            "SELECT id, position FROM $TBL WHERE list_id = ? AND position > ? ORDER BY position ASC LIMIT 1",
            arrayOf(listId.toString(), curPos.toString())
        ).use { c -> if (c.moveToFirst()) Row(c.getInt(0), c.getInt(1)) else null } ?: return

        wdb.execSQL(
            "UPDATE $TBL SET position = ? WHERE list_id = ? AND channel_number = ?",
            arrayOf(next.pos, listId, channelNumber)
        )
        wdb.execSQL(
            "UPDATE $TBL SET position = ? WHERE list_id = ? AND id = ?",
            arrayOf(curPos, listId, next.id)
        )
    }

    /**
     * Sets each listed channel's position to its index, for example [7, 3] gives channel 7
     * position 0 and channel 3 position 1. Channels of the list not in channelNumbers keep their
     * old positions.
     */
    fun reorderAll(listId: Int, channelNumbers: List<Int>) {
        val wdb = db.writableDatabase
        // The transaction makes the whole reorder all-or-nothing; endTransaction without
        // setTransactionSuccessful rolls back if an update throws.
        wdb.beginTransaction()
        try {
            channelNumbers.forEachIndexed { idx, cn ->
                wdb.execSQL(
                    "UPDATE $TBL SET position = ? WHERE list_id = ? AND channel_number = ?",
                    arrayOf(idx.toString(), listId.toString(), cn.toString())
                )
            }
            wdb.setTransactionSuccessful()
        } finally {
            wdb.endTransaction()
        }
    }

    // Remove a channel from all lists of the given playlist
    fun removeFromAllLists(playlistUrl: String, channelNumber: Int) {
        // Not limited by category, so the channel is dropped from the playlist's lists in every
        // category.
        db.writableDatabase.execSQL(
            "DELETE FROM $TBL WHERE channel_number = ? AND list_id IN (SELECT id FROM $TBL_L WHERE playlist_url = ?)",
            arrayOf(channelNumber, playlistUrl)
        )
    }
}
