/*
 * Decides whether this device may play by asking a license server, and falls back to locally
 * cached state when the server can't be reached. ensureRegistered and checkStatus both read the
 * stored device id and token from LicenseSecurePrefs, and call registerAndStoreFull when either
 * one is missing. checkStatus then runs doStatusCheck, which retries the status call with doubling
 * delays, verifies the response signature and writes the status, expiry times and an activation
 * signature into the same prefs. getCachedPlaybackPermission reads those prefs back, so it can
 * grant offline play only after at least one verified status check has been cached.
 */
package com.brilato.coldplayer.domain.license

import android.content.Context
import android.os.Build
import android.provider.Settings
import com.brilato.coldplayer.data.license.AppSecretProvider
import com.brilato.coldplayer.data.license.LicenseApiClient
import com.brilato.coldplayer.data.license.SignatureValidator
import com.brilato.coldplayer.data.prefs.LicenseSecurePrefs
import com.brilato.coldplayer.domain.health.HealthCollector
import com.brilato.coldplayer.domain.license.model.ActivationType
import com.brilato.coldplayer.domain.license.model.DeviceRegistrationRequest
import com.brilato.coldplayer.domain.license.model.DeviceStatusResponse
import com.brilato.coldplayer.domain.license.model.LicenseStatus
import com.brilato.coldplayer.domain.license.model.PlaybackPermission
import com.brilato.coldplayer.domain.license.model.RegistrationResult
import com.brilato.coldplayer.domain.license.model.StatusCheckResult
import com.brilato.coldplayer.util.AppLog
import java.time.LocalDateTime
import java.time.ZoneId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

class LicenseRepository(private val context: Context) {

    companion object {
        private const val TAG = "LicenseRepository"
        /**
         * Each retry loop counts separately, so a checkStatus that must register first can make up
         * to three registration calls and then three status calls.
         */
        private const val MAX_RETRIES = 3
        private const val INITIAL_RETRY_DELAY_MS = 1000L
        /**
         * 24 × 60 × 60 × 1000 = 86,400,000 ms. It is applied only to trial expiry; ACTIVE licenses
         * get no offline grace.
         */
        private const val OFFLINE_GRACE_PERIOD_MS = 24 * 60 * 60 * 1000L
        private val log = AppLog
    }

    /**
     * Every prefs call and content-resolver call below uses this application context, not the
     * context that was passed in.
     */
    private val appContext: Context = context.applicationContext

    /**
     * Makes no network call when a non-blank id and token are both stored, even if the server
     * would no longer accept that token.
     */
    suspend fun ensureRegistered(): RegistrationResult {
        return withContext(Dispatchers.IO) {
            val existingDeviceId = LicenseSecurePrefs.getDeviceId(appContext)
            val existingToken = LicenseSecurePrefs.getDeviceToken(appContext)

            if (!existingDeviceId.isNullOrBlank() && !existingToken.isNullOrBlank()) {
                return@withContext RegistrationResult.Success(existingDeviceId)
            }

            // Each registration outcome maps to the matching RegistrationResult. The token is not
            // returned, since registerAndStoreFull has already persisted it.
            val fullResult = registerAndStoreFull()
            when (fullResult) {
                is LicenseApiClient.RegistrationFullResult.Success ->
                    RegistrationResult.Success(fullResult.deviceId)
                is LicenseApiClient.RegistrationFullResult.InvalidSecret ->
                    RegistrationResult.InvalidSecret(fullResult.message)
                is LicenseApiClient.RegistrationFullResult.NetworkError ->
                    RegistrationResult.NetworkError(fullResult.message)
            }
        }
    }

    /**
     * Never throws for server problems. Failures end as Error or InvalidSignature, or as Offline,
     * which carries the cached permission.
     */
    suspend fun checkStatus(): StatusCheckResult {
        return withContext(Dispatchers.IO) {
            val deviceId = LicenseSecurePrefs.getDeviceId(appContext)
            val deviceToken = LicenseSecurePrefs.getDeviceToken(appContext)

            // If either credential is missing, the device registers first. A network failure falls
            // back to the offline cache, but an invalid secret returns Error without consulting
            // the cache.
            if (deviceId.isNullOrBlank() || deviceToken.isNullOrBlank()) {
                log.d(TAG, "checkStatus: missing credentials, trying registration")
                val regResult = registerAndStoreFull()
                return@withContext when (regResult) {
                    is LicenseApiClient.RegistrationFullResult.Success ->
                        doStatusCheck(regResult.deviceId, regResult.deviceToken)
                    is LicenseApiClient.RegistrationFullResult.InvalidSecret ->
                        StatusCheckResult.Error("Registrierung fehlgeschlagen: Ungueltiges Secret")
                    is LicenseApiClient.RegistrationFullResult.NetworkError ->
                        offlineFallback()
                }
            }

            doStatusCheck(deviceId, deviceToken)
        }
    }

