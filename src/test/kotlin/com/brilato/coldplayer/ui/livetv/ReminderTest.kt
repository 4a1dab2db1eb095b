/*
 * Tests programme reminders on a landscape TV configuration, using the guide from LiveTvTestBase.
 * It sets and removes a reminder from the fullscreen programme menu, fires a reminder alarm inside
 * fullscreen and with no player open, and re-arms alarms after boot. Alarms are read from
 * Robolectric's shadow AlarmManager and fired by sending their PendingIntent. Sport One's Late
 * Goals and News One's Noon News are upcoming programmes, and News Two's Talk Time has already
 * started.
 */
package com.brilato.coldplayer.ui.livetv

import android.app.AlarmManager
import android.content.Intent
import android.view.KeyEvent
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.brilato.coldplayer.R
import com.brilato.coldplayer.data.epg.model.EpgProgram
import com.brilato.coldplayer.ui.reminder.ReminderDialogActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/**
 * The qualifiers give a 960×540 dp landscape television configuration.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
class ReminderTest : LiveTvTestBase() {

    /**
     * A getter, so every read, including those inside waitFor, sees the alarms scheduled so far.
     */
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
    private val hour = 3_600_000L

    /**
     * Passes the licence gate first, then opens Sport One in the Sports group. It returns once
     * livePlayerUrl is set, which is the sign that playback started.
     */
    private fun openFullscreen(): FullscreenPlayerActivity {
        allowPlayback()
        val intent = Intent(app, FullscreenPlayerActivity::class.java)
            .putExtra(FullscreenPlayerActivity.EXTRA_CHANNEL_ID, channel("Sport One").id)
            .putExtra(FullscreenPlayerActivity.EXTRA_GROUP_TITLE, "Sports")
        return Robolectric.buildActivity(FullscreenPlayerActivity::class.java, intent).setup().get()
            .also { fs -> waitFor { app.livePlayerUrl != null } }
    }

    /**
     * Fails with an exception when no dialog has been shown or the latest one is not an androidx
     * AlertDialog.
     */
    private fun latestAlert() = ShadowDialog.getLatestDialog() as AlertDialog

    /** A reminder for News One's next programme, stored and armed as the programme menu does. */
    private fun remindNoonNews(): Long = runBlocking {
        val news = channel("News One")
        // Built directly with the guide's Noon News times: start at now +30 min, stop at now +1 h.
        val program = EpgProgram(channelId = "news1", title = "Noon News", start = now + hour / 2, stop = now + hour)
        // Returns the stored reminder's id. The alarm is armed for the programme start, as the
        // menu arms it.
        app.reminderRepository.addReminder(news, program).also { app.reminderScheduler.scheduleAlarm(it, program.start) }
    }

    @Test
    fun programmeMenuSetsAndRemovesAReminderWithItsAlarm() {
        val fs = openFullscreen()
        key(fs, KeyEvent.KEYCODE_DPAD_UP)
        key(fs, KeyEvent.KEYCODE_DPAD_UP)
        // Two UP presses change the channel info. Waiting for Match Day confirms the info shows
        // Sport One's current programme.
        waitFor { fs.findViewById<TextView>(R.id.fs_info_epg_title).text.toString() == "Match Day" }
        key(fs, KeyEvent.KEYCODE_DPAD_RIGHT)
        key(fs, KeyEvent.KEYCODE_DPAD_RIGHT)
        // The two RIGHT presses end on Late Goals, Sport One's next programme.
        assertEquals("Late Goals", fs.findViewById<TextView>(R.id.fs_info_epg_title).text.toString())

        // CENTER opens the programme menu. No reminder exists yet, so its positive button offers
        // to set one.
        key(fs, KeyEvent.KEYCODE_DPAD_CENTER)
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals(fs.getString(R.string.epg_menu_reminder_set), latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).text.toString())
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { alarms.size == 1 }
        val stored = runBlocking { app.reminderRepository.getAllReminders() }.single()
        assertEquals("Late Goals", stored.programTitle)
        // The alarm fires at the stored start, which is Late Goals' start at now +1 h.
        assertEquals(stored.startMs, alarms.single().triggerAtTime)

        // Kept so the wait below can tell when a new dialog has replaced this one.
        val first = ShadowDialog.getLatestDialog()
        key(fs, KeyEvent.KEYCODE_DPAD_CENTER)
        waitFor { ShadowDialog.getLatestDialog() !== first }
        // Now that a reminder exists, the same menu offers to remove it.
        assertEquals(fs.getString(R.string.epg_menu_reminder_remove), latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).text.toString())
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { alarms.isEmpty() }
        assertTrue(runBlocking { app.reminderRepository.getAllReminders() }.isEmpty())
    }

    @Test
    fun alarmInFullscreenShowsThePopupAndSwitchOpensTheChannel() {
        val fs = openFullscreen()
        remindNoonNews()
        // send() fires the alarm's PendingIntent at once, as if the alarm had gone off.
        alarms.single().operation!!.send()
        waitFor { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        val popup = latestAlert()
        assertEquals(fs.getString(R.string.reminder_dialog_message, "Noon News", "News One"),
            popup.findViewById<TextView>(android.R.id.message)!!.text.toString())
        popup.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The switch button tunes the player to News One. The reminder is deleted once it has been
        // used.
        waitFor { app.livePlayerUrl == channel("News One").streamUrl }
        assertEquals("News One", fs.findViewById<TextView>(R.id.fs_tv_channel_name).text.toString())
        assertTrue(runBlocking { app.reminderRepository.getAllReminders() }.isEmpty())
    }

    @Test
    fun alarmElsewhereOpensTheReminderDialogWhoseSwitchOpensFullscreen() {
        remindNoonNews()
        alarms.single().operation!!.send()
        var started: Intent? = null
        // nextStartedActivity removes the intent it returns, so also stores it for the asserts
        // below.
        waitFor { shadowOf(app).nextStartedActivity?.also { started = it } != null }
        assertEquals(ReminderDialogActivity::class.java.name, started!!.component!!.className)

        // Builds the dialog activity from the captured intent; its positive button starts the
        // fullscreen player.
        val dialogActivity = Robolectric.buildActivity(ReminderDialogActivity::class.java, started).setup().get()
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        var player: Intent? = null
        waitFor { shadowOf(dialogActivity).nextStartedActivity?.also { player = it } != null }
        assertEquals(FullscreenPlayerActivity::class.java.name, player!!.component!!.className)
        // The player intent carries News One's id under "extra_channel_id".
        assertEquals(channel("News One").id, player!!.getLongExtra("extra_channel_id", -1))
    }

    @Test
    fun bootReArmsUpcomingRemindersAndDropsExpiredOnes() {
        val upcoming = remindNoonNews()
        runBlocking {
            app.reminderRepository.addReminder(channel("News Two"),
                EpgProgram(channelId = "news2", title = "Talk Time", start = now - hour, stop = now + hour))
        }
        // A restart clears every alarm.
        app.reminderScheduler.cancelAlarm(upcoming)
        assertTrue(alarms.isEmpty())
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        waitFor { alarms.size == 1 }
        // After the boot broadcast exactly one alarm is armed, and only the upcoming reminder's id
        // remains stored; the expired one is deleted.
        assertEquals(listOf(upcoming), runBlocking { app.reminderRepository.getAllReminders() }.map { it.id })
    }
}
