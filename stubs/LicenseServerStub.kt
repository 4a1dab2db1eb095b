// Stands in for the licence server (LicenseApiClient, https://license-server.example). It ALWAYS
// REFUSES: every registration gets 400 (invalid secret) and every status request 403, so the
// licence check stays in force and playback stays Blocked. It records the paths it was asked for.
package stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.Collections

class LicenseServerStub : AutoCloseable {

    /** "METHOD path" of every request, in order. */
    val requests: MutableList<String> = Collections.synchronizedList(mutableListOf())

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            ex.requestBody.readBytes()
            requests += "${ex.requestMethod} ${ex.requestURI.path}"
            val code = if (ex.requestURI.path == "/api/devices/register") 400 else 403
            val bytes = """{"error":"refused"}""".toByteArray()
            ex.sendResponseHeaders(code, bytes.size.toLong())
            ex.responseBody.write(bytes)
            ex.close()
        }
        start()
    }

    val baseUrl: String = "http://127.0.0.1:${server.address.port}"

    override fun close() = server.stop(0)
}
