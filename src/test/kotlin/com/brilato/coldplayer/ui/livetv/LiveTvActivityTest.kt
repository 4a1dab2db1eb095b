/*
 * Drives LiveTvActivity and its LiveTvFragment on a TV-sized landscape screen with remote keys,
 * using the fixture playlist from LiveTvTestBase. open marks the dashboard as shown, builds the
 * activity and waits until the Sports channels are listed and a category is selected. Most tests
 * first pin Sports and hide Kids, so the category order is fixed. The helper properties read the
 * fragment's adapters on every access, so they reflect reloads. The tests cover the first lists
 * and EPG, focus at list edges, the licence-gated preview, the full-screen launch, the EPG detail,
 * a new favourite list, the icon bar's screens and dialogs, and reloading after an import or EPG
 * refresh.
 */
package com.brilato.coldplayer.ui.livetv

import com.brilato.coldplayer.markDashboardShown
import android.app.Activity
import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.brilato.coldplayer.R
import com.brilato.coldplayer.data.playlist.model.ChannelCategory.LIVE_TV
import com.brilato.coldplayer.domain.license.model.PlaybackPermission
import com.brilato.coldplayer.ui.favorites.FavoritesManagementActivity
import com.brilato.coldplayer.ui.search.SearchActivity
import java.io.File
import kotlinx.coroutines.Job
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

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
class LiveTvActivityTest : LiveTvTestBase() {

    private lateinit var activity: LiveTvActivity
    /**
     * Looked up by container id on each access rather than cached, so it follows the activity
     * currently in use.
     */
    private val frag get() = activity.supportFragmentManager.findFragmentById(R.id.container_live_tv) as LiveTvFragment
    /**
     * Names in adapter order; the !! throws if any position has no item.
     */
    private val categories get() = (0 until frag.catAdapter.itemCount).map { frag.catAdapter.getItem(it)!!.name }
    private val channels get() = (0 until frag.chAdapter.itemCount).map { frag.chAdapter.getItem(it)!!.name }
    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    /** Opens the screen and waits for the default selection: the first group, Sports (pinned). */
    private fun open() {
        markDashboardShown()
        activity = Robolectric.buildActivity(LiveTvActivity::class.java).setup().get()
        // A selectedIndex of 0 or more means a category was selected after loading.
        waitFor { channels == listOf("Sport One", "Sport Two") && frag.catAdapter.selectedIndex >= 0 }
    }

    /** Waits until the EPG list of the last loadEpg call has been filled. */
    private fun epgLoaded() = waitFor {
        // The private epgLoadJob field is read by reflection. A null or completed job passes,
        // since job?.isCompleted != false is true for both, and the EPG adapter must also have
        // rows.
        val job = LiveTvFragment::class.java.getDeclaredField("epgLoadJob").apply { isAccessible = true }.get(frag) as Job?
        job?.isCompleted != false && frag.epgAdapter.itemCount > 0
    }

    /**
     * Waits until the RecyclerView has bound a view holder at the position before reading its
     * text.
     */
    private fun rowText(rv: Int, position: Int, id: Int): String {
        val list = activity.findViewById<androidx.recyclerview.widget.RecyclerView>(rv)
        waitFor { list.findViewHolderForAdapterPosition(position) != null }
        return list.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<TextView>(id).text.toString()
    }

    /**
     * Pins Sports and hides Kids for the fixture playlist's live TV groups.
     */
    private fun pinSportsHideKids() = runBlocking {
        app.categorySettingsRepository.setPinned(playlistUrl, LIVE_TV, "Sports")
        app.categorySettingsRepository.setHidden(playlistUrl, LIVE_TV, "Kids", true)
    }

    @Test
    fun opensWithFavouritesPinnedAndSortedCategoriesChannelsEpgAndClock() {
        // A default favourite list holding Music One makes the favourites entry appear among the
        // categories.
        runBlocking {
            val list = app.favoritesRepository.ensureDefaultList(playlistUrl, LIVE_TV)
            app.favoritesRepository.addToList(list.id, channel("Music One").channelNumber)
        }
        pinSportsHideKids()
        open()
        // The favourites list comes first, then pinned Sports, then News and Music; hidden Kids
        // does not appear.
        assertEquals(listOf("★ Favoriten 1", "Sports", "News", "Music"), categories)
        assertEquals("Sports", text(R.id.tv_ltv_current_cat))
        // The channel row shows the programme that is on now.
        assertEquals("Match Day", rowText(R.id.rv_channels, 0, R.id.tv_ch_prog))
        waitFor { frag.epgAdapter.itemCount == 2 }
        assertEquals("Match Day", rowText(R.id.rv_epg, 0, R.id.tv_epg_title))
        // The playlist info line shows the clock as two digits, a colon and two digits.
        assertTrue(Regex("\\d\\d:\\d\\d").matches(text(R.id.tv_ltv_playlist_info)))
    }

