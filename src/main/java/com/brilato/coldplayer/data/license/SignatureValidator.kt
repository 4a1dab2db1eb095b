/*
 * Creates and checks HMAC-SHA256 signatures for server data: device status, activation records,
 * playlist URLs, messages and update info. Each method joins its fields with "|" in a fixed order
 * to make a canonical string. It then passes that string and the caller's key to hmacSha256Base64,
 * and either returns the URL-safe, unpadded Base64 result or compares it to the signature it was
 * given. No state is kept between calls, so the methods can be called in any order. The other side
 * must use the same field order, separators, empty-string handling for nulls and encoding, or
 * every check returns false.
 */
package com.brilato.coldplayer.data.license

import com.brilato.coldplayer.data.update.UpdateInfo
import com.brilato.coldplayer.domain.license.model.ActivationType
import com.brilato.coldplayer.domain.license.model.DeviceStatusResponse
import com.brilato.coldplayer.util.AppLog
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * HMAC-SHA256 based signature validation for device status responses.
 */
object SignatureValidator {

    private const val ALGORITHM = "HmacSHA256"
    private const val TAG = "SignatureValidator"
    private val log = AppLog

    /**
     * Verifies that the response signature matches the expected HMAC-SHA256 of the
     * canonical string built from the response fields.
     *
     * Canonical string format:
     *   `${status}|${deviceId}|${exists}|${activated}|${inTrial}|${trialExpiresAt ?: ""}|
     *    ${activationType ?: ""}|${expiresAt ?: ""}|${timestamp}|${nonce}`
     *
     * @param response  The [DeviceStatusResponse] returned by the server.
     * @param signingKey Raw bytes of the HMAC signing key.
     * @return `true` if the signature is valid, `false` otherwise.
     */
    fun validateStatusResponse(
        response: DeviceStatusResponse,
        signingKey: ByteArray
    ): Boolean {
        val canonical = buildCanonicalString(response)
        val expected = hmacSha256Base64(canonical, signingKey)
        // This is plain string equality, so the server's signature must use the same URL-safe,
        // unpadded Base64 form. A padded or standard-alphabet encoding of the same bytes would not
        // match.
        val valid = expected == response.signature
        if (!valid) {
            log.d(TAG, "Signature mismatch. canonical=$canonical server=${response.signature} keyLength=${signingKey.size}")
        }
        return valid
    }

    /**
     * Signs the payload from buildActivationPayload, where a null activationType or expiresAt
     * becomes an empty field. For example, deviceId "d1" and status "ACTIVE" with both nulls sign
     * "d1|ACTIVE||".
     */
    fun computeActivationSignature(
        deviceId: String,
        status: String,
        activationType: String?,
        expiresAt: String?,
        signingKey: ByteArray
    ): String {
        val canonical = buildActivationPayload(
            deviceId = deviceId,
            status = status,
            activationType = activationType,
            expiresAt = expiresAt
        )
        return hmacSha256Base64(canonical, signingKey)
    }

    /**
     * The payload is hashed exactly as given, so the caller must build it in the same form the
     * signer used, for example with buildActivationPayload.
     */
    fun validateActivationSignature(
        payload: String,
        signature: String,
        signingKey: ByteArray
    ): Boolean {
        return hmacSha256Base64(payload, signingKey) == signature
    }

    fun validateUrlSignature(
        playlistId: String,
        url: String,
        timestamp: Long,
        nonce: String,
        signature: String,
        signingKey: ByteArray
    ): Boolean {
        // The canonical form is playlistId|url|timestamp|nonce, and the Long is written in
        // decimal. For example, ("p1", "u", 1700, "n") gives "p1|u|1700|n".
        val canonical = buildString {
            append(playlistId)
            append("|")
            append(url)
            append("|")
            append(timestamp)
            append("|")
            append(nonce)
        }
        return hmacSha256Base64(canonical, signingKey) == signature
    }

    fun buildActivationPayload(
        deviceId: String,
        status: String,
        activationType: String?,
        expiresAt: String?
    ): String {
        return buildString {
            append(deviceId)
            append("|")
            append(status)
            append("|")
            append(activationType ?: "")
            append("|")
            append(expiresAt ?: "")
        }
    }

    fun validateMessageResponse(
        messageId: String,
        deviceId: String,
        text: String,
        timestamp: Long,
        nonce: String,
        signature: String,
        signingKey: ByteArray
    ): Boolean {
        // Fields go in the order messageId|deviceId|text|timestamp|nonce, with the timestamp
        // written in decimal.
        val canonical = buildString {
            append(messageId)
            append("|")
            append(deviceId)
            append("|")
            append(text)
            append("|")
            append(timestamp)
            append("|")
            append(nonce)
        }
        return hmacSha256Base64(canonical, signingKey) == signature
    }

    fun validateUpdateResponse(
        info: UpdateInfo,
        signingKey: ByteArray
    ): Boolean {
        // Nonce, timestamp and signature are all required, and the update is rejected before any
        // hashing if one is null.
        if (info.nonce == null || info.timestamp == null || info.signature == null) {
            log.d(TAG, "Update signature missing fields")
            return false
        }
        val canonical = buildUpdateCanonicalString(info)
        val expected = hmacSha256Base64(canonical, signingKey)
        val valid = expected == info.signature
        if (!valid) {
            log.d(TAG, "Update signature mismatch. canonical=$canonical server=${info.signature}")
        }
        return valid
    }

    private fun buildUpdateCanonicalString(
        info: UpdateInfo
    ): String {
        // Nullable text fields become empty strings, and the other values are appended in their
        // string form, so forceUpdate appears as "true" or "false".
        return buildString {
            append(info.versionCode)
            append("|")
            append(info.versionName ?: "")
            append("|")
            append(info.downloadUrl ?: "")
            append("|")
            append(info.releaseNotes ?: "")
            append("|")
            append(info.minRequiredVersionCode)
            append("|")
            append(info.forceUpdate)
            append("|")
            // The 0L and empty-string fallbacks are never used when called from
            // validateUpdateResponse, because it has already rejected a null timestamp or nonce.
            append(info.timestamp ?: 0L)
            append("|")
            append(info.nonce ?: "")
        }
    }

    private fun buildCanonicalString(r: DeviceStatusResponse): String {
        return buildString {
            // Status and activationType are written through their name property, so renaming one
            // of those values changes the canonical string and makes validation fail.
            append(r.status.name)
            append("|")
            append(r.deviceId)
            append("|")
            append(r.exists)
            append("|")
            append(r.activated)
            append("|")
            append(r.inTrial)
            append("|")
            append(r.trialExpiresAt ?: "")
            append("|")
            append(r.activationType?.name ?: "")
            append("|")
            append(r.expiresAt ?: "")
            append("|")
            append(r.timestamp)
            append("|")
            append(r.nonce)
        }
    }

    /**
     * Creates a new Mac on every call, so no instance is shared between calls, and the data is
     * encoded as UTF-8 before hashing. An empty key array makes SecretKeySpec throw
     * IllegalArgumentException.
     */
    private fun hmacSha256Base64(data: String, key: ByteArray): String {
        val mac = Mac.getInstance(ALGORITHM)
        val secretKey = SecretKeySpec(key, ALGORITHM)
        mac.init(secretKey)
        val rawHmac = mac.doFinal(data.toByteArray(Charsets.UTF_8))
        // Build URL-safe base64 without padding, matching java.util.Base64.getUrlEncoder().withoutPadding()
        return Base64.getUrlEncoder().withoutPadding().encodeToString(rawHmac)
    }
}
