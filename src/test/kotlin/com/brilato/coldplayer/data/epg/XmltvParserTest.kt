/*
 * Feeds a gzipped XMLTV document to XmltvParser and checks the programme counts, the start and
 * stop times with their UTC offsets, the description and the channel display names.
 */
package com.brilato.coldplayer.data.epg

import com.brilato.coldplayer.data.epg.parser.XmltvParser
import java.io.ByteArrayOutputStream
import java.util.zip.GZIPOutputStream
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class XmltvParserTest {

    /**
     * Three programmes: a plain one, one with a +0100 offset, and one with an empty channel
     * attribute that is counted but skipped.
     */
    private val xml = """<?xml version="1.0" encoding="UTF-8"?>
        <tv>
          <channel id="one.de"><display-name>One HD</display-name><display-name>One</display-name></channel>
          <programme start="20261217200000 +0000" stop="20261217213000 +0000" channel="one.de">
            <title>News</title><desc>The day</desc>
          </programme>
          <programme start="20261217213000 +0100" stop="20261217220000 +0100" channel="one.de"><title>Film</title></programme>
          <programme start="20261217200000 +0000" stop="20261217210000 +0000" channel=""><title>Lost</title></programme>
        </tv>""".trimIndent()

    @Test
    fun parsesProgrammesAndDisplayNamesFromGzip() {
        // use() closes the gzip stream so its trailer is written before the bytes are taken.
        val gz = ByteArrayOutputStream().also { GZIPOutputStream(it).use { z -> z.write(xml.toByteArray()) } }
        val result = XmltvParser.parse(gz.toByteArray().inputStream(), isGzip = true)

        assertEquals(3, result.totalProgrammes)
        assertEquals(1, result.skippedEmptyChannel)
        assertEquals(listOf("News", "Film"), result.programs.map { it.title })
        val news = result.programs[0]
        // The "+0000" start attribute, converted to epoch milliseconds.
        assertEquals(1797537600000L, news.start)
        // From 20:00 to 21:30 is 90 minutes.
        assertEquals(90 * 60_000L, news.stop - news.start)
        assertEquals("The day", news.description)
        // "+0100" is an hour ahead of UTC.
        assertEquals(1797537600000L + 30 * 60_000L, result.programs[1].start)
        // Both display names are kept, in document order.
        assertEquals(listOf("One HD", "One"), result.channelDisplayNames["one.de"])
    }
}
