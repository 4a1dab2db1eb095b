/*
 * Wraps a default HTTP source so that an HTTPS open failing with an SSL error is retried once over
 * plain HTTP. Certificate or host-name rejections are rethrown instead. Each source records its
 * transfer listeners and request properties so it can replay them onto a fresh inner source when
 * it falls back. Once fallen back, every later HTTPS open on that source is rewritten to HTTP
 * before it is tried.
 */
package com.brilato.coldplayer.player

import android.net.Uri

import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.HttpDataSource
import androidx.media3.datasource.TransferListener

import java.io.IOException

import java.security.cert.CertificateException

import javax.net.ssl.SSLException
import javax.net.ssl.SSLPeerUnverifiedException

// DefaultHttpDataSource wrap'ı. İlk SSL hatasında (reddedilen sertifika veya host adı hariç) HTTPS URL'ini tek seferlik
// HTTP'ye düşürür; sonraki open'larda da HTTPS URL'leri HTTP'ye çevrilir.
@UnstableApi
class SslFallbackHttpDataSource {

    class Factory : DataSource.Factory {
        /**
         * Connect timeout is 15 s and read timeout is 60 s. Redirects may switch between HTTP and
         * HTTPS.
         */
        private val delegateFactory = DefaultHttpDataSource.Factory()
            .setUserAgent("ColdPlayer/1.0")
            .setConnectTimeoutMs(15_000)
            .setReadTimeoutMs(60_000)
            .setAllowCrossProtocolRedirects(true)

        /**
         * Each source gets its own fallback flag, so one source falling back leaves the others on
         * HTTPS.
         */
        override fun createDataSource(): DataSource = SslFallbackDataSource(delegateFactory)
    }

    private class SslFallbackDataSource(
        private val factory: DefaultHttpDataSource.Factory,
    ) : HttpDataSource {

        private var current: HttpDataSource = factory.createDataSource()
        /**
         * Set once and never cleared. It rewrites later opens and prevents a second fallback.
         */
        private var fellBackToHttp = false
        /**
         * The listeners and properties below are kept only so they can be re-applied to a
         * replacement inner source.
         */
        private val listeners = mutableListOf<TransferListener>()
        private val requestProps = mutableMapOf<String, String>()

        override fun open(dataSpec: DataSpec): Long {
            // Uri.scheme can be null. The nullable equals then returns false and the spec is used
            // unchanged.
            val spec = if (fellBackToHttp && dataSpec.uri.scheme.equals("https", ignoreCase = true)) {
                dataSpec.buildUpon().setUri(dataSpec.uri.buildUpon().scheme("http").build()).build()
            } else dataSpec
            return try {
                current.open(spec)
            } catch (t: IOException) {
                // An SSLException on t itself or within its first five causes counts as an SSL
                // error, unless a certificate or peer-verification failure appears anywhere in the
                // chain.
                val sslError = (t is SSLException || hasSslCause(t)) && !isRejectedCertificate(t)
                if (sslError && !fellBackToHttp) {
                    val uri = spec.uri.toString()
                    if (uri.startsWith("https://", ignoreCase = true)) {
                        // Close failures are ignored so the retry still runs.
                        try { current.close() } catch (_: Exception) {}
                        current = factory.createDataSource().also { ds ->
                            listeners.forEach { ds.addTransferListener(it) }
                            requestProps.forEach { (k, v) -> ds.setRequestProperty(k, v) }
                        }
                        val httpUri = "http://" + uri.drop("https://".length)
                        fellBackToHttp = true
                        // Built from the original dataSpec, so position, length and headers carry
                        // over.
                        val retrySpec = dataSpec.buildUpon().setUri(httpUri).build()
                        // If the HTTP retry fails, its exception propagates and the flag stays
                        // set.
                        return current.open(retrySpec)
                    }
                }
                throw t
            }
        }

        /**
         * Starts at t.cause rather than t and checks at most five levels, so a deeper SSLException
         * is not found.
         */
        private fun hasSslCause(t: Throwable): Boolean {
            var c = t.cause
            var depth = 0
            while (c != null && depth < 5) {
                if (c is SSLException) return true
                c = c.cause
                depth++
            }
            return false
        }

        override fun read(buffer: ByteArray, offset: Int, length: Int): Int =
            current.read(buffer, offset, length)
        override fun getUri(): Uri? = current.uri
        override fun getResponseHeaders(): Map<String, List<String>> = current.responseHeaders
        override fun close() = current.close()
        override fun addTransferListener(transferListener: TransferListener) {
            listeners.add(transferListener)
            current.addTransferListener(transferListener)
        }
        override fun setRequestProperty(name: String, value: String) {
            requestProps[name] = value
            current.setRequestProperty(name, value)
        }
        override fun clearRequestProperty(name: String) {
            requestProps.remove(name)
            current.clearRequestProperty(name)
        }
        override fun clearAllRequestProperties() {
            requestProps.clear()
            current.clearAllRequestProperties()
        }
        override fun getResponseCode() = current.responseCode
    }
}

// True when the server's certificate or host name was rejected; such a failure is never retried over HTTP.
internal fun isRejectedCertificate(t: Throwable): Boolean {
    // Unlike hasSslCause, this includes t itself and walks the whole chain with no depth limit.
    var c: Throwable? = t
    while (c != null) {
        if (c is CertificateException || c is SSLPeerUnverifiedException) return true
        c = c.cause
    }
    return false
}
