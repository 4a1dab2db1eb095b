/*
 * Talks to servers that expose a player_api.php interface: it recognises credentials in a playlist
 * URL, probes whether a server answers, and then fetches account data, categories, stream lists
 * and VOD or series details. Credentials come from detectXtreamCredentials or
 * probeXtreamFromM3uUrl, and every fetch builds an action URL from them. Small responses go
 * through fetchJson, which reads the whole body and parses it with org.json. The three large lists
 * go through streamJsonArray, which reads one object at a time with android.util.JsonReader. Both
 * network paths retry over plain http after an SSLException on an https URL. Most fetches turn
 * failures into null or false, but the category and stream-list fetchers let HTTP and parse errors
 * reach the caller.
 */
package com.brilato.coldplayer.data.playlist

import android.util.JsonReader
import android.util.JsonToken
import android.util.Log

import com.brilato.coldplayer.data.playlist.model.XtreamCategory
import com.brilato.coldplayer.data.playlist.model.XtreamCredentials
import com.brilato.coldplayer.data.playlist.model.XtreamEpisode
import com.brilato.coldplayer.data.playlist.model.XtreamLiveStream
import com.brilato.coldplayer.data.playlist.model.XtreamSeries
import com.brilato.coldplayer.data.playlist.model.XtreamSeriesInfo
import com.brilato.coldplayer.data.playlist.model.XtreamUserInfo
import com.brilato.coldplayer.data.playlist.model.XtreamVodInfo
import com.brilato.coldplayer.data.playlist.model.XtreamVodStream
import com.brilato.coldplayer.player.isRejectedCertificate

import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import javax.net.ssl.SSLException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no state, so its functions can be called in any order and from any thread.
 */
object XtreamApi {

    fun detectXtreamCredentials(url: String): XtreamCredentials? {
        try {
            val uri = URI(url)
            val port = if (uri.port != -1) uri.port else if (uri.scheme == "https") 443 else 80
            val baseUrl = "${uri.scheme}://${uri.host}:$port"
            val queryParams = uri.rawQuery?.let { parseQueryParams(it) }

            // This check returns null even when username and password are present, so such URLs
            // are not treated as Xtream here. probeXtreamFromM3uUrl has no such check.
            if (queryParams != null && queryParams["type"] == "m3u_plus") {
                return null
            }

            // Blank values count as missing.
            val username = queryParams?.get("username")?.takeIf { it.isNotBlank() }
            val password = queryParams?.get("password")?.takeIf { it.isNotBlank() }
            if (username != null && password != null) {
                return XtreamCredentials(uri.host, port, username, password, baseUrl)
            }

            // Filtering blanks removes the empty segment produced by the leading slash, so
            // "/a/b/1.ts" yields exactly three segments.
            val pathSegments = uri.path?.split("/")?.filter { it.isNotBlank() }
            if (pathSegments != null && pathSegments.size == 3) {
                // Without a dot the whole segment is kept. With one, "1234.ts" becomes "1234".
                val lastSegment = pathSegments[2].substringBeforeLast('.')
                if (lastSegment.isNotBlank() && lastSegment.all { c -> c.isDigit() }) {
                    return XtreamCredentials(uri.host, port, pathSegments[0], pathSegments[1], baseUrl)
                }
            }

            val apiFile = pathSegments?.lastOrNull()?.substringBefore('?')
            if (apiFile == "player_api.php" && queryParams != null) {
                val u = queryParams["username"]?.takeIf { it.isNotBlank() }
                val p = queryParams["password"]?.takeIf { it.isNotBlank() }
                if (u != null && p != null) {
                    return XtreamCredentials(uri.host, port, u, p, baseUrl)
                }
            }

            return null
        } catch (_: Exception) {
            return null
        }
    }

