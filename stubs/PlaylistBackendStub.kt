// Stands in for the playlist backend (PlaylistApiClient, https://media-backend.example): keeps the
// playlists a device posts in memory and answers list, create, update, delete, activate, delivered
// and the playlist URL, signed with HMAC-SHA256 over "playlistId|url|timestamp|nonce" under the key
// of coldplayer.properties (or the key it is given). Only the device it is given is let in.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.Instant
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Each request runs handle while holding the lock on playlists, the same lock that ids, isActive
 * and isDelivered take, so a test never reads a half-applied change; handle checks the device
 * headers, then routes on the first path segment as a playlist id and on the optional second one
 * (active, delivered, url), keyed as "METHOD action".
 */
class PlaylistBackendStub(
    private val deviceId: String,
    private val deviceToken: String,
    private val signingKey: ByteArray = appSigningKey(),
) : AutoCloseable {

    private class Playlist(
        val id: String, val type: String, var name: String?, var url: String, val createdAt: String,
        var updatedAt: String, var isActive: Boolean = false, var delivered: Boolean = false, var deliveredAt: String? = null,
    )

    private val playlists = LinkedHashMap<String, Playlist>()

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/api/devices/playlists") { ex -> try { synchronized(playlists) { handle(ex) } } finally { ex.close() } }
        start()
    }

    val baseUrl: String = "http://127.0.0.1:${server.address.port}"

    /** Ids of the stored playlists, in the order they were created. */
    val ids: List<String> get() = synchronized(playlists) { playlists.keys.toList() }

    fun isActive(id: String) = synchronized(playlists) { playlists[id]?.isActive == true }
    fun isDelivered(id: String) = synchronized(playlists) { playlists[id]?.delivered == true }

    override fun close() = server.stop(0)

    private fun handle(ex: HttpExchange) {
        if (ex.requestHeaders.getFirst("X-Device-Id") != deviceId ||
            ex.requestHeaders.getFirst("X-Device-Token") != deviceToken) {
            return send(ex, 401, JSONObject().put("error", "Unauthorized"))
        }
        val parts = ex.requestURI.path.removePrefix("/api/devices/playlists").split("/").filter { it.isNotEmpty() }
        val now = Instant.now().toString()
        if (parts.isEmpty()) {
            return when (ex.requestMethod) {
                "GET" -> send(ex, 200, JSONObject().put("playlists", JSONArray(playlists.values.map { info(it) })))
                "POST" -> {
                    val body = JSONObject(ex.requestBody.readBytes().toString(Charsets.UTF_8))
                    val type = body.optString("playlistType")
                    val url = body.optString("playlistUrl")
                    if (type.isBlank() || url.isBlank()) return send(ex, 400, JSONObject().put("error", "playlistType und playlistUrl erforderlich"))
                    val p = Playlist(UUID.randomUUID().toString(), type, body.optString("playlistName").ifBlank { null }, url, now, now)
                    playlists[p.id] = p
                    send(ex, 201, info(p))
                }
                else -> send(ex, 405, JSONObject())
            }
        }
        val p = playlists[parts[0]] ?: return send(ex, 404, JSONObject().put("error", "Playlist nicht gefunden"))
        when ("${ex.requestMethod} ${parts.getOrNull(1).orEmpty()}") {
            "DELETE " -> { playlists.remove(p.id); send(ex, 200, JSONObject()) }
            "PATCH " -> {
                val body = JSONObject(ex.requestBody.readBytes().toString(Charsets.UTF_8))
                if (body.has("playlistName")) p.name = body.getString("playlistName")
                if (body.has("playlistUrl")) p.url = body.getString("playlistUrl")
                p.updatedAt = now
                send(ex, 200, info(p))
            }
            "PUT active" -> { playlists.values.forEach { it.isActive = it === p }; p.updatedAt = now; send(ex, 200, info(p)) }
            "PUT delivered" -> { p.delivered = true; p.deliveredAt = now; send(ex, 200, info(p)) }
            "GET url" -> {
                val nonce = UUID.randomUUID().toString()
                val ts = System.currentTimeMillis() / 1000
                val sig = hmac(signingKey, "${p.id}|${p.url}|$ts|$nonce")
                send(ex, 200, JSONObject().put("playlistId", p.id).put("url", p.url).put("nonce", nonce)
                    .put("timestamp", ts).put("signature", sig))
            }
            else -> send(ex, 405, JSONObject())
        }
    }

    private fun info(p: Playlist) = JSONObject().put("id", p.id).put("playlistType", p.type)
        .put("playlistName", p.name ?: JSONObject.NULL).put("isActive", p.isActive).put("delivered", p.delivered)
        .put("deliveredAt", p.deliveredAt ?: JSONObject.NULL).put("expiresAt", JSONObject.NULL)
        .put("createdAt", p.createdAt).put("updatedAt", p.updatedAt)

    private fun send(ex: HttpExchange, code: Int, body: JSONObject) = sendJson(ex, code, body.toString())
}