    /**
     * Makes up to MAX_RETRIES getStatus calls. Only Error results are retried; Success,
     * AuthExpired and any other result type end the loop on the first attempt.
     */
    private suspend fun doStatusCheck(deviceId: String, deviceToken: String): StatusCheckResult {
        for (attempt in 1..MAX_RETRIES) {
            log.d(TAG, "doStatusCheck: attempt $attempt/$MAX_RETRIES")
            val lastResult = LicenseApiClient.getStatus(deviceId, deviceToken)

            when (lastResult) {
                is StatusCheckResult.Success -> {
                    val signingKey = AppSecretProvider.getSigningKey()
                    // The signature is checked before anything is cached, so an unverified
                    // response never reaches prefs. A bad signature returns at once, with no retry
                    // and no offline fallback.
                    val validSig = SignatureValidator.validateStatusResponse(
                        lastResult.response, signingKey
                    )
                    if (!validSig) {
                        log.w(TAG, "doStatusCheck: invalid signature, status=${lastResult.response.status}")
                        return StatusCheckResult.InvalidSignature(
                            "Ungueltige Server-Signatur"
                        )
                    }
                    log.d(TAG, "doStatusCheck: success, status=${lastResult.response.status}, " +
                            "activationType=${lastResult.response.activationType}, " +
                            "expiresAt=${lastResult.response.expiresAt}")
                    // Status and expiries are cached for every verified response, but the signed
                    // activation record is refreshed only for ACTIVE. A later non-ACTIVE response
                    // overwrites the status and leaves the old record in place.
                    cacheStatusResponse(lastResult.response)
                    if (lastResult.response.status == LicenseStatus.ACTIVE) {
                        cacheActivation(lastResult.response, signingKey)
                    }
                    return lastResult
                }

                is StatusCheckResult.AuthExpired -> {
                    log.w(TAG, "Token abgelaufen, Neu-Registrierung erforderlich")
                    // Credentials are cleared before re-registering, so a failed re-registration
                    // leaves no old token behind. The next call will then register again.
                    LicenseSecurePrefs.clearCredentials(appContext)
                    val newReg = registerAndStoreFull()
                    // A successful re-registration restarts doStatusCheck with the new credentials
                    // and a fresh attempt count.
                    return when (newReg) {
                        is LicenseApiClient.RegistrationFullResult.Success ->
                            doStatusCheck(newReg.deviceId, newReg.deviceToken)
                        is LicenseApiClient.RegistrationFullResult.InvalidSecret ->
                            StatusCheckResult.Error("Neu-Registrierung fehlgeschlagen: Ungueltiges Secret")
                        is LicenseApiClient.RegistrationFullResult.NetworkError ->
                            offlineFallback()
                    }
                }

                is StatusCheckResult.Error -> {
                    if (attempt < MAX_RETRIES) {
                        // Exponential backoff: 1s, 2s, ...
                        val delayMs = INITIAL_RETRY_DELAY_MS * (1L shl (attempt - 1))
                        log.w(TAG, "Statusabfrage Versuch $attempt fehlgeschlagen, Retry in ${delayMs}ms")
                        delay(delayMs)
                    } else {
                        log.w(TAG, "doStatusCheck: all retries failed, using offline fallback")
                        return offlineFallback()
                    }
                }

                else -> {
                    log.d(TAG, "doStatusCheck: returning result=$lastResult")
                    return lastResult
                }
            }
        }

        return offlineFallback()
    }

