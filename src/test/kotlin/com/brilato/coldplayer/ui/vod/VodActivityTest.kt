package com.brilato.coldplayer.ui.vod

import android.view.KeyEvent
import android.view.View
import android.widget.ProgressBar
import com.brilato.coldplayer.R
import com.brilato.coldplayer.data.playlist.model.ChannelCategory
import com.brilato.coldplayer.data.prefs.SettingsPrefs
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VodActivityTest : VodTest() {

    @Test
    fun gridListsGroupsAndCoversWithProgress() {
        val quiet = channel("Quiet House (2021)")
        runBlocking {
            val list = app.favoritesRepository.createList(url, ChannelCategory.MOVIE)
            app.favoritesRepository.renameList(list.id, "Watchlist")
            app.favoritesRepository.addToList(list.id, quiet.channelNumber)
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
        assertEquals(listOf(false, false, true), grid.groups.map { it.isPinned })
        assertEquals(listOf("Quiet House (2021)"), grid.coverAdapter.currentList.map { (it as VodCoverAdapter.Row.Cover).item.channel.name })

        press(activity, KeyEvent.KEYCODE_DPAD_DOWN)
        idleUntil { grid.groupFocusIdx == 1 }
        val cover = activity.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.rv_vod_covers).itemAt(0)
        val bar = cover.findViewById<ProgressBar>(R.id.pb_vod_progress)
        assertEquals(View.VISIBLE, bar.visibility)
        assertEquals(600, bar.progress)
    }
}
