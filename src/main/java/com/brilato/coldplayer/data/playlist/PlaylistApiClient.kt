/*
 * Wraps the device-facing playlist endpoints as suspend functions that each build one OkHttp
 * request, run it on the IO dispatcher, and map the HTTP status to a result type. Every call sends
 * the same device id and token headers, and all calls share one lazily built client and a base
 * address that is read again on each call. Successful bodies are parsed with org.json into
 * PlaylistServerInfo or PlaylistUrlResponse. For the URL endpoint, the parsed fields also go
 * through SignatureValidator before the result is returned. No exception leaves a public method:
 * thrown errors, including JSON parse failures, become a NetworkError carrying the exception
 * message.
 */
package com.brilato.coldplayer.data.playlist

import com.brilato.coldplayer.data.license.AppSecretProvider
import com.brilato.coldplayer.data.license.SignatureValidator
import com.brilato.coldplayer.data.playlist.model.PlaylistActivateResult
import com.brilato.coldplayer.data.playlist.model.PlaylistCreateRequest
import com.brilato.coldplayer.data.playlist.model.PlaylistCreateResult
import com.brilato.coldplayer.data.playlist.model.PlaylistDeleteResult
import com.brilato.coldplayer.data.playlist.model.PlaylistDeliveredResult
import com.brilato.coldplayer.data.playlist.model.PlaylistListResult
import com.brilato.coldplayer.data.playlist.model.PlaylistServerInfo
import com.brilato.coldplayer.data.playlist.model.PlaylistUpdateRequest
import com.brilato.coldplayer.data.playlist.model.PlaylistUpdateResult
import com.brilato.coldplayer.data.playlist.model.PlaylistUrlResponse
import com.brilato.coldplayer.data.playlist.model.PlaylistUrlResult
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Holds no per-request state; the only mutable member is the base address override.
 */
object PlaylistApiClient {

    /**
     * Built on first use and then reused by every call, so OkHttp's connection pool and dispatcher
     * are shared. Connect, read and write each give up after 15 seconds, which surfaces as an
     * exception and therefore as a NetworkError.
     */
    private val client by lazy {
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
            .build()
    }

    // Overrides the server address, e.g. for tests.
    internal var baseUrlOverride: String? = null

    /**
     * Computed on every access, so setting the override affects the next request without
     * rebuilding the client. Paths are appended directly after it, so an override should not end
     * with a slash.
     */
    private val baseUrl: String
        get() = baseUrlOverride ?: "https://media-backend.example"

    /**
     * Media type for the JSON bodies, also used for the empty bodies of the PUT calls.
     */
    private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()

    /**
     * Switches to the IO dispatcher because execute() blocks the thread until a response arrives
     * or a timeout fires.
     */
    suspend fun listPlaylists(deviceId: String, deviceToken: String): PlaylistListResult =
        withContext(Dispatchers.IO) {
            try {
                val request = Request.Builder()
                    .url("$baseUrl/api/devices/playlists")
                    .get()
                    .header("X-Device-Id", deviceId)
                    .header("X-Device-Token", deviceToken)
                    .build()

                // Synchronous call. Transport failures throw here and are turned into a
                // NetworkError by the catch at the end.
                val response = client.newCall(request).execute()

                // use closes the response and its body on every branch, including branches that
                // never read the body. The when expression is the value of the block and so of the
                // whole function.
                response.use { when (response.code) {
                    200 -> {
                        // string() consumes the body stream, so it may be read only once per
                        // response.
                        val json = response.body?.string()
                        if (json != null) {
                            // A body that is not JSON, or that lacks the playlists array, throws
                            // here and ends as a NetworkError rather than an empty list.
                            val playlists = parsePlaylistList(json)
                            PlaylistListResult.Success(playlists)
                        } else {
                            PlaylistListResult.NetworkError("Leere Server-Antwort")
                        }
                    }
                    // Unauthorized and forbidden produce the same result, so callers cannot tell
                    // them apart.
                    401, 403 -> {
                        PlaylistListResult.AuthError("Authentifizierung fehlgeschlagen")
                    }
                    else -> {
                        PlaylistListResult.NetworkError("HTTP ${response.code}")
                    }
                } }
            } catch (e: Exception) {
                // Catches IO errors such as timeouts as well as JSON errors. A null message is
                // interpolated as the text null.
                PlaylistListResult.NetworkError("Netzwerkfehler: ${e.message}")
            }
        }

