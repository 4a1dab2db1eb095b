/*
 * Stores program reminders in the reminders table, each identified either by its _id or by the
 * pair channel_id and start_ms. Single-row lookups go through querySingle and list queries go
 * through queryList. Both hand each cursor row to mapRow, which builds the ReminderEntity. All
 * time arguments are turned into strings and bound as selection arguments.
 */
package com.brilato.coldplayer.data.db.dao

import android.content.ContentValues
import android.database.Cursor

import com.brilato.coldplayer.data.db.ColdPlayerDbHelper
import com.brilato.coldplayer.data.db.entity.ReminderEntity

class ReminderDao(private val db: ColdPlayerDbHelper) {

    /**
     * The entity's id is not written, so the database assigns _id. The result is the new row id,
     * or -1 when the conflict rule skips the insert.
     */
    fun insert(reminder: ReminderEntity): Long {
        val cv = ContentValues().apply {
            put("channel_id", reminder.channelId)
            put("channel_name", reminder.channelName)
            put("program_title", reminder.programTitle)
            put("start_ms", reminder.startMs)
            put("stop_ms", reminder.stopMs)
            put("logo_url", reminder.logoUrl)
            put("created_at_ms", reminder.createdAtMs)
        }
        return db.writableDatabase.insertWithOnConflict(
            "reminders",
            null,
            cv,
            android.database.sqlite.SQLiteDatabase.CONFLICT_IGNORE
        )
    }

    /**
     * Finds the reminder for one program start on one channel, such as channel "c1" at start 1000.
     * It returns null when there is none.
     */
    fun getByChannelAndStart(channelId: String, startMs: Long): ReminderEntity? {
        return querySingle(
            "channel_id = ? AND start_ms = ?",
            arrayOf(channelId, startMs.toString())
        )
    }

    fun getById(id: Long): ReminderEntity? {
        return querySingle("_id = ?", arrayOf(id.toString()))
    }

    fun getAll(): List<ReminderEntity> {
        return queryList(null, null, "start_ms ASC")
    }

    /**
     * Uses a strict comparison, so a reminder whose start_ms equals nowMs is not listed. With the
     * same time t, getUpcoming(t) and deleteExpired(t) split the rows between them: a row at t
     * goes to deleteExpired, a row at t+1 to getUpcoming.
     */
    fun getUpcoming(nowMs: Long): List<ReminderEntity> {
        return queryList(
            "start_ms > ?",
            arrayOf(nowMs.toString()),
            "start_ms ASC"
        )
    }

    fun delete(id: Long) {
        db.writableDatabase.delete("reminders", "_id = ?", arrayOf(id.toString()))
    }

    /**
     * Returns the number of rows removed, which is 0 when nothing matches.
     */
    fun deleteByChannelAndStart(channelId: String, startMs: Long): Int {
        return db.writableDatabase.delete(
            "reminders",
            "channel_id = ? AND start_ms = ?",
            arrayOf(channelId, startMs.toString())
        )
    }

    /**
     * Removes reminders whose start is at or before beforeMs, whether or not their stop time has
     * passed.
     */
    fun deleteExpired(beforeMs: Long): Int {
        return db.writableDatabase.delete(
            "reminders",
            "start_ms <= ?",
            arrayOf(beforeMs.toString())
        )
    }

    /**
     * The last argument limits the query to one row, so only the first match is ever read.
     */
    private fun querySingle(selection: String, selectionArgs: Array<String>): ReminderEntity? {
        val cursor = db.readableDatabase.query(
            "reminders",
            null,
            selection,
            selectionArgs,
            null,
            null,
            null,
            "1"
        )
        return cursor.use { c ->
            if (c.moveToFirst()) mapRow(c) else null
        }
    }

    /**
     * A null selection with null arguments matches every row; orderBy null leaves the order to the
     * database.
     */
    private fun queryList(
        selection: String?,
        selectionArgs: Array<String>?,
        orderBy: String?
    ): List<ReminderEntity> {
        val list = mutableListOf<ReminderEntity>()
        val cursor = db.readableDatabase.query(
            "reminders",
            null,
            selection,
            selectionArgs,
            null,
            null,
            orderBy
        )
        cursor.use { c ->
            while (c.moveToNext()) {
                list.add(mapRow(c))
            }
        }
        return list
    }

    /**
     * Reads the row the cursor is positioned on, so callers move the cursor first. Every column is
     * required and throws if missing.
     */
    private fun mapRow(cursor: Cursor): ReminderEntity {
        return ReminderEntity(
            id = cursor.getLong(cursor.getColumnIndexOrThrow("_id")),
            channelId = cursor.getString(cursor.getColumnIndexOrThrow("channel_id")),
            channelName = cursor.getString(cursor.getColumnIndexOrThrow("channel_name")),
            programTitle = cursor.getString(cursor.getColumnIndexOrThrow("program_title")),
            startMs = cursor.getLong(cursor.getColumnIndexOrThrow("start_ms")),
            stopMs = cursor.getLong(cursor.getColumnIndexOrThrow("stop_ms")),
            logoUrl = cursor.getString(cursor.getColumnIndexOrThrow("logo_url")),
            createdAtMs = cursor.getLong(cursor.getColumnIndexOrThrow("created_at_ms"))
        )
    }
}