    /**
     * Registers with up to MAX_RETRIES calls and persists the id and token on success. The health
     * counter is bumped once per call here, not once per retry.
     */
    private suspend fun registerAndStoreFull(): LicenseApiClient.RegistrationFullResult {
        return withContext(Dispatchers.IO) {
            HealthCollector.recordRegisterAttempt()
            val androidId: String? = try {
                Settings.Secure.getString(
                    appContext.contentResolver,
                    Settings.Secure.ANDROID_ID
                )
            } catch (e: Exception) {
                // A failure to read ANDROID_ID is reported as NetworkError, so callers treat it
                // like an unreachable server and use the offline cache.
                return@withContext LicenseApiClient.RegistrationFullResult.NetworkError(
                    "ANDROID_ID nicht lesbar: ${e.message}"
                )
            }

            if (androidId == null) {
                return@withContext LicenseApiClient.RegistrationFullResult.NetworkError(
                    "ANDROID_ID nicht verfuegbar"
                )
            }

            // The request identifies the device by ANDROID_ID plus its build manufacturer, model,
            // hardware and board.
            val request = DeviceRegistrationRequest(
                androidId = androidId,
                manufacturer = Build.MANUFACTURER,
                model = Build.MODEL,
                hardware = Build.HARDWARE,
                board = Build.BOARD
            )

            // Only NetworkError is retried, with the same 1000 ms then 2000 ms delays as the
            // status loop. InvalidSecret returns on its first occurrence.
            for (attempt in 1..MAX_RETRIES) {
                val result = LicenseApiClient.registerDeviceFull(request)

                when (result) {
                    is LicenseApiClient.RegistrationFullResult.Success -> {
                        // The id and token are stored before returning, so later ensureRegistered
                        // and checkStatus calls find them and skip registration.
                        LicenseSecurePrefs.setDeviceId(appContext, result.deviceId)
                        LicenseSecurePrefs.setDeviceToken(appContext, result.deviceToken)
                        return@withContext result
                    }
                    is LicenseApiClient.RegistrationFullResult.InvalidSecret -> {
                        return@withContext result
                    }
                    is LicenseApiClient.RegistrationFullResult.NetworkError -> {
                        if (attempt < MAX_RETRIES) {
                            val delayMs = INITIAL_RETRY_DELAY_MS * (1L shl (attempt - 1))
                            delay(delayMs)
                        }
                    }
                }
            }

            // Reached only after the third NetworkError, with no extra delay after it.
            LicenseApiClient.RegistrationFullResult.NetworkError(
                "Registrierung nach $MAX_RETRIES Versuchen fehlgeschlagen"
            )
        }
    }

    /**
     * Uses only cached prefs and never the network, so it answers the same way whatever caused the
     * fallback.
     */
    private fun offlineFallback(): StatusCheckResult {
        val permission = getCachedPlaybackPermission()
        log.d(TAG, "offlineFallback: permission=$permission")
        return StatusCheckResult.Offline(permission)
    }

    /**
     * Grants or blocks playback from the last cached status alone. With no cached status, for
     * example before any verified check has succeeded, playback is blocked.
     */
    fun getCachedPlaybackPermission(): PlaybackPermission {
        val cachedStatusStr = LicenseSecurePrefs.getCachedStatus(appContext)
        if (cachedStatusStr == null) {
            val blocked = PlaybackPermission.Blocked("Kein lokaler Cache")
            log.d(TAG, "getCachedPlaybackPermission: no cached status")
            return blocked
        }

        val nowMs = System.currentTimeMillis()
        // The checks below treat timestamps of 0 or less as not stored.
        val statusCheckedAt = LicenseSecurePrefs.getStatusCheckedAt(appContext)
        val cachedExpiresAt = LicenseSecurePrefs.getCachedExpiresAt(appContext)
        val cachedTrialExpiresAt = LicenseSecurePrefs.getCachedTrialExpiresAt(appContext)
        val status = LicenseStatus.fromString(cachedStatusStr)

        val permission = when (status) {
            LicenseStatus.TRIAL -> {
                // A trial stays playable offline for a grace period past its expiry
                if (cachedTrialExpiresAt > 0L && nowMs > cachedTrialExpiresAt + OFFLINE_GRACE_PERIOD_MS) {
                    PlaybackPermission.Blocked("Testzeitraum abgelaufen (Offline)")
                } else {
                    PlaybackPermission.OfflineAllowed(
                        LicenseStatus.TRIAL,
                        if (statusCheckedAt > 0L) nowMs - statusCheckedAt else Long.MAX_VALUE
                    )
                }
            }

            LicenseStatus.ACTIVE -> {
                val activationPayload = LicenseSecurePrefs.getActivationPayload(appContext)
                val activationSignature = LicenseSecurePrefs.getActivationSignature(appContext)
                val signingKey = AppSecretProvider.getSigningKey()

                // ACTIVE needs the payload and signature written by cacheActivation. They are
                // checked with the same signing key that computed them, and a mismatch blocks
                // playback.
                if (activationPayload.isNullOrBlank() || activationSignature.isNullOrBlank()) {
                    PlaybackPermission.Blocked("Aktivierungsdaten fehlen (Offline)")
                } else {
                    val sigValid = SignatureValidator.validateActivationSignature(
                        activationPayload, activationSignature, signingKey
                    )
                    if (!sigValid) {
                        PlaybackPermission.Blocked("Manipulation erkannt (Offline)")
                    } else if (cachedExpiresAt > 0L && nowMs > cachedExpiresAt) {
                        PlaybackPermission.Blocked("Lizenz abgelaufen (Offline)")
                    } else {
                        PlaybackPermission.OfflineAllowed(
                            LicenseStatus.ACTIVE,
                            if (statusCheckedAt > 0L) nowMs - statusCheckedAt else Long.MAX_VALUE
                        )
                    }
                }
            }

            // EXPIRED and UNKNOWN are blocked whatever the timestamps say.
            LicenseStatus.EXPIRED -> PlaybackPermission.Blocked("Lizenz abgelaufen")
            LicenseStatus.UNKNOWN -> PlaybackPermission.Blocked("Unbekannter Status (Offline)")
        }

        log.d(TAG, "getCachedPlaybackPermission: status=$cachedStatusStr, " +
                "expiresAt=$cachedExpiresAt, trialExpiresAt=$cachedTrialExpiresAt, " +
                "checkedAt=$statusCheckedAt, permission=$permission")
        return permission
    }

