/*
 * Asks the update service whether a newer build exists and passes an offer on only after its
 * signature checks out. checkForUpdate records a health event and sends the current version code
 * to UpdateApiClient. It routes UpdateAvailable and ForceUpdate results through verifyOrReject,
 * which turns a missing key or a failed check into InvalidSignature.
 */
package com.brilato.coldplayer.domain.update

import android.content.Context
import com.brilato.coldplayer.data.license.AppSecretProvider
import com.brilato.coldplayer.data.license.SignatureValidator
import com.brilato.coldplayer.data.update.UpdateApiClient
import com.brilato.coldplayer.data.update.UpdateCheckResult
import com.brilato.coldplayer.data.update.UpdateInfo
import com.brilato.coldplayer.domain.health.HealthCollector
import com.brilato.coldplayer.util.AppLog

class UpdateManager(private val context: Context) {

    private val appContext: Context = context.applicationContext

    companion object {
        private const val TAG = "UpdateManager"
        private val log: AppLog = AppLog
    }

    suspend fun checkForUpdate(): UpdateCheckResult {
        val currentVersionCode: Int = getCurrentVersionCode()
        log.d(TAG, "checkForUpdate: currentVersionCode=$currentVersionCode")
        // Counted before the request, so checks that fail or return an error are recorded too.
        HealthCollector.recordUpdateCheck()
        // Because this when is used as an expression without an else branch, it must cover every
        // result type; all results other than the two offers are returned untouched.
        return when (val raw: UpdateCheckResult = UpdateApiClient.checkForUpdate(currentVersionCode)) {
            is UpdateCheckResult.UpdateAvailable -> verifyOrReject(raw.info, raw)
            is UpdateCheckResult.ForceUpdate -> verifyOrReject(raw.info, raw)
            is UpdateCheckResult.UpToDate -> raw
            is UpdateCheckResult.NetworkError -> raw
            is UpdateCheckResult.InvalidSecret -> raw
            is UpdateCheckResult.Error -> raw
            UpdateCheckResult.InvalidSignature -> raw
        }
    }

    private fun verifyOrReject(info: UpdateInfo, original: UpdateCheckResult): UpdateCheckResult {
        // A key failure returns from the whole method, so the caller gets the same
        // InvalidSignature as for a bad signature.
        val signingKey: ByteArray = try {
            AppSecretProvider.getSigningKey()
        } catch (e: Exception) {
            log.w(TAG, "Signaturpruefung: Signing-Key nicht verfuegbar", e)
            return UpdateCheckResult.InvalidSignature
        }
        val signatureValid: Boolean = SignatureValidator.validateUpdateResponse(info, signingKey)
        return if (signatureValid) {
            log.d(TAG, "Update-Signatur gueltig, versionCode=${info.versionCode}")
            original
        } else {
            log.w(TAG, "Update-Signatur UNGUELTIG — Update abgelehnt (versionCode=${info.versionCode})")
            UpdateCheckResult.InvalidSignature
        }
    }

    /**
     * Fixed value, so the version sent to the server changes only when this line is edited.
     */
    private fun getCurrentVersionCode(): Int = 49
}
