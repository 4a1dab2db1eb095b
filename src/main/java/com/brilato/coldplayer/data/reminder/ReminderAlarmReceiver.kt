package com.brilato.coldplayer.data.reminder

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.brilato.coldplayer.ColdPlayerApp
import com.brilato.coldplayer.data.db.AppDatabase
import com.brilato.coldplayer.data.db.dao.ReminderDao
import com.brilato.coldplayer.data.db.entity.ReminderEntity
import com.brilato.coldplayer.ui.reminder.ReminderDialogActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

private const val TAG = "ColdPlayer/ReminderAlarm"

/**
 * Empfaengt den Erinnerungs-Alarm und zeigt das Erinnerungs-Popup, entweder
 * ueber den In-App-Handler oder ueber [ReminderDialogActivity].
 *
 * **Double-Fire-Schutz:** Nach dem Empfang wird der Reminder aus der DB geloescht,
 * bevor das Popup startet. Wird der Alarm doppelt zugestellt, findet der zweite
 * Empfang keinen DB-Eintrag mehr → kein zweites Popup.
 *
 * Die Arbeit laeuft per goAsync() in einer Coroutine auf dem IO-Dispatcher.
 */
class ReminderAlarmReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val reminderId = intent.getLongExtra("reminder_id", -1L)
        // -1 is the default for a missing extra. Such intents return before goAsync, so no pending
        // result is left open.
        if (reminderId == -1L) {
            Log.w(TAG, "onReceive: keine reminder_id → abgebrochen")
            return
        }
        val pending = goAsync()
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            try {
                fireReminder(context, reminderId)
            } catch (t: Throwable) {
                Log.e(TAG, "onReceive: Fehler beim Feuern der Erinnerung $reminderId", t)
            } finally {
                pending.finish()
            }
        }
    }

    private fun fireReminder(context: Context, reminderId: Long) {
        val dao = ReminderDao(AppDatabase.getInstance(context.applicationContext))
        val reminder = dao.getById(reminderId)
        // Null also covers a second delivery of the same alarm, because the first one deleted the
        // row below.
        if (reminder == null) {
            Log.d(TAG, "fireReminder: Reminder $reminderId nicht mehr in DB → skip")
            return
        }

        // Noch vor dem Popup aus DB loeschen, damit ein doppelter Alarm nichts zeigt.
        dao.delete(reminderId)
        Log.d(TAG, "fireReminder: Erinnerung $reminderId gelöscht, starte Popup")

        // Ist in der App ein Popup-Handler registriert, wird das Popup auf dem
        // Main-Thread direkt in der App gezeigt; sonst faellt es auf die Activity zurueck.
        val app = context.applicationContext as? ColdPlayerApp
        // The safe cast differs from the boot receiver: a non-ColdPlayerApp application yields
        // null here and goes straight to the activity.
        val inAppHandler = app?.reminderPopupHandler
        if (inAppHandler != null) {
            // The post runs after fireReminder returns, usually after pending.finish(). Exceptions
            // thrown on the main thread never reach the coroutine's catch, hence the local try.
            Handler(Looper.getMainLooper()).post {
                try {
                    inAppHandler(
                        reminder.programTitle,
                        reminder.channelName,
                        reminder.channelId,
                        reminder.logoUrl,
                    )
                    Log.d(TAG, "fireReminder: In-App-Handler aufgerufen")
                } catch (t: Throwable) {
                    Log.w(TAG, "fireReminder: In-App-Handler warf Ausnahme, falle auf Activity zurück", t)
                    startFallbackDialog(context, reminder)
                }
            }
        } else {
            startFallbackDialog(context, reminder)
        }
    }

    /**
     * Startet [ReminderDialogActivity] als Fallback, wenn kein In-App-Handler
     * verfuegbar ist oder dieser fehlschlaegt.
     */
    private fun startFallbackDialog(context: Context, reminder: ReminderEntity) {
        val dialogIntent = Intent(context, ReminderDialogActivity::class.java).apply {
            // NEW_TASK is required because this context is not an activity.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            putExtra("extra_reminder_program_title", reminder.programTitle)
            putExtra("extra_reminder_channel_name", reminder.channelName)
            putExtra("extra_reminder_channel_tvg_id", reminder.channelId)
            // A null logo leaves the extra absent rather than storing null.
            reminder.logoUrl?.let { putExtra("extra_reminder_logo_url", it) }
        }
        try {
            // The row is already deleted, so if this start fails, the reminder is not shown again.
            context.startActivity(dialogIntent)
        } catch (t: Throwable) {
            Log.w(TAG, "startFallbackDialog: Popup-Start fehlgeschlagen", t)
        }
    }
}