    /**
     * Returns only the stored id, without checking whether a token exists.
     */
    fun getCachedDeviceId(): String? {
        return LicenseSecurePrefs.getDeviceId(appContext)
    }

    private fun cacheStatusResponse(response: DeviceStatusResponse) {
        val nowMs = System.currentTimeMillis()
        // The status and check time are overwritten on every call. The expiry fields below change
        // only when the response carries them and they parse, so a response without expiresAt
        // keeps the previously cached expiry.
        LicenseSecurePrefs.setCachedStatus(appContext, response.status.name)
        LicenseSecurePrefs.setStatusCheckedAt(appContext, nowMs)

        response.trialExpiresAt?.let { dateStr ->
            val millis = parseDateToMillis(dateStr)
            if (millis != null) {
                LicenseSecurePrefs.setCachedTrialExpiresAt(appContext, millis)
            }
        }

        response.expiresAt?.let { dateStr ->
            val millis = parseDateToMillis(dateStr)
            if (millis != null) {
                LicenseSecurePrefs.setCachedExpiresAt(appContext, millis)
            }
        }

        // The activation type is stored only when present. Nothing in this class reads it back.
        response.activationType?.let { type ->
            LicenseSecurePrefs.setCachedActivationType(appContext, type.name)
        }
        log.d(TAG, "cacheStatusResponse: status=${response.status}, " +
                "activationType=${response.activationType}, expiresAt=${response.expiresAt}, " +
                "trialExpiresAt=${response.trialExpiresAt}, checkedAt=$nowMs")
    }

    private fun cacheActivation(response: DeviceStatusResponse, signingKey: ByteArray) {
        // The payload and the signature are built from the same four fields, so
        // validateActivationSignature can later compare them. The signature is computed here with
        // the signing key, not copied from the server response.
        val payload = SignatureValidator.buildActivationPayload(
            response.deviceId,
            response.status.name,
            response.activationType?.name,
            response.expiresAt
        )
        val signature = SignatureValidator.computeActivationSignature(
            response.deviceId,
            response.status.name,
            response.activationType?.name,
            response.expiresAt,
            signingKey
        )
        val nowMs = System.currentTimeMillis()
        LicenseSecurePrefs.setActivationPayload(appContext, payload)
        LicenseSecurePrefs.setActivationSignature(appContext, signature)
        // The activation time is recorded, but nothing in this class reads it.
        LicenseSecurePrefs.setActivatedAt(appContext, nowMs)
        log.d(TAG, "cacheActivation: deviceId=${response.deviceId}, " +
                "activationType=${response.activationType}, activatedAt=$nowMs")
    }

    /**
     * Accepts ISO local date-times, with either "T" or a space between the date and the time, and
     * reads them in the device's current time zone. Text carrying an offset or zone suffix fails
     * LocalDateTime.parse and returns null, so the caller keeps the old cached value.
     */
    private fun parseDateToMillis(dateStr: String): Long? {
        return try {
            val normalized = dateStr.replace(" ", "T")
            LocalDateTime.parse(normalized)
                .atZone(ZoneId.systemDefault())
                .toInstant()
                .toEpochMilli()
        } catch (e: Exception) {
            log.w(TAG, "Konnte Datum nicht parsen: $dateStr", e)
            null
        }
    }
}
