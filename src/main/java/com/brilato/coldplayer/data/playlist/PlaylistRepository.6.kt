package com.brilato.coldplayer.data.playlist

import com.brilato.coldplayer.data.playlist.model.XtreamCredentials
import com.brilato.coldplayer.data.playlist.model.XtreamEpisode
import com.brilato.coldplayer.data.playlist.parser.M3uParser
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// This file shows one part of the PlaylistRepository class. This part downloads and parses
// a playlist over HTTP, derives an EPG address from a stream URL, and looks up live TV
// streams and Xtream credentials and episodes.
//
// Members used here but declared in other parts of the class:
//   val channelDao: ChannelDao
//   val playlistMetaDao: PlaylistMetaDao
//   val playlistUrl: String?
class PlaylistRepository {

    /**
     * Downloads an M3U playlist from a URL and parses it.
     */
    private fun downloadAndParseFromUrl(
        urlString: String,
        playlistUrl: String
    ): M3uParser.ParsedPlaylist {
        val connection = URL(urlString).openConnection() as HttpURLConnection

        connection.connectTimeout = 15000
        connection.readTimeout = 60000
        connection.requestMethod = "GET"
        connection.setRequestProperty("User-Agent", "ColdPlayer/1.0")
        connection.instanceFollowRedirects = true

        try {
            connection.connect()

            val responseCode = connection.responseCode
            // Any status other than 200 fails, including other 2xx codes, so the parser only sees
            // a full body.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw Exception(
                    "HTTP $responseCode: ${connection.responseMessage}"
                )
            }

            val reader = BufferedReader(
                InputStreamReader(connection.inputStream, Charsets.UTF_8)
            )

            // Stream-parse: the reader is passed directly, no readText()
            return reader.use { r -> M3uParser.parse(r, playlistUrl) }
        } finally {
            // Runs after `use` has closed the reader, and also on the error path.
            connection.disconnect()
        }
    }

    /** Derives EPG URL from a playlist URL + credentials. */
    fun deriveEpgUrl(url: String): String? {
        return try {
            val uri = URI(url)
            // URI.port is -1 when the URL has no explicit port, so none is added.
            val portStr = if (uri.port != -1) ":${uri.port}" else ""
            val hostBase = "${uri.scheme}://${uri.host}$portStr"

            // Case A: query-param Xtream
            val query = uri.query
            if (query != null) {
                val params = query.split("&")
                    .mapNotNull { param ->
                        val idx = param.indexOf('=')
                        if (idx < 0) return@mapNotNull null
                        // Splits on the first '=' only, so a value may itself contain '='. Values
                        // are used as they appear, without URL decoding.
                        param.substring(0, idx) to param.substring(idx + 1)
                    }
                    .toMap()
                val username = params["username"]?.takeIf { it.isNotBlank() }
                val password = params["password"]?.takeIf { it.isNotBlank() }
                if (username != null && password != null) {
                    return "$hostBase/xmltv.php?username=$username&password=$password"
                }
            }

            // Case B: path-based stream URL — last segment is a numeric stream ID
            val path = uri.path
            if (path != null) {
                val segments = path.split("/").filter { it.isNotBlank() }
                // Only exactly three path segments qualify, so "/u/p/123.ts" yields user "u" and
                // password "p", while "/live/u/p/123.ts" has four and falls through to null.
                if (segments.size == 3) {
                    val lastSegment = segments[2]
                    // Strip extension (.ts, .m3u8, etc.)
                    val idPart = lastSegment.substringBeforeLast('.')
                    if (idPart.isNotBlank() && idPart.all { it.isDigit() }) {
                        val username = segments[0]
                        val password = segments[1]
                        return "$hostBase/xmltv.php?username=$username&password=$password"
                    }
                }
            }
            null
        } catch (_: Exception) {
            // Malformed URLs give null instead of throwing to the caller.
            null
        }
    }

    // ── Xtream-specific helpers ──

    /** Returns the first live-stream URL from the channel DB. */
    suspend fun getFirstLiveTvStreamUrl(): String? = withContext(Dispatchers.IO) {
        val url = playlistUrl ?: return@withContext null
        channelDao.getFirstStreamUrl(url, "LIVE_TV")
    }

    /** Returns Xtream credentials from the stored playlist metadata, or null if not an Xtream playlist. */
    /**
     * Derives the API base URL from the stored playlist URL.
     * e.g. "http://iptv.example:80/get.php?username=..." → "http://iptv.example:80"
     */
    suspend fun getXtreamCredentials(): XtreamCredentials? = withContext(Dispatchers.IO) {
        val url = playlistUrl ?: return@withContext null
        val meta = playlistMetaDao.getByUrl(url) ?: return@withContext null
        val host = meta.xtreamHost ?: return@withContext null
        val username = meta.xtreamUsername ?: return@withContext null
        val password = meta.xtreamPassword ?: return@withContext null
        val baseUrl = meta.xtreamBaseUrl ?: try {
            val uri = URI(url)
            val port = if (uri.port != -1) uri.port else 80
            "${uri.scheme}://${uri.host}:$port"
        } catch (_: Exception) {
            "http://$host"
        }
        // The port falls back to 80 when the base URL has none or cannot be parsed.
        val portNum = try { URI(baseUrl).port.takeIf { it != -1 } ?: 80 } catch (_: Exception) { 80 }
        XtreamCredentials(host, portNum, username, password, baseUrl)
    }

    /** Fetches series info + episodes. Returns null for non-Xtream playlists. */
    suspend fun fetchSeriesEpisodes(seriesId: Int): Map<String, List<XtreamEpisode>>? {
        val creds = getXtreamCredentials() ?: return null
        return XtreamApi.fetchSeriesInfo(creds, seriesId)?.episodes
    }
}
