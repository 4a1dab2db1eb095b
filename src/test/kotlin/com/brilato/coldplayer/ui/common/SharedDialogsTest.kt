/*
 * Builds a PlaceholderActivity and checks the shared dialog helpers on it: the plain and icon list
 * dialogs, the speed dialog and the no-playlist dialog. Each dialog puts its rows into
 * dialog_options_container, which options looks up, so the tests click a row by its index and read
 * what the callback got. Through ShellTest, the device has an ANDROID_ID set before each test.
 */
package com.brilato.coldplayer.ui.common

import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.exoplayer.ExoPlayer
import com.brilato.coldplayer.R
import com.brilato.coldplayer.ui.placeholder.PlaceholderActivity
import com.brilato.coldplayer.ui.playlist.PlaylistSettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class SharedDialogsTest : com.brilato.coldplayer.ui.ShellTest() {

    /**
     * The activity is built when the test instance is created, so each JUnit test gets its own.
     */
    private val activity: AppCompatActivity =
        Robolectric.buildActivity(PlaceholderActivity::class.java).setup().get()

    private fun options(dialog: android.app.Dialog) =
        dialog.findViewById<LinearLayout>(R.id.dialog_options_container)

    @Test
    fun listDialogsShowTheirOptionsAndReportTheChoice() {
        var picked = -1
        val dialog = showColdPlayerDialog(activity, "Title", listOf("One", "Two")) { picked = it }
        assertEquals("Title", dialog.findViewById<TextView>(R.id.dialog_title).text.toString())
        assertEquals("Two", options(dialog).getChildAt(1).findViewById<TextView>(R.id.option_text).text.toString())
        // Clicking a row reports its index, 1 here, and closes the dialog.
        options(dialog).getChildAt(1).performClick()
        assertEquals(1, picked)
        assertFalse(dialog.isShowing)

        val withIcons = showColdPlayerDialogWithIcons(activity, "Mode",
            listOf(IconDialogOption(R.drawable.preview_vod_grid, "Grid"), IconDialogOption(R.drawable.preview_vod_horizontal, "Rows"))) { picked = it }
        val row = options(withIcons).getChildAt(0)
        assertNotNull(row.findViewById<ImageView>(R.id.option_icon).drawable)
        row.performClick()
        assertEquals(0, picked)
    }

    @Test
    fun speedDialogSetsThePlayerSpeedAndReportsIt() {
        val player = ExoPlayer.Builder(activity).build()
        var chosen = 0f
        var dismissed = false
        val dialog = SpeedSelectionDialog.show(activity, player, 1.0f, { chosen = it }, { dismissed = true })
        val rows = options(dialog)
        assertEquals(SpeedSelectionDialog.SPEEDS.size, rows.childCount)
        // The row for 1.5 is found by the speed's place in SPEEDS, so the test holds for any order
        // of SPEEDS.
        rows.getChildAt(SpeedSelectionDialog.SPEEDS.indexOf(1.5f)).performClick()
        // Idling runs anything the click posted to the main looper before the checks.
        ShadowLooper.idleMainLooper()
        assertEquals(1.5f, chosen)
        assertEquals(1.5f, player.playbackParameters.speed)
        assertTrue(dismissed)
        // The test built the player, so it releases it here.
        player.release()
    }

    @Test
    fun noPlaylistDialogShowsTheDeviceQrAndOpensPlaylistSettings() {
        val dialog = showNoPlaylistDialog(activity)
        val qr = dialog.findViewById<ImageView>(R.id.iv_qr_code).drawable as BitmapDrawable
        // A bitmap wider than zero shows that a QR code was drawn.
        assertTrue(qr.bitmap.width > 0)
        assertTrue(dialog.findViewById<TextView>(R.id.tv_device_id_label).text.isNotBlank())
        dialog.findViewById<android.view.View>(R.id.btn_open_playlist_settings).performClick()
        assertFalse(dialog.isShowing)
        // The button starts PlaylistSettingsActivity from the activity.
        assertEquals(PlaylistSettingsActivity::class.java.name,
            shadowOf(activity).nextStartedActivity.component?.className)
    }
}