    @Test
    fun remoteMovesBetweenPanelsAndStopsOnceAtListEdges() {
        pinSportsHideKids()
        open()
        // Channels are Sport One and Sport Two. DOWN moves to 1, stays at 1 on the last row, then
        // wraps to 0; in categories UP stays at 0 once and then wraps to 3, the last of the four.
        key(activity, KeyEvent.KEYCODE_DPAD_DOWN)
        assertEquals(1, frag.chFocusIdx)
        key(activity, KeyEvent.KEYCODE_DPAD_DOWN)
        assertEquals(1, frag.chFocusIdx)
        key(activity, KeyEvent.KEYCODE_DPAD_DOWN)
        assertEquals(0, frag.chFocusIdx)
        key(activity, KeyEvent.KEYCODE_DPAD_LEFT)
        key(activity, KeyEvent.KEYCODE_DPAD_UP)
        assertEquals(0, frag.catFocusIdx)
        key(activity, KeyEvent.KEYCODE_DPAD_UP)
        assertEquals(0, frag.catFocusIdx)
        key(activity, KeyEvent.KEYCODE_DPAD_UP)
        assertEquals(3, frag.catFocusIdx)
        key(activity, KeyEvent.KEYCODE_DPAD_LEFT)
        // LEFT from the categories activates the close icon, and RIGHT leaves the icon bar again.
        assertTrue(activity.findViewById<View>(R.id.icon_close).isActivated)
        key(activity, KeyEvent.KEYCODE_DPAD_RIGHT)
        assertTrue(!activity.findViewById<View>(R.id.icon_close).isActivated)
        key(activity, KeyEvent.KEYCODE_DPAD_RIGHT)
        // The EPG must be loaded before RIGHT from the channels can move focus into it.
        epgLoaded()
        key(activity, KeyEvent.KEYCODE_DPAD_RIGHT)
        waitFor { activity.findViewById<View>(R.id.rv_epg).hasFocus() }
        key(activity, KeyEvent.KEYCODE_DPAD_UP)
        // UP from the EPG list moves focus to the video area.
        assertTrue(activity.findViewById<View>(R.id.fl_video_area).hasFocus())
    }

    @Test
    fun firstOkStartsThePreviewBehindTheLicenceGateAndSecondOkOpensFullscreen() {
        pinSportsHideKids()
        open()
        // DOWN focuses Sport Two; OK without permission shows the stream error with the Blocked
        // reason, and the cast throws if the permission is not Blocked.
        key(activity, KeyEvent.KEYCODE_DPAD_DOWN)
        key(activity, KeyEvent.KEYCODE_DPAD_CENTER)
        val error = activity.findViewById<TextView>(R.id.tv_stream_error)
        assertEquals(View.VISIBLE, error.visibility)
        assertEquals((app.licenseManager.currentPermission as PlaybackPermission.Blocked).reason, error.text.toString())

        // Once playback is allowed, UP returns to Sport One and OK starts its preview in the
        // shared player.
        allowPlayback()
        key(activity, KeyEvent.KEYCODE_DPAD_UP)
        key(activity, KeyEvent.KEYCODE_DPAD_CENTER)
        val sportOne = channel("Sport One")
        assertEquals(sportOne.streamUrl, app.livePlayerUrl)
        assertEquals(sportOne.streamUrl, app.livePlayer.currentMediaItem!!.localConfiguration!!.uri.toString())
        waitFor { text(R.id.tv_video_title) == "Match Day" }
        assertEquals("Sport One", text(R.id.tv_video_ch_label))

        // A second OK on the channel already playing opens full screen with that channel's id as
        // an extra.
        key(activity, KeyEvent.KEYCODE_DPAD_CENTER)
        val started = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(FullscreenPlayerActivity::class.java.name, started.component!!.className)
        assertEquals(sportOne.id, started.getLongExtra("extra_channel_id", -1))
    }

    @Test
    fun okOnAnEpgRowOpensTheProgrammeDetail() {
        pinSportsHideKids()
        open()
        epgLoaded()
        // With the EPG loaded, RIGHT moves focus into the EPG list, and OK on the first row opens
        // the detail for the current programme.
        key(activity, KeyEvent.KEYCODE_DPAD_RIGHT)
        waitFor { activity.findViewById<View>(R.id.rv_epg).hasFocus() }
        key(activity, KeyEvent.KEYCODE_DPAD_CENTER)
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("Match Day", dialog.findViewById<TextView>(R.id.epg_detail_title).text.toString())
        assertEquals(activity.getString(R.string.epg_status_now), dialog.findViewById<TextView>(R.id.epg_detail_status).text.toString())
        assertEquals("About Match Day.", dialog.findViewById<TextView>(R.id.epg_detail_desc).text.toString())
    }

    @Test
    fun menuOnAChannelAddsItToANewFavouriteList() {
        pinSportsHideKids()
        open()
        // Menu on the focused Sport One opens its options; the last option creates a new list and
        // asks for its name.
        key(activity, KeyEvent.KEYCODE_MENU)
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        val options = ShadowDialog.getLatestDialog().findViewById<ViewGroup>(R.id.dialog_options_container)
        options.getChildAt(options.childCount - 1).performClick()
        waitFor { ShadowDialog.getLatestDialog() is AlertDialog }
        val ask = ShadowDialog.getLatestDialog() as AlertDialog
        (findView(ask.window!!.decorView) { it is EditText } as EditText).setText("Evening")
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The new list appears as a starred category holding one channel, and Sport One is marked
        // as a favourite.
        waitFor { "★ Evening" in categories }
        assertEquals(1, frag.catAdapter.getItem(categories.indexOf("★ Evening"))!!.count)
        assertTrue(channel("Sport One").channelNumber in frag.chAdapter.favoriteNumbers)
    }

