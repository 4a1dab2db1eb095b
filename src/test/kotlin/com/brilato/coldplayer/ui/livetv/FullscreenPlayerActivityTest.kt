/*
 * Drives FullscreenPlayerActivity on a TV-sized landscape screen with remote key events, using
 * LiveTvTestBase fixtures: channels looked up by name, the playback permission, and the key and
 * waitFor helpers. openFullscreen grants playback, builds the activity with a channel id and group
 * extra, and keeps the controller for pause and resume. It then waits until the shared live player
 * has a URL and the info overlay is up. The tests cover the now and next overlay and its timeout,
 * channel stepping within a group, the channel list with its EPG grid, the icon bar, licence
 * blocking of restart, and the result returned to the live TV browser. The shared state is
 * app.livePlayer and app.livePlayerUrl.
 */
package com.brilato.coldplayer.ui.livetv

import com.brilato.coldplayer.markDashboardShown
import android.app.Activity
import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.brilato.coldplayer.R
import com.brilato.coldplayer.data.license.LicenseApiClient
import com.brilato.coldplayer.data.prefs.AspectMode
import com.brilato.coldplayer.data.prefs.AspectPrefs
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowInstrumentation
import org.robolectric.shadows.ShadowLooper
import stubs.LicenseServerStub

/**
 * Qualifiers for a 960 by 540 dp landscape television configuration, matching a TV layout.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
class FullscreenPlayerActivityTest : LiveTvTestBase() {

    /**
     * Set by openFullscreen, or directly by the restart test; fsController is only set by
     * openFullscreen.
     */
    private lateinit var fs: FullscreenPlayerActivity
    private lateinit var fsController: org.robolectric.android.controller.ActivityController<FullscreenPlayerActivity>
    private fun text(id: Int) = fs.findViewById<TextView>(id).text.toString()
    private fun visible(id: Int) = fs.findViewById<View>(id).visibility == View.VISIBLE

    /** Opens full screen on Sport One of the Sports group, behind the licence gate. */
    private fun openFullscreen(
        intent: Intent = Intent(app, FullscreenPlayerActivity::class.java)
            .putExtra(FullscreenPlayerActivity.EXTRA_CHANNEL_ID, channel("Sport One").id)
            .putExtra(FullscreenPlayerActivity.EXTRA_GROUP_TITLE, "Sports")
    ) {
        // Granted before the activity is built, so the first channel passes the licence gate when
        // it starts.
        allowPlayback()
        fsController = Robolectric.buildActivity(FullscreenPlayerActivity::class.java, intent).setup()
        fs = fsController.get()
        // Both the stream URL and the visible overlay are needed before keys are sent.
        waitFor { app.livePlayerUrl != null && visible(R.id.fs_overlay_info) }
    }

    @Test
    fun infoOverlayShowsNowAndNextHidesItselfAndChannelKeysStepWithStopThenWrap() {
        openFullscreen()
        // The next title is only checked once the current one has loaded.
        waitFor { text(R.id.fs_tv_epg_current_title) == "Match Day" }
        assertEquals("Sport One", text(R.id.fs_tv_channel_name))
        assertEquals("Late Goals", text(R.id.fs_tv_epg_next_title))
        // Advancing the main looper by three seconds lets the overlay's auto-hide timer fire.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        assertTrue(!visible(R.id.fs_overlay_info))

        // Sports holds Sport One and Sport Two. RIGHT steps to Sport Two and shows the overlay
        // again; a second RIGHT on the last channel stays there, a third wraps to Sport One, and
        // DOWN steps forward to Sport Two again.
        key(fs, KeyEvent.KEYCODE_DPAD_RIGHT)
        assertEquals(channel("Sport Two").streamUrl, app.livePlayerUrl)
        assertTrue(visible(R.id.fs_overlay_info))
        key(fs, KeyEvent.KEYCODE_DPAD_RIGHT)
        assertEquals(channel("Sport Two").streamUrl, app.livePlayerUrl)
        key(fs, KeyEvent.KEYCODE_DPAD_RIGHT)
        assertEquals(channel("Sport One").streamUrl, app.livePlayerUrl)
        key(fs, KeyEvent.KEYCODE_DPAD_DOWN)
        assertEquals(channel("Sport Two").streamUrl, app.livePlayerUrl)

        // A window that covers the screen for a moment pauses the stream; coming back plays it on.
        fsController.pause()
        assertTrue(!app.livePlayer.playWhenReady)
        fsController.resume()
        assertTrue(app.livePlayer.playWhenReady)
    }

    @Test
    fun channelListShowsTheEpgGridTimeRulerAndNowLineAndStepsGroups() {
        openFullscreen()
        // The test sends two UP presses from the playing state before it expects the channel list
        // overlay.
        key(fs, KeyEvent.KEYCODE_DPAD_UP)
        key(fs, KeyEvent.KEYCODE_DPAD_UP)
        val grid = fs.findViewById<RecyclerView>(R.id.fs_rv_epg_grid)
        // Two grid rows match the two channels of the Sports group.
        waitFor { visible(R.id.fs_overlay_channel_list) && grid.adapter!!.itemCount == 2 }
        assertEquals("Sports", text(R.id.fs_tv_group_name))
        assertEquals(2, fs.findViewById<RecyclerView>(R.id.fs_rv_channel_list).adapter!!.itemCount)
        // More than 20 ruler children show that the time ruler was filled with time marks.
        assertTrue(fs.findViewById<LinearLayout>(R.id.fs_ll_time_ruler).childCount > 20)
        assertTrue(visible(R.id.fs_v_current_time_line))
        assertEquals("Match Day", text(R.id.fs_info_epg_title))

        // Fast forward moves to the next group, Kids, and rewind steps back to Sports.
        key(fs, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD)
        assertEquals("Kids", text(R.id.fs_tv_group_name))
        key(fs, KeyEvent.KEYCODE_MEDIA_REWIND)
        assertEquals("Sports", text(R.id.fs_tv_group_name))
    }

    @Test
    fun iconBarOpensTrackDialogsCyclesAspectReloadsShowsInfoAndAddsToFavourites() {
        // With a remote, as a TV starts: out of touch mode, the overlay hides and a key shows it again.
        ShadowInstrumentation.getInstrumentation().setInTouchMode(false)
        // The overlay is hidden after the timeout, so the first UP in the loop below shows it and
        // later UPs reach the icons.
        openFullscreen()
        // As in the first test: the overlay shows the channel's programme before any key goes to it.
        waitFor { text(R.id.fs_tv_epg_current_title) == "Match Day" }
        // Lets the overlay's auto-hide timer fire before keys go to the icons.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        val icons = fs.findViewById<ViewGroup>(R.id.fs_audio_bar)
        // Icon focus is shown through the activated state rather than view focus; the result is -1
        // while no icon is activated.
        val focused = { (0 until icons.childCount).indexOfFirst { icons.getChildAt(it).isActivated } }
        // UP shows the info overlay if it is hidden, then moves onto the icons.
        while (focused() < 0) key(fs, KeyEvent.KEYCODE_DPAD_UP)
        // Steps LEFT or RIGHT until the icon at the index is activated and then presses OK; the
        // loops assume each key moves one icon.
        fun press(index: Int) {
            while (focused() < index) key(fs, KeyEvent.KEYCODE_DPAD_RIGHT)
            while (focused() > index) key(fs, KeyEvent.KEYCODE_DPAD_LEFT)
            key(fs, KeyEvent.KEYCODE_DPAD_CENTER)
        }
        // The entries at 3 and 6 each open a dialog, which is dismissed so that later keys reach
        // the icon bar again.
        press(3)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        ShadowDialog.getLatestDialog().dismiss()
        press(4)
        // Reload shows the reloading toast and sets the same channel's stream URL on the player
        // again.
        assertEquals(fs.getString(R.string.fs_stream_reloading), text(R.id.fs_toast))
        assertEquals(channel("Sport One").streamUrl, app.livePlayer.currentMediaItem!!.localConfiguration!!.uri.toString())
        press(5)
        // One press of the aspect icon from the start state stores WIDE, and its label changes to
        // match; the activity does not finish.
        assertEquals(AspectMode.WIDE, AspectPrefs.load(fs))
        assertEquals("⬜ 16:9", text(R.id.fs_btn_aspect))
        assertTrue(!fs.isFinishing)
        press(6)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        ShadowDialog.getLatestDialog().dismiss()
        press(7)
        val info = ShadowDialog.getLatestDialog()
        // With no audio tracks reported in the test, the info dialog shows the no-audio text.
        assertEquals(fs.getString(R.string.fs_info_no_audio), info.findViewById<TextView>(R.id.info_text_audio).text.toString())
        info.dismiss()

        // Before the channel is added, the favourites icon's label is the not-in-list text.
        assertEquals(fs.getString(R.string.fs_fav_not_in_list), text(R.id.fs_audio_icon_0))
        press(2)
        // Waits for a dialog other than the dismissed info dialog, because the favourites options
        // appear asynchronously.
        waitFor { ShadowDialog.getLatestDialog() !== info }
        val options = ShadowDialog.getLatestDialog().findViewById<ViewGroup>(R.id.dialog_options_container)
        // The first option adds the channel to a list; the icon's label then changes to the
        // favourites text.
        options.getChildAt(0).performClick()
        waitFor { text(R.id.fs_audio_icon_0) == fs.getString(R.string.fs_btn_favorites) }
    }

    /**
     * The activity is built directly instead of through openFullscreen, because openFullscreen
     * would grant playback first.
     */
    @Test
    fun restartStartsNothingWhileTheLicenceBlocksPlayback() = LicenseServerStub().use { licence ->
        LicenseApiClient.baseUrlOverride = licence.baseUrl
        fs = Robolectric.buildActivity(FullscreenPlayerActivity::class.java, Intent(app, FullscreenPlayerActivity::class.java)
            .putExtra(FullscreenPlayerActivity.EXTRA_CHANNEL_ID, channel("Sport One").id)).setup().get()
        waitFor { text(R.id.fs_tv_channel_name) == "Sport One" }
        val restart = fs.findViewById<View>(R.id.fs_audio_icon_3)
        restart.performClick()
        // While the licence blocks playback, restart sets no media item and leaves playWhenReady
        // off.
        assertEquals(null, app.livePlayer.currentMediaItem)
        assertTrue(!app.livePlayer.playWhenReady)

        // Once playback is allowed, the same button loads Sport One's stream.
        allowPlayback()
        restart.performClick()
        assertEquals(channel("Sport One").streamUrl, app.livePlayer.currentMediaItem!!.localConfiguration!!.uri.toString())
    }

    @Test
    fun backReturnsTheChannelToTheBrowserWhichSelectsIt() {
        allowPlayback()
        markDashboardShown()
        val browser = Robolectric.buildActivity(LiveTvActivity::class.java).setup().get()
        val frag = browser.supportFragmentManager.findFragmentById(R.id.container_live_tv) as LiveTvFragment
        // Waits until the browser's preview plays News One, so the next OK opens full screen
        // instead of starting a preview.
        waitFor { app.livePlayerUrl == channel("News One").streamUrl }
        // News One already plays in the preview, so OK opens it full screen.
        key(browser, KeyEvent.KEYCODE_DPAD_CENTER)
        // The intent the browser passed to startActivityForResult is fed into openFullscreen, so
        // full screen gets exactly the browser's extras.
        val launch = shadowOf(browser).nextStartedActivityForResult.intent
        openFullscreen(launch)
        assertEquals("News One", text(R.id.fs_tv_channel_name))
        // News holds News One and News Two, so RIGHT steps to News Two.
        key(fs, KeyEvent.KEYCODE_DPAD_RIGHT)
        assertEquals(channel("News Two").streamUrl, app.livePlayerUrl)
        // The test presses back twice before it expects the activity to finish and to have set a
        // result.
        fs.onBackPressedDispatcher.onBackPressed()
        fs.onBackPressedDispatcher.onBackPressed()
        ShadowLooper.idleMainLooper()
        assertTrue(fs.isFinishing)
        val result = shadowOf(fs).resultIntent
        assertEquals(Activity.RESULT_OK, shadowOf(fs).resultCode)

        // Passing the result back to the browser makes it select News Two in the News group.
        shadowOf(browser).receiveResult(launch, Activity.RESULT_OK, result)
        waitFor { frag.chAdapter.getItem(frag.chAdapter.selectedIndex)?.name == "News Two" }
        assertEquals("News", browser.findViewById<TextView>(R.id.tv_ltv_current_cat).text.toString())
    }
}
