// Stands in for the diagnostics server (DiagApiClient, https://diag.example): keeps the admin
// messages it is given and answers GET /api/devices/messages with them, each signed with
// HMAC-SHA256 over "messageId|deviceId|message|timestamp|nonce" under the key of
// coldplayer.properties (the key the app gives MessageSync); records PUT .../{id}/read and the
// bodies of POST /api/devices/health. Only the device it is given is let in (401 otherwise).
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Collections
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class DiagServerStub(
    private val deviceId: String,
    private val deviceToken: String,
    private val signingKey: ByteArray = appSigningKey(),
) : AutoCloseable {

    private val messages = Collections.synchronizedList(mutableListOf<JSONObject>())

    /** Ids marked read, in order. */
    val reads: MutableList<String> = Collections.synchronizedList(mutableListOf())

    /** Health reports received, as JSON. */
    val healthReports: MutableList<JSONObject> = Collections.synchronizedList(mutableListOf())

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/api/devices") { ex -> try { handle(ex) } finally { ex.close() } }
        start()
    }

    val baseUrl: String = "http://127.0.0.1:${server.address.port}"

    /** Adds a message for the device; [signature] replaces the computed one (a forged message). */
    fun addMessage(id: String, text: String, signature: String? = null) {
        val nonce = UUID.randomUUID().toString()
        val ts = System.currentTimeMillis()
        val sig = hmac(signingKey, "$id|$deviceId|$text|$ts|$nonce")
        messages += JSONObject().put("messageId", id).put("deviceId", deviceId).put("message", text)
            .put("timestamp", ts).put("nonce", nonce).put("signature", signature ?: sig)
    }

    override fun close() = server.stop(0)

    private fun handle(ex: HttpExchange) {
        val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        if (ex.requestHeaders.getFirst("X-Device-Id") != deviceId ||
            ex.requestHeaders.getFirst("X-Device-Token") != deviceToken) {
            return send(ex, 401, "{}")
        }
        val path = ex.requestURI.rawPath
        when {
            ex.requestMethod == "GET" && path == "/api/devices/messages" ->
                send(ex, 200, JSONArray(messages.toList()).toString())
            ex.requestMethod == "PUT" && path.startsWith("/api/devices/messages/") && path.endsWith("/read") -> {
                reads += URLDecoder.decode(path.removePrefix("/api/devices/messages/").removeSuffix("/read"), "UTF-8")
                send(ex, 200, "{}")
            }
            ex.requestMethod == "POST" && path == "/api/devices/health" -> {
                healthReports += JSONObject(body)
                send(ex, 200, "{}")
            }
            else -> send(ex, 404, "{}")
        }
    }

    private fun send(ex: HttpExchange, code: Int, body: String) = sendJson(ex, code, body)
}
