/*
 * Talks to a license server over HTTP for two operations: registering this device and polling its
 * status. Each public call runs on the IO dispatcher and sends a request through one shared,
 * lazily built OkHttp client. It maps the HTTP status code onto a sealed result type. Any
 * exception thrown while building, sending, reading or parsing ends in an error variant. The
 * deviceId and deviceToken returned by a successful registerDeviceFull are what getStatus later
 * sends as headers. The only mutable shared state is baseUrlOverride, which is read again for
 * every request.
 */
package com.brilato.coldplayer.data.license

import com.brilato.coldplayer.domain.license.model.ActivationType
import com.brilato.coldplayer.domain.license.model.DeviceRegistrationRequest
import com.brilato.coldplayer.domain.license.model.DeviceRegistrationResponse
import com.brilato.coldplayer.domain.license.model.DeviceStatusResponse
import com.brilato.coldplayer.domain.license.model.LicenseStatus
import com.brilato.coldplayer.domain.license.model.RegistrationResult
import com.brilato.coldplayer.domain.license.model.StatusCheckResult
import com.brilato.coldplayer.util.AppLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/**
 * HTTP client for the license server API.
 *
 * Stateless object — every call is a self-contained suspend request on the
 * IO dispatcher. All network exceptions are caught and mapped into sealed
 * result types so callers never see raw exceptions from this layer.
 *
 * Uses OkHttp for transport and org.json.JSONObject for building/parsing
 * payloads.
 */
object LicenseApiClient {

    private const val TAG = "LicenseApiClient"

    private val log: AppLog = AppLog
    private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()

    /**
     * Base-URL override. When null (default) the built-in server URL is used.
     * Marked `internal` so it is only reachable from within the module.
     */
    internal var baseUrlOverride: String? = null

    /**
     * Re-evaluated on every access, so setting baseUrlOverride between calls redirects the next
     * request without rebuilding the client.
     */
    private val baseUrl: String
        get() = baseUrlOverride ?: "https://license-server.example"

