package com.brilato.coldplayer.data.playlist

import com.brilato.coldplayer.data.playlist.model.Channel
import com.brilato.coldplayer.data.playlist.model.ChannelCategory
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PlaylistRepository {
    companion object {
        /**
         * Both timeouts are in milliseconds.
         */
        private const val CONNECT_TIMEOUT = 15000
        private const val READ_TIMEOUT = 120000
        private const val USER_AGENT = "ColdPlayer/1.0"
    }

    /** Search channels by name */
    suspend fun searchChannels(query: String): List<Channel> = withContext(Dispatchers.IO) {
        // With no playlist selected, this returns an empty result instead of querying.
        val url = playlistUrl ?: return@withContext emptyList()
        channelDao.searchFts(url, query).map { it.toDomain() }
    }

    /** Search channels by name within specific categories */
    suspend fun searchChannels(query: String, categories: List<ChannelCategory>): List<Channel> = withContext(Dispatchers.IO) {
        val url = playlistUrl ?: return@withContext emptyList()
        val catNames = categories.map { it.name }
        channelDao.searchByCategoriesFts(url, query, catNames).map { it.toDomain() }
    }

    /** Suggest group names matching query */
    suspend fun suggestGroups(query: String, limit: Int = 12): List<String> = withContext(Dispatchers.IO) {
        val url = playlistUrl ?: return@withContext emptyList()
        channelDao.suggestGroupsFts(url, query, limit)
    }

    /** Suggest group names matching query within specific categories */
    suspend fun suggestGroups(query: String, categories: List<ChannelCategory>, limit: Int = 12): List<String> =
        withContext(Dispatchers.IO) {
            val url = playlistUrl ?: return@withContext emptyList()
            val catNames = categories.map { it.name }
            channelDao.suggestGroupsByCategoriesFts(url, query, catNames, limit)
        }

    /**
     * Only configures the request. No network I/O happens until the caller connects or reads.
     */
    internal fun openM3uConnection(url: String, etag: String?, lastModified: String?): HttpURLConnection {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.connectTimeout = CONNECT_TIMEOUT
        connection.readTimeout = READ_TIMEOUT
        connection.requestMethod = "GET"
        connection.setRequestProperty("User-Agent", USER_AGENT)
        connection.instanceFollowRedirects = true
        // With these validators set, the server may answer 304 Not Modified instead of resending
        // the playlist.
        etag?.let { connection.setRequestProperty("If-None-Match", it) }
        lastModified?.let { connection.setRequestProperty("If-Modified-Since", it) }
        return connection
    }

    /**
     * Get newly added channels (added in the last [windowDays] days).
     */
    suspend fun getNewlyAdded(
        playlistUrl: String,
        category: ChannelCategory,
        windowDays: Int = 30,
        limit: Int = 500
    ): List<Channel> = withContext(Dispatchers.IO) {
        // Converts to Long before multiplying, because 30 days is 2,592,000,000 ms, which would
        // overflow Int (max 2,147,483,647). The cutoff is an epoch-millis timestamp.
        val cutoff = System.currentTimeMillis() - windowDays.toLong() * 24 * 60 * 60 * 1000
        channelDao.getNewlyAdded(playlistUrl, category.name, cutoff, limit)
            .map { it.toDomain() }
    }

    /** Get top-rated channels in a category. */
    suspend fun getTopRated(
        playlistUrl: String,
        category: ChannelCategory,
        minRating: Float = 7.0f,
        limit: Int = 500
    ): List<Channel> = withContext(Dispatchers.IO) {
        channelDao.getTopRated(playlistUrl, category.name, minRating, limit)
            .map { it.toDomain() }
    }

    /** Extract a human-readable playlist name from the URL filename. */
    internal fun extractPlaylistName(url: String): String {
        return try {
            val uri = URI(url)
            val path = uri.path ?: ""
            val fileName = path.substringAfterLast('/')
            when {
                fileName.lowercase().endsWith(".m3u") -> fileName.substringBeforeLast('.')
                fileName.lowercase().endsWith(".m3u8") -> fileName.substringBeforeLast('.')
                // A file with another extension, or a query string below, is treated as a dynamic
                // endpoint, so the host is the name. If the host is also blank, the full URL is
                // used.
                fileName.contains('.') -> (uri.host ?: fileName).ifBlank { url }
                uri.query != null -> (uri.host ?: fileName).ifBlank { url }
                fileName.isNotBlank() -> fileName
                else -> uri.host ?: url
            }
        } catch (_: Exception) {
            // Runs when the URL cannot be parsed as a URI. Falls back to the last path segment
            // without its query, or the whole URL if that is blank.
            url.substringAfterLast('/').substringBefore('?').takeIf { it.isNotBlank() } ?: url
        }
    }
}
