// Stands in for the update server (UpdateApiClient, https://updates.example). It answers
// GET /api/updates/check?versionCode=N from the release it is given (latest version, name, notes,
// forced or not), signed with HMAC-SHA256 over
// "versionCode|versionName|downloadUrl|releaseNotes|minRequiredVersionCode|forceUpdate|timestamp|nonce"
// under the key of coldplayer.properties (or the key it is given), and serves the release's file at
// /download/coldplayer.apk with a Content-Length. A wrong X-App-Secret gets 403.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.UUID
import org.json.JSONObject

class UpdateServerStub(
    @Volatile var versionCode: Int,
    @Volatile var versionName: String = "2026.10.01.$versionCode",
    @Volatile var releaseNotes: String = "",
    @Volatile var forceUpdate: Boolean = false,
    @Volatile var signingKey: ByteArray = appSigningKey(),
    val apk: ByteArray = ByteArray(256 * 1024) { it.toByte() },
) : AutoCloseable {

    /** The versionCode of every check, in order. */
    val checkedVersions: MutableList<Int> = java.util.Collections.synchronizedList(mutableListOf())

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/api/updates/check") { ex -> try { check(ex) } finally { ex.close() } }
        createContext("/download/coldplayer.apk") { ex ->
            ex.sendResponseHeaders(200, apk.size.toLong())
            ex.responseBody.write(apk)
            ex.close()
        }
        start()
    }

    val baseUrl: String = "http://127.0.0.1:${server.address.port}"
    val downloadUrl: String = "$baseUrl/download/coldplayer.apk"

    override fun close() = server.stop(0)

    private fun check(ex: HttpExchange) {
        if (ex.requestHeaders.getFirst("X-App-Secret") != appProperty("app.secret")) {
            return send(ex, 403, JSONObject().put("error", "invalid secret"))
        }
        checkedVersions += ex.requestURI.query.substringAfter("versionCode=").substringBefore('&').toInt()
        val nonce = UUID.randomUUID().toString()
        val ts = System.currentTimeMillis() / 1000
        val minRequired = if (forceUpdate) versionCode else 0
        val canonical = "$versionCode|$versionName|$downloadUrl|$releaseNotes|$minRequired|$forceUpdate|$ts|$nonce"
        val sig = hmac(signingKey, canonical)
        send(ex, 200, JSONObject().put("versionCode", versionCode).put("versionName", versionName)
            .put("downloadUrl", downloadUrl).put("releaseNotes", releaseNotes)
            .put("minRequiredVersionCode", minRequired).put("forceUpdate", forceUpdate)
            .put("nonce", nonce).put("timestamp", ts).put("signature", sig))
    }

    private fun send(ex: HttpExchange, code: Int, body: JSONObject) = sendJson(ex, code, body.toString())
}
