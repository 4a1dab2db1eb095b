/*
 * Opens the VOD player activity directly, with the intent extras the VOD screens send. It checks
 * the licence gate, resuming, seeking, the overlay buttons, progress saving, the info dialog for
 * films and series, and the error dialog for a missing stream. Each playback test opens the gate
 * by writing the licence manager's permission field through reflection. The one test that skips
 * this expects the blocked message and an immediate finish. Dialogs are found through
 * ShadowDialog, and the test waits wherever the player or the panel answers asynchronously.
 */
package com.brilato.coldplayer.ui.vod

import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.brilato.coldplayer.R
import com.brilato.coldplayer.data.playlist.model.Channel
import com.brilato.coldplayer.data.prefs.AspectMode
import com.brilato.coldplayer.data.prefs.AspectPrefs
import com.brilato.coldplayer.domain.license.LicenseManager
import com.brilato.coldplayer.domain.license.model.LicenseStatus
import com.brilato.coldplayer.domain.license.model.PlaybackPermission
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
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
class VodPlayerActivityTest : VodTest() {

    /** The extras the VOD screens send for a film, or with [episodeId] for an episode of a series. */
    private fun playerIntent(ch: Channel, streamUrl: String = ch.streamUrl, episodeId: String = "") =
        Intent(ctx, VodPlayerActivity::class.java)
            .putExtra(VodPlayerActivity.EXTRA_CHANNEL_NUMBER, ch.channelNumber)
            .putExtra(VodPlayerActivity.EXTRA_CHANNEL_NAME, ch.name)
            .putExtra(VodPlayerActivity.EXTRA_STREAM_URL, streamUrl)
            .putExtra(VodPlayerActivity.EXTRA_PLAYLIST_URL, url)
            .putExtra(VodPlayerActivity.EXTRA_CATEGORY, ch.category.name)
            .putExtra(VodPlayerActivity.EXTRA_EPISODE_ID, episodeId)
            .putExtra(VodPlayerActivity.EXTRA_SERIES_ID, 401)
            .putExtra(VodPlayerActivity.EXTRA_SERIES_NAME, if (episodeId.isEmpty()) "" else ch.name)

    /**
     * Tests of playback begin behind the licence gate, which the licence stand-in never opens: the
     * permission is set here, from the test, on the manager's field (its setter is private).
     */
    private fun allowPlayback() {
        // getDeclaredField looks only at fields declared on LicenseManager itself, and
        // isAccessible lifts the private check for the set call.
        LicenseManager::class.java.getDeclaredField("currentPermission").apply { isAccessible = true }
            .set(app.licenseManager, PlaybackPermission.Allowed(LicenseStatus.ACTIVE, null, null))
    }