    /**
     * Needs non-blank username and password query parameters and keeps the output parameter only
     * when it is "ts" or "m3u8". It probes the URL's own scheme first, then plain http on the same
     * port if the original scheme was https. The result pairs the credentials with that output
     * format, or is null when both probes fail or anything throws.
     */
    suspend fun probeXtreamFromM3uUrl(url: String): Pair<XtreamCredentials, String?>? = withContext(Dispatchers.IO) {
        try {
            val uri = URI(url)
            val query = uri.rawQuery ?: return@withContext null
            val params = parseQueryParams(query)
            val username = params["username"]?.takeIf { it.isNotBlank() } ?: return@withContext null
            val password = params["password"]?.takeIf { it.isNotBlank() } ?: return@withContext null
            val outputFormat = params["output"]?.takeIf { it == "ts" || it == "m3u8" }
            val port = if (uri.port != -1) uri.port else if (uri.scheme == "https") 443 else 80
            val host = uri.host ?: return@withContext null

            // When the URL has no scheme, port resolution above has already chosen 80, matching
            // this "http" default.
            val primaryScheme = uri.scheme ?: "http"
            val primaryBaseUrl = "$primaryScheme://$host:$port"

            val result = probeOnce(primaryBaseUrl, host, port, username, password, outputFormat)
            if (result != null) return@withContext result

            if (primaryScheme.equals("https", ignoreCase = true)) {
                val httpBaseUrl = "http://$host:$port"
                Log.d("ColdPlayer/Import", "Xtream-Probe HTTPS fehlgeschlagen → HTTP-Fallback: $httpBaseUrl")
                val fallbackResult = probeOnce(httpBaseUrl, host, port, username, password, outputFormat)
                if (fallbackResult != null) return@withContext fallbackResult
            }

            null
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Counts a server as Xtream only if get_live_categories answers HTTP 200 with a body that
     * starts with '[' after leading whitespace. Any other status, body or error gives null. Short
     * five-second timeouts keep a failed probe from stalling the import.
     */
    private fun probeOnce(
        baseUrl: String,
        host: String,
        port: Int,
        username: String,
        password: String,
        outputFormat: String?
    ): Pair<XtreamCredentials, String?>? {
        return try {
            val creds = XtreamCredentials(host, port, username, password, baseUrl, outputFormat)
            val apiUrl = "$baseUrl/player_api.php?username=$username&password=$password&action=get_live_categories"
            val conn = URL(apiUrl).openConnection() as HttpURLConnection
            conn.connectTimeout = 5_000
            conn.readTimeout = 5_000
            conn.requestMethod = "GET"
            conn.setRequestProperty("User-Agent", "ColdPlayer/1.0")
            try {
                conn.connect()
                if (conn.responseCode == 200) {
                    val response = conn.inputStream.bufferedReader().readText()
                    if (response.trimStart().startsWith("[")) Pair(creds, outputFormat) else null
                } else null
            } finally {
                // The connection is released on every path, including when reading the body
                // throws.
                conn.disconnect()
            }
        } catch (e: Exception) {
            // Rethrowing skips the http fallback in probeXtreamFromM3uUrl. That function's outer
            // catch then turns the exception into null.
            if (isRejectedCertificate(e)) throw e
            null
        }
    }

    /**
     * Requests the bare API URL without an action. It returns true only when user_info.auth is 1,
     * and a missing object, another value or any failure gives false.
     */
    suspend fun authenticate(creds: XtreamCredentials): Boolean = withContext(Dispatchers.IO) {
        try {
            val response = fetchJson(creds.apiUrl)
            val json = JSONObject(response)
            val userInfo = json.optJSONObject("user_info")
            userInfo?.optInt("auth", 0) == 1
        } catch (_: Exception) {
            false
        }
    }

    /**
     * exp_date and max_connections are read through optStringOrNull, which accepts both JSON
     * numbers and numeric strings. For example "2" or 2 both give maxConnections 2, while a
     * non-numeric value gives null.
     */
    suspend fun fetchUserInfo(creds: XtreamCredentials): XtreamUserInfo? = withContext(Dispatchers.IO) {
        try {
            val response = fetchJson(creds.apiUrl)
            val json = JSONObject(response)
            val userInfo = json.optJSONObject("user_info") ?: return@withContext null
            XtreamUserInfo(
                auth = userInfo.optInt("auth", 0) == 1,
                status = optStringOrNull(userInfo, "status"),
                expDate = optStringOrNull(userInfo, "exp_date")?.toLongOrNull(),
                maxConnections = optStringOrNull(userInfo, "max_connections")?.toIntOrNull()
            )
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Several fields fall back to a second key: description for plot, actors for cast, and
     * movie_image for cover_big.
     */
    suspend fun fetchVodInfo(creds: XtreamCredentials, streamId: Int): XtreamVodInfo? = withContext(Dispatchers.IO) {
        try {
            val url = "${creds.apiUrl}&action=get_vod_info&vod_id=$streamId"
            val response = fetchJson(url)
            val json = JSONObject(response)
            val info = json.optJSONObject("info") ?: return@withContext null
            val result = XtreamVodInfo(
                plot = optStringOrNull(info, "plot") ?: optStringOrNull(info, "description"),
                cast = optStringOrNull(info, "cast") ?: optStringOrNull(info, "actors"),
                director = optStringOrNull(info, "director"),
                genre = optStringOrNull(info, "genre"),
                rating = optStringOrNull(info, "rating"),
                tmdbId = optStringOrNull(info, "tmdb_id"),
                coverBig = optStringOrNull(info, "cover_big") ?: optStringOrNull(info, "movie_image"),
                youtubeTrailer = optStringOrNull(info, "youtube_trailer")
            )
            // An info object with no plot under either key is discarded entirely, even if other
            // fields are filled.
            if (result.plot != null) result else null
        } catch (_: Exception) {
            null
        }
    }

    suspend fun fetchLiveCategories(creds: XtreamCredentials): List<XtreamCategory> = withContext(Dispatchers.IO) {
        fetchCategoryList("${creds.apiUrl}&action=get_live_categories")
    }

    suspend fun fetchVodCategories(creds: XtreamCredentials): List<XtreamCategory> = withContext(Dispatchers.IO) {
        fetchCategoryList("${creds.apiUrl}&action=get_vod_categories")
    }

    suspend fun fetchSeriesCategories(creds: XtreamCredentials): List<XtreamCategory> = withContext(Dispatchers.IO) {
        fetchCategoryList("${creds.apiUrl}&action=get_series_categories")
    }

    // ── Streaming-Parser (einzelne Objekte → kein Gesamt-String) ─────────────

    suspend fun fetchLiveStreams(creds: XtreamCredentials): List<XtreamLiveStream> = withContext(Dispatchers.IO) {
        streamJsonArray("${creds.apiUrl}&action=get_live_streams", ::readLiveStream)
    }

    suspend fun fetchVodStreams(creds: XtreamCredentials): List<XtreamVodStream> = withContext(Dispatchers.IO) {
        streamJsonArray("${creds.apiUrl}&action=get_vod_streams", ::readVodStream)
    }

    suspend fun fetchSeries(creds: XtreamCredentials): List<XtreamSeries> = withContext(Dispatchers.IO) {
        streamJsonArray("${creds.apiUrl}&action=get_series", ::readSeries)
    }

    /**
     * The episodes object maps season keys to arrays of episodes. A season key that is not a
     * number becomes season 1, and a missing container_extension defaults to "mp4". If any season
     * value is not an array, or any episode is not an object, the whole result becomes null.
     */
    suspend fun fetchSeriesInfo(creds: XtreamCredentials, seriesId: Int): XtreamSeriesInfo? = withContext(Dispatchers.IO) {
        try {
            val url = "${creds.apiUrl}&action=get_series_info&series_id=$seriesId"
            val response = fetchJson(url)

            // A series with no details can come back as a JSON array instead of an object. That
            // case returns null before JSONObject would throw.
            if (response.trim().startsWith("[")) return@withContext null

            val json = JSONObject(response)
            val episodesJson = json.optJSONObject("episodes") ?: return@withContext null

            val episodes = mutableMapOf<String, List<XtreamEpisode>>()
            for (seasonKey in episodesJson.keys()) {
                val seasonArray = episodesJson.getJSONArray(seasonKey)
                val seasonEpisodes = mutableListOf<XtreamEpisode>()
                for (i in 0 until seasonArray.length()) {
                    val ep = seasonArray.getJSONObject(i)
                    seasonEpisodes.add(
                        XtreamEpisode(
                            id = ep.optInt("id", 0),
                            episodeNum = ep.optInt("episode_num", 0),
                            title = optStringOrNull(ep, "title"),
                            containerExtension = ep.optString("container_extension", "mp4"),
                            seasonNumber = seasonKey.toIntOrNull() ?: 1,
                        )
                    )
                }
                episodes[seasonKey] = seasonEpisodes
            }

            XtreamSeriesInfo(
                seriesId = seriesId,
                name = json.optString("name", ""),
                cover = optStringOrNull(json, "cover"),
                categoryId = json.optString("category_id", ""),
                episodes = episodes,
            )
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Parses a top-level JSON array straight from the response stream, so the full body is never
     * held as one string. Items for which readItem returns null are dropped. A non-200 status, or
     * a body that is not an array, throws to the caller. The reader is closed by use and the
     * connection is released in finally.
     */
    private fun <T> streamJsonArray(url: String, readItem: (JsonReader) -> T?): List<T> {
        val conn = openStreamConnection(url)
        try {
            conn.connect()
            if (conn.responseCode != 200) {
                throw Exception("HTTP ${conn.responseCode}: ${conn.responseMessage}")
            }
            val result = mutableListOf<T>()
            JsonReader(InputStreamReader(conn.inputStream, Charsets.UTF_8)).use { reader ->
                reader.beginArray()
                while (reader.hasNext()) {
                    readItem(reader)?.let { result.add(it) }
                }
                reader.endArray()
            }
            return result
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Unlike fetchJson, this fallback does not check isRejectedCertificate.
     */
    private fun openStreamConnection(url: String): HttpURLConnection {
        try {
            return openHttpConnection(url)
        } catch (e: SSLException) {
            if (!url.startsWith("https://", ignoreCase = true)) throw e
            // HTTP-Fallback: Server unterstützt kein TLS
            val httpUrl = "http://" + url.drop(8)
            return openHttpConnection(httpUrl)
        }
    }

    /**
     * Only configures the connection, with a 15-second connect timeout, a 60-second read timeout
     * and redirects followed. The caller connects and disconnects.
     */
    private fun openHttpConnection(url: String): HttpURLConnection {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 15_000
        conn.readTimeout = 60_000
        conn.requestMethod = "GET"
        conn.setRequestProperty("User-Agent", "ColdPlayer/1.0")
        conn.instanceFollowRedirects = true
        return conn
    }

    // ── Streaming-Objekt-Parser ───────────────────────────────────────────────

    private fun readLiveStream(reader: JsonReader): XtreamLiveStream? {
        return try {
            var streamId = 0; var num = 0; var name = ""
            var added: String? = null; var categoryId = ""
            var epgChannelId: String? = null; var streamType = "live"
            var streamIcon: String? = null
            reader.beginObject()
            while (reader.hasNext()) {
                when (reader.nextName()) {
                    "stream_id"      -> streamId = nextIntSafe(reader)
                    "num"            -> num = nextIntSafe(reader)
                    "name"           -> name = nextStringSafe(reader)
                    "added"          -> added = nextStringOrNull(reader)
                    "category_id"    -> categoryId = nextStringSafe(reader)
                    "epg_channel_id" -> epgChannelId = nextStringOrNull(reader)
                    "stream_type"    -> streamType = nextStringSafe(reader)
                    "stream_icon"    -> streamIcon = nextStringOrNull(reader)
                    else             -> reader.skipValue()
                }
            }
            reader.endObject()
            // Entries with a blank or missing name are dropped.
            if (name.isBlank()) null
            else XtreamLiveStream(num, name, streamType, streamId, streamIcon, epgChannelId, categoryId, added)
        } catch (_: Exception) { null }
    }

    /**
     * Works like readLiveStream, with "mp4" and "movie" as the defaults for container and type.
     */
    private fun readVodStream(reader: JsonReader): XtreamVodStream? {
        return try {
            var streamId = 0; var num = 0; var name = ""
            var added: String? = null; var categoryId = ""
            var containerExtension = "mp4"; var streamType = "movie"
            var rating: String? = null; var streamIcon: String? = null
            reader.beginObject()
            while (reader.hasNext()) {
                when (reader.nextName()) {
                    "stream_id"            -> streamId = nextIntSafe(reader)
                    "num"                  -> num = nextIntSafe(reader)
                    "name"                 -> name = nextStringSafe(reader)
                    "added"                -> added = nextStringOrNull(reader)
                    "category_id"          -> categoryId = nextStringSafe(reader)
                    "container_extension"  -> containerExtension = nextStringSafe(reader)
                    "stream_type"          -> streamType = nextStringSafe(reader)
                    "rating"               -> rating = nextStringOrNull(reader)
                    "stream_icon"          -> streamIcon = nextStringOrNull(reader)
                    else                   -> reader.skipValue()
                }
            }
            reader.endObject()
            if (name.isBlank()) null
            else XtreamVodStream(num, name, streamType, streamId, streamIcon, rating, categoryId, containerExtension, added)
        } catch (_: Exception) { null }
    }

    /**
     * Series entries carry no num or stream_type. A blank name again drops the entry.
     */
    private fun readSeries(reader: JsonReader): XtreamSeries? {
        return try {
            var seriesId = 0; var name = ""; var cover: String? = null
            var categoryId = ""; var rating: String? = null
            var added: String? = null; var lastModified: String? = null
            reader.beginObject()
            while (reader.hasNext()) {
                when (reader.nextName()) {
                    "series_id"      -> seriesId = nextIntSafe(reader)
                    "name"           -> name = nextStringSafe(reader)
                    "cover"          -> cover = nextStringOrNull(reader)
                    "category_id"    -> categoryId = nextStringSafe(reader)
                    "rating"         -> rating = nextStringOrNull(reader)
                    "added"          -> added = nextStringOrNull(reader)
                    "last_modified"  -> lastModified = nextStringOrNull(reader)
                    else             -> reader.skipValue()
                }
            }
            reader.endObject()
            if (name.isBlank()) null
            else XtreamSeries(seriesId, name, cover, categoryId, rating, added, lastModified)
        } catch (_: Exception) { null }
    }

    /**
     * A JSON null becomes "". A number is returned as its text by JsonReader.nextString.
     */
    private fun nextStringSafe(reader: JsonReader): String =
        if (reader.peek() == JsonToken.NULL) { reader.nextNull(); "" } else reader.nextString()

    /**
     * Unlike nextStringSafe, this also maps blank strings to null.
     */
    private fun nextStringOrNull(reader: JsonReader): String? =
        if (reader.peek() == JsonToken.NULL) { reader.nextNull(); null }
        else reader.nextString().takeIf { it.isNotBlank() }

    /**
     * Accepts numbers, numeric strings and nulls. "12" gives 12, "abc" gives 0, 12.0 gives 12 and
     * 3.7 is truncated to 3. Objects, arrays and booleans are skipped and count as 0.
     */
    private fun nextIntSafe(reader: JsonReader): Int = when (reader.peek()) {
        JsonToken.NULL   -> { reader.nextNull(); 0 }
        JsonToken.STRING -> reader.nextString().toIntOrNull() ?: 0
        JsonToken.NUMBER -> reader.nextString().let { it.toIntOrNull() ?: it.toDoubleOrNull()?.toInt() ?: 0 }
        else             -> { reader.skipValue(); 0 }
    }

    // ── Hilfsfunktionen ───────────────────────────────────────────────────────

    private fun parseCategory(obj: JSONObject): XtreamCategory? {
        // The return inside the constructor arguments leaves parseCategory itself, so a category
        // with a missing or null category_id is dropped. A missing name becomes "".
        return try {
            XtreamCategory(
                categoryId = optStringOrNull(obj, "category_id") ?: return null,
                categoryName = obj.optString("category_name", ""),
                parentId = optStringOrNull(obj, "parent_id")
            )
        } catch (_: Exception) { null }
    }

    /**
     * Falls back to plain http only for https URLs, and only when isRejectedCertificate does not
     * flag the exception. Any other exception reaches the caller.
     */
    private fun fetchJson(url: String): String {
        try {
            return fetchJsonFromUrl(url)
        } catch (e: SSLException) {
            if (!url.startsWith("https://", ignoreCase = true) || isRejectedCertificate(e)) throw e
            // HTTP-Fallback: Server unterstützt kein TLS
            return fetchJsonFromUrl("http://" + url.drop(8))
        }
    }

    /**
     * Reads the whole body into memory, so it suits the smaller responses. Any status other than
     * 200 throws with its code and message.
     */
    private fun fetchJsonFromUrl(url: String): String {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 15_000
        conn.readTimeout = 60_000
        conn.requestMethod = "GET"
        conn.setRequestProperty("User-Agent", "ColdPlayer/1.0")
        conn.instanceFollowRedirects = true
        try {
            conn.connect()
            if (conn.responseCode != 200) throw Exception("HTTP ${conn.responseCode}: ${conn.responseMessage}")
            return conn.inputStream.bufferedReader().readText()
        } finally {
            conn.disconnect()
        }
    }

    /**
     * The body must be a JSON array of objects. A non-array body or a non-object element throws to
     * the caller, while categories rejected by parseCategory are silently skipped.
     */
    private fun fetchCategoryList(url: String): List<XtreamCategory> {
        val response = fetchJson(url)
        val array = JSONArray(response)
        return (0 until array.length()).mapNotNull { parseCategory(array.getJSONObject(it)) }
    }

    /**
     * Splits on '&' and then on the first '=' without URL-decoding. "a=1=2" gives a to "1=2",
     * pairs without '=' are ignored, and a repeated key keeps its last value.
     */
    private fun parseQueryParams(query: String): Map<String, String> = buildMap {
        query.split("&").forEach { pair ->
            val eq = pair.indexOf('=')
            if (eq >= 0) put(pair.substring(0, eq), pair.substring(eq + 1))
        }
    }

    /**
     * Missing keys and JSON null give null. Empty strings are kept, and Android's getString turns
     * numbers into their text.
     */
    private fun optStringOrNull(obj: JSONObject, key: String): String? =
        if (obj.has(key) && !obj.isNull(key)) obj.getString(key) else null
}
