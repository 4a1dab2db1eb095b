/*
 * Shows a menu for one EPG programme with three choices: set or remove a reminder, switch to its
 * channel, or cancel. The reminder lookup runs once before the dialog opens, so the button label
 * and the action it runs both follow that single result.
 */
package com.brilato.coldplayer.ui.livetv

import androidx.appcompat.app.AlertDialog
import com.brilato.coldplayer.R
import com.brilato.coldplayer.data.epg.model.EpgProgram
import com.brilato.coldplayer.data.playlist.model.Channel

suspend fun FullscreenPlayerActivity.showEpgProgramMenu(
    app: com.brilato.coldplayer.ColdPlayerApp,
    channel: Channel,
    program: EpgProgram,
    timeRange: String
) {
    // A non-null result means a reminder already exists, so the positive button offers removal
    // instead of setting one.
    val existing = app.reminderRepository.getReminderFor(channel, program)
    val reminderAction = if (existing != null) {
        getString(R.string.epg_menu_reminder_remove)
    } else {
        getString(R.string.epg_menu_reminder_set)
    }

    AlertDialog.Builder(this, R.style.ThemeOverlay_ColdPlayer_Dialog)
        .setTitle(program.title)
        .setMessage(getString(R.string.epg_menu_program_info, channel.name, timeRange))
        .setPositiveButton(reminderAction) { _, _ ->
            if (existing != null) {
                // The id comes from the lookup made before the dialog was shown.
                removeReminder(channel, program, app, existing.id)
            } else {
                setReminder(channel, program, app)
            }
        }
        .setNeutralButton(getString(R.string.epg_menu_switch_to_channel)) { _, _ ->
            switchChannel(channel)
            // After the channel switch, the activity is moved to the playing state.
            transitionTo(FullscreenPlayerActivity.FsState.PLAYING)
        }
        .setNegativeButton(getString(R.string.reminder_cancel), null)
        .show()
}
