/*
 * Drives PlaylistRepository against an Xtream panel that XtreamPanelStub serves locally, and
 * checks what one import stores and how it fails. Each test builds a fresh repository on the
 * DataTest context and imports either the get.php M3U URL or the player_api.php URL. It then reads
 * channels, metadata and refresh state back. Live channels are expected as soon as importPlaylist
 * returns, but movies and series arrive later, so tests that read them first wait for
 * isVodSeriesImporting to drop. The last tests use a panel that is down, sends odd data or refuses
 * the login or certificate, and check that nothing is stored or fetched in clear.
 */
package com.brilato.coldplayer.data.playlist

import com.brilato.coldplayer.UntrustedTlsServer
import com.brilato.coldplayer.data.DataTest
import com.brilato.coldplayer.data.playlist.PlaylistRepository.ImportResult
import com.brilato.coldplayer.data.playlist.model.ChannelCategory
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.XtreamPanelStub

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class XtreamImportTest : DataTest() {

    @Test
    fun importsLoginLiveAtOnceThenMoviesAndSeriesInTheBackground() = runBlocking {
        XtreamPanelStub().use { panel ->
            val repo = PlaylistRepository(ctx)
            repo.setXtreamLogin(panel.baseUrl, panel.username, panel.password)
            // The login is stored and then read back, so the URL below is built from what the
            // repository keeps. A null from getXtreamLogin fails the test here.
            val (host, user, pass) = repo.getXtreamLogin()!!
            val url = "$host/get.php?username=$user&password=$pass&type=m3u_plus&output=ts"

            // Live, movie and series entries of the panel are counted at once.
            assertEquals(ImportResult.Success(6), repo.importPlaylist(url, userTriggered = true))
            val live = repo.getChannels(ChannelCategory.LIVE_TV)
            // Live channels keep the panel's order. Their stream URL is put together as
            // base/live/user/pass/id.ts, here with stream id 101.
            assertEquals(listOf("Daily News", "World Report", "Sport One"), live.map { it.name })
            assertEquals("${panel.baseUrl}/live/tvuser/tvpass/101.ts", live[0].streamUrl)
            assertEquals("news.de", live[0].tvgId)
            assertEquals(listOf("News", "News", "Sport"), live.map { it.groupTitle })

            // Movies and series come from a background job, so reading them before this flag drops
            // would see an incomplete list.
            waitUntil { !repo.isVodSeriesImporting }
            val movies = repo.getChannels(ChannelCategory.MOVIE)
            assertEquals(listOf("Action", "Drama"), movies.map { it.groupTitle })
            assertEquals("${panel.baseUrl}/movie/tvuser/tvpass/301.mkv", movies[0].streamUrl)
            assertEquals(listOf("Harbour Detectives"), repo.getChannels(ChannelCategory.SERIES).map { it.name })
            // Numbers 1 to 6 are handed out once across all three categories, with no gap and no
            // repeat, which matches the six entries counted above.
            assertEquals((1..6).toList(), repo.getChannels().map { it.channelNumber }.sorted())

            val meta = repo.getPlaylistMeta()!!
            // The EPG URL is built from the panel's base URL and credentials.
            assertEquals(listOf("${panel.baseUrl}/xmltv.php?username=tvuser&password=tvpass"), meta.epgUrls)
            assertEquals(1893456000L, meta.expDate)
            assertTrue(repo.isXtreamPlaylist(url))
            // added_ts holds seconds: only the film added three days ago is new.
            assertEquals(listOf("Fast Road (2019)"), repo.getNewlyAdded(url, ChannelCategory.MOVIE).map { it.name })
            // Episodes are fetched on demand for series id 401 and grouped by season key, here
            // season "1" with episodes 1 and 2.
            assertEquals(listOf(1, 2), repo.fetchSeriesEpisodes(401)!!.getValue("1").map { it.episodeNum })
        }
    }

    @Test
    fun reimportsOneCategoryAndKeepsTheCooldown() = runBlocking {
        XtreamPanelStub().use { panel ->
            val repo = PlaylistRepository(ctx)
            // The player_api.php form of the URL is accepted as an Xtream playlist too.
            val url = "${panel.baseUrl}/player_api.php?username=${panel.username}&password=${panel.password}"
            repo.importPlaylist(url)
            waitUntil { !repo.isVodSeriesImporting }
            // A fresh import sets both the overall and the per-category refresh timestamps, so
            // neither check asks for a refresh.
            assertFalse(repo.needsRefresh())
            assertFalse(repo.needsCategoryRefresh(ChannelCategory.MOVIE))
            val numbers = repo.getChannels().associate { it.streamUrl to it.channelNumber }

            // Re-importing movies alone reports the two movies and must leave every stream URL on
            // the channel number it had before.
            assertEquals(ImportResult.Success(2), repo.importXtreamCategoryOnly(url, ChannelCategory.MOVIE, true))
            assertEquals(numbers, repo.getChannels().associate { it.streamUrl to it.channelNumber })

            // Setting both timestamps 25 hours back makes both checks due. LIVE_TV keeps its
            // recent timestamp and stays current.
            val dayAndHourAgo = System.currentTimeMillis() - 25 * 60 * 60 * 1000L
            repo.lastRefreshTimestamp = dayAndHourAgo
            repo.setCategoryRefreshTimestamp(ChannelCategory.MOVIE, dayAndHourAgo)
            assertTrue(repo.needsRefresh())
            assertTrue(repo.needsCategoryRefresh(ChannelCategory.MOVIE))
            assertFalse(repo.needsCategoryRefresh(ChannelCategory.LIVE_TV))
        }
    }

    @Test
    fun forcedReimportWhileThePanelIsDownKeepsTheChannels() = runBlocking {
        val repo = PlaylistRepository(ctx)
        // The panel is closed when use returns, so the second import below reaches a server that
        // no longer answers.
        val url = XtreamPanelStub().use { panel ->
            val url = "${panel.baseUrl}/player_api.php?username=${panel.username}&password=${panel.password}"
            repo.importPlaylist(url)
            waitUntil { !repo.isVodSeriesImporting }
            url
        }
        // Even with forceReset, a failed fetch returns OfflineFallback, and the six channels from
        // the first import stay stored.
        assertTrue(repo.importPlaylist(url, forceReset = true) is ImportResult.OfflineFallback)
        assertEquals(6, repo.getChannels().size)
    }

    /**
     * The timeout turns a hang on the odd value into a failure instead of a stuck run.
     */
    @Test(timeout = 60_000)
    fun numbersWithFractionsDoNotStopTheImport() = runBlocking {
        val data = java.io.File.createTempFile("panel", ".json").apply { deleteOnExit() }
        // A fractional num of 2.5 is added to stream 102's entry in a copy of the stub's data. The
        // import must still keep all three live channels.
        data.writeText(java.io.File("stubs/xtream-panel.json").readText().replace("\"stream_id\": 102,", "\"stream_id\": 102, \"num\": 2.5,"))
        XtreamPanelStub(data).use { panel ->
            val repo = PlaylistRepository(ctx)
            repo.importPlaylist("${panel.baseUrl}/player_api.php?username=${panel.username}&password=${panel.password}")
            assertEquals(listOf("Daily News", "World Report", "Sport One"), repo.getChannels(ChannelCategory.LIVE_TV).map { it.name })
        }
    }

    @Test
    fun wrongPasswordIsAnErrorAndStoresNothing() = runBlocking {
        XtreamPanelStub().use { panel ->
            val repo = PlaylistRepository(ctx)
            val url = "${panel.baseUrl}/player_api.php?username=${panel.username}&password=wrong"
            // A 401 from the panel comes back as the HTTP status text, and no playlist URL or meta
            // may be left behind.
            assertEquals(ImportResult.Error("HTTP 401: Unauthorized"), repo.importPlaylist(url))
            assertEquals(null, repo.getPlaylistUrl())
            assertTrue(repo.getAllPlaylistMetas().isEmpty())
        }
    }

    @Test
    fun aPanelWhoseCertificateIsRejectedIsAnErrorAndNotAskedOverHttp() = runBlocking {
        UntrustedTlsServer().use { server ->
            val repo = PlaylistRepository(ctx)
            val panel = "https://127.0.0.1:${server.port}"
            // Both URL forms must fail on the rejected certificate. A plainRequests count of 0
            // shows that neither was retried over plain HTTP.
            assertTrue(repo.importPlaylist("$panel/player_api.php?username=tv&password=secret") is ImportResult.Error)
            assertTrue(repo.importPlaylist("$panel/get.php?username=tv&password=secret&type=m3u_plus") is ImportResult.Error)
            assertEquals(0, server.plainRequests.get())
        }
    }
}
