/*
 * Reads M3U playlist text line by line into Channel objects plus the URLs found in tvg-url or
 * x-tvg-url attributes on #EXTM3U header lines. Each #EXTINF line is held as pending and paired
 * with the next non-blank line only if that line starts with a known stream scheme. parseExtinf
 * then pulls the quoted attributes and a name, and categorize picks LIVE_TV, MOVIE or SERIES from
 * the URL's file extension and the name. parseStreaming passes each channel to a callback as soon
 * as it is built, while parse collects all of them into a ParsedPlaylist.
 */
package com.brilato.coldplayer.data.playlist.parser

import com.brilato.coldplayer.data.playlist.model.Channel
import com.brilato.coldplayer.data.playlist.model.ChannelCategory
import java.io.BufferedReader
import java.io.StringReader

object M3uParser {
    data class ParsedPlaylist(
        val epgUrls: List<String>,
        val channels: List<Channel>
    )

    /**
     * Matches either attribute name case-insensitively, with optional spaces around = and single
     * or double quotes; group 1 is the value.
     */
    private val reTvgUrl = Regex("(?i)(?:x-tvg-url|tvg-url)\\s*=\\s*[\"']([^\"']*)[\"']")
    private val reTvgName = attrRegex("tvg-name")
    private val reTvgLogo = attrRegex("tvg-logo")
    private val reTvgId = attrRegex("tvg-id")
    private val reTvgCountry = attrRegex("tvg-country")
    private val reGroup = attrRegex("group-title")

    /**
     * The name is put into the pattern unescaped, and group 1 cannot contain any quote character,
     * so a value with an embedded quote is cut short.
     */
    private fun attrRegex(name: String): Regex = Regex(
        pattern = "(?i)$name\\s*=\\s*[\"']([^\"']*)[\"']"
    )

    /**
     * Lines with any other scheme, or with a relative path, are never treated as stream URLs.
     */
    private val streamPrefixes = listOf("http://", "https://", "rtmp://", "rtsp://", "rtp://")

    /**
     * Matches "S01E05" or "S1 E2"; the word boundaries stop a match inside a longer token such as
     * "XS01E05".
     */
    private val seriesEpisodePattern = Regex("(?i)\\bS\\d{1,2}\\s*E\\d{1,2}\\b")
    private val vodExtensions = setOf(
        ".mp4", ".avi", ".mkv", ".m4v", ".mov", ".wmv", ".flv",
        ".webm", ".3gp", ".divx", ".rmvb", ".f4v", ".mpeg", ".mpg", ".vob"
    )

    fun parseStreaming(
        reader: BufferedReader,
        playlistUrl: String,
        onChannel: (Channel) -> Unit
    ): List<String> {
        val epgUrls = mutableListOf<String>()
        var pendingExtinf: String? = null

        reader.forEachLine { rawLine ->
            val line = rawLine.trim()
            // Blank lines return before pendingExtinf is cleared, so blank lines between #EXTINF
            // and its URL are tolerated.
            if (line.isBlank()) return@forEachLine

            if (line.startsWith("#EXTM3U", ignoreCase = true)) {
                reTvgUrl.findAll(line).forEach { m ->
                    val url = m.groupValues[1].trim()
                    if (url.isNotBlank()) epgUrls.add(url)
                }
                return@forEachLine
            }

            // A second #EXTINF before any URL replaces the first, which is then dropped without
            // producing a channel.
            if (line.startsWith("#EXTINF", true)) {
                pendingExtinf = line
                return@forEachLine
            }

            val extinf = pendingExtinf
            // Any other line, including other # directives, lands here and clears the pending
            // entry below, so an #EXTINF pairs only with the very next non-blank line.
            if (extinf != null && streamPrefixes.any { line.startsWith(it, ignoreCase = true) }) {
                parseExtinf(
                    extinf = extinf,
                    streamUrl = line,
                    playlistUrl = playlistUrl
                )?.let { onChannel(it) }
            }

            pendingExtinf = null
        }

        /**
         * distinct keeps each URL's first position, so header order is preserved.
         */
        return epgUrls.distinct()
    }

    fun parse(reader: BufferedReader, playlistUrl: String): ParsedPlaylist {
        val epgUrls = mutableListOf<String>()
        val channels = mutableListOf<Channel>()
        var pendingExtinf: String? = null

        reader.forEachLine { rawLine ->
            val line = rawLine.trim()
            if (line.isBlank()) return@forEachLine

            if (line.startsWith("#EXTM3U", ignoreCase = true)) {
                reTvgUrl.findAll(line).forEach { m ->
                    val url = m.groupValues[1].trim()
                    if (url.isNotBlank()) epgUrls.add(url)
                }
                return@forEachLine
            }

            if (line.startsWith("#EXTINF", true)) {
                pendingExtinf = line
                return@forEachLine
            }

            val extinf = pendingExtinf
            if (extinf != null && streamPrefixes.any { line.startsWith(it, ignoreCase = true) }) {
                val channel = parseExtinf(
                    extinf = extinf,
                    streamUrl = line,
                    playlistUrl = playlistUrl
                )
                if (channel != null) channels.add(channel)
            }

            pendingExtinf = null
        }

        return ParsedPlaylist(epgUrls = epgUrls.distinct(), channels = channels)
    }

    fun parse(content: String, playlistUrl: String): ParsedPlaylist {
        return parse(BufferedReader(StringReader(content)), playlistUrl)
    }

    private fun parseExtinf(extinf: String, streamUrl: String, playlistUrl: String): Channel? {
        // Falls back to the text after the last comma, e.g. `#EXTINF:-1 tvg-name=""
        // group-title="News",News One` gives "News One"; with neither source there is no channel.
        val name = reTvgName.find(extinf)?.groupValues?.get(1)?.trim()?.takeIf { it.isNotBlank() }
            ?: extinf.substringAfterLast(',').trim().takeIf { it.isNotBlank() }
            ?: return null

        val logo = reTvgLogo.find(extinf)?.groupValues?.get(1)?.trim()?.takeIf { it.isNotBlank() }
        val tvgId = reTvgId.find(extinf)?.groupValues?.get(1)?.trim()?.takeIf { it.isNotBlank() }
        val country = reTvgCountry.find(extinf)?.groupValues?.get(1)?.trim()?.takeIf { it.isNotBlank() }
        val group = reGroup.find(extinf)?.groupValues?.get(1)?.trim()?.takeIf { it.isNotBlank() }

        val category = categorize(name, streamUrl)

        return Channel(
            playlistUrl = playlistUrl,
            name = name,
            logoUrl = logo,
            tvgId = tvgId,
            tvgCountry = country,
            groupTitle = group,
            streamUrl = streamUrl,
            category = category
        )
    }

    private fun categorize(name: String, streamUrl: String): ChannelCategory {
        val path = streamUrl.substringBefore("?").substringBefore("#")
        val ext = path.substringAfterLast('.', "").lowercase().let { ".$it" }
        if (ext !in vodExtensions) return ChannelCategory.LIVE_TV
        return if (seriesEpisodePattern.containsMatchIn(name)) ChannelCategory.SERIES
        else ChannelCategory.MOVIE
    }
}