    suspend fun createPlaylist(
        deviceId: String,
        deviceToken: String,
        createRequest: PlaylistCreateRequest
    ): PlaylistCreateResult = withContext(Dispatchers.IO) {
        try {
            // playlistName is left out when null instead of being sent as JSON null. playlistType
            // and playlistUrl are always put.
            val json = JSONObject().apply {
                put("playlistType", createRequest.playlistType)
                if (createRequest.playlistName != null) {
                    put("playlistName", createRequest.playlistName)
                }
                put("playlistUrl", createRequest.playlistUrl)
            }

            val request = Request.Builder()
                .url("$baseUrl/api/devices/playlists")
                .post(json.toString().toRequestBody(JSON_MEDIA_TYPE))
                .header("X-Device-Id", deviceId)
                .header("X-Device-Token", deviceToken)
                .header("Content-Type", "application/json")
                .build()

            val response = client.newCall(request).execute()

            response.use { when (response.code) {
                // Both 200 and 201 count as success, and in both cases the body must hold a single
                // playlist object.
                200, 201 -> {
                    val body = response.body?.string()
                    if (body != null) {
                        val info = parsePlaylistInfo(body)
                        PlaylistCreateResult.Success(info)
                    } else {
                        PlaylistCreateResult.NetworkError("Leere Server-Antwort")
                    }
                }
                // The server's error field is shown when present. A missing body parses as {}, and
                // a non-JSON body is caught, so both fall back to the default message. For
                // example, {"error":"x"} yields x, while {} yields the default.
                400 -> {
                    val errorBody = response.body?.string()
                    val errorMsg = try {
                        JSONObject(errorBody ?: "{}").optString("error", "Ungueltige Daten")
                    } catch (_: Exception) { "Ungueltige Daten" }
                    PlaylistCreateResult.ValidationError(errorMsg)
                }
                401, 403 -> {
                    PlaylistCreateResult.AuthError("Authentifizierung fehlgeschlagen")
                }
                else -> {
                    PlaylistCreateResult.NetworkError("HTTP ${response.code}")
                }
            } }
        } catch (e: Exception) {
            PlaylistCreateResult.NetworkError("Netzwerkfehler: ${e.message}")
        }
    }

    suspend fun deletePlaylist(
        deviceId: String,
        deviceToken: String,
        playlistId: String
    ): PlaylistDeleteResult = withContext(Dispatchers.IO) {
        try {
            val request = Request.Builder()
                .url("$baseUrl/api/devices/playlists/$playlistId")
                .delete()
                .header("X-Device-Id", deviceId)
                .header("X-Device-Token", deviceToken)
                .build()

            val response = client.newCall(request).execute()

            response.use { when (response.code) {
                // Success requires exactly 200 and ignores the body. Any other code becomes a
                // NetworkError naming that code.
                200 -> PlaylistDeleteResult.Success
                401, 403 -> PlaylistDeleteResult.AuthError("Authentifizierung fehlgeschlagen")
                else -> PlaylistDeleteResult.NetworkError("HTTP ${response.code}")
            } }
        } catch (e: Exception) {
            PlaylistDeleteResult.NetworkError("Netzwerkfehler: ${e.message}")
        }
    }

