package com.brilato.coldplayer.data.reminder

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings
import android.util.Log
import androidx.core.app.AlarmManagerCompat
import com.brilato.coldplayer.data.reminder.model.Reminder

private const val TAG = "ColdPlayer/ReminderSched"

/**
 * Schedules, cancels and re-arms AlarmManager alarms for program reminders.
 *
 * All alarm intents are delivered to [ReminderAlarmReceiver] via an explicit
 * component intent.
 *
 * Exact alarms (`setExactAndAllowWhileIdle`) are used on API >= 23.
 * On API 31+ the scheduler falls back to `setWindow` with a 15 second window
 * if exact alarms cannot be scheduled.
 */
class ReminderScheduler(private val context: Context) {

    /**
     * Schedule (or replace) an alarm for the given reminder.
     *
     * @param reminderId Database row ID, used to derive the request code and stored in Intent extras.
     * @param startMs    Wall-clock ms at which the notification should fire.
     */
    fun scheduleAlarm(reminderId: Long, startMs: Long) {
        val alarmManager = context.getSystemService(AlarmManager::class.java)
        if (alarmManager == null) {
            Log.w(TAG, "scheduleAlarm: AlarmManager nicht verfügbar")
            return
        }
        // There is no lead time, so the alarm fires at programme start and not before.
        val triggerAtMs = startMs  // fire exactly at programme start
        val pi = buildPendingIntent(reminderId)

        // Without the permission on API 31+, the exact call below would throw a SecurityException,
        // so a window alarm is set instead. It fires between startMs and 15 s later, never
        // earlier.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {
            Log.w(TAG, "scheduleAlarm: canScheduleExactAlarms=false → setWindow-Fallback (15s)")
            alarmManager.setWindow(
                AlarmManager.RTC_WAKEUP,
                triggerAtMs,
                15_000L,
                pi,
            )
            return
        }

        // The while-idle variant can still fire during Doze. Below API 23 only plain setExact
        // exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            AlarmManagerCompat.setExactAndAllowWhileIdle(
                alarmManager,
                AlarmManager.RTC_WAKEUP,
                triggerAtMs,
                pi,
            )
        } else {
            @Suppress("DEPRECATION")
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerAtMs, pi)
        }
        Log.d(TAG, "scheduleAlarm: id=$reminderId at $triggerAtMs")
    }

    /** Cancel a pending alarm for the given reminder id (safe to call if none is set). */
    fun cancelAlarm(reminderId: Long) {
        // cancel matches on request code, action, component and package but not extras, so
        // rebuilding the same intent finds the alarm.
        val alarmManager = context.getSystemService(AlarmManager::class.java) ?: return
        alarmManager.cancel(buildPendingIntent(reminderId))
        Log.d(TAG, "cancelAlarm: id=$reminderId")
    }

    /**
     * Re-arm alarms for all given reminders.
     */
    fun rescheduleAll(reminders: List<Reminder>) {
        // Times are not filtered, and a startMs already in the past makes AlarmManager fire at
        // once. Scheduling the same id again replaces its existing alarm.
        for (r in reminders) scheduleAlarm(r.id, r.startMs)
        Log.d(TAG, "rescheduleAll: ${reminders.size} Erinnerungen re-armed")
    }

    /**
     * Open the system "Alarms & reminders" permission screen so the user can
     * grant SCHEDULE_EXACT_ALARM on Android 12+.
     */
    fun openExactAlarmSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // NEW_TASK is needed because this context may not be an Activity.
            context.startActivity(
                Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
    }

    /**
     * Returns true when exact-alarm scheduling is restricted on Android 12+
     * and the app does not hold the SCHEDULE_EXACT_ALARM permission.
     */
    fun needsExactAlarmPermission(): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return false
        val am = context.getSystemService(AlarmManager::class.java) ?: return false
        return !am.canScheduleExactAlarms()
    }

    // ── Private helpers ────────────────────────────────────────────────────────

    private fun buildPendingIntent(reminderId: Long): PendingIntent {
        val intent = Intent(context, ReminderAlarmReceiver::class.java).apply {
            action = ACTION_SHOW_REMINDER
            putExtra(EXTRA_REMINDER_ID, reminderId)
            setPackage(context.packageName)
        }
        // UPDATE_CURRENT reuses a matching PendingIntent with fresh extras. API 31+ requires an
        // explicit mutability flag, and IMMUTABLE exists from API 23.
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0
        return PendingIntent.getBroadcast(context, requestCode(reminderId), intent, flags)
    }

    /** Stable non-negative request code derived from reminder id. */
    private fun requestCode(reminderId: Long): Int =
        (REQ_REMINDER_BASE + reminderId).toInt().and(0x7FFFFFFF)

    companion object {
        const val ACTION_SHOW_REMINDER = "com.brilato.coldplayer.action.SHOW_REMINDER"
        const val EXTRA_REMINDER_ID    = "reminder_id"

        /** Base added to reminder id to form the request code. */
        private const val REQ_REMINDER_BASE = 20_000
    }
}
