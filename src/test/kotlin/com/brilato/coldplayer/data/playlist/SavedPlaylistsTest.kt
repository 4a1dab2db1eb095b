/*
 * Imports two named playlists and checks their saved metas, switching the active one, deleting it,
 * and clearing all playlist state. That state includes the Xtream login, the last played channel,
 * the PIN and the refresh flag.
 */
package com.brilato.coldplayer.data.playlist

import com.brilato.coldplayer.data.DataTest
import com.brilato.coldplayer.data.playlist.model.ChannelCategory
import com.brilato.coldplayer.data.prefs.LastPlayedPrefs
import com.brilato.coldplayer.data.prefs.SettingsPrefs
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.StaticFileServer

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SavedPlaylistsTest : DataTest() {

    @get:Rule val tmp = TemporaryFolder()

    @Test
    fun listsSwitchesDeletesAndClearsPlaylists() = runBlocking {
        // Playlist a has one live channel; playlist b has one live channel and one .mp4 film.
        File(tmp.root, "a.m3u").writeText("#EXTM3U\n#EXTINF:-1 group-title=\"News\",A News\nhttp://a.example/news.m3u8\n")
        File(tmp.root, "b.m3u").writeText("#EXTM3U\n#EXTINF:-1,B One\nhttp://b.example/1.m3u8\n" +
            "#EXTINF:-1,B Film\nhttp://b.example/film.mp4\n")
        StaticFileServer(tmp.root).use { server ->
            val repo = PlaylistRepository(ctx)
            val a = server.url("a.m3u")
            val b = server.url("b.m3u")
            repo.importPlaylist(a, name = "Alpha")
            repo.importPlaylist(b, name = "Beta")
            val metas = repo.getAllPlaylistMetas().associateBy { it.name }
            assertEquals(setOf("Alpha", "Beta"), metas.keys)
            // Beta has 2 channels in all: 1 live and 1 movie.
            assertEquals(listOf(2, 1, 1), metas.getValue("Beta").let { listOf(it.channelCount, it.liveCount, it.movieCount) })
            // The most recent import is the active one.
            assertEquals(b, repo.getPlaylistUrl())

            repo.setActivePlaylist(a)
            assertEquals(listOf("A News"), repo.getChannels().map { it.name })
            assertEquals(listOf("News"), repo.getLiveTvGroupTitles())

            repo.deletePlaylist(a)
            // Deleting the active playlist leaves none active, although Beta is still saved.
            assertNull(repo.getPlaylistUrl())
            assertEquals(listOf("Beta"), repo.getAllPlaylistMetas().map { it.name })

            repo.setActivePlaylist(b)
            repo.setXtreamLogin("http://panel.example", "u", "p")
            // The last played channel and the PIN are set here so that clearPlaylist has them to
            // wipe.
            LastPlayedPrefs.save(ctx, 1, "News", -1)
            SettingsPrefs.setPin(ctx, "1234")
            repo.clearPlaylist()
            assertTrue(repo.getAllPlaylistMetas().isEmpty())
            assertNull(repo.getPlaylistUrl())
            assertNull(repo.getXtreamLogin())
            assertNull(LastPlayedPrefs.load(ctx))
            // After the clear, "0000" passes checkPin, not the "1234" set before it.
            assertTrue(SettingsPrefs.checkPin(ctx, "0000"))
            // With no playlist left, a refresh is reported as needed.
            assertTrue(repo.needsRefresh())
            assertEquals(0, repo.getChannels(ChannelCategory.LIVE_TV).size)
        }
    }
}