    suspend fun updatePlaylist(
        deviceId: String,
        deviceToken: String,
        playlistId: String,
        updateRequest: PlaylistUpdateRequest
    ): PlaylistUpdateResult = withContext(Dispatchers.IO) {
        try {
            // Only the fields that are set are sent, so a request with both fields null sends the
            // body {}.
            val json = JSONObject().apply {
                if (updateRequest.playlistName != null) {
                    put("playlistName", updateRequest.playlistName)
                }
                if (updateRequest.playlistUrl != null) {
                    put("playlistUrl", updateRequest.playlistUrl)
                }
            }

            // PATCH carries the partial object. The playlist id is inserted into the path exactly
            // as given.
            val request = Request.Builder()
                .url("$baseUrl/api/devices/playlists/$playlistId")
                .patch(json.toString().toRequestBody(JSON_MEDIA_TYPE))
                .header("X-Device-Id", deviceId)
                .header("X-Device-Token", deviceToken)
                .header("Content-Type", "application/json")
                .build()

            val response = client.newCall(request).execute()

            response.use { when (response.code) {
                200 -> {
                    val body = response.body?.string()
                    if (body != null) {
                        val info = parsePlaylistInfo(body)
                        PlaylistUpdateResult.Success(info)
                    } else {
                        PlaylistUpdateResult.NetworkError("Leere Server-Antwort")
                    }
                }
                401, 403 -> {
                    PlaylistUpdateResult.AuthError("Authentifizierung fehlgeschlagen")
                }
                else -> {
                    PlaylistUpdateResult.NetworkError("HTTP ${response.code}")
                }
            } }
        } catch (e: Exception) {
            PlaylistUpdateResult.NetworkError("Netzwerkfehler: ${e.message}")
        }
    }

    suspend fun activatePlaylist(
        deviceId: String,
        deviceToken: String,
        playlistId: String
    ): PlaylistActivateResult = withContext(Dispatchers.IO) {
        try {
            // OkHttp's put takes a request body, so an empty one with the JSON media type is sent.
            val request = Request.Builder()
                .url("$baseUrl/api/devices/playlists/$playlistId/active")
                .put("".toRequestBody(JSON_MEDIA_TYPE))
                .header("X-Device-Id", deviceId)
                .header("X-Device-Token", deviceToken)
                .build()

            val response = client.newCall(request).execute()

            response.use { when (response.code) {
                200 -> {
                    val body = response.body?.string()
                    if (body != null) {
                        val info = parsePlaylistInfo(body)
                        // A 200 without a parseable playlist object throws in parsePlaylistInfo
                        // and becomes a NetworkError, not a Success.
                        PlaylistActivateResult.Success(info)
                    } else {
                        PlaylistActivateResult.NetworkError("Leere Server-Antwort")
                    }
                }
                401, 403 -> {
                    PlaylistActivateResult.AuthError("Authentifizierung fehlgeschlagen")
                }
                else -> {
                    PlaylistActivateResult.NetworkError("HTTP ${response.code}")
                }
            } }
        } catch (e: Exception) {
            PlaylistActivateResult.NetworkError("Netzwerkfehler: ${e.message}")
        }
    }

    suspend fun getPlaylistUrl(
        deviceId: String,
        deviceToken: String,
        playlistId: String
    ): PlaylistUrlResult = withContext(Dispatchers.IO) {
        try {
            val request = Request.Builder()
                .url("$baseUrl/api/devices/playlists/$playlistId/url")
                .get()
                .header("X-Device-Id", deviceId)
                .header("X-Device-Token", deviceToken)
                .build()

            val response = client.newCall(request).execute()

            response.use { when (response.code) {
                200 -> {
                    val json = response.body?.string()
                    if (json != null) {
                        // Throws if any of the five fields is missing or if timestamp cannot be
                        // read as a long. Such a response never reaches the signature check.
                        val urlResponse = parseUrlResponse(json)
                        // Verify the server's URL signature
                        val isValid = SignatureValidator.validateUrlSignature(
                            urlResponse.playlistId,
                            urlResponse.url,
                            urlResponse.timestamp,
                            urlResponse.nonce,
                            urlResponse.signature,
                            AppSecretProvider.getSigningKey()
                        )
                        // The response is returned only when the validator accepts the server's
                        // fields under the app signing key. Otherwise the result is
                        // InvalidSignature and the URL is not passed on.
                        if (isValid) {
                            PlaylistUrlResult.Success(urlResponse)
                        } else {
                            PlaylistUrlResult.InvalidSignature("Ungueltige URL-Signatur")
                        }
                    } else {
                        PlaylistUrlResult.NetworkError("Leere Server-Antwort")
                    }
                }
                401, 403 -> {
                    PlaylistUrlResult.AuthError("Authentifizierung fehlgeschlagen")
                }
                // Not found gets its own message but still uses the NetworkError type.
                404 -> {
                    PlaylistUrlResult.NetworkError("Playlist nicht gefunden")
                }
                else -> {
                    PlaylistUrlResult.NetworkError("HTTP ${response.code}")
                }
            } }
        } catch (e: Exception) {
            PlaylistUrlResult.NetworkError("Netzwerkfehler: ${e.message}")
        }
    }

