package com.brilato.coldplayer.ui.common

import android.app.Dialog
import android.content.Context
import androidx.media3.exoplayer.ExoPlayer
import com.brilato.coldplayer.R

/**
 * Playback speed menu for the VOD player. The chosen speed is set on the player here and then
 * reported through onSelect; onDismiss runs for every way of closing.
 */
object SpeedSelectionDialog {
    val SPEEDS = listOf(0.5f, 0.75f, 1.0f, 1.25f, 1.5f, 2.0f)

    fun show(
        context: Context,
        player: ExoPlayer,
        currentSpeed: Float,
        onSelect: (Float) -> Unit,
        onDismiss: () -> Unit,
    ): Dialog {
        // For example, 1.0 shows "1x" and 1.5 shows "1.5x"; the current speed carries a check mark.
        val labels = SPEEDS.map { s ->
            (if (s == currentSpeed) "✓  " else "     ") + (if (s == 1.0f) "1x" else "${s}x")
        }
        val dialog = showColdPlayerDialog(context, context.getString(R.string.speed_menu_title), labels) { which ->
            val speed = SPEEDS[which]
            player.setPlaybackSpeed(speed)
            onSelect(speed)
        }
        dialog.setOnDismissListener { onDismiss() }
        return dialog
    }
}