    @Test
    fun blockedLicenceShowsTheMessageAndCloses() {
        val activity = Robolectric.buildActivity(VodPlayerActivity::class.java, playerIntent(channel("Fast Road (2019)"))).setup().get()
        // Without allowPlayback the gate stays shut: the license_blocked toast shows and the
        // activity finishes during setup.
        assertEquals(ctx.getString(R.string.license_blocked), ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun playsResumesSeeksAndSavesBehindTheGate() {
        val film = channel("Fast Road (2019)")
        // 90 000 of 600 000 ms is 15%, the share quoted in the resume question.
        runBlocking { app.watchProgressRepository.save(url, film.channelNumber, 90_000, 600_000) }
        allowPlayback()
        val controller = Robolectric.buildActivity(VodPlayerActivity::class.java, playerIntent(film)).setup()
        val activity = controller.get()
        // The player's current media item is the stream URL from the intent.
        assertEquals(film.streamUrl, activity.player.currentMediaItem!!.localConfiguration!!.uri.toString())

        // More than 5 s saved: the resume dialog, whose Yes seeks there.
        idleUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        val resume = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Continue Fast Road (2019) from 15%?", resume.findViewById<TextView>(android.R.id.message)!!.text)
        resume.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        // Yes seeks to the saved 90 000 ms. RIGHT then adds 30 000 ms to reach 120 000, and REWIND
        // takes 30 000 back to 90 000.
        assertEquals(90_000L, activity.player.currentPosition)
        press(activity, KeyEvent.KEYCODE_DPAD_RIGHT)
        assertEquals(120_000L, activity.player.currentPosition)
        press(activity, KeyEvent.KEYCODE_MEDIA_REWIND)
        assertEquals(90_000L, activity.player.currentPosition)

        // Play/pause resumes a paused player and opens the overlay on Play; Speed is three to the
        // right, then audio, aspect and subtitles.
        activity.player.pause()
        press(activity, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        assertTrue(activity.player.playWhenReady)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.vod_overlay).visibility)
        repeat(3) { press(activity, KeyEvent.KEYCODE_DPAD_RIGHT) }
        press(activity, KeyEvent.KEYCODE_DPAD_CENTER)
        // Row 4 of the speed menu sets 1.5x, which the speed button then shows as well.
        chooseInMenu(4)
        assertEquals(1.5f, activity.player.playbackParameters.speed)
        assertEquals("⏩ 1.5x", activity.findViewById<TextView>(R.id.vod_btn_speed).text)
        press(activity, KeyEvent.KEYCODE_DPAD_RIGHT)
        press(activity, KeyEvent.KEYCODE_DPAD_CENTER)
        val audio = ShadowDialog.getLatestDialog()
        assertTrue(audio.isShowing)
        audio.dismiss()
        press(activity, KeyEvent.KEYCODE_DPAD_RIGHT)
        press(activity, KeyEvent.KEYCODE_DPAD_CENTER)
        // A single press on the aspect button stores WIDE in AspectPrefs.
        assertEquals(AspectMode.WIDE, AspectPrefs.load(ctx))
        press(activity, KeyEvent.KEYCODE_DPAD_RIGHT)
        press(activity, KeyEvent.KEYCODE_DPAD_CENTER)
        val subtitles = ShadowDialog.getLatestDialog()
        // The subtitles dialog must be a new one, not the dismissed audio dialog.
        assertTrue(subtitles !== audio && subtitles.isShowing)
        subtitles.dismiss()

        // Pausing the screen saves the position; BACK twice leaves (and saves again).
        activity.player.seekTo(150_000)
        controller.pause()
        // Saving on pause is asynchronous, so the test waits until 150 000 ms is stored.
        idleUntil { runBlocking { app.watchProgressRepository.get(url, film.channelNumber) }?.positionMs == 150_000L }
        controller.resume()
        press(activity, KeyEvent.KEYCODE_BACK)
        press(activity, KeyEvent.KEYCODE_BACK)
        // Of the three BACKs, the second shows the press-again toast. The third, after the seek to
        // 200 000 ms, finishes the activity and stores that position.
        assertEquals(ctx.getString(R.string.vod_press_back_again), ShadowToast.getTextOfLatestToast())
        activity.player.seekTo(200_000)
        press(activity, KeyEvent.KEYCODE_BACK)
        assertTrue(activity.isFinishing)
        idleUntil { runBlocking { app.watchProgressRepository.get(url, film.channelNumber) }?.positionMs == 200_000L }
    }

    @Test
    fun infoDialogListsTheSeriesEpisodesAndSwitchesEpisode() {
        val series = channel("Harbour Detectives")
        // Episode S1E2 has 95 000 ms saved, while the player opens S1E1 on stream 4011.
        runBlocking { app.watchProgressRepository.save(url, series.channelNumber, 95_000, 100_000, "S1E2") }
        allowPlayback()
        val activity = Robolectric.buildActivity(
            VodPlayerActivity::class.java,
            playerIntent(series, "${panel.baseUrl}/series/tvuser/tvpass/4011.mp4", "S1E1"),
        ).setup().get()
        press(activity, KeyEvent.KEYCODE_DPAD_CENTER)
        // OK shows the overlay. Speed, audio, aspect and subtitles sit three to six to the right
        // of Play, so seven RIGHTs reach the info button.
        repeat(7) { press(activity, KeyEvent.KEYCODE_DPAD_RIGHT) }
        press(activity, KeyEvent.KEYCODE_DPAD_CENTER)
        val info = ShadowDialog.getLatestDialog()
        val episodes = info.findViewById<RecyclerView>(R.id.series_detail_rv_episodes)
        val rating = info.findViewById<TextView>(R.id.series_detail_rating)
        // Episodes and rating load after the dialog opens, hence the wait on both.
        idleUntil { episodes.adapter!!.itemCount == 2 && rating.text.isNotEmpty() }
        assertEquals("Rating: 8.1", rating.text)
        assertEquals(95_000L, (episodes.adapter as SeriesEpisodeAdapter).safeGet(1)!!.progress!!.positionMs)

        // Clicking episode 2 starts a fresh player for stream 4012 and S1E2, and finishes this
        // one.
        episodes.itemAt(1).performClick()
        val next = shadowOf(activity).nextStartedActivity
        assertEquals("${panel.baseUrl}/series/tvuser/tvpass/4012.mp4", next.getStringExtra(VodPlayerActivity.EXTRA_STREAM_URL))
        assertEquals("S1E2", next.getStringExtra(VodPlayerActivity.EXTRA_EPISODE_ID))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun infoDialogShowsTheFilmsDetailsFromThePanel() {
        allowPlayback()
        val activity = Robolectric.buildActivity(VodPlayerActivity::class.java, playerIntent(channel("Fast Road (2019)"))).setup().get()
        press(activity, KeyEvent.KEYCODE_DPAD_CENTER)
        repeat(7) { press(activity, KeyEvent.KEYCODE_DPAD_RIGHT) }
        press(activity, KeyEvent.KEYCODE_DPAD_CENTER)
        val info = ShadowDialog.getLatestDialog()
        val rating = info.findViewById<TextView>(R.id.vod_detail_rating)
        // For a film the same button opens the film detail, whose rating and description come from
        // the panel.
        idleUntil { rating.text.isNotEmpty() }
        assertEquals("Rating: 7.8", rating.text)
        assertEquals("A courier races across the country.", info.findViewById<TextView>(R.id.vod_detail_desc).text)
    }

    @Test
    fun missingStreamEndsInTheErrorDialog() {
        allowPlayback()
        val film = channel("Fast Road (2019)")
        // Stream id 999 is missing on the panel, so playback fails with the 404 message.
        val activity = Robolectric.buildActivity(
            VodPlayerActivity::class.java, playerIntent(film, "${panel.baseUrl}/movie/tvuser/tvpass/999.mkv"),
        ).setup().get()
        // Waits, with a 50 ms step, until the error dialog shows.
        idleUntil(stepMs = 50) { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(ctx.getString(R.string.vod_error_404), dialog.findViewById<TextView>(android.R.id.message)!!.text)
        // The positive button closes the player.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(activity.isFinishing)
    }
}
