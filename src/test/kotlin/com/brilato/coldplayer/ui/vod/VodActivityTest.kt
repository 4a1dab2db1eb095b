/*
 * Runs the VOD browser for films and series in its grid and horizontal modes, against the url,
 * channels and panel that the VodTest base class supplies. Each test first seeds favourites, watch
 * progress and category settings through the app's repositories and then opens the screen. Most
 * steps are remote key presses. Between them the test waits for state that loads off the main
 * thread: the grid fragment's groups, its cover adapter, the preview title or the focused view.
 * Context menus are reached by holding OK on a cover, and their rows are chosen by index.
 */
package com.brilato.coldplayer.ui.vod

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.brilato.coldplayer.R
import com.brilato.coldplayer.data.playlist.model.ChannelCategory
import com.brilato.coldplayer.data.prefs.SettingsPrefs
import com.brilato.coldplayer.ui.favorites.VodFavoritesManagementActivity
import com.brilato.coldplayer.ui.search.SearchActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
class VodActivityTest : VodTest() {

    @Test
    fun gridListsGroupsAndCoversWithProgress() {
        val quiet = channel("Quiet House (2021)")
        runBlocking {
            // A new favourites list is created and renamed, so the grid shows it as Watchlist
            // holding only Quiet House.
            val list = app.favoritesRepository.createList(url, ChannelCategory.MOVIE)
            app.favoritesRepository.renameList(list.id, "Watchlist")
            app.favoritesRepository.addToList(list.id, quiet.channelNumber)
            // Quiet House is 60 000 of 100 000 ms in, and Fast Road 10 000. Hiding Action takes
            // Fast Road out of view, as the first assertions show.
            app.watchProgressRepository.save(url, quiet.channelNumber, 60_000, 100_000)
            app.watchProgressRepository.save(url, channel("Fast Road (2019)").channelNumber, 10_000, 100_000)
            app.categorySettingsRepository.setHidden(url, ChannelCategory.MOVIE, "Action", true)
            app.categorySettingsRepository.setPinned(url, ChannelCategory.MOVIE, "Drama")
        }
        val activity = openVod(ChannelCategory.MOVIE, SettingsPrefs.VodViewMode.GRID).get()
        val grid = activity.grid()
        idleUntil { grid.groups.isNotEmpty() }

        // The hidden Action group, and its film, appear nowhere: no newly added or top rated.
        assertEquals(listOf("Watchlist", "Recently watched", "Drama"), grid.groups.map { it.displayName })
        // Only Drama carries the pinned flag; the list and Recently watched groups do not.
        assertEquals(listOf(false, false, true), grid.groups.map { it.isPinned })
        // Before any key press the covers are those of group 0, the Watchlist.
        assertEquals(listOf("Quiet House (2021)"), grid.coverAdapter.currentList.map { (it as VodCoverAdapter.Row.Cover).item.channel.name })

        // DOWN moves to group 1, Recently watched, whose first cover is Quiet House.
        press(activity, KeyEvent.KEYCODE_DPAD_DOWN)
        idleUntil { grid.groupFocusIdx == 1 }
        val cover = activity.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.rv_vod_covers).itemAt(0)
        val bar = cover.findViewById<ProgressBar>(R.id.pb_vod_progress)
        assertEquals(View.VISIBLE, bar.visibility)
        // 60 000 of 100 000 ms is 60%, which the test expects to read as 600 on the bar.
        assertEquals(600, bar.progress)
    }

    @Test
    fun horizontalShowsRowsPreviewOnFocusAndCategoryPanel() {
        // Only Quiet House has progress, so the preview opens on it.
        runBlocking { app.watchProgressRepository.save(url, channel("Quiet House (2021)").channelNumber, 30_000, 100_000) }
        val activity = openVod(ChannelCategory.MOVIE, SettingsPrefs.VodViewMode.HORIZONTAL).get()
        val rows = activity.findViewById<RecyclerView>(R.id.rv_h_rows)
        idleUntil { (rows.adapter?.itemCount ?: 0) > 0 }
        assertEquals(
            listOf("Recently watched", "Newly added", "Top rated", "Action", "Drama"),
            (rows.adapter as VodRowAdapter).currentList.map { it.title },
        )
        val previewTitle = activity.findViewById<TextView>(R.id.tv_vod_preview_title)
        idleUntil { previewTitle.text == "Quiet House (2021)" }

        // The menu peek closes by itself; BACK then opens the category panel at the current row.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        press(activity, KeyEvent.KEYCODE_BACK)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.left_panel).visibility)
        val categories = activity.findViewById<RecyclerView>(R.id.rv_h_categories).adapter as VodGroupAdapter
        // The category panel lists the same five titles, in the same order as the rows.
        assertEquals(listOf("Recently watched", "Newly added", "Top rated", "Action", "Drama"), categories.currentList.map { it.displayName })
    }

    @Test
    fun remoteNavigatesBothModes() {
        // Z-A is stored for this playlist and category before the screen opens, so the first load
        // already uses it.
        SettingsPrefs.setSortMode(ctx, url, ChannelCategory.MOVIE, SettingsPrefs.SortMode.Z_A)
        val grid = openVod(ChannelCategory.MOVIE, SettingsPrefs.VodViewMode.GRID).get()
        val fragment = grid.grid()
        idleUntil { fragment.groups.isNotEmpty() }
        // The playlist's groups follow the sort mode (Z-A) after the default favourites list,
        // newly added and top rated. UP at the top wraps only on the second press.
        assertEquals(listOf("Favoriten 1", "Newly added", "Top rated", "Drama", "Action"), fragment.groups.map { it.displayName })
        // Three DOWNs from group 0 land on group 3, Drama.
        repeat(3) { press(grid, KeyEvent.KEYCODE_DPAD_DOWN) }
        assertEquals("Drama", fragment.tvCurrentGroup.text)
        // The cover list is diffed off the main thread; RIGHT needs it in place.
        idleUntil { fragment.coverAdapter.safeGet(0)?.channel?.groupTitle == "Drama" }
        press(grid, KeyEvent.KEYCODE_DPAD_RIGHT)
        press(grid, KeyEvent.KEYCODE_DPAD_RIGHT)
        // After two RIGHTs the focused cover is Quiet House.
        idleUntil { grid.focused()?.findViewById<TextView>(R.id.tv_vod_title)?.text == "Quiet House (2021)" }
        press(grid, KeyEvent.KEYCODE_DPAD_LEFT)
        // LEFT returns to the group list. From group 3, three UPs reach group 0, and the fourth
        // leaves it there, which the assertion checks.
        repeat(4) { press(grid, KeyEvent.KEYCODE_DPAD_UP) }
        assertEquals(0, fragment.groupFocusIdx)
        // This UP wraps to the last group, Action.
        press(grid, KeyEvent.KEYCODE_DPAD_UP)
        assertEquals("Action", fragment.tvCurrentGroup.text)
        // LEFT from the group list reaches the icon bar at its close icon.
        press(grid, KeyEvent.KEYCODE_DPAD_LEFT)
        idleUntil { grid.focused()?.id == R.id.icon_close }

        // A second activity opens in horizontal mode. No progress is saved in this test, and the
        // preview starts on Fast Road.
        val rowsMode = openVod(ChannelCategory.MOVIE, SettingsPrefs.VodViewMode.HORIZONTAL).get()
        val preview = rowsMode.findViewById<TextView>(R.id.tv_vod_preview_title)
        idleUntil { preview.text == "Fast Road (2019)" }
        // The menu peek is waited out again before DOWN is sent.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        press(rowsMode, KeyEvent.KEYCODE_DPAD_DOWN)
        press(rowsMode, KeyEvent.KEYCODE_DPAD_DOWN)
        press(rowsMode, KeyEvent.KEYCODE_DPAD_DOWN)
        // Three DOWNs reach a row whose focused cover is Quiet House.
        idleUntil { preview.text == "Quiet House (2021)" }
        // LEFT on a row's first cover opens the categories; OK there jumps to the chosen row.
        press(rowsMode, KeyEvent.KEYCODE_DPAD_LEFT)
        // UP in the category panel selects the row above. OK returns to the rows with Fast Road in
        // the preview and the panel hidden.
        press(rowsMode, KeyEvent.KEYCODE_DPAD_UP)
        press(rowsMode, KeyEvent.KEYCODE_DPAD_CENTER)
        idleUntil { preview.text == "Fast Road (2019)" && rowsMode.findViewById<View>(R.id.left_panel).visibility == View.GONE }
    }

    @Test
    fun filmDetailShowsMetadataProgressTrailerAndPlays() {
        val film = channel("Fast Road (2019)")
        // 40 000 of 100 000 ms is saved, so the detail's progress label must contain 40.
        runBlocking { app.watchProgressRepository.save(url, film.channelNumber, 40_000, 100_000) }
        val activity = openVod(ChannelCategory.MOVIE, SettingsPrefs.VodViewMode.GRID).get()
        val fragment = activity.grid()
        idleUntil { fragment.groups.isNotEmpty() }
        // Group 1 is recently watched (group 0 the default favourites list).
        press(activity, KeyEvent.KEYCODE_DPAD_DOWN)
        // Fast Road is the only title with progress, so Recently watched shows one cover.
        idleUntil { fragment.coverAdapter.coverCount == 1 }
        press(activity, KeyEvent.KEYCODE_DPAD_RIGHT)
        // RIGHT focuses that cover, and OK opens the detail dialog that the fragment keeps as
        // detailDialog.
        press(activity, KeyEvent.KEYCODE_DPAD_CENTER)
        val dialog = fragment.detailDialog!!
        val desc = dialog.findViewById<TextView>(R.id.vod_detail_desc)
        // The description arrives from the panel after the dialog opens, so the test waits for it
        // before checking the other fields.
        idleUntil { desc.text == "A courier races across the country." }
        assertEquals("Fast Road (2019)", dialog.findViewById<TextView>(R.id.vod_detail_title).text)
        assertTrue(dialog.findViewById<TextView>(R.id.vod_detail_progress_label).text.contains("40"))
        assertEquals("C. Vale", dialog.findViewById<TextView>(R.id.vod_detail_director).text)
        // The favourites button reads vod_fav_btn because the film has not been added to any list
        // here.
        assertEquals(ctx.getString(R.string.vod_fav_btn), dialog.findViewById<TextView>(R.id.vod_detail_btn_favorites).text)

        // The trailer button opens a WebView dialog whose loaded page embeds the trailer with
        // autoplay on.
        dialog.findViewById<View>(R.id.vod_detail_btn_trailer).performClick()
        val trailer = fragment.trailerDialog!!
        val page = shadowOf(trailer.findViewById<WebView>(R.id.trailer_webview)).lastLoadDataWithBaseURL
        assertTrue(page.data.contains("https://www.youtube.com/embed/trailer301?autoplay=1"))
        trailer.dismiss()

        // Play starts VodPlayerActivity for a result with the film's stream URL and closes the
        // detail dialog.
        dialog.findViewById<View>(R.id.vod_detail_btn_play).performClick()
        val started = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(VodPlayerActivity::class.java.name, started.component!!.className)
        assertEquals(film.streamUrl, started.getStringExtra(VodPlayerActivity.EXTRA_STREAM_URL))
        assertFalse(dialog.isShowing)
    }

    @Test
    fun seriesDetailListsSeasonsAndEpisodesAndPlaysOne() {
        val series = channel("Harbour Detectives")
        // Progress is saved with the episode id S1E2: 95 000 of 100 000 ms.
        runBlocking { app.watchProgressRepository.save(url, series.channelNumber, 95_000, 100_000, "S1E2") }
        val activity = openVod(ChannelCategory.SERIES, SettingsPrefs.VodViewMode.GRID).get()
        val fragment = activity.grid()
        idleUntil { fragment.groups.isNotEmpty() }
        assertEquals(
            listOf("Favoriten 1", "Recently watched", "Newly added", "Top rated", "Crime"),
            fragment.groups.map { it.displayName },
        )
        press(activity, KeyEvent.KEYCODE_DPAD_DOWN)
        idleUntil { fragment.coverAdapter.coverCount == 1 }
        press(activity, KeyEvent.KEYCODE_DPAD_RIGHT)
        press(activity, KeyEvent.KEYCODE_DPAD_CENTER)
        val dialog = fragment.detailDialog!!
        val seasons = dialog.findViewById<ViewGroup>(R.id.series_detail_season_container)
        val episodes = dialog.findViewById<RecyclerView>(R.id.series_detail_rv_episodes)
        // The season container holds two season views and season 1 lists two episodes, all loaded
        // after the dialog opens.
        idleUntil { seasons.childCount == 2 && episodes.adapter!!.itemCount == 2 }
        val adapter = episodes.adapter as SeriesEpisodeAdapter
        // Episode 1 has no progress. Episode 2, the saved S1E2, carries the 95 000 ms.
        assertNull(adapter.safeGet(0)!!.progress)
        assertEquals(95_000L, adapter.safeGet(1)!!.progress!!.positionMs)

        // UP to the seasons, RIGHT loads season 2, LEFT back to season 1, DOWN into its episodes.
        press(dialog, KeyEvent.KEYCODE_DPAD_UP)
        press(dialog, KeyEvent.KEYCODE_DPAD_RIGHT)
        // Season 2 has the single episode Return.
        assertEquals(listOf("Return"), (0 until adapter.itemCount).map { adapter.safeGet(it)!!.episode.title })
        press(dialog, KeyEvent.KEYCODE_DPAD_LEFT)
        // LEFT reloads season 1. The two DOWNs move from the season bar to episode 2, and OK
        // starts it.
        press(dialog, KeyEvent.KEYCODE_DPAD_DOWN)
        press(dialog, KeyEvent.KEYCODE_DPAD_DOWN)
        press(dialog, KeyEvent.KEYCODE_DPAD_CENTER)
        val started = shadowOf(activity).nextStartedActivityForResult.intent
        // Episode 2 plays from the panel's series path with stream id 4012 and carries its own
        // episode id.
        assertEquals("${panel.baseUrl}/series/tvuser/tvpass/4012.mp4", started.getStringExtra(VodPlayerActivity.EXTRA_STREAM_URL))
        assertEquals("S1E2", started.getStringExtra(VodPlayerActivity.EXTRA_EPISODE_ID))
        assertFalse(dialog.isShowing)
    }

    @Test
    fun favouritesAndWatchedResetFromTheContextMenu() {
        runBlocking {
            // Both films have progress, so Recently watched holds two covers.
            app.watchProgressRepository.save(url, channel("Fast Road (2019)").channelNumber, 20_000, 100_000)
            app.watchProgressRepository.save(url, channel("Quiet House (2021)").channelNumber, 30_000, 100_000)
        }
        val activity = openVod(ChannelCategory.MOVIE, SettingsPrefs.VodViewMode.GRID).get()
        val fragment = activity.grid()
        idleUntil { fragment.groups.isNotEmpty() }
        // Group 0 is the default favourites list. Its id is kept so that the repository can be
        // read directly.
        val defaultList = fragment.groups[0].favListId!!

        // Recently watched: add the first cover to the default list, then to a new list "Picks".
        press(activity, KeyEvent.KEYCODE_DPAD_DOWN)
        idleUntil { fragment.coverAdapter.coverCount == 2 }
        val title = fragment.coverAdapter.safeGet(0)!!.channel
        // Menu row 1 opens a list of favourites lists, in which row 0 is the default list.
        chooseInNextMenu(openMenuAndChoose(activity, 1), 0)
        // The reload that follows every change hands the focus back to the group list.
        idleUntil { fragment.groups[0].count == 1 && fragment.coverAdapter.coverCount == 2 }
        assertEquals(listOf(title.channelNumber), favourites(defaultList))
        // Row 1 of that list dialog asks for a new list's name. The new list Picks becomes group 1
        // and pushes Recently watched to group 2.
        chooseInNextMenu(openMenuAndChoose(activity, 1), 1)
        val nameDialog = ShadowDialog.getLatestDialog() as AlertDialog
        findEditText(nameDialog.window!!.decorView)!!.setText("Picks")
        nameDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleUntil { fragment.groups.getOrNull(1)?.displayName == "Picks" }
        assertEquals(listOf(title.channelNumber), favourites(fragment.groups[1].favListId!!))

        // In the default list's group the menu's second row removes the title from that list.
        press(activity, KeyEvent.KEYCODE_DPAD_UP)
        idleUntil { fragment.coverAdapter.coverCount == 1 }
        openMenuAndChoose(activity, 1)
        idleUntil { fragment.groups[0].count == 0 }
        assertTrue(favourites(defaultList).isEmpty())

        // Recently watched (group 2 now): reset one title, then all of them.
        press(activity, KeyEvent.KEYCODE_DPAD_DOWN)
        press(activity, KeyEvent.KEYCODE_DPAD_DOWN)
        idleUntil { fragment.coverAdapter.coverCount == 2 }
        // Menu row 0 resets the first cover's progress, which deletes its saved entry and drops it
        // from Recently watched.
        openMenuAndChoose(activity, 0)
        idleUntil { fragment.recentlyWatched.size == 1 && fragment.coverAdapter.coverCount == 1 }
        assertNull(runBlocking { app.watchProgressRepository.get(url, title.channelNumber) })
        // Row 2 resets all progress once the confirmation is accepted, after which the grid has no
        // Recently watched group.
        openMenuAndChoose(activity, 2)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleUntil { fragment.groups.isNotEmpty() && fragment.groups.none { it.isRecentlyWatched } }
        assertTrue(runBlocking { app.watchProgressRepository.getAll(url) }.isEmpty())
    }

    /**
     * Channel numbers stored in list listId, read straight from the repository.
     */
    private fun favourites(listId: Int) = runBlocking { app.favoritesRepository.getChannelNumbers(listId) }

    /** From the group list: into the covers, hold OK on the first cover, pick menu row [row]. */
    private fun openMenuAndChoose(activity: Activity, row: Int): Dialog {
        press(activity, KeyEvent.KEYCODE_DPAD_RIGHT)
        holdOk(activity)
        return chooseInMenu(row)
    }

    /** Waits for the list dialog that follows [menu] (it opens after a repository read) and picks row [row]. */
    private fun chooseInNextMenu(menu: Dialog, row: Int) {
        // Without this wait, chooseInMenu could pick a row in the first menu, which is still the
        // latest dialog.
        idleUntil { ShadowDialog.getLatestDialog() !== menu }
        chooseInMenu(row)
    }

    @Test
    fun iconBarExitsOpensFavouritesSearchAndSettings() {
        val quiet = channel("Quiet House (2021)")
        val controller = openVod(ChannelCategory.MOVIE, SettingsPrefs.VodViewMode.GRID)
        val activity = controller.get()
        val fragment = activity.grid()
        idleUntil { fragment.groups.isNotEmpty() }
        // LEFT from group 0 reaches the close icon, and one DOWN reaches favourites management.
        press(activity, KeyEvent.KEYCODE_DPAD_LEFT)
        press(activity, KeyEvent.KEYCODE_DPAD_DOWN)
        press(activity, KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals(VodFavoritesManagementActivity::class.java.name, shadowOf(activity).nextStartedActivityForResult.intent.component!!.className)

        press(activity, KeyEvent.KEYCODE_DPAD_DOWN)
        // The next icon down is search, started for a result.
        press(activity, KeyEvent.KEYCODE_DPAD_CENTER)
        val search = shadowOf(activity).nextStartedActivityForResult
        assertEquals(SearchActivity::class.java.name, search.intent.component!!.className)
        // The result carries the channel number and the category name, which the screen uses to
        // find the title.
        shadowOf(activity).receiveResult(
            search.intent, Activity.RESULT_OK,
            Intent().putExtra("result_channel_number", quiet.channelNumber).putExtra("result_category", "MOVIE"),
        )
        ShadowLooper.idleMainLooper()
        // The result's group is selected, its cover focused and its detail opened.
        assertEquals("Drama", fragment.tvCurrentGroup.text)
        assertEquals(quiet.name, fragment.detailDialog!!.findViewById<TextView>(R.id.vod_detail_title).text)
        idleUntil { activity.focused()?.findViewById<TextView>(R.id.tv_vod_title)?.text == quiet.name }
        fragment.detailDialog!!.dismiss()

        // Two LEFTs go from the focused cover past the group list to the icon bar. DOWN and OK
        // there open the settings dialog.
        press(activity, KeyEvent.KEYCODE_DPAD_LEFT)
        press(activity, KeyEvent.KEYCODE_DPAD_LEFT)
        press(activity, KeyEvent.KEYCODE_DPAD_DOWN)
        press(activity, KeyEvent.KEYCODE_DPAD_CENTER)
        val settings = ShadowDialog.getLatestDialog()
        assertTrue(settings.isShowing)
        settings.dismiss()

        // Three UPs from settings reach close, whose OK finishes the activity.
        repeat(3) { press(activity, KeyEvent.KEYCODE_DPAD_UP) }
        press(activity, KeyEvent.KEYCODE_DPAD_CENTER)
        assertTrue(activity.isFinishing)
    }

    /**
     * Depth-first search for the first EditText, used for the new list's name field.
     */
    private fun findEditText(view: View): EditText? = when (view) {
        is EditText -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findEditText(view.getChildAt(it)) }
        else -> null
    }
}
