/*
 * Talks to a device diagnostics HTTP API: it fetches admin messages, marks them read and uploads
 * health reports. Every call builds its URL from baseUrl and sends the device id and token as
 * headers. It then blocks on the shared OkHttp client inside Dispatchers.IO and turns every
 * outcome, failures included, into a return value. fetchMessages reports through MessagesResult,
 * while the two write calls return a Boolean.
 */
package com.brilato.coldplayer.data.diag

import com.brilato.coldplayer.util.AppLog
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray

/**
 * Client für die Diagnose-API des Geräts.
 *
 * Alle Aufrufe laufen auf [Dispatchers.IO]; Fehler werden geloggt und nicht weitergeworfen.
 */
object DiagApiClient {

    private const val TAG = "DiagApiClient"

    // Standard-Endpoint; kann zur Laufzeit überschrieben werden.
    @Volatile
    var baseUrl: String = "https://diag.example"

    /**
     * One client serves all three calls, so connections can be reused; connect and read each time
     * out after 10 seconds, and a timeout reaches the catch as an exception.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    /**
     * Still-imperative Semantik:
     * - HTTP 200 + Array mit Items → Success.
     * - HTTP 200 + leeres Array oder fehlender Body → Empty.
     * - alles andere (anderer Status, Netz- oder Parse-Fehler) → Ignored.
     */
    suspend fun fetchMessages(deviceId: String, deviceToken: String): MessagesResult =
        withContext(Dispatchers.IO) {
            try {
                // Building the request inside try means a malformed baseUrl also ends as Ignored
                // instead of escaping.
                val request = Request.Builder()
                    .url("$baseUrl/api/devices/messages")
                .header("X-Device-Id", deviceId)
                .header("X-Device-Token", deviceToken)
                    .get()
                    .build()
                client.newCall(request).execute().use { response ->
                    when {
                        // Only exactly 200 counts, so a 204 or any other 2xx code is reported as
                        // Ignored.
                        response.code != 200 -> MessagesResult.Ignored
                        else -> {
                            // return@use leaves only the use lambda, so the response is still
                            // closed before Empty is returned.
                            val body = response.body?.string() ?: return@use MessagesResult.Empty
                            // A body that is not a JSON array throws here and ends in the catch as
                            // Ignored.
                            val json = JSONArray(body)
                            if (json.length() == 0) return@use MessagesResult.Empty
                            val list = ArrayList<AdminMessage>()
                            for (index in 0 until json.length()) {
                                val item = json.getJSONObject(index)
                                // getString and getLong throw on a missing key, so one incomplete
                                // item discards the whole batch as Ignored; the server fields
                                // messageId and message map to id and text.
                                list.add(AdminMessage(id = item.getString("messageId"), deviceId = item.getString("deviceId"), text = item.getString("message"), timestamp = item.getLong("timestamp"), nonce = item.getString("nonce"), signature = item.getString("signature")))
                            }
                            MessagesResult.Success(list)
                        }
                    }
                }
            } catch (t: Throwable) {
                AppLog.w(TAG, "fetchMessages still fehlgeschlagen: ${t.message}")
                MessagesResult.Ignored
            }
        }

    /**
     * Markiert eine Nachricht serverseitig als gelesen. Liefert false bei
     * Nicht-2xx-Response oder Netz-Fehler.
     */
    suspend fun markMessageRead(messageId: String, deviceId: String, deviceToken: String): Boolean =
        withContext(Dispatchers.IO) {
            try {
                // Encoding keeps characters in messageId from splitting the path; for example, a/b
                // becomes a%2Fb.
                val encoded = URLEncoder.encode(messageId, "UTF-8")
                val request = Request.Builder()
                    .url("$baseUrl/api/devices/messages/$encoded/read")
                .header("X-Device-Id", deviceId)
                .header("X-Device-Token", deviceToken)
                    .put("".toRequestBody(null))
                    .build()
                // isSuccessful accepts any code from 200 to 299.
                client.newCall(request).execute().use { it.isSuccessful }
            } catch (t: Throwable) {
                AppLog.w(TAG, "markMessageRead still fehlgeschlagen: ${t.message}")
                false
            }
        }

    /**
     * Sendet einen Health-Report (JSON) an `/api/devices/health`. Liefert false bei
     * Nicht-2xx-Response oder Netz-Fehler.
     */
    suspend fun sendHealthReport(payloadJson: String, deviceId: String, deviceToken: String): Boolean =
        withContext(Dispatchers.IO) {
            try {
                val request = Request.Builder()
                    .url("$baseUrl/api/devices/health")
                .header("X-Device-Id", deviceId)
                .header("X-Device-Token", deviceToken)
                    .post(
                        payloadJson.toRequestBody(
                            "application/json; charset=utf-8".toMediaType()
                        )
                    )
                    .build()
                client.newCall(request).execute().use { it.isSuccessful }
            } catch (t: Throwable) {
                AppLog.w(TAG, "sendHealthReport still fehlgeschlagen: ${t.message}")
                false
            }
        }

    /**
     * Ignored lets callers tell errors and network failures apart from a genuinely empty inbox.
     */
    sealed class MessagesResult {
        data class Success(val messages: List<AdminMessage>) : MessagesResult()
        object Empty : MessagesResult()
        object Ignored : MessagesResult()
    }
}
