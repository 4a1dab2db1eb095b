package com.brilato.coldplayer.ui.reminder

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import com.brilato.coldplayer.ColdPlayerApp
import com.brilato.coldplayer.R
import com.brilato.coldplayer.data.playlist.model.ChannelCategory
import com.brilato.coldplayer.ui.common.LocaleAwareActivity
import com.brilato.coldplayer.ui.livetv.FullscreenPlayerActivity
import kotlinx.coroutines.launch

/**
 * Presents an AlertDialog allowing the user to switch to the reminder channel.
 * If the channel cannot be found among the live TV channels it shows an error Toast and closes.
 */
class ReminderDialogActivity : LocaleAwareActivity() {

    companion object {
        const val EXTRA_CHANNEL_NAME    = "extra_reminder_channel_name"
        const val EXTRA_CHANNEL_TVG_ID  = "extra_reminder_channel_tvg_id"
        const val EXTRA_PROGRAM_TITLE   = "extra_reminder_program_title"
        const val EXTRA_LOGO_URL        = "extra_reminder_logo_url"
    }

    private var switchRequested = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Missing extras become empty strings, so the message formats without a null value.
        val programTitle = intent.getStringExtra(EXTRA_PROGRAM_TITLE) ?: ""
        val channelName  = intent.getStringExtra(EXTRA_CHANNEL_NAME)  ?: ""
        val tvgId        = intent.getStringExtra(EXTRA_CHANNEL_TVG_ID) ?: ""

        // The dialog is this activity's only UI, and every dismiss path ends it, through the listener
        // below or once the channel switch completes, so no empty screen is left behind.
        val dialog = AlertDialog.Builder(this, R.style.ThemeOverlay_ColdPlayer_Dialog)
            .setTitle(R.string.reminder_dialog_title)
            .setMessage(getString(R.string.reminder_dialog_message, programTitle, channelName))
            .setPositiveButton(R.string.reminder_dialog_switch) { _, _ ->
                switchRequested = true
                switchToChannel(tvgId)
            }
            .setNegativeButton(R.string.reminder_dialog_close) { _, _ ->
                finish()
            }
            .setOnDismissListener {
                // Close the activity on dismiss, unless the channel switch will close it
                if (!switchRequested) finish()
            }
            .create()

        // Outside taps do not close the dialog; it stays until a button or Back is used.
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()
    }

    private fun switchToChannel(tvgId: String) {
        // A missing tvg id extra arrives here as an empty string, so it counts as "not found"
        // without querying the repository.
        if (tvgId.isEmpty()) {
            Toast.makeText(this, R.string.reminder_dialog_channel_not_found, Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        val app = application as ColdPlayerApp
        lifecycleScope.launch {
            val liveChannels = app.playlistRepository.getChannels(ChannelCategory.LIVE_TV)
            // If several live channels share a tvg id, the first one in the repository's order is
            // opened.
            val channel = liveChannels.firstOrNull { it.tvgId == tvgId }

            if (channel == null) {
                Toast.makeText(
                    this@ReminderDialogActivity,
                    R.string.reminder_dialog_channel_not_found,
                    Toast.LENGTH_SHORT
                ).show()
                finish()
                return@launch
            }

            val intent = Intent(this@ReminderDialogActivity, FullscreenPlayerActivity::class.java).apply {
                putExtra("extra_channel_id", channel.id)
                // A null group title is passed as an empty string.
                putExtra("extra_group_title", channel.groupTitle ?: "")
                // With CLEAR_TOP, if the player is already in the task, the activities above it
                // are closed and that instance gets this intent.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            }
            startActivity(intent)
            finish()
        }
    }
}
