/*
 * Imports a four-channel list and checks channel search and group suggestions. The first test runs
 * them through the channels_fts table, and the second runs them with that table dropped, through
 * LIKE matching. It also shows that the caller filters out hidden groups.
 */
package com.brilato.coldplayer.data.playlist

import com.brilato.coldplayer.data.DataTest
import com.brilato.coldplayer.data.db.AppDatabase
import com.brilato.coldplayer.data.playlist.model.ChannelCategory
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.StaticFileServer

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SearchTest : DataTest() {

    @get:Rule val tmp = TemporaryFolder()

    /**
     * Writes the same list on each call: three live channels and one .mp4 film in "Sport Films".
     */
    private fun importList(server: StaticFileServer, repo: PlaylistRepository) = runBlocking {
        File(tmp.root, "list.m3u").writeText("""
            #EXTM3U
            #EXTINF:-1 group-title="Sport HD",Sport One
            http://streams.example/live/sport1.m3u8
            #EXTINF:-1 group-title="Sport Extra",Sportclub Live
            http://streams.example/live/club.m3u8
            #EXTINF:-1 group-title="News",Daily News
            http://streams.example/live/news.m3u8
            #EXTINF:-1 group-title="Sport Films",Sport Legends
            http://streams.example/movie/legends.mp4
        """.trimIndent())
        repo.importPlaylist(server.url("list.m3u"))
    }

    @Test
    fun searchesChannelsAndSuggestsGroupsLeavingHiddenOnesOut() = runBlocking {
        StaticFileServer(tmp.root).use { server ->
            val repo = PlaylistRepository(ctx)
            importList(server, repo)
            val live = listOf(ChannelCategory.LIVE_TV)
            // Each word is a prefix: "spo on" finds "Sport One" but not "Sportclub Live".
            assertEquals(listOf("Sport One"), repo.searchChannels("spo on").map { it.name })
            // Only live channels are searched, so the film "Sport Legends" is left out.
            assertEquals(listOf("Sport One", "Sportclub Live"), repo.searchChannels("sport", live).map { it.name })
            // Without a category filter, the suggestions include the movie group and come back
            // sorted by name.
            assertEquals(listOf("Sport Extra", "Sport Films", "Sport HD"), repo.suggestGroups("spo"))

            // The search screen drops the groups hidden for its categories.
            val settings = CategorySettingsRepository(ctx)
            // Hiding is stored per playlist URL and category.
            settings.setHidden(repo.getPlaylistUrl()!!, ChannelCategory.LIVE_TV, "Sport Extra", true)
            val hidden = settings.getHiddenNames(repo.getPlaylistUrl()!!, ChannelCategory.LIVE_TV)
            // The live-only suggestions are Sport HD and Sport Extra; the caller drops the hidden
            // Sport Extra.
            assertEquals(listOf("Sport HD"), repo.suggestGroups("spo", live).filter { it !in hidden })
        }
    }

    @Test
    fun searchFallsBackToLikeWithoutTheFtsTable() = runBlocking {
        // The table is dropped before the import, so both the import and the searches run without
        // it.
        AppDatabase.getInstance(ctx).writableDatabase.execSQL("DROP TABLE channels_fts")
        StaticFileServer(tmp.root).use { server ->
            val repo = PlaylistRepository(ctx)
            importList(server, repo)
            // LIKE matches the text anywhere, in names and group titles.
            assertEquals(listOf("Sport One", "Sportclub Live"), repo.searchChannels("port", listOf(ChannelCategory.LIVE_TV)).map { it.name })
            // "port" starts no word, so only a match inside the text finds these groups.
            assertEquals(listOf("Sport Extra", "Sport Films", "Sport HD"), repo.suggestGroups("port"))
        }
    }
}
