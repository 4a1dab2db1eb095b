/*
 * Imports M3U playlists from a local StaticFileServer through PlaylistRepository. The main test
 * checks the stored channels, their categories and numbers, the x-tvg-url guide URL, the ETag and
 * Last-Modified validators, and the progress events. Importing the same URL again then checks that
 * existing streams keep their numbers, and that an unchanged file leaves the channels as they are.
 * Other tests cover a .ts live stream, an unreachable host, a rejected certificate and an empty
 * list.
 */
package com.brilato.coldplayer.data.playlist

import com.brilato.coldplayer.UntrustedTlsServer
import com.brilato.coldplayer.data.DataTest
import com.brilato.coldplayer.data.playlist.PlaylistRepository.ImportProgress
import com.brilato.coldplayer.data.playlist.PlaylistRepository.ImportResult
import com.brilato.coldplayer.data.playlist.model.ChannelCategory
import java.io.File
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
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
class M3uImportTest : DataTest() {

    @get:Rule val tmp = TemporaryFolder()

    /**
     * Three entries, expected as one each of live, movie and series: an .m3u8 stream with a
     * tvg-id, an .mp4 with a year in its name, and an S01E02 entry.
     */
    private val playlist = """
        #EXTM3U x-tvg-url="http://epg.example/guide.xml.gz"
        #EXTINF:-1 tvg-id="news.de" tvg-logo="http://logos.example/news.png" group-title="News",Daily News
        http://streams.example/live/news.m3u8
        #EXTINF:-1 tvg-logo="http://posters.example/road.jpg" group-title="Action",Fast Road (2019)
        http://streams.example/movie/fast-road.mp4
        #EXTINF:-1 group-title="Crime",Harbour Detectives S01E02
        http://streams.example/series/harbour-102.mp4
    """.trimIndent()

    @Test
    fun importsChannelsWithNumbersEpgUrlProgressAndValidators() = runBlocking {
        val file = File(tmp.root, "list.m3u").apply { writeText(playlist) }
        StaticFileServer(tmp.root).use { server ->
            val repo = PlaylistRepository(ctx)
            val url = server.url("list.m3u")
            // The list is synchronized because the collector appends to it on Dispatchers.Default
            // while the test thread reads it.
            val events = Collections.synchronizedList(mutableListOf<ImportProgress>())
            // UNDISPATCHED runs the collector at once, in this thread, up to its first suspension.
            // So it is subscribed before the import starts and cannot miss the first Parsing
            // event.
            val collector = CoroutineScope(Dispatchers.Default).launch(start = CoroutineStart.UNDISPATCHED) {
                repo.importProgress.collect { events += it }
            }

            assertEquals(ImportResult.Success(3), repo.importPlaylist(url))
            // Finished can reach the collector after importPlaylist returns, so the test waits for
            // it before cancelling.
            waitUntil { events.any { it is ImportProgress.Finished } }
            collector.cancel()
            assertTrue(events.first() is ImportProgress.Parsing)
            assertEquals(ImportProgress.Finished(ImportResult.Success(3)), events.last())

            val channels = repo.getChannels().associateBy { it.name }
            val news = channels.getValue("Daily News")
            assertEquals(ChannelCategory.LIVE_TV, news.category)
            assertEquals("News", news.groupTitle)
            assertEquals("http://logos.example/news.png", news.logoUrl)
            assertEquals("news.de", news.tvgId)
            assertEquals(ChannelCategory.MOVIE, channels.getValue("Fast Road (2019)").category)
            assertEquals(ChannelCategory.SERIES, channels.getValue("Harbour Detectives S01E02").category)
            // The three channels are numbered 1 to 3; the numbers are sorted because the channel
            // order is not asserted.
            assertEquals(listOf(1, 2, 3), channels.values.map { it.channelNumber }.sorted())
            val meta = repo.getPlaylistMeta()!!
            assertEquals(listOf("http://epg.example/guide.xml.gz"), meta.epgUrls)
            // The validators are stored from the server's response headers.
            assertTrue(meta.etag!!.isNotBlank() && meta.lastModified!!.isNotBlank())

            // A channel added on top keeps the others' numbers and gets the next free one.
            file.writeText(playlist.replaceFirst("\n", "\n#EXTINF:-1 group-title=\"News\",Late News\nhttp://streams.example/live/late.m3u8\n"))
            // The new entry is inserted right after the header line, so it becomes the first
            // channel in the file. The file's modification time then moves 5 s ahead, so this
            // import sees a changed file and not one its stored validators match.
            file.setLastModified(file.lastModified() + 5_000)
            // The numbers are keyed by stream URL, because a number must follow its stream and not
            // its position in the file.
            val numbers = channels.values.associate { it.streamUrl to it.channelNumber }
            assertEquals(ImportResult.Success(4), repo.importPlaylist(url))
            val after = repo.getChannels().associate { it.streamUrl to it.channelNumber }
            // Without Late News, the map equals the old one: the three old streams keep 1 to 3
            // although the new entry now comes first.
            assertEquals(numbers, after - "http://streams.example/live/late.m3u8")
            // The new stream gets 4, the next number after the highest.
            assertEquals(4, after["http://streams.example/live/late.m3u8"])

            // Unchanged on the server: the stored ETag gets a 304 and the channels stay.
            val etag = repo.getPlaylistMeta()!!.etag
            // On the unchanged path the result still counts the four stored channels.
            assertEquals(ImportResult.Success(4), repo.importPlaylist(url))
            assertEquals(etag, repo.getPlaylistMeta()!!.etag)
            assertEquals(after, repo.getChannels().associate { it.streamUrl to it.channelNumber })
        }
    }

    @Test
    fun liveStreamsInTransportStreamFilesAreLiveTv() = runBlocking {
        // A numeric stream name ending in .ts must still count as live TV.
        File(tmp.root, "ts.m3u").writeText("#EXTM3U\n#EXTINF:-1 group-title=\"News\",Daily News\nhttp://streams.example/tvuser/tvpass/101.ts\n")
        StaticFileServer(tmp.root).use { server ->
            val repo = PlaylistRepository(ctx)
            repo.importPlaylist(server.url("ts.m3u"))
            assertEquals(listOf(ChannelCategory.LIVE_TV), repo.getChannels().map { it.category })
        }
    }

    @Test
    fun unreachableUrlIsAnError() = runBlocking {
        // Nothing listens on loopback port 1, so the connection fails.
        val result = PlaylistRepository(ctx).importPlaylist("http://127.0.0.1:1/list.m3u")
        assertTrue(result is ImportResult.Error)
    }

    @Test
    fun aPlaylistWhoseCertificateIsRejectedIsAnErrorAndNotFetchedOverHttp() = runBlocking {
        UntrustedTlsServer().use { server ->
            assertTrue(PlaylistRepository(ctx).importPlaylist("https://127.0.0.1:${server.port}/list.m3u") is ImportResult.Error)
            // No request may arrive over plain HTTP after the certificate is rejected.
            assertEquals(0, server.plainRequests.get())
        }
    }

    @Test
    fun emptyPlaylistStoresNoChannels() = runBlocking {
        File(tmp.root, "empty.m3u").writeText("#EXTM3U\n")
        StaticFileServer(tmp.root).use { server ->
            val repo = PlaylistRepository(ctx)
            // A header-only file is a success with zero channels, and nothing is stored.
            assertEquals(ImportResult.Success(0), repo.importPlaylist(server.url("empty.m3u")))
            assertTrue(repo.getChannels().isEmpty())
        }
    }
}
