// Stands in for an Xtream Codes panel (XtreamApi, the Xtream import, xmltv.php EPG and the players'
// stream URLs): player_api.php, get.php, xmltv.php and the live/movie/series stream paths, all
// rendered from its own data file (stubs/xtream-panel.json). Every request checks the account.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * The data file is read once, when the stub is built, but each answer is built again on each
 * request, so values such as added and the programme times follow the clock at that request;
 * handle first tries the stream path pattern, which carries the account in the path, and only
 * otherwise checks username and password in the query before routing on the path.
 */
class XtreamPanelStub(dataFile: File = File("stubs/xtream-panel.json")) : AutoCloseable {

    private val data = JSONObject(dataFile.readText())
    private val account = data.getJSONObject("account")
    val username: String = account.getString("username")
    val password: String = account.getString("password")

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        executor = Executors.newFixedThreadPool(4)
        createContext("/") { ex -> try { handle(ex) } finally { ex.close() } }
        start()
    }

    val baseUrl: String = "http://127.0.0.1:${server.address.port}"

    override fun close() {
        server.stop(0)
        (server.executor as java.util.concurrent.ExecutorService).shutdownNow()
    }

    private fun handle(ex: HttpExchange) {
        val q = query(ex)
        val path = ex.requestURI.path
        val stream = Regex("^/(?:(live|movie|series)/)?([^/]+)/([^/]+)/(\\d+)(?:\\.(\\w+))?$").find(path)
        when {
            stream != null -> {
                val (kind, user, pass, id) = stream.destructured
                if (user != username || pass != password) return send(ex, 401, "text/plain", "Unauthorized")
                val known = when (kind) {
                    "movie" -> items("vod_streams").any { it.getInt("stream_id") == id.toInt() }
                    "series" -> episodes().any { it.getInt("id") == id.toInt() }
                    else -> items("live_streams").any { it.getInt("stream_id") == id.toInt() }
                }
                if (!known) return send(ex, 404, "text/plain", "Not found")
                // Any known id gets the same null-packet bytes with video/mp2t, whatever extension
                // the path asks for (mkv, mp4 or m3u8), unlike a real panel, which serves the
                // media itself.
                send(ex, 200, "video/mp2t", transportStream())
            }
            q["username"] != username || q["password"] != password ->
                send(ex, 401, "application/json", """{"user_info":{"auth":0}}""")
            path == "/player_api.php" -> send(ex, 200, "application/json", playerApi(q))
            path == "/get.php" -> send(ex, 200, "audio/x-mpegurl", m3u(q["output"] ?: "ts"))
            path == "/xmltv.php" -> send(ex, 200, "application/xml", xmltv())
            else -> send(ex, 404, "text/plain", "Not found")
        }
    }

    private fun playerApi(q: Map<String, String>): String = when (q["action"]) {
        // server_info here has only url, unlike a real panel, which also gives the port and the
        // protocol, so a client that reads those fields gets nothing here.
        null -> JSONObject()
            .put("user_info", JSONObject().put("auth", 1).put("username", username)
                .put("status", account.getString("status"))
                .put("exp_date", account.get("exp_date").toString())
                .put("max_connections", account.get("max_connections").toString()))
            .put("server_info", JSONObject().put("url", "127.0.0.1")).toString()
        "get_live_categories" -> data.getJSONArray("live_categories").toString()
        "get_vod_categories" -> data.getJSONArray("vod_categories").toString()
        "get_series_categories" -> data.getJSONArray("series_categories").toString()
        "get_live_streams" -> JSONArray(items("live_streams").mapIndexed { i, s ->
            JSONObject().put("num", s.opt("num") ?: (i + 1)).put("name", s.getString("name")).put("stream_type", "live")
                .put("stream_id", s.getInt("stream_id")).put("stream_icon", s.optString("stream_icon"))
                .put("epg_channel_id", s.optString("epg_channel_id")).put("category_id", s.getString("category_id"))
                .put("added", added(s))
        }).toString()
        "get_vod_streams" -> JSONArray(items("vod_streams").mapIndexed { i, s ->
            JSONObject().put("num", i + 1).put("name", s.getString("name")).put("stream_type", "movie")
                .put("stream_id", s.getInt("stream_id")).put("stream_icon", s.optString("stream_icon"))
                .put("rating", s.optString("rating")).put("category_id", s.getString("category_id"))
                .put("container_extension", s.getString("container_extension")).put("added", added(s))
        }).toString()
        "get_series" -> JSONArray(items("series").map { s ->
            JSONObject().put("series_id", s.getInt("series_id")).put("name", s.getString("name"))
                .put("cover", s.optString("cover")).put("category_id", s.getString("category_id"))
                .put("rating", s.optString("rating")).put("added", added(s)).put("last_modified", added(s))
        }).toString()
        "get_series_info" -> items("series").firstOrNull { it.getInt("series_id").toString() == q["series_id"] }
            ?.let { s ->
                JSONObject().put("seasons", JSONArray())
                    .put("info", JSONObject().put("name", s.getString("name")).put("cover", s.optString("cover"))
                        .put("category_id", s.getString("category_id")).put("rating", s.optString("rating")))
                    .put("episodes", s.getJSONObject("episodes")).toString()
            } ?: "[]"
        "get_vod_info" -> items("vod_streams").firstOrNull { it.getInt("stream_id").toString() == q["vod_id"] }
            ?.let { s ->
                JSONObject().put("info", s.getJSONObject("info"))
                    .put("movie_data", JSONObject().put("stream_id", s.getInt("stream_id")).put("name", s.getString("name"))
                        .put("container_extension", s.getString("container_extension"))).toString()
            } ?: """{"info":[],"movie_data":[]}"""
        else -> "[]"
    }

    private fun m3u(output: String): String = buildString {
        val auth = "username=$username&password=$password"
        append("#EXTM3U x-tvg-url=\"$baseUrl/xmltv.php?$auth\"\n")
        val groups = { key: String -> data.getJSONArray(key).let { a -> (0 until a.length()).associate {
            a.getJSONObject(it).getString("category_id") to a.getJSONObject(it).getString("category_name") } } }
        val live = groups("live_categories"); val vod = groups("vod_categories"); val series = groups("series_categories")
        for (s in items("live_streams")) {
            entry(s.optString("epg_channel_id"), s.getString("name"), s.optString("stream_icon"), live[s.getString("category_id")])
            append("$baseUrl/live/$username/$password/${s.getInt("stream_id")}.$output\n")
        }
        for (s in items("vod_streams")) {
            entry("", s.getString("name"), s.optString("stream_icon"), vod[s.getString("category_id")])
            append("$baseUrl/movie/$username/$password/${s.getInt("stream_id")}.${s.getString("container_extension")}\n")
        }
        for (s in items("series")) {
            val seasons = s.getJSONObject("episodes")
            for (season in seasons.keys()) {
                val eps = seasons.getJSONArray(season)
                for (i in 0 until eps.length()) {
                    val ep = eps.getJSONObject(i)
                    val name = "%s S%02dE%02d".format(s.getString("name"), season.toInt(), ep.getInt("episode_num"))
                    entry("", name, s.optString("cover"), series[s.getString("category_id")])
                    append("$baseUrl/series/$username/$password/${ep.getInt("id")}.${ep.getString("container_extension")}\n")
                }
            }
        }
    }

    private fun StringBuilder.entry(tvgId: String, name: String, logo: String, group: String?) {
        append("#EXTINF:-1 tvg-id=\"$tvgId\" tvg-name=\"$name\" tvg-logo=\"$logo\" group-title=\"${group.orEmpty()}\",$name\n")
    }

    /** Programme times are minutes relative to the moment of the request. */
    private fun xmltv(): String = buildString {
        val fmt = SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        val now = System.currentTimeMillis() / 60_000 * 60_000
        append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv>\n")
        val epg = items("epg")
        for (c in epg) {
            append("  <channel id=\"${esc(c.getString("channel"))}\">")
            val names = c.getJSONArray("display_names")
            for (i in 0 until names.length()) append("<display-name>${esc(names.getString(i))}</display-name>")
            append("</channel>\n")
        }
        for (c in epg) {
            val progs = c.getJSONArray("programmes")
            for (i in 0 until progs.length()) {
                val p = progs.getJSONObject(i)
                val start = now + p.getLong("start_min") * 60_000
                val stop = start + p.getLong("duration_min") * 60_000
                append("  <programme start=\"${fmt.format(Date(start))}\" stop=\"${fmt.format(Date(stop))}\" channel=\"${esc(c.getString("channel"))}\">")
                append("<title>${esc(p.getString("title"))}</title><desc>${esc(p.optString("desc"))}</desc></programme>\n")
            }
        }
        append("</tv>\n")
    }

    /** "added" in epoch seconds, from the data file's age in days. */
    private fun added(s: JSONObject): String =
        (System.currentTimeMillis() / 1000 - s.optLong("added_days_ago", 365) * 86_400).toString()

    private fun items(key: String): List<JSONObject> =
        data.optJSONArray(key)?.let { a -> (0 until a.length()).map { a.getJSONObject(it) } } ?: emptyList()

    private fun episodes(): List<JSONObject> = items("series").flatMap { s ->
        val seasons = s.getJSONObject("episodes")
        seasons.keys().asSequence().flatMap { k ->
            val a = seasons.getJSONArray(k); (0 until a.length()).map { a.getJSONObject(it) }
        }.toList()
    }

    /** A short MPEG-TS of null packets (PID 0x1FFF) carrying no programme. */
    private fun transportStream(): ByteArray = ByteArray(100 * 188) { i ->
        when (i % 188) { 0 -> 0x47; 1 -> 0x1F; 2 -> 0xFF; 3 -> 0x10; else -> 0xFF }.toByte()
    }

    private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;")

    private fun query(ex: HttpExchange): Map<String, String> =
        ex.requestURI.rawQuery?.split("&")?.mapNotNull { p ->
            val i = p.indexOf('=')
            if (i < 0) null else URLDecoder.decode(p.substring(0, i), "UTF-8") to URLDecoder.decode(p.substring(i + 1), "UTF-8")
        }?.toMap() ?: emptyMap()

    private fun send(ex: HttpExchange, code: Int, type: String, body: String) =
        send(ex, code, type, body.toByteArray(Charsets.UTF_8))

    private fun send(ex: HttpExchange, code: Int, type: String, body: ByteArray) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, body.size.toLong())
        ex.responseBody.write(body)
    }
}
