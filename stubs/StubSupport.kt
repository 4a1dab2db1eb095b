// Shared by the stand-ins of this folder: the settings file they read as the app does
// (coldplayer.properties, which AppSecretProvider reads), their HMAC signatures and JSON answers.
package stubs

import com.sun.net.httpserver.HttpExchange
import java.util.Base64
import java.util.Properties
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/** A value of coldplayer.properties. */
fun appProperty(name: String): String = Properties().apply {
    StubProperties::class.java.classLoader!!.getResourceAsStream("coldplayer.properties").use { load(it) }
}.getProperty(name)

private object StubProperties

/** The signing key of coldplayer.properties. */
fun appSigningKey(): ByteArray = appProperty("signing.key").toByteArray(Charsets.UTF_8)

/** Base64url without padding of HMAC-SHA256 over [canonical] under [key], as the app checks it. */
fun hmac(key: ByteArray, canonical: String): String {
    val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }
    return Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal(canonical.toByteArray(Charsets.UTF_8)))
}

/** Answers [code] with the JSON text [body]. */
fun sendJson(ex: HttpExchange, code: Int, body: String) {
    val bytes = body.toByteArray(Charsets.UTF_8)
    ex.responseHeaders.add("Content-Type", "application/json")
    ex.sendResponseHeaders(code, bytes.size.toLong())
    ex.responseBody.write(bytes)
}
