/*
 * Decides whether playback is allowed by asking the licence repository for the device status and
 * turning each result into a PlaybackPermission. refreshStatus records health metrics, maps the
 * result and publishes it through both currentPermission and the state flow. refreshStatusIfDue
 * wraps it with a skip rule based on cached prefs, the time of the last check and a per-session
 * success flag. After a refresh, the dialog helpers read currentPermission to show either the
 * activation dialog (Blocked) or the trial notice (Allowed with TRIAL).
 */
package com.brilato.coldplayer.domain.license

import android.content.Context
import androidx.fragment.app.FragmentActivity
import com.brilato.coldplayer.data.prefs.LicenseSecurePrefs
import com.brilato.coldplayer.domain.health.HealthCollector
import com.brilato.coldplayer.domain.license.model.ActivationType
import com.brilato.coldplayer.domain.license.model.DeviceStatusResponse
import com.brilato.coldplayer.domain.license.model.LicenseStatus
import com.brilato.coldplayer.domain.license.model.PlaybackPermission
import com.brilato.coldplayer.domain.license.model.StatusCheckResult
import com.brilato.coldplayer.ui.license.ActivationDialogFragment
import com.brilato.coldplayer.util.AppLog
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class LicenseManager(private val context: Context) {

    companion object {
        private const val TAG = "LicenseManager"
        private val log = AppLog
    }

    /**
     * The repository and every LicenseSecurePrefs call get the application context, not the one
     * passed in.
     */
    private val appContext: Context = context.applicationContext
    private val repository = LicenseRepository(appContext)

    // Aktueller PlaybackPermission-Zustand
    @Volatile
    var currentPermission: PlaybackPermission = PlaybackPermission.Blocked("Noch nicht geprueft")
        private set

    /**
     * Seeded with the same initial Blocked value, so collectors see it before any refresh has run.
     */
    private val _state = MutableStateFlow(currentPermission)

    /** [currentPermission] as a flow, for screens that follow licence changes. */
    val state: StateFlow<PlaybackPermission> = _state.asStateFlow()

    // Letzte erfolgreiche Status-Antwort
    @Volatile
    private var lastStatusResponse: DeviceStatusResponse? = null

    /**
     * Frischt den Status explizit auf und aktualisiert currentPermission.
     */
    suspend fun refreshStatus(): StatusCheckResult {
        log.d(TAG, "refreshStatus: start")

        // Metrik: Status-Calls zaehlen
        HealthCollector.recordStatusTotal()

        // Every outcome, including offline and error, comes back as a StatusCheckResult, so the
        // `when` blocks below need no exception handling.
        val result = repository.checkStatus()

        // Metrik: Ergebnisse zuordnen
        when (result) {
            is StatusCheckResult.Success -> HealthCollector.recordStatusSuccess()
            is StatusCheckResult.InvalidSignature -> HealthCollector.recordStatusInvalidSignature()
            is StatusCheckResult.AuthExpired -> HealthCollector.recordStatusAuthExpired()
            is StatusCheckResult.Offline -> HealthCollector.recordStatusOfflineFallback()
            is StatusCheckResult.Error -> HealthCollector.recordStatusNetworkError()
        }

        // Each refresh replaces the permission, so a failed check can move an Allowed state to
        // Blocked, apart from Offline, which uses the repository's own permission.
        val newPermission = mapResultToPermission(result)

        setCurrentPermission(newPermission)

        // Erfolgreichen Status cachen und Session als geprueft markieren
        if (result is StatusCheckResult.Success) {
            // Only Success updates the cached response and the session flag; a later failure
            // leaves both as they were.
            lastStatusResponse = result.response
            statusCheckedThisSession = true
        }

        log.d(TAG, "refreshStatus: result=$result")
        return result
    }

    /**
     * Frischt den Status nur auf, wenn das Throttle-Intervall abgelaufen ist.
     * Wenn der Cache ACTIVE (FOREVER/ONE_YEAR) hat und die Session bereits erfolgreich geprueft
     * wurde, wird der Network-Call uebersprungen.
     *
     * @param throttleMs Throttle-Intervall in Millisekunden
     * @return StatusCheckResult oder null (wenn Call uebersprungen wurde)
     */
    suspend fun refreshStatusIfDue(throttleMs: Long): StatusCheckResult? {
        // Returning null tells the caller that no call was made and currentPermission still holds
        // its earlier value.
        if (shouldSkipStatusCheck(throttleMs)) {
            log.d(TAG, "refreshStatusIfDue: skipped (throttleMs=$throttleMs, checkedThisSession=$statusCheckedThisSession)")
            return null
        }
        return refreshStatus()
    }

    /**
     * Prueft, ob der Network-Status-Call uebersprungen werden kann.
     */
    private fun shouldSkipStatusCheck(throttleMs: Long): Boolean {
        // Both values come from encrypted prefs; an absent activation type becomes null and can
        // never count as permanent.
        val cachedStatus = LicenseSecurePrefs.getCachedStatus(appContext)
        val cachedActivationType = LicenseSecurePrefs.getCachedActivationType(appContext)?.let {
            ActivationType.fromString(it)
        }

        // Permanent lizenziert (Forever/OneYear) und in dieser Session bereits geprueft: keine Netzwerkabfrage noetig
        val isPermanentActive = cachedStatus == "ACTIVE" &&
            (cachedActivationType == ActivationType.FOREVER || cachedActivationType == ActivationType.ONE_YEAR) &&
            statusCheckedThisSession

        // This path skips the check even when throttleMs is 0, because the permanent case is
        // tested first.
        if (isPermanentActive) return true

        // Fuer andere Faelle: Throttle-Intervall pruefen
        if (throttleMs <= 0L) return false

        val statusCheckedAt = LicenseSecurePrefs.getStatusCheckedAt(appContext)
        // With no stored check time (0 or less), the check always runs.
        if (statusCheckedAt <= 0L) return false

        // Example: checked at 10_000, now 40_000, throttle 60_000 gives elapsed 30_000, which is
        // less than 60_000, so the call is skipped; at now 80_000, elapsed is 70_000 and the check
        // runs.
        val elapsed = System.currentTimeMillis() - statusCheckedAt
        return elapsed < throttleMs
    }

    /**
     * Flag, ob in dieser Session bereits ein erfolgreicher Status-Check stattgefunden hat.
     * Wird von shouldSkipStatusCheck() verwendet.
     */
    @Volatile
    private var statusCheckedThisSession: Boolean = false

    /**
     * Lets callers see whether a successful check has already run since this manager was created.
     */
    fun isStatusCheckedThisSession(): Boolean = statusCheckedThisSession

    /**
     * Frischt den Status auf und zeigt den Activation-Dialog an, falls noetig.
     */
    suspend fun refreshAndShowActivationDialogIfNeeded(activity: FragmentActivity) {
        // The device ID is logged before the refresh so the log shows the state the method started
        // from.
        log.d(TAG, "refreshAndShowActivationDialogIfNeeded: currentPermission=$currentPermission, deviceId=${getDeviceId()}")
        // 1) Status frisch abrufen
        refreshStatus()

        // 2) Nach dem Refresh erneut currentPermission loggen
        log.d(TAG, "refreshAndShowActivationDialogIfNeeded: after refresh permission=$currentPermission")

        // 3) Dialog anzeigen, wenn noetig
        showActivationDialogIfNeeded(activity)
    }

    /**
     * Called only from refreshStatus, so the field and the flow always hold the same value.
     */
    private fun setCurrentPermission(new: PlaybackPermission) {
        if (currentPermission != new) {
            log.d(TAG, "Permission transition: $currentPermission -> $new")
        } else {
            log.d(TAG, "Permission unchanged: $new")
        }
        currentPermission = new
        // Setting the same value again leaves the StateFlow unchanged, because StateFlow drops
        // equal values; the log line above still records it.
        _state.value = new

        // Metrik: Blocked-Zustand erfassen
        if (new is PlaybackPermission.Blocked) {
            // Counted on every Blocked assignment, including repeats of an unchanged Blocked
            // state.
            HealthCollector.recordBlockedState()
        }
    }

    /**
     * Gibt die aktuelle Device-ID zurueck.
     */
    fun getDeviceId(): String? {
        return repository.getCachedDeviceId()
    }

    /**
     * Zeigt den Activation-Dialog an, wenn currentPermission Blocked ist.
     * Prueft dass Activity nicht beendet wird.
     */
    fun showActivationDialogIfNeeded(activity: FragmentActivity) {
        val permission = currentPermission
        // When no device ID is cached, an empty string is passed to the dialog.
        val deviceId = getDeviceId() ?: ""

        log.d(TAG, "showActivationDialogIfNeeded: permission=$permission, deviceId=$deviceId, isFinishing=${activity.isFinishing}")

        if (permission is PlaybackPermission.Blocked) {
            // Showing a fragment dialog on a finishing activity is refused here; nothing is shown
            // and no metric is recorded.
            if (activity.isFinishing) {
                log.w(TAG, "showActivationDialogIfNeeded: activity is finishing, cannot show dialog")
                return
            }

            val dialog = ActivationDialogFragment.newInstance(deviceId)
            // Each call adds a new dialog under this tag; the tag is not checked for an existing
            // dialog first.
            dialog.show(activity.supportFragmentManager, "activation_dialog")
            log.d(TAG, "showActivationDialogIfNeeded: dialog shown")

            // Metrik: Aktivierungsdialog gezeigt
            HealthCollector.recordDialogActivationShown()
        } else {
            log.d(TAG, "showActivationDialogIfNeeded: dialog skipped, permission is not Blocked")
        }
    }

    /**
     * Zeigt den Info-Dialog fuer Trial-Benutzer.
     * Prueft dass Activity nicht beendet wird.
     */
    fun showTrialNoticeDialogIfNeeded(activity: FragmentActivity) {
        val permission = currentPermission
        val deviceId = getDeviceId() ?: ""

        log.d(TAG, "showTrialNoticeDialogIfNeeded: permission=$permission, deviceId=$deviceId, isFinishing=${activity.isFinishing}")

        // Only TRIAL counts here; ACTIVE and any Blocked permission fall through to the skip log.
        if (permission is PlaybackPermission.Allowed && permission.status == LicenseStatus.TRIAL) {
            if (activity.isFinishing) {
                log.w(TAG, "showTrialNoticeDialogIfNeeded: activity is finishing, cannot show dialog")
                return
            }

            // Uses the same dialog class as activation, with the extra true argument and its own
            // tag.
            val dialog = ActivationDialogFragment.newInstance(deviceId, true)
            dialog.show(activity.supportFragmentManager, "trial_notice_dialog")
            log.d(TAG, "showTrialNoticeDialogIfNeeded: dialog shown")

            // Metrik: Trial-Notice-Dialog gezeigt
            HealthCollector.recordDialogTrialNoticeShown()
        } else {
            log.d(TAG, "showTrialNoticeDialogIfNeeded: dialog skipped, permission is not Allowed/TRIAL")
        }
    }

    // --- Private Helpers ---

    private fun mapResultToPermission(result: StatusCheckResult): PlaybackPermission {
        // Only ACTIVE and TRIAL allow playback, and both keep the server's expiry fields; every
        // other status or failure becomes Blocked with a fixed reason.
        return when (result) {
            is StatusCheckResult.Success -> {
                when (result.response.status) {
                    LicenseStatus.ACTIVE -> {
                        PlaybackPermission.Allowed(
                            status = LicenseStatus.ACTIVE,
                            trialExpiresAt = result.response.trialExpiresAt,
                            expiresAt = result.response.expiresAt
                        )
                    }
                    LicenseStatus.TRIAL -> {
                        PlaybackPermission.Allowed(
                            status = LicenseStatus.TRIAL,
                            trialExpiresAt = result.response.trialExpiresAt,
                            expiresAt = result.response.expiresAt
                        )
                    }
                    LicenseStatus.EXPIRED -> {
                        PlaybackPermission.Blocked("Lizenz abgelaufen")
                    }
                    LicenseStatus.UNKNOWN -> {
                        PlaybackPermission.Blocked("Unbekannter Lizenzstatus")
                    }
                }
            }
            is StatusCheckResult.InvalidSignature -> {
                log.e(TAG, "Ungueltige Signatur: ${result.message}")
                // The detailed message goes only to the error log; the Blocked reason stays
                // generic.
                PlaybackPermission.Blocked("Sicherheitsproblem erkannt")
            }
            is StatusCheckResult.AuthExpired -> {
                PlaybackPermission.Blocked("Authentifizierung abgelaufen")
            }
            is StatusCheckResult.Offline -> {
                // Bei Offline: vom Repository gelieferte Permission verwenden
                result.permission
            }
            is StatusCheckResult.Error -> {
                // The error's own message is used as the Blocked reason.
                PlaybackPermission.Blocked(result.message)
            }
        }
    }
}
