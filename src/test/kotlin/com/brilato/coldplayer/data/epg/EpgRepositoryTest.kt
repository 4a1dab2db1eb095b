/*
 * Tests EpgRepository against a panel stub, a static file server and an untrusted TLS server. A
 * refresh from several guide URLs fills one cache. Lookups by channel id then answer the current,
 * next and windowed programmes, and a channel without an id is found by display name. A failed
 * refresh must keep the guide cached earlier, and a rejected certificate must give an error
 * without any request over plain HTTP. Guides are built around the current time, so the programmes
 * are on air whenever the tests run.
 */
package com.brilato.coldplayer.data.epg

import com.brilato.coldplayer.UntrustedTlsServer
import com.brilato.coldplayer.data.DataTest
import com.brilato.coldplayer.data.epg.EpgRepository.EpgRefreshResult
import com.brilato.coldplayer.data.playlist.model.Channel
import com.brilato.coldplayer.data.playlist.model.ChannelCategory
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.StaticFileServer
import stubs.XtreamPanelStub

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class EpgRepositoryTest : DataTest() {

    @get:Rule val tmp = TemporaryFolder()

    /**
     * Builds a one-channel XMLTV document whose single programme runs from ten minutes (600_000
     * ms) before now to ten minutes after. Times are formatted in UTC as "yyyyMMddHHmmss +0000",
     * so getCurrentProgram finds the programme at any run time.
     */
    private fun guide(channel: String, title: String): String {
        val fmt = SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        val now = System.currentTimeMillis()
        return """<tv><channel id="$channel"><display-name>$channel</display-name></channel>
            <programme start="${fmt.format(Date(now - 600_000))}" stop="${fmt.format(Date(now + 600_000))}" channel="$channel">
            <title>$title</title></programme></tv>"""
    }

    @Test
    fun downloadsPlainAndGzipXmltvAndAnswersLookups() = runBlocking {
        File(tmp.root, "sport.xml").writeText(guide("sport1.de", "Match Day"))
        File(tmp.root, "music.xml").writeText(guide("music.de", "Charts"))
        XtreamPanelStub().use { panel ->
            StaticFileServer(tmp.root).use { files ->
                val epg = EpgRepository(ctx)
                // Plain from the panel; gzip by Content-Encoding and by the .gz name from the file server.
                val result = epg.refreshEpg(listOf(
                    "${panel.baseUrl}/xmltv.php?username=${panel.username}&password=${panel.password}",
                    files.url("sport.xml"),
                    files.url("music.xml.gz")
                ))
                // Five programmes in all: the two file guides give one each, so the panel's guide
                // accounts for three (Morning Brief, Weather and Around the Globe).
                assertEquals(EpgRefreshResult.Success(5), result)
                assertEquals(5, epg.cachedCount())

                val current = epg.getCurrentProgram("news.de")!!
                assertEquals("Morning Brief", current.title)
                assertEquals("Weather", epg.getNextProgram("news.de")!!.title)
                // The description is fetched separately, by the programme's id.
                assertEquals("Headlines of the day.", epg.getProgramDescription(current.id))
                val now = System.currentTimeMillis()
                // A one-hour window from now holds the running programme and the one after it, in
                // start order.
                assertEquals(listOf("Morning Brief", "Weather"),
                    epg.getProgramsInWindow("news.de", now, now + 3_600_000).map { it.title })
                assertEquals("Match Day", epg.getCurrentProgram("sport1.de")!!.title)
                assertEquals("Charts", epg.getCurrentProgram("music.de")!!.title)

                // A channel without tvg-id is matched through the guide's display names.
                assertEquals("world.de", epg.resolveEpgChannelId(null, "World Report"))
                // The channel has no tvg-id, and its id 7 is the key of the batch result map.
                val world = Channel(id = 7, playlistUrl = "p", name = "World Report", logoUrl = null,
                    groupTitle = "News", streamUrl = "s", category = ChannelCategory.LIVE_TV)
                // With one channel everything fits in the first page, so hasMore is false.
                val (programs, hasMore) = epg.getCurrentProgramsBatchPaged(listOf(world))
                assertEquals("Around the Globe", programs[7L]!!.title)
                assertEquals(false, hasMore)
            }
        }
    }

    @Test
    fun unreachableGuideIsAnErrorAndKeepsTheCachedOne() = runBlocking {
        File(tmp.root, "sport.xml").writeText(guide("sport1.de", "Match Day"))
        val epg = EpgRepository(ctx)
        // The first refresh fills the cache. The file server is closed when the block ends, before
        // the failing refresh below.
        StaticFileServer(tmp.root).use { files -> epg.refreshEpg(listOf(files.url("sport.xml"))) }
        // Nothing listens on loopback port 1, so the download fails.
        val result = epg.refreshEpg(listOf("http://127.0.0.1:1/guide.xml"))
        assertEquals(true, result is EpgRefreshResult.Error)
        assertEquals("Match Day", epg.getCurrentProgram("sport1.de")!!.title)
    }

    @Test
    fun aGuideWhoseCertificateIsRejectedIsAnErrorAndNotFetchedOverHttp() = runBlocking {
        UntrustedTlsServer().use { server ->
            val result = EpgRepository(ctx).refreshEpg(listOf("https://127.0.0.1:${server.port}/guide.xml"))
            assertEquals(true, result is EpgRefreshResult.Error)
            // plainRequests counts requests that reached the server without TLS; 0 shows no retry
            // over plain HTTP.
            assertEquals(0, server.plainRequests.get())
        }
    }
}