    /**
     * Built on first use and then shared by every call. Connect, read and write each get their own
     * 15-second limit, and a timeout surfaces as an exception that the calling method's catch
     * turns into an error result.
     */
    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
            .build()
    }

    // ─── Result types for full registration handling ─────────────────────────

    sealed class RegistrationFullResult {
        /**
         * Carries the token as well as the id, because getStatus needs both for its headers.
         */
        data class Success(val deviceId: String, val deviceToken: String) : RegistrationFullResult()
        /**
         * Produced only for HTTP 400.
         */
        data class InvalidSecret(val message: String) : RegistrationFullResult()
        data class NetworkError(val message: String) : RegistrationFullResult()
    }

    /**
     * Registers a device.
     * Returns the full result including the device token.
     *
     * POST /api/devices/register
     */
    suspend fun registerDeviceFull(request: DeviceRegistrationRequest): RegistrationFullResult =
        withContext(Dispatchers.IO) {
            log.d(TAG, "registerDeviceFull: start")
            try {
                // The body is built only from the request's fields. Putting a null value into a
                // JSONObject removes that key, so a null field is simply absent from the JSON
                // sent.
                val bodyJson = JSONObject().apply {
                    put("androidId", request.androidId)
                    put("manufacturer", request.manufacturer)
                    put("model", request.model)
                    put("hardware", request.hardware)
                    put("board", request.board)
                }

                // Registration is authenticated only by the X-App-Secret header, and no device
                // headers are sent. A failure inside AppSecretProvider.getAppSecret is also caught
                // below and becomes a NetworkError.
                val httpRequest = Request.Builder()
                    .url("$baseUrl/api/devices/register")
                    .post(bodyJson.toString().toRequestBody(JSON_MEDIA_TYPE))
                    .header("X-App-Secret", AppSecretProvider.getAppSecret())
                    .header("Content-Type", "application/json")
                    .build()

                // execute() blocks the IO thread until a response arrives or a timeout fires.
                val response = client.newCall(httpRequest).execute()
                // Example mappings: 200 or 201 becomes Success after parsing, and 400 becomes
                // InvalidSecret. Any other code, such as 409, becomes NetworkError with the
                // message "HTTP 409 bei Registrierung".
                when (response.code) {
                    200, 201 -> {
                        val body = response.body?.string()
                        if (body != null) {
                            // This throws if the body is not JSON or lacks deviceId or
                            // deviceToken. That exception lands in the catch below and yields a
                            // NetworkError, not InvalidSecret.
                            val result = parseRegistrationResponse(body)
                            // The parsed status is only logged here; Success keeps just the id and
                            // the token.
                            log.d(TAG, "registerDeviceFull: success, deviceId=${result.deviceId}, status=${result.status}")
                            RegistrationFullResult.Success(
                                deviceId = result.deviceId,
                                deviceToken = result.deviceToken
                            )
                        } else {
                            log.w(TAG, "registerDeviceFull: empty response")
                            RegistrationFullResult.NetworkError("Leere Server-Antwort bei Registrierung")
                        }
                    }
                    400 -> {
                        log.w(TAG, "registerDeviceFull: invalid secret (HTTP 400)")
                        RegistrationFullResult.InvalidSecret("Ungueltiges oder fehlendes X-App-Secret")
                    }
                    else -> {
                        log.w(TAG, "registerDeviceFull: unexpected HTTP ${response.code}")
                        RegistrationFullResult.NetworkError("HTTP ${response.code} bei Registrierung")
                    }
                }
            } catch (e: Exception) {
                // Catches every Exception, so callers only ever receive result objects. The
                // exception's message is appended to the result text and may be "null" when the
                // exception has none.
                log.w(TAG, "registerDeviceFull: network error", e)
                RegistrationFullResult.NetworkError("Netzwerkfehler bei Registrierung: ${e.message}")
            }
        }

    /**
     * Narrows the full result by dropping the device token and maps each variant one to one.
     * Callers that need the token for getStatus must use registerDeviceFull instead.
     */
    suspend fun registerDevice(request: DeviceRegistrationRequest): RegistrationResult =
        withContext(Dispatchers.IO) {
            val fullResult = registerDeviceFull(request)
            when (fullResult) {
                is RegistrationFullResult.Success -> RegistrationResult.Success(fullResult.deviceId)
                is RegistrationFullResult.InvalidSecret -> RegistrationResult.InvalidSecret(fullResult.message)
                is RegistrationFullResult.NetworkError -> RegistrationResult.NetworkError(fullResult.message)
            }
        }

    /**
     * Polls the backend for current device status using deviceId + deviceToken.
     *
     * GET /api/devices/status
     *
     * @param deviceId Previously assigned device ID from [registerDevice].
     * @param deviceToken Device token from [registerDeviceFull].
     */
    suspend fun getStatus(deviceId: String, deviceToken: String): StatusCheckResult =
        withContext(Dispatchers.IO) {
            log.d(TAG, "getStatus: start, deviceId=$deviceId")
            try {
                // Status requests carry only the two device headers: no app secret and no body.
                val httpRequest = Request.Builder()
                    .url("$baseUrl/api/devices/status")
                    .get()
                    .header("X-Device-Id", deviceId)
                    .header("X-Device-Token", deviceToken)
                    .build()

                val response = client.newCall(httpRequest).execute()
                // Both 401 and 403 map to AuthExpired, meaning the id and token pair was refused.
                // A 500 and every other code other than 200 map to Error, differing only in the
                // message text.
                when (response.code) {
                    200 -> {
                        val body = response.body?.string()
                        if (body != null) {
                            // A missing deviceId, nonce, timestamp or signature, or a timestamp
                            // that is not a number, throws inside parseStatusResponse. The catch
                            // below then turns it into an Error.
                            val status = parseStatusResponse(body)
                            log.d(TAG, "getStatus: HTTP 200, status=${status.status}, activationType=${status.activationType}")
                            StatusCheckResult.Success(status)
                        } else {
                            log.w(TAG, "getStatus: empty response")
                            StatusCheckResult.Error("Leere Server-Antwort bei Statusabfrage")
                        }
                    }
                    401, 403 -> {
                        log.w(TAG, "getStatus: auth expired (HTTP ${response.code})")
                        StatusCheckResult.AuthExpired("Token unguelstig oder abgelaufen")
                    }
                    500 -> {
                        log.w(TAG, "getStatus: server error (HTTP 500)")
                        StatusCheckResult.Error("Serverfehler (500)")
                    }
                    else -> {
                        log.w(TAG, "getStatus: unexpected HTTP ${response.code}")
                        StatusCheckResult.Error("HTTP ${response.code} bei Statusabfrage")
                    }
                }
            } catch (e: Exception) {
                log.w(TAG, "getStatus: network error", e)
                // This includes parse failures, so a malformed 200 response is reported with the
                // same "Netzwerkfehler" prefix as a real connection failure.
                StatusCheckResult.Error("Netzwerkfehler bei Statusabfrage: ${e.message}")
            }
        }

    // ─── JSON parsing helpers ────────────────────────────────────────────────

    /**
     * Returns the string value for [key], or null when the field is absent or
     * explicitly JSON `null`.
     *
     * `org.json.JSONObject.optString(key, fallback)` returns the *fallback* for
     * a missing key, but for an explicit JSON `null` value it returns the
     * literal string `"null"`. We therefore return null for explicit JSON
     * null as well as for a missing key.
     */
    private fun org.json.JSONObject.nullableString(key: String): String? =
        if (isNull(key)) null else optString(key, null)

    /**
     * Only deviceId and deviceToken are required. The two booleans default to false when absent,
     * and the optional strings become null before going to LicenseStatus.fromString and
     * ActivationType.fromString.
     */
    private fun parseRegistrationResponse(json: String): DeviceRegistrationResponse {
        val obj = JSONObject(json)
        return DeviceRegistrationResponse(
            deviceId = obj.getString("deviceId"),
            deviceToken = obj.getString("deviceToken"),
            status = LicenseStatus.fromString(obj.nullableString("status")),
            activated = obj.optBoolean("activated", false),
            inTrial = obj.optBoolean("inTrial", false),
            trialExpiresAt = obj.nullableString("trialExpiresAt"),
            activationType = ActivationType.fromString(obj.nullableString("activationType")),
            expiresAt = obj.nullableString("expiresAt")
        )
    }

    /**
     * Requires deviceId, nonce, timestamp and signature, while exists, activated and inTrial
     * default to false when absent. The nonce, timestamp and signature are copied through
     * unchanged; this parser does not check them.
     */
    private fun parseStatusResponse(json: String): DeviceStatusResponse {
        val obj = JSONObject(json)
        return DeviceStatusResponse(
            exists = obj.optBoolean("exists", false),
            deviceId = obj.getString("deviceId"),
            activated = obj.optBoolean("activated", false),
            inTrial = obj.optBoolean("inTrial", false),
            trialExpiresAt = obj.nullableString("trialExpiresAt"),
            activationType = ActivationType.fromString(obj.nullableString("activationType")),
            expiresAt = obj.nullableString("expiresAt"),
            status = LicenseStatus.fromString(obj.nullableString("status")),
            nonce = obj.getString("nonce"),
            timestamp = obj.getLong("timestamp"),
            signature = obj.getString("signature")
        )
    }
}
