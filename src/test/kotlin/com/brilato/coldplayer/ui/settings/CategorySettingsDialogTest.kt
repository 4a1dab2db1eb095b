/*
 * Drives the category settings dialog for a film playlist through its hide/show, pin, sort and
 * newly-added filter panels, and checks that each click is stored in the category settings
 * repository or SettingsPrefs. A local click helper finds a visible label in the latest dialog's
 * window and clicks it or its row, retrying because panels are swapped in after clicks. The
 * dialog's change callback counts stored changes, and the test waits on that count so that each
 * click starts only after the previous change has landed.
 */
package com.brilato.coldplayer.ui.settings

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.brilato.coldplayer.data.playlist.model.ChannelCategory
import com.brilato.coldplayer.data.prefs.SettingsPrefs
import com.brilato.coldplayer.ui.ShellTest
import com.brilato.coldplayer.ui.placeholder.PlaceholderActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CategorySettingsDialogTest : ShellTest() {

    private val url = "http://lists.example/vod.m3u"
    private val repo get() = app.categorySettingsRepository

    /** The shown view whose own text (or its row's first text) is [text]; rows are clicked as a whole. */
    private fun click(text: String, accept: (View) -> Boolean = { true }) {
        // Depth-first search that skips every subtree not shown, so labels on a swapped-out panel
        // are ignored. A matching TextView that is not clickable hands back its parent row
        // instead. When accept rejects the match, it becomes null and the loop goes on into later
        // siblings.
        fun find(v: View): View? {
            if (!v.isShown) return null
            if (v is TextView && v.text.toString() == text) return (if (v.isClickable) v else v.parent as View).takeIf(accept)
            if (v is ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i))?.let { return it }
            return null
        }
        var target: View? = null
        // The search is retried between idle steps until it matches, and the match is kept in
        // target for the click.
        idleUntil { find(latestDialog()!!.window!!.decorView).also { target = it } != null }
        target!!.performClick()
    }

    @Test
    fun hidesPinsSortsAndFiltersCategoriesAndReportsEachChange() {
        val activity = Robolectric.buildActivity(PlaceholderActivity::class.java).setup().get()
        var changes = 0
        CategorySettingsDialog.show(activity, url, ChannelCategory.MOVIE, listOf("Action", "Drama"), emptySet(), emptyList()) { changes++ }
        val t = { id: Int -> activity.getString(id) }
        val hidden = { runBlocking { repo.getHiddenNames(url, ChannelCategory.MOVIE) } }

        // Each change is reported once it is stored and shown, so the next click waits for it.
        val change = { text: String, accept: (View) -> Boolean -> val n = changes; click(text, accept); idleUntil { changes == n + 1 } }
        click(t(com.brilato.coldplayer.R.string.cat_settings_hide_show))
        change("Action") { true }
        assertEquals(setOf("Action"), hidden())
        change("Action") { true }
        assertTrue(hidden().isEmpty())

        click(t(com.brilato.coldplayer.R.string.cat_settings_pin_to_top))
        // Pin rows carry no eye; waiting for one skips the hide/show panel until it is swapped out.
        val pinRow = { row: View -> !((row as ViewGroup).getChildAt(1) as TextView).text.startsWith("👁") }
        change("Drama", pinRow)
        change("Action", pinRow)
        assertEquals(listOf("Drama", "Action"), runBlocking { repo.getPinnedNamesOrdered(url, ChannelCategory.MOVIE) })

        // The sort button's label joins the sort title and the current mode with ": ". One click
        // while at the standard order stores A_Z.
        click("${t(com.brilato.coldplayer.R.string.cat_settings_sort)}: ${t(com.brilato.coldplayer.R.string.cat_sort_standard)}")
        assertEquals(SettingsPrefs.SortMode.A_Z, SettingsPrefs.getSortMode(activity, url, ChannelCategory.MOVIE))

        click(t(com.brilato.coldplayer.R.string.cat_settings_filter_newly_added))
        click("☑  Drama")
        assertEquals(setOf("Action"), SettingsPrefs.getNewlyAddedFilter(activity, url, ChannelCategory.MOVIE))
        click(t(com.brilato.coldplayer.R.string.cat_settings_filter_select_all))
        assertTrue(SettingsPrefs.getNewlyAddedFilter(activity, url, ChannelCategory.MOVIE).isEmpty())

        // Seven: hide and show Action, pin Drama and Action, one sort change, untick Drama, and
        // select all.
        assertEquals(7, changes)
    }
}