    suspend fun confirmDelivery(
        deviceId: String,
        deviceToken: String,
        playlistId: String
    ): PlaylistDeliveredResult = withContext(Dispatchers.IO) {
        try {
            // Same empty-body PUT as activation, aimed at the delivered path.
            val request = Request.Builder()
                .url("$baseUrl/api/devices/playlists/$playlistId/delivered")
                .put("".toRequestBody(JSON_MEDIA_TYPE))
                .header("X-Device-Id", deviceId)
                .header("X-Device-Token", deviceToken)
                .build()

            val response = client.newCall(request).execute()

            response.use { when (response.code) {
                200 -> {
                    val body = response.body?.string()
                    if (body != null) {
                        // Parsed like the other single-playlist responses, so delivered and
                        // deliveredAt come from the server's body.
                        val info = parsePlaylistInfo(body)
                        PlaylistDeliveredResult.Success(info)
                    } else {
                        PlaylistDeliveredResult.NetworkError("Leere Server-Antwort")
                    }
                }
                401, 403 -> {
                    PlaylistDeliveredResult.AuthError("Authentifizierung fehlgeschlagen")
                }
                else -> {
                    PlaylistDeliveredResult.NetworkError("HTTP ${response.code}")
                }
            } }
        } catch (e: Exception) {
            PlaylistDeliveredResult.NetworkError("Netzwerkfehler: ${e.message}")
        }
    }

    private fun parsePlaylistList(json: String): List<PlaylistServerInfo> {
        val obj = JSONObject(json)
        val array = obj.getJSONArray("playlists")
        // An entry that fails to parse, for example one missing id, is dropped instead of failing
        // the whole list. Three entries with the second lacking playlistType yield a list of two.
        return (0 until array.length()).mapNotNull { i ->
            try {
                parsePlaylistInfoObject(array.getJSONObject(i))
            } catch (_: Exception) { null }
        }
    }

    /**
     * Used for single-playlist bodies. Non-JSON input throws and is left to the caller's catch.
     */
    private fun parsePlaylistInfo(json: String): PlaylistServerInfo {
        return parsePlaylistInfoObject(JSONObject(json))
    }

    /**
     * id and playlistType are required and throw when absent, and both booleans default to false.
     * isNull is true for a missing key as well as for JSON null, so those fields become Kotlin
     * null rather than optString's empty string. For example, {"id":"a","playlistType":"t"} gives
     * null for every nullable field and false for both flags.
     */
    private fun parsePlaylistInfoObject(obj: JSONObject): PlaylistServerInfo {
        return PlaylistServerInfo(
            id = obj.getString("id"),
            playlistType = obj.getString("playlistType"),
            playlistName = if (obj.isNull("playlistName")) null else obj.optString("playlistName"),
            isActive = obj.optBoolean("isActive", false),
            delivered = obj.optBoolean("delivered", false),
            deliveredAt = if (obj.isNull("deliveredAt")) null else obj.optString("deliveredAt"),
            expiresAt = if (obj.isNull("expiresAt")) null else obj.optString("expiresAt"),
            createdAt = if (obj.isNull("createdAt")) null else obj.optString("createdAt"),
            updatedAt = if (obj.isNull("updatedAt")) null else obj.optString("updatedAt")
        )
    }

    /**
     * Unlike the playlist parser, every field here is required, so a partial response throws
     * before any signature check.
     */
    private fun parseUrlResponse(json: String): PlaylistUrlResponse {
        val obj = JSONObject(json)
        return PlaylistUrlResponse(
            playlistId = obj.getString("playlistId"),
            url = obj.getString("url"),
            nonce = obj.getString("nonce"),
            timestamp = obj.getLong("timestamp"),
            signature = obj.getString("signature")
        )
    }
}
