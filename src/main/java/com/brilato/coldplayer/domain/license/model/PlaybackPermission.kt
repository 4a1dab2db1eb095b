/*
 * Result of a playback check: allowed online with license dates, allowed offline with cache age in
 * milliseconds, or blocked with a reason.
 */
package com.brilato.coldplayer.domain.license.model

sealed class PlaybackPermission {
    data class Allowed(
        val status: LicenseStatus,
        val trialExpiresAt: String?,
        val expiresAt: String?
    ) : PlaybackPermission()

    data class OfflineAllowed(
        val status: LicenseStatus,
        val cacheAgeMs: Long
    ) : PlaybackPermission()

    data class Blocked(
        val reason: String
    ) : PlaybackPermission()
}
