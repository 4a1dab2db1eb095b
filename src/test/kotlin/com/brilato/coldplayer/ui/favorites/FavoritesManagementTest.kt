/*
 * Exercises the live TV and film favourites management screens through Robolectric. It drives them
 * with remote key events and checks the results against the favourites repository. Each test
 * imports a generated three-entry M3U playlist and fills the category's default list in name
 * order. It then opens the activity with the playlist URL and edits lists or entries by keys and
 * dialog clicks, waiting with idleUntil until the repository matches. A fresh activity is then
 * opened to confirm that its adapter shows the stored order, and that a held OK enters reorder
 * mode without opening a dialog.
 */
package com.brilato.coldplayer.ui.favorites

import android.content.DialogInterface
import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.brilato.coldplayer.R
import com.brilato.coldplayer.data.playlist.model.ChannelCategory
import com.brilato.coldplayer.ui.ShellTest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FavoritesManagementTest : ShellTest() {

    /**
     * A getter, so every access reads the app's current repository instead of a value captured
     * when the test instance was built.
     */
    private val favs get() = app.favoritesRepository

    /**
     * A down followed by an up, so a handler that acts on either phase sees one complete press.
     */
    private fun key(activity: android.app.Activity, code: Int) {
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
    }

    /** A held key: its first press, one repeat, then the release. */
    private fun hold(activity: android.app.Activity, code: Int) {
        // The last constructor argument is the repeat count: 0 is the initial press and 1 the
        // auto-repeat, which the tests below expect to count as a hold.
        activity.dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_DOWN, code, 0))
        activity.dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_DOWN, code, 1))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
    }

    /**
     * Clicks the child at index which in the newest dialog's options container; the !! throws if
     * no dialog has been shown yet.
     */
    private fun option(which: Int) =
        latestDialog()!!.findViewById<LinearLayout>(R.id.dialog_options_container).getChildAt(which).performClick()

    /** Types a name into the open name dialog and saves it. */
    private fun name(value: String) {
        // The cast throws unless the newest dialog is an AlertDialog; the text goes into the first
        // EditText found under its decor view.
        val dialog = latestDialog() as AlertDialog
        dialog.window!!.decorView.first(EditText::class.java)!!.setText(value)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    /** Live TV lists: three channels in the default list to start with. */
    private fun liveSetup(): Pair<String, Int> {
        // Three News entries, Ch 1 to Ch 3, each with its own stream URL, spread into the vararg
        // helper.
        val url = playlist("fav.m3u", *(1..3).map { "group-title=\"News\",Ch $it" to "http://streams.example/$it.m3u8" }.toTypedArray())
        import(url)
        val list = runBlocking {
            // Adding in name order makes the stored order Ch 1, Ch 2, Ch 3, which the index-based
            // expectations in the test rely on.
            val l = favs.ensureDefaultList(url, ChannelCategory.LIVE_TV)
            app.playlistRepository.getChannels(ChannelCategory.LIVE_TV).sortedBy { it.name }.forEach { favs.addToList(l.id, it.channelNumber) }
            l
        }
        return url to list.id
    }

    /**
     * setup runs the activity through its start-up lifecycle, so the returned instance is already
     * resumed and loading.
     */
    private fun openLive(url: String) = Robolectric.buildActivity(FavoritesManagementActivity::class.java,
        Intent().putExtra(FavoritesManagementActivity.EXTRA_PLAYLIST_URL, url)).setup().get()

    @Test
    fun liveListsAreCreatedRenamedDeletedAndChannelsMovedAndRemovedForGood() {
        // The stored order before any key, e.g. [n1, n2, n3], used to state the expected swap.
        val (url, listId) = liveSetup()
        val before = runBlocking { favs.getChannelNumbers(listId) }
        val activity = openLive(url)
        val channels = activity.findViewById<RecyclerView>(R.id.rv_fav_channels)
        // Keys sent before the three channels are bound would land on an empty panel.
        idleUntil { channels.adapter!!.itemCount == 3 }
        // A lambda, so each call reads the activity's current lists after asynchronous updates.
        val lists = { activity.allLists }

        // New list through the add row (OK on the row after the last list).
        activity.listFocusIdx = 1
        // With only the default list present, focus index 1 is the add row just after it; OK there
        // opens the name dialog.
        key(activity, KeyEvent.KEYCODE_DPAD_CENTER)
        name("Sport")
        idleUntil { lists().map { it.name }.contains("Sport") }
        // Rename and delete it through its menu.
        activity.listFocusIdx = lists().indexOfFirst { it.name == "Sport" }
        // Menu on the focused list opens its options; entry 0 renames, entry 1 deletes and needs
        // the confirm dialog's positive button.
        key(activity, KeyEvent.KEYCODE_MENU)
        option(0)
        name("Football")
        idleUntil { lists().map { it.name }.contains("Football") }
        activity.listFocusIdx = lists().indexOfFirst { it.name == "Football" }
        key(activity, KeyEvent.KEYCODE_MENU)
        option(1)
        (latestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Only the default list is left once the created list is gone.
        idleUntil { lists().size == 1 }

        // Channels: into the channel panel, reorder mode (Menu), down one, OK ends it.
        activity.listFocusIdx = 0
        // RIGHT moves into the channel panel, Menu starts reordering, DOWN moves the first channel
        // down one, and OK ends the mode.
        key(activity, KeyEvent.KEYCODE_DPAD_RIGHT)
        key(activity, KeyEvent.KEYCODE_MENU)
        key(activity, KeyEvent.KEYCODE_DPAD_DOWN)
        key(activity, KeyEvent.KEYCODE_DPAD_CENTER)
        // Moving the first channel down one swaps the first two: [n1, n2, n3] becomes [n2, n1,
        // n3].
        idleUntil { runBlocking { favs.getChannelNumbers(listId) } == listOf(before[1], before[0], before[2]) }
        // OK on a channel opens its menu; the second entry removes it.
        key(activity, KeyEvent.KEYCODE_DPAD_CENTER)
        // Entry 1 of the channel menu removes the focused channel, leaving two.
        option(1)
        idleUntil { runBlocking { favs.getChannelNumbers(listId) }.size == 2 }

        // A second, newly built activity reads only stored state, so it shows whether the removal
        // and the new order were persisted.
        val again = openLive(url)
        val shown = again.findViewById<RecyclerView>(R.id.rv_fav_channels).adapter as FavChannelAdapter
        idleUntil { shown.itemCount == 2 }
        assertEquals(runBlocking { favs.getChannelNumbers(listId) }, shown.getChannelNumbers())
        // A held OK on a channel starts reorder mode and opens no menu.
        val menu = latestDialog()
        key(again, KeyEvent.KEYCODE_DPAD_RIGHT)
        hold(again, KeyEvent.KEYCODE_DPAD_CENTER)
        assertTrue(again.isReordering)
        assertSame(menu, latestDialog())
    }

    @Test
    fun vodCoversShowProgressAndAreReorderedAndRemoved() {
        // Three Action films, Film 1 to Film 3, each with its own movie stream URL.
        val url = playlist("vod.m3u", *(1..3).map { "group-title=\"Action\",Film $it" to "http://streams.example/movie/$it.mp4" }.toTypedArray())
        import(url)
        val (listId, films) = runBlocking {
            val l = favs.ensureDefaultList(url, ChannelCategory.MOVIE)
            val films = app.playlistRepository.getChannels(ChannelCategory.MOVIE).sortedBy { it.name }
            films.forEach { favs.addToList(l.id, it.channelNumber) }
            // Saves 30 of 90 minutes (1,800,000 of 5,400,000 ms) for the first film only, so only
            // the first cover should show a progress bar.
            app.watchProgressRepository.save(url, films[0].channelNumber, 30 * 60_000L, 90 * 60_000L)
            // Returns the list id and the film numbers in name order for the expected swap later
            // on.
            l.id to films.map { it.channelNumber }
        }
        // A lambda, so the same extras can build a second instance after the edits.
        val open = {
            Robolectric.buildActivity(VodFavoritesManagementActivity::class.java, Intent()
                .putExtra(VodFavoritesManagementActivity.EXTRA_PLAYLIST_URL, url)
                .putExtra(VodFavoritesManagementActivity.EXTRA_CATEGORY, "MOVIE")).setup().get()
        }
        val activity = open()
        val grid = activity.findViewById<RecyclerView>(R.id.rv_vod_fav_covers)
        idleUntil { grid.adapter!!.itemCount == 3 }
        // An explicit measure and a 900 by 400 layout make the RecyclerView create child views, so
        // getChildAt can reach the first two covers.
        grid.measure(0, 0); grid.layout(0, 0, 900, 400)
        assertEquals(View.VISIBLE, grid.getChildAt(0).findViewById<View>(R.id.pb_fav_progress).visibility)
        assertEquals(View.GONE, grid.getChildAt(1).findViewById<View>(R.id.pb_fav_progress).visibility)

        // Into the grid, reorder mode (Menu), right one, OK ends it; then OK's menu removes a cover.
        key(activity, KeyEvent.KEYCODE_DPAD_RIGHT)
        // In the grid, reorder moves sideways: RIGHT moves the first cover one place right,
        // swapping films 0 and 1.
        key(activity, KeyEvent.KEYCODE_MENU)
        key(activity, KeyEvent.KEYCODE_DPAD_RIGHT)
        key(activity, KeyEvent.KEYCODE_DPAD_CENTER)
        idleUntil { runBlocking { favs.getChannelNumbers(listId) } == listOf(films[1], films[0], films[2]) }
        // OK on a cover opens its menu, and entry 1 removes it.
        key(activity, KeyEvent.KEYCODE_DPAD_CENTER)
        option(1)
        idleUntil { runBlocking { favs.getChannelNumbers(listId) }.size == 2 }

        // A new instance reads stored state only, confirming that the order and the removal were
        // persisted.
        val again = open()
        val shown = again.findViewById<RecyclerView>(R.id.rv_vod_fav_covers).adapter as FavCoverAdapter
        idleUntil { shown.itemCount == 2 }
        assertEquals(runBlocking { favs.getChannelNumbers(listId) }, shown.getChannelNumbers())
        // A held OK on a cover starts reorder mode and opens no menu.
        val menu = latestDialog()
        key(again, KeyEvent.KEYCODE_DPAD_RIGHT)
        hold(again, KeyEvent.KEYCODE_DPAD_CENTER)
        assertTrue(again.isReordering)
        assertSame(menu, latestDialog())
    }
}
