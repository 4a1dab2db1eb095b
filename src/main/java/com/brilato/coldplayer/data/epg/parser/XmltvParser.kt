/*
 * Streams an XMLTV guide, optionally gzip-compressed, through an Android pull parser in one
 * forward pass and collects programme entries plus each channel's display names. A set of flags
 * and "current" variables records which element the parser is inside. START_TAG sets them, TEXT
 * fills a title, description or display name from them, and END_TAG either emits a finished
 * EpgProgram or clears them. Timestamps go through parseXmltvTime, and the counters are returned
 * in an XmltvResult alongside the data.
 */
package com.brilato.coldplayer.data.epg.parser

import android.util.Log
import android.util.Xml
import com.brilato.coldplayer.data.epg.model.EpgProgram
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.zip.GZIPInputStream
import org.xmlpull.v1.XmlPullParser

object XmltvParser {

    private const val TAG = "ColdPlayer/XmltvParser"

    /**
     * Parses an XMLTV [inputStream] and returns structured programme
     * data together with telemetry counters.
     */
    fun parse(inputStream: InputStream, isGzip: Boolean = false): XmltvResult {
        // Decompression depends only on the caller's flag; the bytes themselves are not inspected.
        val stream = if (isGzip) GZIPInputStream(inputStream) else inputStream
        return parseXml(stream)
    }

    private fun parseXml(stream: InputStream): XmltvResult {
        val programsList = mutableListOf<EpgProgram>()
        // mutableMapOf keeps insertion order, so channels stay in document order, which decides
        // which channel keeps a shared normalised name in EpgNameMatcher.buildDisplayNameIndex.
        val channelDisplayNames = mutableMapOf<String, MutableList<String>>()

        var totalProgrammes = 0
        var skippedEmptyChannel = 0

        val parser = Xml.newPullParser()
        // With namespace processing off, parser.name is the raw tag name, so the literal
        // comparisons below match unprefixed tags.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
        // A null encoding lets the pull parser work out the encoding from the XML declaration or
        // the content.
        parser.setInput(stream, null)

        var eventType = parser.eventType
        var currentProgramChannel: String? = null
        var currentProgramStart: Long? = null
        var currentProgramStop: Long? = null
        var currentProgramTitle: String? = null
        var currentProgramDesc: String? = null
        var currentChannelId: String? = null
        var inProgramme = false
        var inChannel = false
        // Holds the innermost open element's name and is cleared on every end tag, so text that
        // follows a closed nested child is tied to no tag.
        var currentTag: String? = null

        while (eventType != XmlPullParser.END_DOCUMENT) {
            when (eventType) {
                XmlPullParser.START_TAG -> {
                    currentTag = parser.name
                    when (parser.name) {
                        "channel" -> {
                            inChannel = true
                            currentChannelId = parser.getAttributeValue(null, "id")?.trim()
                        }
                        "programme" -> {
                            // Every programme element is counted, including those dropped later,
                            // so totalProgrammes can exceed the number kept.
                            totalProgrammes++
                            val channelAttr = parser.getAttributeValue(null, "channel")?.trim()
                            // A programme without a usable channel attribute leaves inProgramme
                            // false, so its title and desc text is ignored and nothing is emitted
                            // at its end tag.
                            if (channelAttr.isNullOrBlank()) {
                                skippedEmptyChannel++
                                inProgramme = false
                            } else {
                                inProgramme = true
                                currentProgramChannel = channelAttr
                                currentProgramStart =
                                    parseXmltvTime(parser.getAttributeValue(null, "start"))
                                currentProgramStop =
                                    parseXmltvTime(parser.getAttributeValue(null, "stop"))
                                // Reset for each programme so a previous programme's title or
                                // description cannot carry over.
                                currentProgramTitle = null
                                currentProgramDesc = null
                            }
                        }
                    }
                }
                XmlPullParser.END_TAG -> {
                    if (parser.name == "channel" && inChannel) {
                        inChannel = false
                        currentChannelId = null
                    }
                    if (parser.name == "programme" && inProgramme) {
                        val ch = currentProgramChannel
                        val title = currentProgramTitle
                        val start = currentProgramStart
                        val stop = currentProgramStop
                        // Kept only with a title, both times parsed and stop strictly after start;
                        // a programme whose start equals its stop is dropped.
                        if (ch != null && title != null && start != null && stop != null && stop > start) {
                            programsList += EpgProgram(
                                channelId = ch,
                                title = title,
                                start = start,
                                stop = stop,
                                description = currentProgramDesc
                            )
                        }
                        inProgramme = false
                    }
                    currentTag = null
                }
                XmlPullParser.TEXT -> {
                    val text = parser.text?.trim().orEmpty()
                    // A display name is recorded only inside a channel that has an id, and only
                    // while display-name is the current tag; repeated names are kept in document
                    // order.
                    if (inChannel && currentTag == "display-name" && currentChannelId != null) {
                        if (text.isNotBlank()) {
                            channelDisplayNames
                                .getOrPut(currentChannelId!!) { mutableListOf() }
                                .add(text)
                        }
                    }
                    if (inProgramme) {
                        // Only the first non-blank title and desc are taken; any later ones inside
                        // the same programme are ignored.
                        when (currentTag) {
                            "title" -> if (currentProgramTitle == null && text.isNotBlank()) currentProgramTitle = text
                            "desc" -> if (currentProgramDesc == null && text.isNotBlank()) currentProgramDesc = text
                        }
                    }
                }
            }
            eventType = parser.next()
        }

        // Counts distinct channel ids among kept programmes, not among channel elements.
        val uniqueChannelIds = programsList.map { it.channelId }.distinct().size
        Log.d(TAG, "parseXml: ${programsList.size} programmes kept, " +
                "$skippedEmptyChannel skipped (empty channel), " +
                "$uniqueChannelIds unique channelIds, " +
                "${channelDisplayNames.size} <channel> elements with display-names")

        return XmltvResult(
            programs = programsList,
            channelDisplayNames = channelDisplayNames,
            totalProgrammes = totalProgrammes,
            skippedEmptyChannel = skippedEmptyChannel,
            uniqueChannelIds = uniqueChannelIds
        )
    }

    /**
     * XMLTV time format commonly appears as:
     * - `yyyyMMddHHmmss Z`
     * - some feeds use varying whitespace before the timezone
     *
     * Returns null if parsing fails.
     */
    internal fun parseXmltvTime(raw: String?): Long? {
        // A missing or blank attribute yields null, which makes the programme be discarded at its
        // end tag.
        if (raw.isNullOrBlank()) return null
        // Collapsing whitespace runs to one space lets a timestamp with several spaces before its
        // offset match the single-space pattern.
        val normalized = raw.trim().replace(Regex("\\s+"), " ")
        return runCatching {
            // A new formatter is made for each call; the zone-offset pattern is tried first, and
            // the plain pattern runs only if it fails.
            SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US).parse(normalized)?.time
        }.getOrNull()
            ?: runCatching {
                // Some feeds have no timezone; parsed in the device's default time zone.
                SimpleDateFormat("yyyyMMddHHmmss", Locale.US).parse(normalized)?.time
            }.getOrNull()
    }
}
