package com.brilato.coldplayer.data.reminder

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.brilato.coldplayer.ColdPlayerApp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

private const val TAG = "ColdPlayer/ReminderBoot"

/**
 * Re-armt alle offenen Erinnerungen nach Geraetestart oder App-Update.
 *
 * Loescht abgelaufene DB-Eintraege, liest alle Eintraege, die noch in der Zukunft
 * liegen, und plant sie ueber den Reminder-Scheduler frisch ein.
 *
 * Reagiert auf:
 * - `android.intent.action.BOOT_COMPLETED` — Geraetestart
 * - `android.intent.action.MY_PACKAGE_REPLACED` — nach App-Update
 */
class BootCompletedReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        if (action != Intent.ACTION_BOOT_COMPLETED &&
            action != Intent.ACTION_MY_PACKAGE_REPLACED
        ) {
            return
        }
        Log.d(TAG, "onReceive: $action → re-arme Erinnerungen")

        // goAsync keeps the broadcast alive after onReceive returns. finish() sits in finally so
        // it runs exactly once, even when the work throws.
        val pending = goAsync()
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            try {
                // A hard cast: if the application is not ColdPlayerApp, this throws, and the catch
                // below only logs it.
                val app = context.applicationContext as ColdPlayerApp

                // Abgelaufene Eintraege bereinigen, bevor wir reschedulen.
                val nowMs = System.currentTimeMillis()
                // One nowMs serves both queries, so cleanup and rescheduling use the same cutoff.
                val expired = app.reminderRepository.deleteExpired(nowMs)
                if (expired > 0) Log.d(TAG, "$expired abgelaufene Erinnerungen gelöscht")

                val upcoming = app.reminderRepository.getUpcomingReminders(nowMs)
                if (upcoming.isNotEmpty()) {
                    app.reminderScheduler.rescheduleAll(upcoming)
                } else {
                    Log.d(TAG, "keine offenen Erinnerungen zu re-armen")
                }
            } catch (t: Throwable) {
                Log.e(TAG, "Re-Armung fehlgeschlagen", t)
            } finally {
                pending.finish()
            }
        }
    }
}