    /**
     * Depth-first search that returns v itself or the first matching descendant, or null when
     * nothing matches.
     */
    private fun findView(v: View, match: (View) -> Boolean): View? = when {
        match(v) -> v
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { findView(v.getChildAt(it), match) }
        else -> null
    }

    @Test
    fun iconBarOpensFavouritesSearchAndCategorySettingsAndExits() {
        pinSportsHideKids()
        open()
        // Two LEFT presses take focus from the channels through the categories onto the icon bar.
        key(activity, KeyEvent.KEYCODE_DPAD_LEFT)
        key(activity, KeyEvent.KEYCODE_DPAD_LEFT)

        // Favourites management: the lists are read again on return.
        key(activity, KeyEvent.KEYCODE_DPAD_DOWN)
        key(activity, KeyEvent.KEYCODE_DPAD_CENTER)
        val favIntent = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(FavoritesManagementActivity::class.java.name, favIntent.component!!.className)
        // A channel is added while the favourites screen is open, so the refreshed count can only
        // come from lists read again on return.
        runBlocking {
            val list = app.favoritesRepository.ensureDefaultList(playlistUrl, LIVE_TV)
            app.favoritesRepository.addToList(list.id, channel("News One").channelNumber)
        }
        // Even a cancelled result reloads the lists, so the favourites entry then counts one
        // channel.
        shadowOf(activity).receiveResult(favIntent, Activity.RESULT_CANCELED, null)
        waitFor { frag.catAdapter.getItem(0)?.count == 1 }

        // Search: the chosen channel is selected.
        key(activity, KeyEvent.KEYCODE_DPAD_DOWN)
        // The next icon down opens search for a result.
        key(activity, KeyEvent.KEYCODE_DPAD_CENTER)
        val searchIntent = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(SearchActivity::class.java.name, searchIntent.component!!.className)
        // The result carries the channel number and its category name, which the screen uses to
        // switch group and select the channel.
        shadowOf(activity).receiveResult(searchIntent, Activity.RESULT_OK,
            Intent().putExtra("result_channel_number", channel("News Two").channelNumber).putExtra("result_category", "LIVE_TV"))
        waitFor { text(R.id.tv_ltv_current_cat) == "News" }
        assertEquals(listOf("News One", "News Two"), channels)
        // News Two is at index 1 in News.
        assertEquals(1, frag.chAdapter.selectedIndex)

        // Category settings: the sort mode changed in the dialog applies to the list.
        key(activity, KeyEvent.KEYCODE_DPAD_LEFT)
        // Back onto the icon bar; the next icon down opens the category settings dialog.
        key(activity, KeyEvent.KEYCODE_DPAD_LEFT)
        key(activity, KeyEvent.KEYCODE_DPAD_DOWN)
        key(activity, KeyEvent.KEYCODE_DPAD_CENTER)
        val settings = ShadowDialog.getLatestDialog()
        assertTrue(settings.isShowing)
        val sort = activity.getString(R.string.cat_settings_sort)
        // Clicks the entry whose text starts with the sort label.
        findView(settings.window!!.decorView) { it is TextView && it.text.startsWith(sort) }!!.performClick()
        // One click changes the unpinned groups from News, Music to Music, News, while the
        // favourites list and pinned Sports stay on top.
        waitFor { categories == listOf("★ Favoriten 1", "Sports", "Music", "News") }

        settings.dismiss()

        // Exit.
        repeat(3) { key(activity, KeyEvent.KEYCODE_DPAD_UP) }
        // Three UP presses from the settings icon reach the close icon, and OK on it finishes the
        // activity.
        key(activity, KeyEvent.KEYCODE_DPAD_CENTER)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun importAndEpgRefreshWhileOpenReloadTheScreen() {
        pinSportsHideKids()
        open()
        // Rewrites the playlist file with m3u("Music Two"); after the re-import, the open screen
        // must show Music with 2 channels.
        File(tmp.root, "list.m3u").writeText(m3u("Music Two"))
        runBlocking { app.playlistRepository.importPlaylist(playlistUrl) }
        waitFor { frag.catAdapter.getItem(categories.indexOf("Music"))?.count == 2 }

        val guide = File(tmp.root, "guide.xml")
        // Renames the current programme in the guide file and refreshes the EPG, so the open EPG
        // list must show Cup Final without the screen being reopened.
        guide.writeText(guide.readText().replace("Match Day", "Cup Final"))
        runBlocking { app.epgRepository.refreshEpg(listOf(files.url("guide.xml"))) }
        waitFor { frag.epgAdapter.itemCount > 0 && rowText(R.id.rv_epg, 0, R.id.tv_epg_title) == "Cup Final" }
    }
}
