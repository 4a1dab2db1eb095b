// Stands in for any plain web server that hosts M3U playlists and XMLTV guides (the M3U import and
// EpgRepository): serves the files of one folder with ETag and Last-Modified, answers 304 to a
// matching If-None-Match / If-Modified-Since, gzips a body for clients that accept it, and serves
// "name.gz" as the gzip of "name" when only that file exists.
package stubs

import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.zip.GZIPOutputStream

/**
 * Each request reads its file from disk again, so a test can rewrite a file between requests and
 * get a new body, ETag and Last-Modified.
 */
class StaticFileServer(private val root: File) : AutoCloseable {

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            try {
                val name = ex.requestURI.path.removePrefix("/")
                val file = File(root, name)
                val plain = File(root, name.removeSuffix(".gz"))
                val body = when {
                    file.isFile -> file.readBytes()
                    name.endsWith(".gz") && plain.isFile -> gzip(plain.readBytes())
                    else -> null
                }
                if (body == null) {
                    ex.sendResponseHeaders(404, -1)
                } else {
                    val source = if (file.isFile) file else plain
                    val etag = "\"" + MessageDigest.getInstance("SHA-1").digest(body)
                        .joinToString("") { "%02x".format(it) }.take(16) + "\""
                    val modifiedSec = source.lastModified() / 1000
                    val since = ex.requestHeaders.getFirst("If-Modified-Since")?.let { runCatching { httpDate().parse(it).time / 1000 }.getOrNull() }
                    ex.responseHeaders.add("ETag", etag)
                    ex.responseHeaders.add("Last-Modified", httpDate().format(Date(modifiedSec * 1000)))
                    val match = ex.requestHeaders.getFirst("If-None-Match")
                    // If-None-Match must equal the tag exactly, so a list of tags, a weak W/ tag
                    // or * never matches here, unlike HTTP, which accepts them.
                    if (if (match != null) match == etag else since != null && since >= modifiedSec) {
                        ex.sendResponseHeaders(304, -1)
                    } else {
                        val zip = !name.endsWith(".gz") && ex.requestHeaders.getFirst("Accept-Encoding")?.contains("gzip") == true
                        val out = if (zip) gzip(body) else body
                        if (zip) ex.responseHeaders.add("Content-Encoding", "gzip")
                        ex.responseHeaders.add("Content-Type", if (name.contains(".xml")) "application/xml" else "audio/x-mpegurl")
                        ex.sendResponseHeaders(200, out.size.toLong())
                        ex.responseBody.write(out)
                    }
                }
            } finally {
                ex.close()
            }
        }
        start()
    }

    val baseUrl: String = "http://127.0.0.1:${server.address.port}"

    fun url(name: String) = "$baseUrl/$name"

    override fun close() = server.stop(0)

    private fun httpDate() = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("GMT") }

    private fun gzip(bytes: ByteArray): ByteArray =
        ByteArrayOutputStream().also { GZIPOutputStream(it).use { z -> z.write(bytes) } }.toByteArray()
}
