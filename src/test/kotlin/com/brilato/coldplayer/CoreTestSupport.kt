package com.brilato.coldplayer

import android.view.View
import com.brilato.coldplayer.data.diag.DiagApiClient
import com.brilato.coldplayer.data.license.LicenseApiClient
import com.brilato.coldplayer.data.update.UpdateApiClient
import android.view.ViewGroup
import android.widget.TextView
import java.io.ByteArrayInputStream
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.file.Files
import java.security.KeyStore
import java.security.Security
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import kotlin.concurrent.thread
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

/** The application Robolectric created from the manifest. */
internal val app: ColdPlayerApp get() = RuntimeEnvironment.getApplication() as ColdPlayerApp

/** Points the clients back at their own servers after a test used the stand-ins. */
internal fun resetServerUrls() {
    LicenseApiClient.baseUrlOverride = null
    UpdateApiClient.baseUrlOverride = null
    DiagApiClient.baseUrl = "https://diag.example"
}

/** Runs the main looper and waits (IO work runs on real threads) until [condition] holds. */
internal fun waitUntil(timeoutMs: Long = 15_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        ShadowLooper.idleMainLooper()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}

/** The first TextView under [root] showing [text]. */
internal fun View.textView(text: String): TextView =
    requireNotNull(findText(this, text)) { "no view with text '$text'" }

private fun findText(v: View, text: String): TextView? {
    if (v is TextView && v.text.toString() == text) return v
    if (v is ViewGroup) for (i in 0 until v.childCount) findText(v.getChildAt(i), text)?.let { return it }
    return null
}

/**
 * A server whose certificate clients reject (self-signed): it answers TLS on its port with that
 * certificate and counts the plain HTTP requests that reach the same port.
 */
internal class UntrustedTlsServer : AutoCloseable {
    val plainRequests = AtomicInteger()
    private val socket = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))
    val port: Int get() = socket.localPort
    private val tls = SSLContext.getInstance("TLS", "SunJSSE").apply {
        val store = File(Files.createTempDirectory("tls").toFile(), "server.p12")
        ProcessBuilder(File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-keystore", store.path,
            "-storetype", "PKCS12", "-storepass", "secret", "-keyalg", "RSA", "-alias", "server", "-dname", "CN=127.0.0.1")
            .inheritIO().start().waitFor()
        val keys = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, "secret".toCharArray()) } }
        init(KeyManagerFactory.getInstance("SunX509").apply { init(keys, "secret".toCharArray()) }.keyManagers, null, null)
        // The server side is the JDK's TLS, whose curve table does not load through Conscrypt (the first
        // provider under Robolectric, and the client's TLS): it is loaded once with Conscrypt set aside.
        val conscrypt = Security.getProvider("Conscrypt")
        if (conscrypt != null) Security.removeProvider("Conscrypt")
        try { createSSLEngine() } finally { if (conscrypt != null) Security.insertProviderAt(conscrypt, 1) }
    }

    init {
        thread(isDaemon = true) {
            while (true) {
                val client = runCatching { socket.accept() }.getOrNull() ?: break
                thread(isDaemon = true) {
                    client.use {
                        val first = it.getInputStream().read()
                        if (first in 'A'.code..'Z'.code) plainRequests.incrementAndGet()
                        else if (first == 0x16) runCatching { (tls.socketFactory.createSocket(it, ByteArrayInputStream(byteArrayOf(0x16)), true) as SSLSocket).startHandshake() }
                    }
                }
            }
        }
    }

    override fun close() = socket.close()
}
