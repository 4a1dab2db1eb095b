package com.brilato.coldplayer.data.metadata

import com.brilato.coldplayer.data.playlist.PlaylistRepository
import com.brilato.coldplayer.data.playlist.XtreamApi
import com.brilato.coldplayer.data.playlist.model.Channel
import com.brilato.coldplayer.data.playlist.model.ChannelCategory
import com.brilato.coldplayer.data.playlist.model.XtreamCredentials
import java.util.concurrent.ConcurrentHashMap

/**
 * Film and series details from the Xtream panel (get_vod_info, get_series_info), cached per
 * language and stream.
 */
class MetadataRepository(private val playlistRepository: PlaylistRepository) {

    private val cache = ConcurrentHashMap<String, MovieMetadata>()

    private val yearRegex = Regex("""\b(19\d{2}|20\d{2})\b""")

    /** Gives the language tag (e.g. "de-DE") the details are cached under; receives the default tag. */
    @Volatile
    var languageResolver: (String) -> String = { it }
        @JvmName("languageResolver") set

    fun setLanguageResolver(resolver: (String) -> String) {
        languageResolver = resolver
    }

    /** The last year 1900..2099 in a title such as "Film (2019)", or null. */
    fun extractYear(name: String): String? = yearRegex.findAll(name).lastOrNull()?.value

    /** Details of the film or series of that name in the active playlist. */
    suspend fun get(name: String, isSeries: Boolean): MovieMetadata? {
        val category = if (isSeries) ChannelCategory.SERIES else ChannelCategory.MOVIE
        val channel = playlistRepository.getChannels(category).firstOrNull { it.name == name } ?: return null
        return fetchMetadata(channel)
    }

    /**
     * Null when the playlist is not an Xtream one, the stream URL has no numeric id or the panel
     * has no details. A channel without a stream URL (the player's) is looked up by name.
     */
    suspend fun fetchMetadata(channel: Channel, creds: XtreamCredentials? = null): MovieMetadata? {
        if (channel.streamUrl.isEmpty()) return get(channel.name, channel.category == ChannelCategory.SERIES)
        val key = "${languageResolver("en-US")}|${channel.streamUrl}"
        cache[key]?.let { return it }
        val credentials = creds ?: playlistRepository.getXtreamCredentials() ?: return null
        val id = channel.streamUrl.substringAfterLast('/').substringBefore('.').toIntOrNull() ?: return null
        val meta = if (channel.category == ChannelCategory.SERIES) {
            val info = XtreamApi.fetchSeriesInfo(credentials, id) ?: return null
            MovieMetadata(
                imdbId = null,
                name = info.name.ifBlank { channel.name },
                description = null,
                rating = channel.rating,
                year = extractYear(channel.name),
                genres = emptyList(),
                director = null,
                cast = emptyList(),
                adult = false,
                ageRating = null,
                posterUrl = info.cover ?: channel.logoUrl,
                backdropUrl = null,
                trailerKey = null
            )
        } else {
            val info = XtreamApi.fetchVodInfo(credentials, id) ?: return null
            MovieMetadata(
                imdbId = null,
                name = channel.name,
                description = info.plot,
                rating = info.rating ?: channel.rating,
                year = extractYear(channel.name),
                genres = splitList(info.genre),
                director = info.director,
                cast = splitList(info.cast),
                adult = false,
                ageRating = null,
                posterUrl = channel.logoUrl,
                backdropUrl = info.coverBig,
                trailerKey = info.youtubeTrailer
            )
        }
        cache[key] = meta
        return meta
    }

    private fun splitList(value: String?): List<String> =
        value?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() } ?: emptyList()
}
