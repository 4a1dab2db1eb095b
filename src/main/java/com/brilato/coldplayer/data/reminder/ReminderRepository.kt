package com.brilato.coldplayer.data.reminder

import android.content.Context
import android.util.Log
import com.brilato.coldplayer.data.db.AppDatabase
import com.brilato.coldplayer.data.db.ColdPlayerDbHelper
import com.brilato.coldplayer.data.db.dao.ReminderDao
import com.brilato.coldplayer.data.db.entity.ReminderEntity
import com.brilato.coldplayer.data.epg.model.EpgProgram
import com.brilato.coldplayer.data.playlist.model.Channel
import com.brilato.coldplayer.data.reminder.model.Reminder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private const val TAG = "ColdPlayer/ReminderRepo"

/**
 * Repository für lokal gespeicherte Programm-Erinnerungen.
 *
 * channelId-Fallback-Strategie:
 * - Nutzt `channel.tvgId` wenn vorhanden und nicht leer.
 * - Fällt sonst auf `epgProgram.channelId` zurück.
 */
class ReminderRepository(context: Context) {

    private val appContext = context.applicationContext

    /**
     * Both are looked up on every access instead of being stored, so each call builds a new
     * ReminderDao over the helper from AppDatabase.getInstance.
     */
    private val db: ColdPlayerDbHelper get() = AppDatabase.getInstance(appContext)
    private val reminderDao: ReminderDao get() = ReminderDao(db)

    /**
     * Erinnerung für ein Programm anlegen.
     *
     * @return Row-ID im Erfolgsfall, -1 wenn Eintrag bereits existiert oder keine channelId vorhanden ist.
     */
    suspend fun addReminder(channel: Channel, program: EpgProgram): Long =
        withContext(Dispatchers.IO) {
            val channelId = resolveChannelId(channel, program)
            // An empty id returns -1, the same value as a duplicate, so callers cannot tell the
            // two cases apart from the result.
            if (channelId.isEmpty()) {
                Log.w(TAG, "addReminder: channelId leer (kein tvgId) → abgebrochen")
                return@withContext -1L
            }
            val entity = ReminderEntity(
                channelId      = channelId,
                channelName    = channel.name,
                programTitle   = program.title,
                startMs        = program.start,
                stopMs         = program.stop,
                logoUrl        = channel.logoUrl,
                createdAtMs    = System.currentTimeMillis(),
            )
            val rowId = reminderDao.insert(entity)
            // A -1 from insert is taken to mean an entry for this channel and start already
            // exists. The value is passed back unchanged.
            if (rowId == -1L) {
                Log.d(TAG, "addReminder: Duplikat existiert bereits ($channelId @ ${program.start})")
            }
            rowId
        }

    /**
     * Erinnerung für Kanal + Programm löschen.
     * @return true wenn ein Eintrag gelöscht wurde.
     */
    suspend fun removeReminderFor(channel: Channel, program: EpgProgram): Boolean =
        withContext(Dispatchers.IO) {
            val channelId = resolveChannelId(channel, program)
            if (channelId.isEmpty()) return@withContext false
            // Matching uses only channelId and program start. Program stop and title play no part,
            // and any number of deleted rows above zero yields true.
            reminderDao.deleteByChannelAndStart(channelId, program.start) > 0
        }

    /**
     * Sucht eine bestehende Erinnerung für Kanal + Programm.
     */
    suspend fun getReminderFor(channel: Channel, program: EpgProgram): Reminder? =
        withContext(Dispatchers.IO) {
            val channelId = resolveChannelId(channel, program)
            if (channelId.isEmpty()) return@withContext null
            reminderDao.getByChannelAndStart(channelId, program.start)?.toDomain()
        }

    /** Alle Erinnerungen. */
    suspend fun getAllReminders(): List<Reminder> = withContext(Dispatchers.IO) {
        reminderDao.getAll().map { it.toDomain() }
    }

    /** Alle kommenden Erinnerungen. */
    suspend fun getUpcomingReminders(nowMs: Long = System.currentTimeMillis()): List<Reminder> =
        withContext(Dispatchers.IO) {
            reminderDao.getUpcoming(nowMs).map { it.toDomain() }
        }

    /** Abgelaufene Erinnerungen löschen. */
    suspend fun deleteExpired(nowMs: Long = System.currentTimeMillis()): Int =
        withContext(Dispatchers.IO) {
            reminderDao.deleteExpired(nowMs)
        }

    // ── Private helpers ────────────────────────────────────────────────────────

    /**
     * Bestimmt die channelId mit Priorität tvgId > epgProgram.channelId.
     * Leerer String wird als "keine gültige ID" behandelt.
     */
    private fun resolveChannelId(channel: Channel, program: EpgProgram): String =
        channel.tvgId?.takeIf { it.isNotEmpty() } ?: program.channelId
}
