/*
 * Status check outcome: a device status response, an offline fallback carrying a
 * PlaybackPermission, or a message for expired auth, a bad signature or other errors.
 */
package com.brilato.coldplayer.domain.license.model

sealed class StatusCheckResult {
    data class Success(val response: DeviceStatusResponse) : StatusCheckResult()
    data class Offline(val permission: PlaybackPermission) : StatusCheckResult()
    data class AuthExpired(val message: String) : StatusCheckResult()
    data class InvalidSignature(val message: String) : StatusCheckResult()
    data class Error(val message: String) : StatusCheckResult()
}
