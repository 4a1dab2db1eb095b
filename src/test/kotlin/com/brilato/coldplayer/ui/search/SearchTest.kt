/*
 * Imports five entries whose names all contain "Star" except Weather, then hides the live group
 * "Secret". Typing one letter leaves the live section hidden. Typing "star" fills the suggestion
 * row and one result each for live TV, movies and series. Two D-pad DOWN presses and CENTER then
 * finish the activity with Star News HD's channel number and the LIVE_TV category.
 */
package com.brilato.coldplayer.ui.search

import android.app.Activity
import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.brilato.coldplayer.R
import com.brilato.coldplayer.data.playlist.model.ChannelCategory
import com.brilato.coldplayer.ui.ShellTest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SearchTest : ShellTest() {

    @Test
    fun showsSuggestionsResultsAndCoversWithoutHiddenGroupsAndReturnsTheChoice() {
        val url = playlist("search.m3u",
            "group-title=\"Star News\",Star News HD" to "http://streams.example/1.m3u8",
            "group-title=\"Secret\",Star Secret" to "http://streams.example/2.m3u8",
            "group-title=\"Action\",Star Wars (1977)" to "http://streams.example/movie/3.mp4",
            "group-title=\"Drama\",Star Crossed S01E01" to "http://streams.example/series/4.mkv",
            "group-title=\"News\",Weather" to "http://streams.example/5.m3u8")
        import(url)
        // Hidden only for this playlist URL and the LIVE_TV category, so Star Secret must not
        // appear in results.
        runBlocking { app.categorySettingsRepository.setHidden(url, ChannelCategory.LIVE_TV, "Secret", true) }

        val activity = Robolectric.buildActivity(SearchActivity::class.java).setup().get()
        val input = activity.findViewById<EditText>(R.id.et_search_input)
        input.setText("s")
        idleUntil { true }
        // A one-letter query does not fill the live section.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.section_live_tv).visibility)

        input.setText("star")
        val live = activity.findViewById<RecyclerView>(R.id.rv_live_tv_results)
        // The series section turning visible is the signal that the "star" results have arrived.
        idleUntil { activity.findViewById<View>(R.id.section_series).visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.ll_suggestions_row).visibility)
        // Only Star News HD: Weather does not match and Star Secret is in the hidden group.
        assertEquals(1, live.adapter!!.itemCount)
        assertEquals(1, activity.findViewById<RecyclerView>(R.id.rv_movies_results).adapter!!.itemCount)
        assertEquals(1, activity.findViewById<RecyclerView>(R.id.rv_series_results).adapter!!.itemCount)

        // Down from the input (past the suggestions) to the live list, then OK picks it.
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER))
        // The shadow records what the activity passed to setResult.
        val result = shadowOf(activity)
        assertEquals(Activity.RESULT_OK, result.resultCode)
        val data: Intent = result.resultIntent
        val news = runBlocking { app.playlistRepository.getChannels(ChannelCategory.LIVE_TV) }.first { it.name == "Star News HD" }
        // The result carries the imported channel's own number, read back from the repository.
        assertEquals(news.channelNumber, data.getIntExtra(SearchActivity.EXTRA_RESULT_CHANNEL_NUMBER, -1))
        assertEquals("LIVE_TV", data.getStringExtra(SearchActivity.EXTRA_RESULT_CATEGORY))
    }
}
