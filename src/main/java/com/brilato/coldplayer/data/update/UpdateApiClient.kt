/*
 * Asks the update server whether a newer build exists and turns the reply into an
 * UpdateCheckResult. checkForUpdate sends a GET on the IO dispatcher with the current version code
 * and an app secret header, then maps the HTTP status to a result. A 200 body goes through
 * parseUpdateResponse and a version comparison. One lazily built OkHttp client is shared by all
 * calls.
 */
package com.brilato.coldplayer.data.update

import com.brilato.coldplayer.data.license.AppSecretProvider
import com.brilato.coldplayer.util.AppLog
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * HTTP client for the update check endpoint.
 */
object UpdateApiClient {

    private const val TAG = "UpdateApiClient"

    private val log = AppLog

    // Overrides the server address, e.g. for tests.
    internal var baseUrlOverride: String? = null
    /**
     * A non-null override wins, and it is read on every request, so setting it affects the calls
     * made after it.
     */
    private val baseUrl: String
        get() = baseUrlOverride ?: "https://updates.example"

    /**
     * Built on first use and then reused; connect, read and write each time out after 15 seconds.
     */
    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
            .build()
    }

    suspend fun checkForUpdate(currentVersionCode: Int): UpdateCheckResult = withContext(Dispatchers.IO) {
        log.d(TAG, "checkForUpdate: start, currentVersionCode=$currentVersionCode")
        try {
            val request = Request.Builder()
                .url("$baseUrl/api/updates/check?versionCode=$currentVersionCode")
                .get()
                .header("X-App-Secret", AppSecretProvider.getAppSecret())
                .build()

            val response = client.newCall(request).execute()
            // use closes the response on every branch, including the early return for a missing
            // body.
            response.use { when (response.code) {
                200 -> {
                    // A null body skips parsing and ends the whole withContext block with Error.
                    val body = response.body?.string() ?: run {
                        log.w(TAG, "checkForUpdate: empty response")
                        return@withContext UpdateCheckResult.Error
                    }
                    val info = parseUpdateResponse(body)
                    log.d(TAG, "checkForUpdate: HTTP 200, latest=${info.versionCode}, forceUpdate=${info.forceUpdate}")
                    // For example, current 41 and server 42 with forceUpdate true gives
                    // ForceUpdate, while server 41 or 40 gives UpToDate carrying the server's
                    // code; minRequiredVersionCode is not consulted here.
                    if (info.versionCode > currentVersionCode) {
                        if (info.forceUpdate) UpdateCheckResult.ForceUpdate(info)
                        else UpdateCheckResult.UpdateAvailable(info)
                    } else {
                        UpdateCheckResult.UpToDate(info.versionCode)
                    }
                }
                403 -> { log.w(TAG, "checkForUpdate: invalid secret (HTTP 403)"); UpdateCheckResult.InvalidSecret }
                429 -> { log.w(TAG, "checkForUpdate: rate limited (HTTP 429)"); UpdateCheckResult.Error }
                else -> { log.w(TAG, "checkForUpdate: unexpected HTTP ${response.code}"); UpdateCheckResult.Error }
            } }
        } catch (e: Exception) {
            // Exceptions from the request, from reading the body and from JSON parsing all land
            // here, so a malformed 200 body yields NetworkError rather than Error.
            log.w(TAG, "checkForUpdate: network error", e)
            UpdateCheckResult.NetworkError
        }
    }

    /**
     * isNull is true both for a missing key and for JSON null, so either case becomes Kotlin null.
     */
    private fun JSONObject.nullableString(key: String): String? =
        if (isNull(key)) null else optString(key, null)

    /**
     * Missing numbers default to 0 and forceUpdate to false; versionName and releaseNotes fall
     * back to an empty string.
     */
    internal fun parseUpdateResponse(json: String): UpdateInfo {
        val obj = JSONObject(json)
        return UpdateInfo(
            versionCode = obj.optInt("versionCode", 0),
            versionName = obj.nullableString("versionName") ?: "",
            downloadUrl = obj.nullableString("downloadUrl"),
            releaseNotes = obj.nullableString("releaseNotes") ?: "",
            minRequiredVersionCode = obj.optInt("minRequiredVersionCode", 0),
            forceUpdate = obj.optBoolean("forceUpdate", false),
            nonce     = obj.nullableString("nonce"),
            timestamp = if (obj.isNull("timestamp")) null else obj.optLong("timestamp", 0L),
            signature = obj.nullableString("signature"),
        )
    }
}
